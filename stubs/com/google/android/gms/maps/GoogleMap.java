// Stand-in for the Play services maps GoogleMap (the Play services library is not available
// here): keeps the camera, map type, padding, markers, lines and listeners of the map shown by the
// stand-in SupportMapFragment. Camera moves are applied at once (animations jump to their end);
// listeners are called on the main thread afterwards, as the real map does.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap
{
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener
    {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback
    {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    private final MapSurface view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new CopyOnWriteArrayList<>();
    final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final Rect padding = new Rect();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;
    OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(MapSurface view)
    {
        this.view = view;
        view.setMap(this);
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    public Projection getProjection()
    {
        return new Projection(camera, width(), height(), padding);
    }

    public void moveCamera(CameraUpdate update)
    {
        setCamera(update.apply(camera, width(), height(), padding));
    }

    /**
     * The duration is ignored and the camera jumps to its end at once, so onFinish is always
     * posted and onCancel is never called; the Play services map instead moves over durationMs and
     * calls onCancel when another camera move or stopAnimation cuts the animation short.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback)
    {
        moveCamera(update);
        if (callback != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onFinish();
                }
            });
        }
    }

    void setCamera(CameraPosition position)
    {
        // The zoom is held to a fixed range of [2, 21] here, while the Play services map takes its
        // limits from the map type and the place in view.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        view.postInvalidate();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (cameraChangeListener != null)
                {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    public int getMapType()
    {
        return mapType;
    }

    public void setMapType(int type)
    {
        mapType = type;
        view.postInvalidate();
    }

    public void setPadding(int left, int top, int right, int bottom)
    {
        padding.set(left, top, right, bottom);
        view.postInvalidate();
    }

    /**
     * Only the flag is stored, and no location dot or button is drawn. No location permission is
     * checked here either, unlike Play services, which throws SecurityException when the
     * permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled)
    {
        myLocationEnabled = enabled;
    }

    /** The phone's last known location while the my-location layer is on, else null. */
    public Location getMyLocation()
    {
        if (!myLocationEnabled)
        {
            return null;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        try
        {
            return (manager != null) ? manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    /** Nothing of the kind is drawn on the stand-in map. */
    public void setIndoorEnabled(boolean enabled)
    {
    }

    /** Nothing of the kind is drawn on the stand-in map. */
    public void setBuildingsEnabled(boolean enabled)
    {
    }

    /** Nothing of the kind is drawn on the stand-in map. */
    public void setTrafficEnabled(boolean enabled)
    {
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.postInvalidate();
        return polyline;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener)
    {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        markerClickListener = listener;
    }

    /** Called once, when the map view has been laid out and drawn (it has no tiles to wait for). */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback)
    {
        mapLoadedCallback = callback;
        if (callback != null)
        {
            view.whenLaidOut(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mapLoadedCallback == callback)
                    {
                        mapLoadedCallback = null;
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    /** Draws the map view into a bitmap once it has been laid out. */
    public void snapshot(final SnapshotReadyCallback callback)
    {
        view.whenLaidOut(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** The view size; before layout, the screen size. */
    int width()
    {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (view.getWidth() > 0) ? view.getWidth() : metrics.widthPixels;
    }

    int height()
    {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (view.getHeight() > 0) ? view.getHeight() : metrics.heightPixels;
    }
}
