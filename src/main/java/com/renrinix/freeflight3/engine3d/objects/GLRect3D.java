/*
 * Builds a four-vertex textured quad on top of GLMesh, with no index list, drawn as a triangle
 * strip.
 */
package com.renrinix.freeflight3.engine3d.objects;

import android.opengl.GLES20;

import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.GLTexture;

/**
 * A textured flat rectangle in the XY plane, drawn as a triangle strip of four vertices (bottom
 * left, bottom right, top left, top right), the texture's top row at the top.
 */
public class GLRect3D extends GLMesh {

    /**
     * Square of side 2 centred on the origin, 5 floats per vertex (x, y, z, u, v); the object's
     * scale makes it its size.
     */
    private static final float[] SQUARE_VERTICES = new float[]{
            -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 0.0f,
    };

    public GLRect3D(GLShader shader, GLTexture texture) {
        this(SQUARE_VERTICES, shader, texture);
    }

    /**
     * @param vertices four vertices in strip order, 5 floats each (x, y, z, u, v)
     */
    public GLRect3D(float[] vertices, GLShader shader, GLTexture texture) {
        // Without indices the strip follows vertex order. Custom vertices must keep bottom-left,
        // bottom-right, top-left, top-right, or the two triangles fold over each other.
        super(vertices, null, shader, texture);
        // The strip turns the four vertices into two triangles, 0-1-2 and 1-2-3.
        setDrawingMode(GLES20.GL_TRIANGLE_STRIP);
    }
}
