/*
 * Hosts a GLES 2 surface that draws through a GLRenderer only on demand. Each new texture is
 * handed to the renderer, and a frame is requested only when the renderer accepts it. Scale and
 * flip settings are forwarded to the renderer, and every call is ignored while no renderer has
 * been set.
 */
package com.renrinix.controller.video.openGL;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLView extends GLSurfaceView
{
    private static final String TAG = GLView.class.getSimpleName();

    private GLRenderer renderer = null;

    public GLView(Context context)
    {
        super(context);

        // Must come before setRenderer, since GLSurfaceView fixes the context version when the
        // renderer is installed.
        setEGLContextClientVersion(2);
    }

    public void setRenderer(GLRenderer renderer)
    {
        super.setRenderer(renderer);
        this.renderer = renderer;
        // In this mode nothing is redrawn until requestRender is called, which setTexture does.
        setRenderMode (GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public GLRenderer getRenderer()
    {
        return this.renderer;
    }

    public void setTexture(AROpenGLTexture texture)
    {
        if(renderer != null)
        {
            // The renderer decides whether the texture can be drawn. A false result skips the
            // redraw request.
            boolean canRender = renderer.setGLTexture(texture);

            if(canRender)
            {
                this.requestRender();
            }
        }
    }

    public void setTextureScaleMode( ARRenderer.SCALE_MODE_ENUM mode ) {
        if( renderer != null ) {
            renderer.setTextureScaleMode( mode );
        }
    }

    public void setFlipVertival(boolean flipVertival)
    {
        if( renderer != null ) {
            renderer.setFlipVertival(flipVertival);
        }
    }

    public void setFlipHorizontal(boolean flipHorizontal)
    {
        if( renderer != null ) {
            renderer.setFlipHorizontal(flipHorizontal);
        }
    }

    public void flipVertival()
    {
        if( renderer != null ) {
            renderer.flipVertival();
        }
    }

    public void flipHorizontal()
    {
        if( renderer != null ) {
            renderer.flipHorizontal();
        }
    }
}
