/*
 * Draws packed RGB frames with one GL texture and a fragment shader that samples it. The shared
 * state is the texture name in textures and the sampler location in uniformSampler.
 * resolveUniforms must run on the linked program, and generateTextures must run before
 * applyTexture or prepareRender do anything, because both check isValid first. applyTexture
 * uploads each new picture, and prepareRender binds the texture to unit 0 for drawing.
 * deleteTextures frees the name, and isValid stays false until generateTextures runs again.
 */
package com.renrinix.controller.video.openGL;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Renderer plug-in that draws packed RGB pictures (the MJPEG decoder's output): one plane uploaded
 * as one RGB texture.
 */
public class GLRendererRGB implements ARRenderer.ShaderRenderingInterface
{
    /**
     * Only the sample's rgb is used and alpha is fixed at 1.0, so the picture is always drawn
     * opaque.
     */
    private static final String rgbFragmentShaderString = "" +
          "varying highp vec2 v_texcoord;\n" +
          "uniform sampler2D s_texture;\n" +
          "\n" +
          "void main()\n" +
          "{\n" +
          "    gl_FragColor = vec4(texture2D(s_texture, v_texcoord).rgb, 1.0);\n" +
          "}\n";

    /**
     * A one-element array because glGenTextures writes the name into an array; it is null before
     * generateTextures and after deleteTextures.
     */
    private int[] textures;
    /**
     * Location of s_texture in the program; it keeps the int default of 0 until resolveUniforms
     * runs.
     */
    private int uniformSampler;

    public String fragmentShader()
    {
        return rgbFragmentShaderString;
    }

    public void resolveUniforms(int program)
    {
        uniformSampler = GLES20.glGetUniformLocation(program, "s_texture");
    }

    public void generateTextures()
    {
        textures = new int[] { 0 };
        // glGenTextures writes the new name into textures[0]; 0 is never a texture name, so
        // isValid treats it as no texture.
        GLES20.glGenTextures(1, textures, 0);
    }

    public void deleteTextures()
    {
        if (textures != null)
        {
            GLES20.glDeleteTextures(1, textures, 0);
            textures = null;
        }
    }

    public boolean isValid()
    {
        return (textures != null) && (textures[0] != 0);
    }

    public boolean prepareRender()
    {
        boolean ret = false;
        if (isValid())
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Points the sampler at unit 0, the unit activated just above, so the shader reads
            // this texture.
            GLES20.glUniform1i(uniformSampler, 0);
            ret = true;
        }
        return ret;
    }

    /**
     * The RGB plane is uploaded at the picture's width, so the default coordinates always fit.
     */
    public boolean shouldUpdateTexCoods(boolean viewSizeChanged, AROpenGLTexture texture)
    {
        return false;
    }

    public void applyTexture(boolean isTextureValid, AROpenGLTexture texture)
    {
        if (isTextureValid && (texture != null) && (texture.getComponentArray() != null) && isValid())
        {
            int w = (int) texture.getTextureSize().getWidth();
            int h = (int) texture.getTextureSize().getHeight();
            byte[] d = texture.getComponentArray()[0].getData();
            // The data must hold three bytes per pixel: a 640x480 picture needs 640*480*3 = 921600
            // bytes. Shorter data, or a zero size, skips the upload and the texture keeps the
            // previous frame.
            if ((w > 0) && (h > 0) && (d != null) && (d.length >= w * h * 3))
            {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                // A packed RGB row is 3*w bytes, which for odd widths is not a multiple of 4 (641
                // gives 1923). With the default alignment of 4, GL would look for padding at the
                // end of each row, so 1 is set to read the rows as tightly packed.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                // The texture is reallocated at w x h on every upload, so a change of picture size
                // needs no other step.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, w, h, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(d));
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                // OpenGL ES 2.0 only samples a non-power-of-two texture when wrapping is
                // clamp-to-edge and the filters use no mipmaps, which these settings give.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
        }
    }
}
