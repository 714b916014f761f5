/*
 * Holds one decoded picture for drawing. The producer sets the planes and both sizes, then bumps
 * the counter. GLRenderer.setGLTexture compares the counter with the last value it saw to decide
 * whether to redraw. Only the counter is synchronized; the sizes and planes are plain fields.
 */
package com.renrinix.controller.video.openGL;

import com.renrinix.arsdk.arcodecs.ARCodecsDecodedFrameComponent;

/**
 * A decoded picture handed to a GLRenderer: its planes, the size of the picture and of the texture
 * that holds it, and a counter of decoded pictures so the renderer can tell a new one from the
 * one it already drew.
 */
public class AROpenGLTexture
{
    /**
     * Width and height in pixels.
     */
    public static class Size
    {
        private float width;
        private float height;

        public float getWidth()
        {
            return width;
        }

        public void setWidth(float width)
        {
            this.width = width;
        }

        public float getHeight()
        {
            return height;
        }

        public void setHeight(float height)
        {
            this.height = height;
        }
    }

    /**
     * Final and returned as they are, so callers change the sizes by setting fields on the
     * returned objects.
     */
    private final Size imageSize = new Size();
    private final Size textureSize = new Size();
    private ARCodecsDecodedFrameComponent[] componentArray;
    private long numPictureDecoded;

    public Size getImageSize()
    {
        return imageSize;
    }

    public Size getTextureSize()
    {
        return textureSize;
    }

    public ARCodecsDecodedFrameComponent[] getComponentArray()
    {
        return componentArray;
    }

    public void setComponentArray(ARCodecsDecodedFrameComponent[] componentArray)
    {
        this.componentArray = componentArray;
    }

    public synchronized long getNumPictureDecoded()
    {
        return numPictureDecoded;
    }

    /**
     * Bumped once per new picture. A renderer holding the same texture redraws only when this
     * value differs from the one it last saw.
     */
    public synchronized void incrementNumPictureDecoded()
    {
        numPictureDecoded++;
    }
}
