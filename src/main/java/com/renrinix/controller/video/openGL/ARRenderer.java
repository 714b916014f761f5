/*
 * Keeps the scale mode and the flips in volatile fields that any thread may set. Each setter also
 * raises geometryChanged so the GL thread rebuilds its vertices. computeExtents turns these
 * options and the two sizes into the quad's half extents.
 */
package com.renrinix.controller.video.openGL;

/**
 * Display options shared by the video renderers (how the picture is fitted in the view, and its
 * flips), and the interface of the shader plug-ins (RGB, YUV) that GLRenderer draws with.
 */
public abstract class ARRenderer
{
    public enum SCALE_MODE_ENUM
    {
        /** The picture is stretched over the whole view. */
        SCALE_MODE_FILL,
        /** The whole picture shows, with bars on two sides. */
        SCALE_MODE_ASPECT_FIT,
        /** The picture covers the view, cropped on two sides. */
        SCALE_MODE_ASPECT_FILL
    }

    /**
     * A fragment shader with its textures; the calls come from the GL thread.
     */
    public interface ShaderRenderingInterface
    {
        /** Fragment shader source; it reads the varying v_texcoord. */
        String fragmentShader();

        void resolveUniforms(int program);

        void generateTextures();

        void deleteTextures();

        boolean isValid();

        /** Binds the textures and samplers; false when there is nothing to draw. */
        boolean prepareRender();

        /** True when the shared texture coordinates were rewritten for this texture. */
        boolean shouldUpdateTexCoods(boolean viewSizeChanged, AROpenGLTexture texture);

        /** Uploads the texture's planes. */
        void applyTexture(boolean isTextureValid, AROpenGLTexture texture);
    }

    protected volatile SCALE_MODE_ENUM scaleMode = SCALE_MODE_ENUM.SCALE_MODE_ASPECT_FIT;
    protected volatile boolean flipVertical;
    protected volatile boolean flipHorizontal;
    /** Set whenever the vertices must be computed again. */
    protected volatile boolean geometryChanged = true;

    public void setTextureScaleMode(SCALE_MODE_ENUM mode)
    {
        // A null mode is ignored and leaves the geometry untouched.
        if (mode != null)
        {
            scaleMode = mode;
            geometryChanged = true;
        }
    }

    public void setFlipVertival(boolean flipVertival)
    {
        flipVertical = flipVertival;
        geometryChanged = true;
    }

    public void setFlipHorizontal(boolean flipHorizontal)
    {
        this.flipHorizontal = flipHorizontal;
        geometryChanged = true;
    }

    /**
     * The toggles go through the setters, so geometryChanged is raised too.
     */
    public void flipVertival()
    {
        setFlipVertival(!flipVertical);
    }

    public void flipHorizontal()
    {
        setFlipHorizontal(!flipHorizontal);
    }

    /**
     * Half extents (in normalized device coordinates) of a picture of the given size drawn in a
     * view of the given size under the current scale mode, signs carrying the flips.
     */
    protected float[] computeExtents(float viewWidth, float viewHeight, float imageWidth, float imageHeight)
    {
        float sx = 1.f;
        float sy = 1.f;
        // In fill mode, or when any size is zero or negative, the quad covers the whole view
        // (extents 1, 1).
        if ((scaleMode != SCALE_MODE_ENUM.SCALE_MODE_FILL) && (viewWidth > 0) && (viewHeight > 0) && (imageWidth > 0) && (imageHeight > 0))
        {
            float viewRatio = viewWidth / viewHeight;
            float imageRatio = imageWidth / imageHeight;
            boolean wider = imageRatio > viewRatio;
            // Fit shrinks one axis and fill grows the other. Example: take a 1920x1080 view (ratio
            // 1.78) and a 640x480 picture (ratio 1.33); the picture is not wider. Fit gives sx =
            // 1.33 / 1.78 = 0.75, with bars left and right. Fill gives sy = 1.78 / 1.33 = 1.33,
            // cropping top and bottom.
            if (wider == (scaleMode == SCALE_MODE_ENUM.SCALE_MODE_ASPECT_FIT))
            {
                sy = viewRatio / imageRatio;
            }
            else
            {
                sx = imageRatio / viewRatio;
            }
        }
        // A flip negates its extent, which mirrors the quad's vertices while the texture
        // coordinates stay put.
        return new float[] { flipHorizontal ? -sx : sx, flipVertical ? -sy : sy };
    }
}
