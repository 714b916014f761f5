/*
 * Single drawing contract: implementors render themselves from given view-projection, view and
 * projection matrices.
 */
package com.renrinix.freeflight3.engine3d.objects;

public interface IGLDrawable {
    void draw(final float[] viewProjection, final float[] view, final float[] projection);
}
