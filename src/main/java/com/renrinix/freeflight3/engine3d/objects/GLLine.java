/*
 * Draws one line segment between two vertices, each with its own RGBA color. Coordinates and
 * colors stay in the arrays passed to the constructor. Once createGLResources has copied them into
 * direct native-order FloatBuffers, each coordinate or color setter also re-copies its array into
 * the matching buffer; before that, only the arrays change. draw builds the MVP from the inherited
 * model matrix and feeds the client-side buffers to the shader's aPosition and aColor attributes
 * for a two-vertex GL_LINES call. Nothing is drawn until resources are created, and that must
 * happen on the GL thread.
 */
package com.renrinix.freeflight3.engine3d.objects;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.renrinix.freeflight3.engine3d.GLConstant;
import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.IGLResources;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLLine extends GLObject3D implements IGLResources {

    private static final String TAG = GLLine.class.getSimpleName();

    private GLShader shader;
    private FloatBuffer verticesBuffer;
    /**
     * Indices 0-2 hold the first vertex's X,Y,Z and indices 3-5 hold the second's. The caller's
     * array is kept by reference, so every setter writes into it.
     */
    private float[] verticesCoords;
    private FloatBuffer colorsBuffer;
    /**
     * Indices 0-3 hold the first vertex's R,G,B,A and indices 4-7 hold the second's, also kept by
     * reference.
     */
    private float[] verticesColors;
    /**
     * Applied only once, through glLineWidth in createGLResources. That call sets GL state shared
     * by everything drawn afterwards, not just this line.
     */
    private float lineSize;

    /**
     * Gates both draw and the buffer updates, because the FloatBuffers stay null until
     * createBuffers runs.
     */
    private boolean resourcesCreated;

    // 3 floats per vertex
    private static final int VERTICES_BUFFER_STRIDE = 12;
    // 4 floats per color
    private static final int COLORS_BUFFER_STRIDE = 16;

    /**
     * The setters and getters index up to 5 and 7, so the arrays need at least 6 coordinates and 8
     * color components.
     */
    public GLLine(@NonNull GLShader shader, float lineSize, @NonNull float[] verticesCoords, @NonNull float[] verticesColors) {
        this.shader = shader;
        this.lineSize = lineSize;
        this.verticesCoords = verticesCoords;
        this.verticesColors = verticesColors;
        initPosition();
    }

    /**
     * Only the last call passes true, so the model matrix is computed once with all three
     * properties already at identity values.
     */
    private void initPosition() {
        setPosition(0, 0, 0, false);
        setRotation(0, 0, 0, false);
        setScale(1, 1, 1, true);
    }

    public void setShader(GLShader shader) {
        this.shader = shader;
    }


    /*
     *  Update Vertices Coordinates
     */

    public void setVerticesCoords(final float x0, final float y0, final float z0, final float x1, final float y1, final float z1) {
        verticesCoords[0] = x0;
        verticesCoords[1] = y0;
        verticesCoords[2] = z0;
        verticesCoords[3] = x1;
        verticesCoords[4] = y1;
        verticesCoords[5] = z1;
        updateVerticesBuffer();
    }

    public void setFirstVertexCoords(final float x0, final float y0, final float z0) {
        verticesCoords[0] = x0;
        verticesCoords[1] = y0;
        verticesCoords[2] = z0;
        updateVerticesBuffer();
    }

    public void setSecondVertexCoords(final float x1, final float y1, final float z1) {
        verticesCoords[3] = x1;
        verticesCoords[4] = y1;
        verticesCoords[5] = z1;
        updateVerticesBuffer();
    }

    /**
     * put always writes from the start because position was reset to 0 after the previous write.
     * Resetting it again keeps a second put from overflowing and lets glVertexAttribPointer read
     * from the first float.
     */
    private void updateVerticesBuffer() {
        if (resourcesCreated) {
            verticesBuffer.put(verticesCoords);
            ((Buffer) verticesBuffer).position(0);
        }
    }

    public float getFirstVertexX() {
        return verticesCoords[0];
    }

    public float getFirstVertexY() {
        return verticesCoords[1];
    }

    public float getFirstVertexZ() {
        return verticesCoords[2];
    }

    public float getSecondVertexX() {
        return verticesCoords[3];
    }

    public float getSecondVertexY() {
        return verticesCoords[4];
    }

    public float getSecondVertexZ() {
        return verticesCoords[5];
    }


    /*
     *  Update Colors
     */

    /**
     * @return the verticesColors
     */
    public float[] getColors() {
        // Returns the live array. Writes made through it reach the draw buffer only after
        // updateColorsBuffer is called, which is why that method is public.
        return verticesColors;
    }

    /**
     * Sets the RGBA colors of both vertices.
     */
    public void setColors(final float r0, final float g0, final float b0, final float alpha0, final float r1, final float g1, final float b1, final float alpha1) {
        verticesColors[0] = r0;
        verticesColors[1] = g0;
        verticesColors[2] = b0;
        verticesColors[3] = alpha0;
        verticesColors[4] = r1;
        verticesColors[5] = g1;
        verticesColors[6] = b1;
        verticesColors[7] = alpha1;
        updateColorsBuffer();
    }

    public void setFirstVertexColor(final float r0, final float g0, final float b0, final float alpha0) {
        verticesColors[0] = r0;
        verticesColors[1] = g0;
        verticesColors[2] = b0;
        verticesColors[3] = alpha0;
        updateColorsBuffer();
    }

    public void setSecondVertexColor(final float r1, final float g1, final float b1, final float alpha1) {
        verticesColors[4] = r1;
        verticesColors[5] = g1;
        verticesColors[6] = b1;
        verticesColors[7] = alpha1;
        updateColorsBuffer();
    }

    public float getFirstVertexR() {
        return verticesColors[0];
    }

    public float getFirstVertexG() {
        return verticesColors[1];
    }

    public float getFirstVertexB() {
        return verticesColors[2];
    }

    public float getSecondVertexR() {
        return verticesColors[4];
    }

    public float getSecondVertexG() {
        return verticesColors[5];
    }

    public float getSecondVertexB() {
        return verticesColors[6];
    }

    public float getSecondVertexAlpha() {
        return verticesColors[7];
    }

    /**
     * Sets colors to the color buffer. See {@link #setColors(float, float, float, float, float, float, float, float)}
     */
    public void updateColorsBuffer() {
        if (resourcesCreated) {
            colorsBuffer.put(verticesColors);
            ((Buffer) colorsBuffer).position(0);
        }
    }

    public float getLineSize() {
        return lineSize;
    }

    /*
     *  GLObject3D
     */
    @Override
    @WorkerThread
    public void draw(final float[] vpMatrix, final float[] viewMatrix, final float[] projectionMatrix) {
        if (resourcesCreated) {
            // The result is vp × model, so each vertex is transformed by the model matrix first
            // and then by the view-projection.
            Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);

            shader.enable();

            // The shader must expose these three names in its uniform and attribute maps.
            int mvpMatrixHandle = shader.uniforms.get("uMvpMatrix");
            int positionHandle = shader.attributes.get("aPosition");
            int colorHandle = shader.attributes.get("aColor");

            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glEnableVertexAttribArray(colorHandle);

            // This passes a client-side pointer, so no buffer may be bound to GL_ARRAY_BUFFER.
            // GLMesh.draw unbinds its own before returning. The stride is 12 bytes: three 4-byte
            // floats per vertex.
            GLES20.glVertexAttribPointer(positionHandle, GLConstant.POS_COORD_PER_VERTEX, GLES20.GL_FLOAT, false, VERTICES_BUFFER_STRIDE, verticesBuffer);
            GLES20.glVertexAttribPointer(colorHandle, GLConstant.COLOR_PER_VERTEX, GLES20.GL_FLOAT, false, COLORS_BUFFER_STRIDE, colorsBuffer);

            // Draw call
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);

            // Disabling both arrays keeps them from staying enabled for the next object drawn with
            // a different shader.
            GLES20.glDisableVertexAttribArray(colorHandle);
            GLES20.glDisableVertexAttribArray(positionHandle);

            shader.disable();
        }
    }


    /*
     *  IGLResources
     */
    @Override
    @WorkerThread
    public boolean createGLResources(final Resources res) {

        // Create buffers
        createBuffers();

        // The width is set here rather than in draw, so another object that changes the line width
        // also changes this one.
        GLES20.glLineWidth(lineSize);

        resourcesCreated = true;

        // Always true: nothing in this method reports a failure.
        return resourcesCreated;
    }

    /**
     * The buffers are rebuilt only by createGLResources, so there is nothing to refresh here.
     */
    @Override
    @WorkerThread
    public void updateResources(Resources res) {

    }

    /**
     * No GL objects are allocated, because both buffers are plain Java direct memory, so there is
     * no GL handle to release.
     */
    @Override
    @WorkerThread
    public void deleteGLResources() {
    }

    @Override
    public boolean areResourcesCreated() {
        return resourcesCreated;
    }

    /**
     * Setting true without createGLResources having run would make draw use null buffers.
     */
    @Override
    public void markResourcesCreated(boolean resourcesCreated) {
        this.resourcesCreated = resourcesCreated;
    }


    /*
     *  Internal Functions
     */
    private void createBuffers() {
        // Create the vertices buffer
        verticesBuffer = ByteBuffer.allocateDirect(verticesCoords.length * GLConstant.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The buffer allocated above holds as many floats as the array, for example 6 for two
        // vertices. Direct native-order storage lets GL read it as client memory, and the copy
        // followed by a position reset leaves it ready to draw.
        verticesBuffer.put(verticesCoords);
        ((Buffer) verticesBuffer).position(0);

        // Create the colors buffer
        colorsBuffer = ByteBuffer.allocateDirect(verticesColors.length * GLConstant.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        colorsBuffer.put(verticesColors);
        ((Buffer) colorsBuffer).position(0);
    }

}
