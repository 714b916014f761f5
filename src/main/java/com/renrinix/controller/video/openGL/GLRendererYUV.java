/*
 * Draws planar YUV video frames on the GPU: the Y, U and V planes are each uploaded into their own
 * single-channel texture, and the fragment shader samples all three and converts them to RGB per
 * pixel. The setup order is: fetch the sampler locations in resolveUniforms, then create the
 * textures in generateTextures. For each frame, applyTexture uploads the data and prepareRender
 * binds the textures to units 0 to 2 before drawing. Uploaded textures are as wide as each plane's
 * line size, not the visible width, so shouldUpdateTexCoods rewrites the shared texture-coordinate
 * array and the visible part fills the quad.
 */
package com.renrinix.controller.video.openGL;

import android.opengl.GLES20;

import com.renrinix.arsdk.arsal.ARSALPrint;

import java.nio.ByteBuffer;

public class GLRendererYUV implements ARRenderer.ShaderRenderingInterface
{
    private static final String TAG = GLRendererYUV.class.getSimpleName();

    /**
     * U and V are stored around 0.5 in the textures, so 0.5 is subtracted to center them on zero
     * before the fixed weights mix them with Y. Alpha is always 1.
     */
    private static final String yuvFragmentShaderString = "" +
          "varying highp vec2 v_texcoord;\n" +
          "uniform sampler2D s_texture_y;\n" +
          "uniform sampler2D s_texture_u;\n" +
          "uniform sampler2D s_texture_v;\n" +
          "\n" +
          "void main()\n" +
          "{\n" +
          "    highp float y = texture2D(s_texture_y, v_texcoord).r;\n" +
          "    highp float u = texture2D(s_texture_u, v_texcoord).r - 0.5;\n" +
          "    highp float v = texture2D(s_texture_v, v_texcoord).r - 0.5;\n" +
          "    \n" +
          "    highp float r = y + 1.402 * v;\n" +
          "    highp float g = y - 0.344 * u - 0.714 * v;\n" +
          "    highp float b = y + 1.772 * u;\n" +
          "    \n" +
          "    gl_FragColor = vec4(r,g,b,1.0);\n" +
          "}\n";

    /**
     * Three GL texture names in Y, U, V order. The field is null until generateTextures runs and
     * becomes null again after deleteTextures.
     */
    private int[] textures;

    /**
     * The Y line size used for the last coordinate update. It starts at 0, so the first valid
     * frame with a nonzero line size triggers an update.
     */
    private float previousYlineSize;
    private float [] texCoords;

    /**
     * Sampler uniform locations in Y, U, V order. Index i is paired with texture unit i in
     * prepareRender.
     */
    protected int[] uniformSamplers = new int[] {
            0, /* U_Y */
            0, /* U_U */
            0, /* U_V */
    };

    public void setTexCoords(float[] texCoords) {
        this.texCoords = texCoords;
    }

    // Renderer implementation
    public String fragmentShader() {
        return yuvFragmentShaderString;
    }

    public void resolveUniforms( int program ) {
        uniformSamplers[0] = GLES20.glGetUniformLocation( program, "s_texture_y" );
        uniformSamplers[1] = GLES20.glGetUniformLocation( program, "s_texture_u" );
        uniformSamplers[2] = GLES20.glGetUniformLocation( program, "s_texture_v" );
    }

    public void generateTextures() {
        textures = new int[] { 0, 0, 0 };
        GLES20.glGenTextures( 3, textures, 0 );
    }

    public void deleteTextures() {
        if ( textures != null ) {
            GLES20.glDeleteTextures( 3, textures, 0 );
            textures = null;
        }
    }

    public boolean isValid() {
        // Requires generateTextures to have run first, because textures is read here without a
        // null check.
        return textures[0] != 0 && textures[1] != 0 && textures[2] != 0;
    }

    public boolean prepareRender(){
        boolean ret = false;

        if(textures[0] != 0 || textures[1] != 0 || textures[2] != 0)
        {
            ret = true;
            for (int i=0; i<3; ++i) {
                // Unit i gets texture i and sampler i is told to read unit i, so Y, U and V reach
                // the matching shader samplers.
                GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + i );
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textures[i] );
                GLES20.glUniform1i( uniformSamplers[i], i );
            }
        }

        return ret;
    }

    public boolean shouldUpdateTexCoods( boolean viewSizeChanged, AROpenGLTexture texture ) {
        boolean ret = false;

        if ( viewSizeChanged && (texture != null) && (texture.getComponentArray() != null) && isValid() )
        {
            // Coordinates are recomputed only when the Y line size differs from the last one used.
            // For example, a width of 640 with a line size of 704 gives u = 640/704 ≈ 0.909, which
            // crops the right-hand padding.
            if ( texture.getComponentArray()[0].getlineSize() != previousYlineSize ) {
                genTexCoods(texture.getTextureSize().getWidth(), texture.getComponentArray()[0].getlineSize());
                previousYlineSize = texture.getComponentArray()[0].getlineSize();
                ret = true;
            }
        }

        return ret;
    }

    public void applyTexture( boolean isTextureValid, AROpenGLTexture texture ) {
        if(isTextureValid && (texture != null) && (texture.getComponentArray() != null))
        {
            if (isValid())
            {
                // Y uses the full height and U and V use half height, truncated by the int cast. A
                // height of 481 gives 481, 240 and 240.
                int[] h = { (int)(texture.getTextureSize().getHeight()),  (int)(texture.getTextureSize().getHeight() / 2.), (int)(texture.getTextureSize().getHeight() / 2.) };

                for(int i=0;i<3;++i)
                {
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textures[i] );

                    byte[] d = texture.getComponentArray()[i].getData();
                    // The width is the plane's line size, so one texture row holds exactly one
                    // stored row of GL_LUMINANCE bytes, padding included. genTexCoods later hides
                    // that padding.
                    int w = texture.getComponentArray()[i].getlineSize();
                    GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h[i], 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap( d ) );

                    // Filtering and wrapping are set for the bound texture after each upload.
                    // Clamping keeps sampling near the border from wrapping to the opposite edge.
                    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                    GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
                }
            }
            else
            {
                ARSALPrint.e(TAG,"error textures are not valid");
            }
        }
    }

    /**
     * Generates the texture coordinates tab according to the video size and texture stride
     * @param videoWidth Video width
     * @param textureStride Video texture stride
     */
    private void genTexCoods(float videoWidth, int textureStride) {
        // Writes in place into the array given to setTexCoords. It fills four (s, t) pairs, with s
        // running from 0 to u and t from 0 to 1.
        final float u = videoWidth /(float)textureStride;
        final float v = 1.f;
        texCoords[0] = 0.f; texCoords[1] = v;
        texCoords[2] = u; texCoords[3] = v;
        texCoords[4] = 0.f; texCoords[5] = 0;
        texCoords[6] = u; texCoords[7] = 0;
    }
}
