/*
 * Lays out its children like a LinearLayout, but each time it draws it strokes a white rounded
 * rectangle around its bounds and then clips the canvas to the same rounded shape. The corner
 * radius comes from a corner_radius attribute read with no namespace. It falls back to 20 when
 * there is no attribute set.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ARRoundedLinearLayout extends LinearLayout
{
    private static final String TAG = ARRoundedLinearLayout.class.getSimpleName();
    
    /**
     * Used as both the x and y corner radius, for the outline and for the clip path.
     */
    private float radius;
    
    private Path path = new Path();
    
    private RectF rect = new RectF();
    
    
    public ARRoundedLinearLayout(Context context)
    {
        super(context);
        init(context, null);
    }

    public ARRoundedLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ARRoundedLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs)
    {
        // Built from code without attributes: fall back to the default radius
        radius = (attrs != null) ? attrs.getAttributeFloatValue(null, "corner_radius", 20) : 20;
        // A ViewGroup skips onDraw by default, so without this neither the outline nor the clip
        // would run.
        setWillNotDraw(false);
    }
    
    Paint paint = new Paint(); 
    Rect r = new Rect(10, 10, 200, 100); 
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        
        // The outline uses the rect of the current canvas size.
        rect.set(0, 0, canvas.getWidth() - 1, canvas.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        
        // The path is reset on every draw so that shapes from earlier frames do not build up.
        // Clipping to it limits anything drawn on this canvas afterwards to the rounded area.
        path.reset();
        rect.set(0, 0, canvas.getWidth() - 1, canvas.getHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CCW);
        path.close();
        canvas.clipPath(path);
    }
}
