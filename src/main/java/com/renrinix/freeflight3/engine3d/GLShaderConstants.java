package com.renrinix.freeflight3.engine3d;

/**
 * These strings must match the names declared in the GLSL source exactly; GLShader looks them up
 * by name and gets false on a mismatch.
 */
public class GLShaderConstants {

    /**
     * <p>Shader's Uniform Name used for translate/rotate position on the stage</p>
     */
    public static final String UNIFORM_MVP_MATRIX = "uMvpMatrix";

    /**
     * <p>Attribute Name used for color specification using Four value (RGBA) java primitives</p>
     */
    public static final String ATTRIBUTE_COLOR = "aColor";

    /**
     * <p>Uniform Name used for front color factor</p>
     */
    public static final String UNIFORM_FRONT_COLOR = "uFrontColor";

    /**
     * <p>Uniform Name used for back color factor</p>
     */
    public static final String UNIFORM_BACK_COLOR = "uBackColor";

    /**
     * <p>Attribute Name used for coordinate on target vertex</p>
     */
    public static final String ATTRIBUTE_POSITION = "aPosition";

    /**
     * <p>Used to texture path to graphic Vertex shaders</p>
     */
    public final static String ATTRIBUTE_TEXCOORD = "aTexCoord";

    /**
     * <p>Used to Sampler path to fragment Vertex shaders</p>
     */
    public final static String UNIFORM_TEXTURE_SAMPLER = "uTextureSampler";
}
