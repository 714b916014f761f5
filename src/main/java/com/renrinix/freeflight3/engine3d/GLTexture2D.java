package com.renrinix.freeflight3.engine3d;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.renrinix.freeflight3.utils.ARBitmapText;
import com.renrinix.freeflight3.utils.ARBitmapUtils;

public class GLTexture2D extends GLTexture {

    private static final String TAG = "GLTexture2D";

    @DrawableRes
    private int resourceId;

    private Bitmap textureBitmap;

    public GLTexture2D(@DrawableRes final int resId, final int textureUnit) {
        super(textureUnit);
        // resourceId 0 means no drawable resource.
        this.textureBitmap = null;
        this.resourceId = resId;
    }

    public GLTexture2D(@NonNull final Bitmap textureBitmap, final int textureUnit) {
        super(textureUnit);
        this.textureBitmap = textureBitmap;
        this.resourceId = 0;
    }

    /**
     * <p>Set bitmap that will be used to create and update texture on OpenGL</p>
     */
    public void setBitmap(final Bitmap textureBitmap) {
        this.textureBitmap = textureBitmap;
    }

    /**
     * <p>Set resource id in case the texture will be updated</p>
     */
    public void setResourceId(@DrawableRes final int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * <p>Return the bitmap that will be used as texture</p>
     * @param res Resources object needed when using resourceId attribute
     */
    private Bitmap getBitmapFromAttributes(final Resources res) {
        final Bitmap bitmap;

        // An explicit bitmap takes precedence over resourceId. Without either, no image is
        // uploaded.
        if(this.textureBitmap != null) {
            bitmap = this.textureBitmap;
        } else if (resourceId != 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // don't change texture image
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(res, resourceId, options);
        } else {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * <p>Release the bitmap used in texture</p>
     * @param usedBitmap Bitmap returned by the method {@link #getBitmapFromAttributes(Resources)}
     */
    private void cleanResources(final Bitmap usedBitmap) {
        // A bitmap given by the caller is only dropped, not recycled; one decoded here is
        // recycled. After a create or update, a supplied bitmap is used up, so a later update
        // needs setBitmap again or falls back to resourceId.
        if (this.textureBitmap != null) {
            this.textureBitmap = null;
        } else if (usedBitmap != null){
            usedBitmap.recycle();
        }
    }

    @Override
    @WorkerThread
    public boolean createGLResources(final Resources res) {
        // Stays true when no bitmap is available: the texture name exists but textureCreated stays
        // false.
        boolean isCreated = true;

        // generate the texture handle
        GLES20.glGenTextures(1, this.textureId, 0);

        if (this.textureId[0] != 0) {

            final Bitmap bitmap = getBitmapFromAttributes(res);

            if (bitmap != null) {
                // bind the texture handle
                // any succeeding GL texture operation will affect this texture
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId[0]);

                // as what happens when the texture is rendered on a greater or smaller surface
                // in our case we just use the pixel closest to the texture coordinates
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                // texImage2D uploads only level 0, so the min filter must be a non-mipmap one. The
                // default filter uses mipmaps and would leave the texture incomplete.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

                // This will automatically compute the right opengl image format and type
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

                // unbind the texture handle
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

                // set the texture as created
                this.textureCreated = true;
            }

            // clear memory
            cleanResources(bitmap);

        } else {
            isCreated = false;
        }

        return isCreated;
    }

    /**
     * Re-specifies the whole level 0 image, so the size may change. The filters set at creation
     * stay on the texture object.
     */
    @Override
    @WorkerThread
    public void updateResources(final Resources res) {
        // update only if the texture handle exists
        if (this.textureId[0] != 0) {

            final Bitmap bitmap = getBitmapFromAttributes(res);

            if (bitmap != null) {
                // bind the texture handle
                // any succeeding GL texture operation will affect this texture
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId[0]);

                // This will automatically compute the right opengl image format and type
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

                // unbind the texture handle
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }

            // clear memory
            cleanResources(bitmap);
        }
    }

    @Override
    @WorkerThread
    public void deleteGLResources() {
        if (this.textureId[0] != 0) {
            GLES20.glDeleteTextures(1, this.textureId, 0);
            this.textureId[0] = 0;
            this.textureCreated = false;
        }
    }

    @Override
    public boolean areResourcesCreated() {
        // Reports whether a texture name exists, not whether an image was uploaded;
        // isTextureCreated covers the latter.
        return this.textureId[0] != 0;
    }

    /**
     * State comes from the texture name, so there is nothing to store.
     */
    @Override
    public void markResourcesCreated(boolean resourcesCreated) {
        // Unused
    }

    /**
     * <p>GL Activate this texture to use for the next draw process</p>
     */
    @Override
    public void enable() {
        // Set the active texture unit to textureUnit (textureUnit + GL_TEXTURE0 gl value)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + this.textureUnit);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId[0]);
    }

    /**
     * The sampler gets the unit index (for example 2), not GL_TEXTURE0 + 2. The shader must have
     * retrieved UNIFORM_TEXTURE_SAMPLER first; otherwise get returns null and unboxing throws
     * NullPointerException.
     */
    @Override
    public void sendToShader(@NonNull final GLShader shader) {
        GLES20.glUniform1i(shader.uniforms.get(GLShaderConstants.UNIFORM_TEXTURE_SAMPLER), this.textureUnit);
    }

    @Override
    public void disable() {
        // Unbinds only on the currently active unit, which is the one enable selected unless it
        // has changed since.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * <p>Create a openGL gen_texture using a {@Link Bitmap } ressources and write texts on texture</p>
     * @param resource Ressources Resource used for creating the bitmap texture used as background texture. Texts will be write on the returned gen_texture
     * @param texts Text stored on an ARBitmapText object to show on the gen_texture
     * @return OpenGL gen_texture generated using resources and text
     */
    public static GLTexture createTextureWithText(final Bitmap resource, final ARBitmapText... texts) {

        final Bitmap newTextureBitmap = ARBitmapUtils.writeTextsOnBitmap(resource, texts);

        // Always uses texture unit 0. The text bitmap is dropped after its first upload.
        return new GLTexture2D(newTextureBitmap, 0);
    }
}
