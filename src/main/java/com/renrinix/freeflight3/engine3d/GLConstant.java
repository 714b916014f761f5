package com.renrinix.freeflight3.engine3d;

/**
 * <p>These constant are used to ease GLES20 use</p>
 * <p>They help to care the number of bit occupied by primary data type</p>
 */
public class GLConstant {

    /**
     * <p>Used to evaluate the size in byte of float value</p>
     * <p>Support need to have this value to set OpenGL buffer</p>
     */
    public static final int BYTES_PER_FLOAT = Float.SIZE / Byte.SIZE;

    /**
     * <p>Used to evaluate the size in byte of short value</p>
     * <p>Support need to have this value to set OpenGL indices buffer</p>
     */
    public static final int BYTES_PER_SHORT = Short.SIZE / Byte.SIZE;

    /**
     * <p>Used to help user set OpenGL matrix</p>
     */
    public static final int GL_4X4_MATRIX_SIZE = 4 * 4;

    /**
     * <p>Indicate the size of vertex data on OpenGL</p>
     */
    public static final int POS_COORD_PER_VERTEX = 3;

    /**
     * <p>Indicate the size of texture coordinate data on OpenGL</p>
     */
    public static final int TEX_COORD_PER_VERTEX = 2;

    /**
     * <p>Indicate the size of RGBA data on OpenGL</p>
     */
    public static final int COLOR_PER_VERTEX = 4;

}
