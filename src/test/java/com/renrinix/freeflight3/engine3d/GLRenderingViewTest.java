/*
 * Checks that asking a hidden GLRenderingView for a snapshot makes it visible on the main looper,
 * and that it returns to GONE only after the renderer draws the frame that hands over the bitmap.
 * The test reaches the renderer through the view's private field so it can draw that frame on the
 * test thread.
 */
package com.renrinix.freeflight3.engine3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GLRenderingViewTest
{
    @Test
    public void hiddenViewStaysVisibleUntilTheSnapshotFrameIsDrawn() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GLRenderingView view = new GLRenderingView(activity);
        activity.setContentView(view);
        Scene scene = new Scene()
        {
            @Override public void onContextCreated() {}
            @Override public void onContextReleased() {}
            @Override public void render() {}
        };
        scene.onContextChanged(2, 2);
        view.setScene(scene);
        view.setVisibility(View.GONE);
        final Bitmap[] snapshot = new Bitmap[1];
        // The one-element array lets the lambda keep the bitmap it is given; it stays null until a
        // frame has been drawn.
        view.snapshot(bitmap -> snapshot[0] = bitmap);
        // Running the main looper applies the visibility change that the snapshot request posted,
        // before the check below.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.getVisibility());

        // The GL thread draws the frame, which reads the snapshot.
        Field renderer = GLRenderingView.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        ((GLRenderer) renderer.get(view)).onDrawFrame(null);
        assertNotNull(snapshot[0]);
        // The return to GONE is posted as well, so the looper must run again before the visibility
        // is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, view.getVisibility());
    }
}
