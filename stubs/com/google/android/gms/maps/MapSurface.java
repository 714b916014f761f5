// Part of the Play services maps stand-in (the Play services library is not available here): the
// plain view that stands for the map. It draws a flat background in the map type's colour, the
// lines and the markers at their projected places, and turns taps, long presses, drags and double
// taps into marker clicks, map clicks, scrolling and zooming.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

class MapSurface extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Runnable> afterLayout = new ArrayList<>();
    private final GestureDetector gestures;
    private GoogleMap map;

    MapSurface(Context context)
    {
        super(context);
        // Only taps, long presses, one-finger drags and double taps are handled; the pinch zoom,
        // rotate and tilt gestures of the Play services map do nothing here.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (map != null && map.mapLongClickListener != null)
                {
                    map.mapLongClickListener.onMapLongClick(at(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                if (map == null || !map.getUiSettings().isScrollGesturesEnabled())
                {
                    return false;
                }
                CameraPosition camera = map.getCameraPosition();
                Point center = map.getProjection().toScreenLocation(camera.target);
                LatLng target = at(center.x + distanceX, center.y + distanceY);
                map.setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (map == null || !map.getUiSettings().isZoomGesturesEnabled())
                {
                    return false;
                }
                CameraPosition camera = map.getCameraPosition();
                // Zooms in one level about the camera target. The Play services map instead zooms
                // in toward the tapped point.
                map.setCamera(new CameraPosition(camera.target, camera.zoom + 1, camera.tilt, camera.bearing));
                return true;
            }
        });
    }

    void setMap(GoogleMap map)
    {
        this.map = map;
    }

    private LatLng at(float x, float y)
    {
        return map.getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y)));
    }

    /** Runs the task on the main thread once the view has a size. */
    void whenLaidOut(Runnable task)
    {
        if (isLaidOut() && getWidth() > 0 && getHeight() > 0)
        {
            post(task);
        }
        else
        {
            afterLayout.add(task);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0 && !afterLayout.isEmpty())
        {
            List<Runnable> tasks = new ArrayList<>(afterLayout);
            afterLayout.clear();
            for (Runnable task : tasks)
            {
                post(task);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void tap(float x, float y)
    {
        if (map == null)
        {
            return;
        }
        Projection projection = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; i--)
        {
            Marker marker = map.markers.get(i);
            if (marker.isVisible() && bounds(marker, projection).contains(x, y))
            {
                // When no listener handles the click, the camera only centres on the marker. Play
                // services also opens the marker's info window, which never appears here.
                if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker))
                {
                    map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (map.mapClickListener != null)
        {
            map.mapClickListener.onMapClick(at(x, y));
        }
    }

    private RectF bounds(Marker marker, Projection projection)
    {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon().getBitmap();
        float w = (icon != null) ? icon.getWidth() : defaultMarkerSize();
        float h = (icon != null) ? icon.getHeight() : defaultMarkerSize();
        float left = p.x - marker.getAnchorU() * w;
        float top = p.y - marker.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    private float defaultMarkerSize()
    {
        return 16 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(backgroundColor());
        if (map == null)
        {
            return;
        }
        Projection projection = map.getProjection();
        List<Polyline> lines = new ArrayList<>(map.polylines);
        lines.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : lines)
        {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            Point previous = null;
            for (LatLng point : line.getPoints())
            {
                Point p = projection.toScreenLocation(point);
                if (previous != null)
                {
                    canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
                }
                previous = p;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers)
        {
            if (!marker.isVisible())
            {
                continue;
            }
            RectF r = bounds(marker, projection);
            Bitmap icon = marker.getIcon().getBitmap();
            canvas.save();
            canvas.rotate(marker.getRotation(), r.left + marker.getAnchorU() * r.width(), r.top + marker.getAnchorV() * r.height());
            if (icon != null)
            {
                canvas.drawBitmap(icon, r.left, r.top, paint);
            }
            else
            {
                paint.setColor(Color.RED);
                canvas.drawOval(r, paint);
            }
            canvas.restore();
        }
    }

    private int backgroundColor()
    {
        switch (map != null ? map.getMapType() : GoogleMap.MAP_TYPE_NONE)
        {
            case GoogleMap.MAP_TYPE_NORMAL:
                return Color.rgb(0xEE, 0xE8, 0xDC);
            case GoogleMap.MAP_TYPE_SATELLITE:
                return Color.rgb(0x2F, 0x4A, 0x35);
            case GoogleMap.MAP_TYPE_HYBRID:
                return Color.rgb(0x3C, 0x55, 0x48);
            case GoogleMap.MAP_TYPE_TERRAIN:
                return Color.rgb(0xD8, 0xE4, 0xC4);
            default:
                return Color.LTGRAY;
        }
    }
}
