/*
 * Draws a textured mesh from an interleaved array of 5 floats per vertex (X,Y,Z then U,V), with an
 * optional index array. createGLResources uploads the vertices, plus the indexes when present,
 * into GL buffer objects with GL_STATIC_DRAW, then creates the texture's resources. draw binds
 * those buffers and lets the texture send itself to the shader. It then sets the MVP and the
 * optional front/back colors and issues glDrawElements or glDrawArrays in the chosen mode. The
 * buffer bindings and attribute arrays set up in draw are reset before it returns.
 * deleteGLResources frees the buffers and the texture, but the arrays are kept.
 */
package com.renrinix.freeflight3.engine3d.objects;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.WorkerThread;

import com.renrinix.freeflight3.engine3d.GLConstant;
import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.GLTexture;
import com.renrinix.freeflight3.engine3d.GLTexture2D;
import com.renrinix.freeflight3.engine3d.IGLResources;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Primitive class which represents a combination of shader, texture and buffers of vertices and
 * indexes.
 */
public class GLMesh extends GLObject3D implements IGLResources {

    private GLShader shader;
    protected GLTexture texture;

    /**
     * Uploaded once, when resources are created, so later edits to this array never reach the GL
     * buffer.
     */
    private final float[] vertices;
    /**
     * Null selects non-indexed drawing. GL reads the values as unsigned shorts, so up to 65536
     * vertices can be addressed, even though Java shows values above 32767 as negative.
     */
    private final short[] indexes;

    /**
     * Slot 0 holds the vertex buffer and slot 1 the index buffer. nbBuffers is 1 or 2 depending on
     * whether indexes exist.
     */
    private int[] bufferIds;
    private int nbBuffers;

    /**
     * Sent as vec4 uniforms only when both colors are non-null, so each needs at least 4 floats.
     */
    protected float[] frontColor;
    protected float[] backColor;

    private static final String TAG = "Mesh";

    /**
     * Any GLES20 primitive constant works; it applies to both the indexed and the array draw
     * paths.
     */
    private int drawingMode = GLES20.GL_TRIANGLES;

    private boolean resourcesCreated = false;

    // Texture coordinates follow the 3 position floats of each vertex
    private static final int TEX_COORD_OFFSET = 12;

    private static final int VERTICES_BUFFER_INDEX = 0;
    private static final int INDICES_BUFFER_INDEX = 1;

    // 5 floats per vertex: position X,Y,Z + texture U,V
    private static final int VERTICES_BUFFER_STRIDE = 20;

    /**
     * @param vertices vertices position/texture coordinates (position X,Y,Z + texture U,V for
     * each vertex)
     * @param indexes define the order in which the vertices are draw
     * @param shader your shader class which defines which program, attributes/uniforms handlers
     * will be used
     * @param texture class that contains texture family
     */
    public GLMesh(float[] vertices, short[] indexes, GLShader shader, GLTexture texture) {
        // The arrays are kept by reference. Only the final setScale call rebuilds the model
        // matrix, so it is built once at identity.
        this.vertices = vertices;
        this.indexes = indexes;
        this.shader = shader;
        this.texture = texture;

        setPosition(0, 0, 0, false);
        setRotation(0, 0, 0, false);
        setScale(1, 1, 1, true);
    }

    public void setShader(GLShader shader) {
        this.shader = shader;
    }

    public void setTexture(GLTexture texture) {
        this.texture = texture;
    }

    /**
     * Use this method if your mesh used a GLTexture2D which could receive a bitmap.
     *
     * @param bitmapValue the new bitmap which will be used
     */
    public void updateTextureBitmap(Bitmap bitmapValue) {
        // Any other texture type silently ignores the bitmap.
        if (texture instanceof GLTexture2D) {
            GLTexture2D texture2D = (GLTexture2D) this.texture;
            texture2D.setBitmap(bitmapValue);
        }
    }

    public GLTexture getTexture() {
        return this.texture;
    }


    /*
     *  IGLDrawable
     */
    @Override
    @WorkerThread
    public void draw(final float[] viewProjection, final float[] view, final float[] projection) {
        if (resourcesCreated) {

            // The result is viewProjection × model, stored in the inherited scratch matrix.
            Matrix.multiplyMM(mvpMatrix, 0, viewProjection, 0, modelMatrix, 0);

            // Ask the shader its attributes handlers
            int positionHandle = shader.attributes.get("aPosition");
            int textCoordHandle = shader.attributes.get("aTexCoord");

            shader.enable();
            texture.enable();

            texture.sendToShader(shader);

            // With a buffer bound, the last argument of glVertexAttribPointer below is read as a
            // byte offset into that buffer instead of a client pointer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[VERTICES_BUFFER_INDEX]);
            GLES20.glUniformMatrix4fv(shader.uniforms.get("uMvpMatrix"), 1, false, mvpMatrix, 0);

            // When either color is missing, the shader's color uniforms keep whatever values they
            // last held.
            if (frontColor != null && backColor != null) {
                GLES20.glUniform4fv(shader.uniforms.get("uFrontColor"), 1, frontColor, 0);
                GLES20.glUniform4fv(shader.uniforms.get("uBackColor"), 1, backColor, 0);
            }

            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glEnableVertexAttribArray(textCoordHandle);

            // The stride is 20 bytes (5 floats × 4). Position starts at byte 0 and UV at byte 12,
            // so vertex 2's position begins at byte 40 and its UV at byte 52.
            GLES20.glVertexAttribPointer(positionHandle, GLConstant.POS_COORD_PER_VERTEX, GLES20.GL_FLOAT, false, VERTICES_BUFFER_STRIDE, 0);
            GLES20.glVertexAttribPointer(textCoordHandle, GLConstant.TEX_COORD_PER_VERTEX, GLES20.GL_FLOAT, false, VERTICES_BUFFER_STRIDE, TEX_COORD_OFFSET);

            // The indexed path draws indexes.length elements, for example 6 for two triangles. The
            // array path counts vertices.length / 5, so 20 floats give 4 vertices, and integer
            // division drops any partial trailing vertex.
            if (indexes != null) {
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[INDICES_BUFFER_INDEX]);
                GLES20.glDrawElements(drawingMode, indexes.length, GLES20.GL_UNSIGNED_SHORT, 0);
                // Unbinding here keeps a later non-indexed draw by another object from reading
                // this index buffer.
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            } else {
                // Vertex count: 5 floats per vertex
                GLES20.glDrawArrays(drawingMode, 0, vertices.length / 5);
            }

            GLES20.glDisableVertexAttribArray(textCoordHandle);
            GLES20.glDisableVertexAttribArray(positionHandle);

            // Unbinding matters for objects such as GLLine that pass client-side vertex arrays,
            // which only work when no ARRAY_BUFFER is bound.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            texture.disable();
            shader.disable();
            GLES20.glUseProgram(0);
        }
    }


    /*
     *  IGLResources
     */
    @Override
    @WorkerThread
    public boolean createGLResources(final Resources res) {

        // Buffers are created first, then the texture. The result is true whatever the texture
        // call returns.
        createBuffers();

        this.texture.createGLResources(res);

        resourcesCreated = true;

        return true;
    }

    @Override
    public void updateResources(Resources res) {
        // Only the texture is refreshed; the vertex and index buffers are left as uploaded.
        this.texture.updateResources(res);
    }

    @Override
    @WorkerThread
    public void deleteGLResources() {
        // The guard prevents double deletion. After the flag clears, draw is skipped until
        // createGLResources runs again and re-uploads the arrays.
        if (resourcesCreated) {
            if (bufferIds != null) {
                GLES20.glDeleteBuffers(nbBuffers, bufferIds, 0);
            }
            this.texture.deleteGLResources();
            resourcesCreated = false;
        }
    }

    @Override
    public boolean areResourcesCreated() {
        return this.resourcesCreated;
    }

    @Override
    public void markResourcesCreated(boolean resourcesCreated) {
        this.resourcesCreated = resourcesCreated;
    }

    private void createBuffers() {
        // For example, an indexed mesh gets two buffer ids and an array-only mesh gets one.
        nbBuffers = (indexes != null ? 2 : 1);

        bufferIds = new int[nbBuffers];

        GLES20.glGenBuffers(nbBuffers, bufferIds, 0);

        FloatBuffer verticesBuffer = ByteBuffer.allocateDirect(vertices.length * GLConstant.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        verticesBuffer.put(vertices);
        ((Buffer) verticesBuffer).position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[VERTICES_BUFFER_INDEX]);
        // The size is in bytes: the float count times BYTES_PER_FLOAT.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, verticesBuffer.capacity() * GLConstant.BYTES_PER_FLOAT, verticesBuffer, GLES20.GL_STATIC_DRAW);

        if (indexes != null) {
            ShortBuffer indexesBuffer = ByteBuffer.allocateDirect(indexes.length * GLConstant.BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
            indexesBuffer.put(indexes);
            ((Buffer) indexesBuffer).position(0);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[INDICES_BUFFER_INDEX]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexesBuffer.capacity() * GLConstant.BYTES_PER_SHORT, indexesBuffer, GLES20.GL_STATIC_DRAW);

            // The ELEMENT_ARRAY_BUFFER is unbound after the upload and bound again only inside
            // draw.
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public float[] getFrontColor() {
        return frontColor;
    }

    public void setFrontColor(float[] frontColor) {
        this.frontColor = frontColor;
    }

    public float[] getBackColor() {
        return backColor;
    }

    public void setBackColor(float[] backColor) {
        this.backColor = backColor;
    }

    /**
     * Takes effect on the next draw; no buffer has to be recreated.
     */
    public void setDrawingMode(int drawingMode) {
        this.drawingMode = drawingMode;
    }
}
