/*
 * Base for OpenGL textures: subclasses create, bind and pass them to a shader through a shared
 * handle, texture unit index and created flag.
 */
package com.renrinix.freeflight3.engine3d;

import android.support.annotation.NonNull;

public abstract class GLTexture implements IGLResources {

    /**
     * One-element array so glGenTextures can write the handle into it; zero means no texture
     * exists.
     */
    protected final int[] textureId;

    protected final int textureUnit;

    protected boolean textureCreated;

    public GLTexture(final int textureUnit) {
        this.textureId = new int[1];
        this.textureUnit = textureUnit;
    }

    public boolean isTextureCreated() {
        return textureCreated;
    }

    public abstract void enable();

    public abstract void disable();

    public abstract void sendToShader(@NonNull final GLShader shader);
}
