/*
 * Caches the GL_EXTENSIONS string of the current context once initialize() has run on the GL
 * thread. It then answers the non-power-of-two texture question by matching whole extension names
 * in that string. Before initialize, every check returns false.
 */
package com.renrinix.freeflight3.utils;

import android.opengl.GLES20;

/**
 * OpenGL ES extensions of the current context, read on the GL thread once a context exists.
 */
public class GLExtensionsSupport {

    /**
     * volatile because it is written on the GL thread and may be read from others. It stays empty
     * until initialize runs.
     */
    private volatile String extensions = "";

    /**
     * Reads the extension list; must run on a thread holding a GL context.
     */
    public void initialize() {
        String list = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        extensions = (list != null) ? list : "";
    }

    /**
     * True when textures whose sides are not powers of two can be used.
     */
    public boolean nonPowerOfTwoTextureSupported() {
        return hasExtension("GL_OES_texture_npot") || hasExtension("GL_ARB_texture_non_power_of_two")
                || hasExtension("GL_IMG_texture_npot");
    }

    private boolean hasExtension(String name) {
        // Splits on spaces and compares whole names, so an extension whose name is a prefix of
        // another's does not match by accident.
        for (String extension : extensions.split(" ")) {
            if (extension.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
