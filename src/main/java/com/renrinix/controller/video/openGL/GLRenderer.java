/*
 * Draws one textured quad per frame. setGLTexture records the latest texture under the renderer's
 * lock. onSurfaceCreated builds the program and the plug-in's textures, and onSurfaceChanged
 * records the view size. onDrawFrame uploads each picture once. It rebuilds the vertex and
 * texture-coordinate buffers only when the view, the picture size, the display options or the
 * plug-in's coordinates change, then lets the plug-in bind its textures before drawing. A failed
 * shader build leaves program at 0, and then only the black clear is drawn.
 */
package com.renrinix.controller.video.openGL;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.renrinix.arsdk.arsal.ARSALPrint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the last texture set through setGLTexture as a quad fitted in the view by the scale mode,
 * with the fragment shader and textures of its plug-in (RGB or YUV). Runs on the GL thread, except
 * setGLTexture and the display options, which any thread may call.
 */
public class GLRenderer extends ARRenderer implements GLSurfaceView.Renderer
{
    private static final String TAG = GLRenderer.class.getSimpleName();

    /**
     * Passes positions and texture coordinates through unchanged; the plug-in's fragment shader
     * reads v_texcoord.
     */
    private static final String vertexShaderString = "" +
          "attribute vec4 a_position;\n" +
          "attribute vec2 a_texcoord;\n" +
          "varying highp vec2 v_texcoord;\n" +
          "\n" +
          "void main()\n" +
          "{\n" +
          "    gl_Position = a_position;\n" +
          "    v_texcoord = a_texcoord;\n" +
          "}\n";

    private final ShaderRenderingInterface shaderRenderer;

    /**
     * Triangle-strip texture coordinates, shared with the plug-in, which may rewrite them (the YUV
     * one crops the stride padding).
     */
    private final float[] texCoords = new float[] { 0.f, 1.f, 1.f, 1.f, 0.f, 0.f, 1.f, 0.f };
    /**
     * Paired in order with texCoords: vertex (-sx, -sy) at the bottom left takes (0, 1), and (sx,
     * sy) at the top right takes (1, 0). As a result, t = 0 is drawn at the top of the quad.
     */
    private final float[] vertices = new float[8];
    /**
     * Direct buffers in native byte order, as glVertexAttribPointer with a client Buffer needs.
     * Each holds four 2D points.
     */
    private final FloatBuffer vertexBuffer = newFloatBuffer(8);
    private final FloatBuffer texCoordBuffer = newFloatBuffer(8);

    private int program;
    private int attribPosition;
    private int attribTexCoord;
    private int viewWidth;
    private int viewHeight;
    private boolean viewSizeChanged;
    private float lastImageWidth;
    private float lastImageHeight;

    private AROpenGLTexture texture;
    /**
     * -1 differs from any counter value, since the counter starts at 0 and is only incremented.
     */
    private long lastPictureSet = -1;
    /**
     * Set when a picture still has to be uploaded; onDrawFrame reads and clears it under the lock.
     */
    private boolean newPicture;

    public GLRenderer(ShaderRenderingInterface shaderRenderer)
    {
        this.shaderRenderer = shaderRenderer;
    }

    public float[] getTexCoords()
    {
        return texCoords;
    }

    /**
     * @return true when the texture holds a picture not drawn yet, so the view has to render
     */
    public synchronized boolean setGLTexture(AROpenGLTexture texture)
    {
        boolean canRender = false;
        if (texture != null)
        {
            long num = texture.getNumPictureDecoded();
            // A different texture object or a new count both mark a new picture. Example: count 5
            // returns true, 5 again returns false, and after an increment to 6 it returns true.
            if ((texture != this.texture) || (num != lastPictureSet))
            {
                this.texture = texture;
                lastPictureSet = num;
                newPicture = true;
                canRender = true;
            }
        }
        return canRender;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        program = createProgram(vertexShaderString, shaderRenderer.fragmentShader());
        attribPosition = GLES20.glGetAttribLocation(program, "a_position");
        attribTexCoord = GLES20.glGetAttribLocation(program, "a_texcoord");
        shaderRenderer.resolveUniforms(program);
        // Old texture names are dropped before new ones are made for this context.
        shaderRenderer.deleteTextures();
        shaderRenderer.generateTextures();
        synchronized (this)
        {
            // A new context has lost the textures: the current picture is uploaded again.
            newPicture = (texture != null);
        }
        // Forces the vertex and texture-coordinate buffers to be refilled on the first draw.
        geometryChanged = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        // Read by the next onDrawFrame to rebuild the vertices for the new size.
        viewSizeChanged = true;
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Clearing first leaves black bars in aspect-fit mode and a black view when there is
        // nothing to draw.
        GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        AROpenGLTexture currentTexture;
        boolean upload;
        synchronized (this)
        {
            currentTexture = texture;
            upload = newPicture;
            // Cleared here so each picture is uploaded once, not on every redraw.
            newPicture = false;
        }
        if ((currentTexture == null) || (program == 0))
        {
            return;
        }

        GLES20.glUseProgram(program);
        shaderRenderer.applyTexture(upload, currentTexture);

        float imageWidth = currentTexture.getImageSize().getWidth();
        float imageHeight = currentTexture.getImageSize().getHeight();
        boolean sizeChanged = viewSizeChanged || (imageWidth != lastImageWidth) || (imageHeight != lastImageHeight);
        // The plug-in call comes first in the condition, so it runs on every frame even when a
        // size change already forces the rebuild.
        if (shaderRenderer.shouldUpdateTexCoods(sizeChanged, currentTexture) || sizeChanged || geometryChanged)
        {
            float[] extents = computeExtents(viewWidth, viewHeight, imageWidth, imageHeight);
            float sx = extents[0];
            float sy = extents[1];
            vertices[0] = -sx; vertices[1] = -sy;
            vertices[2] = sx;  vertices[3] = -sy;
            vertices[4] = -sx; vertices[5] = sy;
            vertices[6] = sx;  vertices[7] = sy;
            vertexBuffer.clear();
            // position(0) after put, so GL reads the buffer from its start.
            vertexBuffer.put(vertices).position(0);
            texCoordBuffer.clear();
            texCoordBuffer.put(texCoords).position(0);
            lastImageWidth = imageWidth;
            lastImageHeight = imageHeight;
            viewSizeChanged = false;
            geometryChanged = false;
        }

        // When the plug-in has nothing to draw, the frame stays cleared.
        if (shaderRenderer.prepareRender())
        {
            GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(attribPosition);
            GLES20.glVertexAttribPointer(attribTexCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(attribTexCoord);
            // Four vertices as a triangle strip make the two triangles of the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    private static FloatBuffer newFloatBuffer(int size)
    {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static int loadShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On a compile error the log is printed, the shader is deleted and 0 is returned, which
        // createProgram takes as failure.
        if (status[0] == 0)
        {
            ARSALPrint.e(TAG, "shader compilation failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource)
    {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = 0;
        if ((vertexShader != 0) && (fragmentShader != 0))
        {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            // A link failure also ends at 0, which onDrawFrame treats as nothing to draw.
            if (status[0] == 0)
            {
                ARSALPrint.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }
}
