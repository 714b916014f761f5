/*
 * Builds a GLView whose renderer wraps an RGB shader delegate, installed as soon as the view is
 * constructed.
 */
package com.renrinix.controller.video.openGL;

import android.content.Context;

public class GLViewRGB extends GLView
{
    private static final String TAG = GLViewRGB.class.getSimpleName();

    public GLViewRGB(Context context)
    {
        super(context);

        GLRenderer renderer = new GLRenderer(new GLRendererRGB());
        setRenderer(renderer);
    }
}
