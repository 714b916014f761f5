/*
 * Shows a textured rectangle whose texture is a background bitmap with texts drawn on it. The
 * background and the ARBitmapText entries are kept so the texture can be redrawn. updateText and
 * updateTextureBitmap both rewrite every text onto the current background and give the result to
 * the GLTexture2D. updateTextPosition and setTextVisibility only change the entry, so their effect
 * appears on the next redraw.
 */
package com.renrinix.freeflight3.engine3d.objects;

import android.graphics.Bitmap;

import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.GLTexture2D;
import com.renrinix.freeflight3.utils.ARBitmapText;
import com.renrinix.freeflight3.utils.ARBitmapUtils;

/**
 * Class which inherit from GLRect3D, is a high level object using GLTexture2D.
 */
public class GLTextObject extends GLRect3D {

    private ARBitmapText[] bitmapTexts;
    private Bitmap bitmap;

    public GLTextObject(GLShader shader, Bitmap background, ARBitmapText... bitmapTexts) {
        super(shader, GLTexture2D.createTextureWithText(background, bitmapTexts));
        this.bitmap = background;
        this.bitmapTexts = bitmapTexts;
    }

    public GLTextObject(float[] vertices, GLShader shader, Bitmap background, ARBitmapText... bitmapTexts) {
        super(vertices, shader, GLTexture2D.createTextureWithText(background, bitmapTexts));
        this.bitmap = background;
        this.bitmapTexts = bitmapTexts;
    }

    public void updateText(int index, String text) {
        // Out-of-range indexes are ignored without error.
        if (index >= 0 && index < bitmapTexts.length) {
            ARBitmapText bitmapText = bitmapTexts[index];
            bitmapText.setText(text);

            // The cast requires the texture to still be a GLTexture2D; after setTexture with
            // another type, it would throw ClassCastException.
            GLTexture2D glTexture2D = (GLTexture2D) texture;
            glTexture2D.setBitmap(ARBitmapUtils.writeTextsOnBitmap(bitmap, bitmapTexts));
        }
    }

    public void updateTextPosition(int index, int cx, int cy) {
        if (index >= 0 && index < bitmapTexts.length) {
            ARBitmapText bitmapText = bitmapTexts[index];
            bitmapText.setCenter(cx, cy);
        }
    }

    public void setTextVisibility(int index, boolean visible) {
        if (index >= 0 && index < bitmapTexts.length) {
            ARBitmapText bitmapText = bitmapTexts[index];
            bitmapText.setVisibility(visible);
        }
    }

    /**
     * Replaces the background and redraws the texts on top of it, so they survive a bitmap change.
     */
    @Override
    public void updateTextureBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        GLTexture2D glTexture2D = (GLTexture2D) texture;
        glTexture2D.setBitmap(ARBitmapUtils.writeTextsOnBitmap(bitmap, bitmapTexts));
    }
}
