/*
 * Builds a GLView around a YUV shader delegate and installs the renderer at construction.
 */
package com.renrinix.controller.video.openGL;

import android.content.Context;

public class GLViewYUV extends GLView
{
    private static final String TAG = GLViewYUV.class.getSimpleName();

    public GLViewYUV(Context context)
    {
        super(context);

        GLRendererYUV rendererYUV = new GLRendererYUV();

        GLRenderer renderer = new GLRenderer(rendererYUV);
        // The delegate writes cropped texture coordinates into this array, so it must receive it
        // before frames arrive.
        rendererYUV.setTexCoords(renderer.getTexCoords());

        setRenderer(renderer);
    }
}
