/*
 * Draws a flight plan (waypoints, the lines joining them, points of interest, distance or speed
 * labels and a drone marker) with OpenGL ES 2.0 over a Google map. Editing calls change the object
 * lists and hand GL work (creating, updating or deleting resources) to the GL thread through
 * glThreadInterface; render, on that thread, draws whatever the lists hold. Each object's place
 * comes from the map Projection's screen point, shifted into a scene centred on the screen and
 * raised by an offset built from altitude, camera tilt and zoom. Line i joins waypoint i to
 * waypoint i+1; while buckled, index 0's neighbours wrap to the end of the lists.
 * onMapCameraChanged must run before positions are computed, and setProductCharacteristics must
 * run before that, because its maximum altitude divides every altitude.
 */
package com.renrinix.freeflight3.flightplan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.SparseArray;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.renrinix.freeflight3.engine3d.GLCamera;
import com.renrinix.freeflight3.engine3d.GLProjection;
import com.renrinix.freeflight3.engine3d.GLResourcesCreator;
import com.renrinix.freeflight3.engine3d.GLResourcesDeletor;
import com.renrinix.freeflight3.engine3d.GLResourcesUpdator;
import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.GLShaderFactory;
import com.renrinix.freeflight3.engine3d.GLTexture;
import com.renrinix.freeflight3.engine3d.GLTexture2D;
import com.renrinix.freeflight3.engine3d.GLThreadInterface;
import com.renrinix.freeflight3.engine3d.IGLResources;
import com.renrinix.freeflight3.engine3d.Scene;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;
import com.renrinix.freeflight3.utils.ARBitmapText;
import com.renrinix.freeflight3.utils.GLExtensionsSupport;
import com.renrinix.freeflight3.utils.GoogleMapUtils;
import com.renrinix.freeflight3.utils.MathUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Acts both as the editor the flight-plan logic drives and as the accessor that exposes the live
 * object lists. All structural removals from the lists lock this instance, the same monitor render
 * holds.
 */
public class FlightPlanOverlayScene extends Scene implements IFlightPlanEditor, IFlightPlanObjectsAccessor {
    private static final String TAG = "FlightPlanOverlayScene";

    /**
     * Only the starting capacity of the bitmap cache, equal to the seven resource types; the
     * SparseArray grows past it, for example when a drone drawable is also cached.
     */
    private static final int BITMAP_CACHE_SIZE = 7;

    private static final int WAYPOINT_LIST_START_SIZE = 50;
    private static final int POI_LIST_START_SIZE = 10;
    private static final int INFORMATION_OBJECT_LIST_START_SIZE = 3;

    /**
     * Slot passed to updateText whenever the label of a waypoint, POI or information object is
     * rewritten.
     */
    private static final int INFORMATION_OBJECT_TEXT_INDEX = 0;

    /**
     * Keys of bitmapResMap; a type with no registered drawable makes loadFlightPlanBitmapFromCache
     * return null for it.
     */
    public enum FlightPlanBitmapResType {
        WAYPOINT_ACTIVED,
        WAYPOINT_NORMAL,
        INTERMEDIATE_POINT,
        ARROW,
        TEXT,
        POI_ACTIVED,
        POI_NORMAL
    }

    /**
     * Both map fields stay null until the first onMapCameraChanged; the checked position methods
     * do nothing while either is missing.
     */
    private Projection mapProjection;
    private CameraPosition mapCameraPosition;

    /**
     * Drawable resource registered for each bitmap type through addNewDrawableRes.
     */
    private final EnumMap<FlightPlanBitmapResType, Integer> bitmapResMap = new EnumMap<>(FlightPlanBitmapResType.class);

    private final Context context;
    private final GLThreadInterface glThreadInterface;
    /**
     * Waypoints in flight order; a list position equals the waypoint index used by every
     * index-based method.
     */
    private final List<GLWayPoint> mWayPoints;
    private final List<GLPoi> mPois;
    /**
     * Line i connects waypoint i and waypoint i+1, so without buckling there is one line fewer
     * than waypoints.
     */
    private final List<GLWayPointsLine> mWayPointsLines;
    /**
     * Labels each tied to two waypoints, holding a distance or speed text.
     */
    private final List<GLInformationObject> mInformationObjects;
    /**
     * Decoded bitmaps keyed by drawable resource id; one instance is shared by every object using
     * that drawable.
     */
    private final SparseArray<Bitmap> flightPlanBitmapCache = new SparseArray<>(BITMAP_CACHE_SIZE);

    /**
     * Multiplies every object size, so sizes given in the constants scale with screen density.
     */
    private final float densityFactor;

    /**
     * Altitude range of the product; the maximum is the divisor that turns an altitude into a 0..1
     * value, and both bounds are handed to waypoints and lines.
     */
    private float wpMinAltitude;
    private float wpMaxAltitude;

    /**
     * Selected waypoint and POI list positions, -1 when nothing is selected; a selected POI
     * changes how waypoints are coloured and forces new waypoints to be unselected.
     */
    private int mSelectedWayPointIndex = -1;
    private int mSelectedPoiIndex = -1;

    /**
     * Both shaders are null until onContextCreated; objects built before then receive null and get
     * the real shader in initObjectsOpenGLResources.
     */
    private GLShader objectShader = null;
    private GLShader lineShader = null;

    /**
     * True while a zero-size buckling waypoint sits at the end; getPrevWayPoint and getPrevLine
     * then wrap index 0 to the end of the lists.
     */
    private boolean isBuckled = false;

    private OnObjectUpdateListener objectUpdateListener;
    /**
     * Chooses between scheduling GL resource creation at once and leaving it to
     * initObjectsOpenGLResources on the next context creation.
     */
    private boolean glContextCreated = false;

    private GLDrone mDrone;

    private final GLExtensionsSupport glExtensionsSupport;

    /**
     * Size for waypoints added later; it is multiplied by densityFactor when each waypoint is
     * built.
     */
    private float mWayPointSize = FlightPlanConstants.WAYPOINT_SIZE;

    public FlightPlanOverlayScene(final @NonNull Context context, final GLThreadInterface glThreadInterface, final float densityFactor, final GLExtensionsSupport glExtensionsSupport) {
        this.context = context;
        this.glThreadInterface = glThreadInterface;

        mWayPoints = new ArrayList<>(WAYPOINT_LIST_START_SIZE);
        mPois = new ArrayList<>(POI_LIST_START_SIZE);
        mWayPointsLines = new ArrayList<>(WAYPOINT_LIST_START_SIZE);
        mInformationObjects = new ArrayList<>(INFORMATION_OBJECT_LIST_START_SIZE);
        this.densityFactor = densityFactor;

        this.glExtensionsSupport = glExtensionsSupport;
    }

    @Override
    @WorkerThread
    public void onContextCreated() {
        // Fully transparent clear colour so the map underneath stays visible outside the drawn
        // objects.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // With GL_ALWAYS every fragment passes the depth test while depth is still written, so the
        // draw order in render alone decides what ends up on top.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_ALWAYS);
        GLES20.glDepthMask(true);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Fixed camera on the z axis looking at the origin with y up; the view matrix is computed
        // once here and reused for every frame.
        camera = new GLCamera(0, 0, 5.0f,
                0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f);
        Matrix.setLookAtM(viewMatrix, 0, camera.posX, camera.posY, camera.posZ,
                camera.lookAtX, camera.lookAtY, camera.lookAtZ,
                camera.upX, camera.upY, camera.upZ);

        // Runs before the shaders exist and before glContextCreated is set, so any object added
        // during this call is built in initObjectsOpenGLResources below instead of through
        // runOnGLThread.
        if (objectUpdateListener != null) {
            objectUpdateListener.onUpdateNeeded();
        }

        // Shaders must exist first because each object is handed a shader before its resources are
        // created; the flag is raised last, once every existing object has resources.
        initShaders();
        initObjectsOpenGLResources();

        glContextCreated = true;
    }

    @WorkerThread
    private void initShaders() {
        // Attribute and uniform locations are looked up while each program is enabled and before
        // any object draws with it.
        Resources res = context.getResources();
        // Textured-quad program with front and back colour uniforms, shared by waypoints, POIs,
        // labels, the drone and the sprites on lines.
        objectShader = GLShaderFactory.load(res, com.renrinix.freeflight3.arutils.R.raw.texture_vertex_shader, com.renrinix.freeflight3.arutils.R.raw.waypoint_fragment_shader);
        objectShader.enable();
        objectShader.retrieveAttribute("aPosition");
        objectShader.retrieveAttribute("aTexCoord");
        objectShader.retriveUniform("uMvpMatrix");
        objectShader.retriveUniform("uTextureSampler");
        objectShader.retriveUniform("uFrontColor");
        objectShader.retriveUniform("uBackColor");
        objectShader.disable();

        // Program with a per-vertex colour attribute, used for the line segments themselves.
        lineShader = GLShaderFactory.load(res, com.renrinix.freeflight3.arutils.R.raw.line_vertex_shader, com.renrinix.freeflight3.arutils.R.raw.line_fragment_shader);
        lineShader.enable();
        lineShader.retrieveAttribute("aPosition");
        lineShader.retrieveAttribute("aColor");
        lineShader.retriveUniform("uMvpMatrix");
        lineShader.disable();
    }

    @WorkerThread
    private void initObjectsOpenGLResources() {
        // Builds resources for objects added while no context existed or whose resources were
        // marked not created when the context was released. Lines take both programs, one for the
        // segment and one for their sprites.
        final Resources resources = context.getResources();

        GLWayPoint wayPoint;
        for (int it = 0, size = mWayPoints.size(); it < size; ++it) {
            wayPoint = mWayPoints.get(it);
            wayPoint.setShader(objectShader);
            wayPoint.createGLResources(resources);
        }

        GLPoi glPoi;
        for (int it = 0, size = mPois.size(); it < size; ++it) {
            glPoi = mPois.get(it);
            glPoi.setShader(objectShader);
            glPoi.createGLResources(resources);
        }

        GLWayPointsLine line;
        for (int it = 0, size = mWayPointsLines.size(); it < size; ++it) {
            line = mWayPointsLines.get(it);
            line.setShader(lineShader, objectShader);
            line.createGLResources(resources);
        }

        GLInformationObject informationObject;
        for (int it = 0, size = mInformationObjects.size(); it < size; ++it) {
            informationObject = mInformationObjects.get(it);
            informationObject.setShader(objectShader);
            informationObject.createGLResources(resources);
        }

        if (mDrone != null) {
            mDrone.setShader(objectShader);
            mDrone.createGLResources(resources);
        }
    }

    @Override
    @WorkerThread
    public void onContextChanged(final int width, final int height) {
        // The superclass call comes first; the scene conversions below read halfWidth and
        // halfHeight inherited from Scene.
        super.onContextChanged(width, height);

        GLES20.glViewport(0, 0, width, height);

        // The orthographic box is sized so that one scene unit equals one screen pixel. Example:
        // 1080x1920 gives ratio 0.5625, minProjSize 1920 / 2 = 960, maxProjSize 540, which is
        // half of each side.
        final float ratio = (float) width / height;
        final int maxSize = width <= height ? height : width;
        final int minProjSize = (int) (height / 2.0f);
        final int maxProjSize = (int) (minProjSize * ratio);
        // Depth range reuses half the height, far wider than the small depth offsets that altitude
        // gives objects.
        projection = new GLProjection(-maxProjSize, maxProjSize, -minProjSize, minProjSize, -minProjSize, minProjSize);
        Matrix.orthoM(projectionMatrix, 0, projection.left, projection.right, projection.bottom, projection.top, projection.near, projection.far);

        // vpMatrix is rebuilt only here; the view matrix never changes, so a resize is the only
        // time it needs refreshing.
        Matrix.setIdentityM(vpMatrix, 0);
        Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * Holds the same monitor as the removals in the editing methods, so a list does not shrink
     * while it is iterated here.
     */
    @Override
    @WorkerThread
    public synchronized void render() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Draw order sets stacking: POIs at the bottom, then lines, waypoints, labels, and the
        // drone on top.
        GLPoi poi;
        for (int it = 0, size = mPois.size(); it < size; ++it) {
            poi = mPois.get(it);
            poi.draw(vpMatrix, viewMatrix, projectionMatrix);
        }

        GLWayPointsLine wpLine;
        for (int it = 0, size = mWayPointsLines.size(); it < size; ++it) {
            wpLine = mWayPointsLines.get(it);
            wpLine.draw(vpMatrix, viewMatrix, projectionMatrix);
        }

        GLWayPoint wayPoint;
        for (int it = 0, size = mWayPoints.size(); it < size; ++it) {
            wayPoint = mWayPoints.get(it);
            wayPoint.draw(vpMatrix, viewMatrix, projectionMatrix);
        }

        GLInformationObject informationObject;
        for (int it = 0, size = mInformationObjects.size(); it < size; ++it) {
            informationObject = mInformationObjects.get(it);
            informationObject.draw(vpMatrix, viewMatrix, projectionMatrix);
        }

        if (mDrone != null) {
            mDrone.draw(vpMatrix, viewMatrix, projectionMatrix);
        }
    }

    @Override
    public void onContextReleased() {
        // Resources are flagged as not created instead of deleted, and glContextCreated drops to
        // false; the next onContextCreated rebuilds them and in the meantime new objects only
        // wait. The drone joins the list only when waypoints, lines or labels exist.
        if (!mWayPoints.isEmpty() || !mWayPointsLines.isEmpty() || !mInformationObjects.isEmpty()) {
            final List<IGLResources> resourcesToDelete = objectsToResourcesList();
            if (mDrone != null) {
                resourcesToDelete.add(mDrone);
            }

            for (int it = 0, size = resourcesToDelete.size(); it < size; ++it) {
                final IGLResources resources = resourcesToDelete.get(it);
                resources.markResourcesCreated(false);
            }
        }

        glContextCreated = false;
    }

    @Nullable
    private Bitmap loadFlightPlanBitmapFromCache(@DrawableRes final int drawableRes) {
        Bitmap bitmap = null;
        if (drawableRes != 0) {
            bitmap = flightPlanBitmapCache.get(drawableRes, null);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);

                //If the bitmap is not resized, the bitmap is put in the cache not recycled
                if (glExtensionsSupport == null || !glExtensionsSupport.nonPowerOfTwoTextureSupported()) {
                    // resize to the nearest power of two
                    final Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, MathUtils.getUpperPowerOf2(bitmap.getWidth()), MathUtils.getUpperPowerOf2(bitmap.getHeight()), true);
                    // createScaledBitmap can hand back the source itself when no resize is needed;
                    // recycling it then would recycle the bitmap that goes into the cache.
                    if (bitmap != newBitmap) {
                        bitmap.recycle();
                    }
                    bitmap = newBitmap;
                }

                // append accepts any key; it is only quicker when the key is larger than every key
                // already present.
                flightPlanBitmapCache.append(drawableRes, bitmap);
            }
        }

        return bitmap;
    }

    @Nullable
    private Bitmap loadFlightPlanBitmapFromCache(@NonNull final FlightPlanBitmapResType resType) {
        Bitmap bitmap = null;
        if (bitmapResMap.containsKey(resType)) {
            bitmap = loadFlightPlanBitmapFromCache(bitmapResMap.get(resType));
        }

        return bitmap;
    }

    /**
     * A later call for the same type replaces the earlier id; objects already built keep their
     * bitmap until restoreBitmaps assigns bitmaps again.
     */
    public void addNewDrawableRes(final FlightPlanBitmapResType resType, @DrawableRes final int drawableRes) {
        bitmapResMap.put(resType, drawableRes);
    }

    /**
     * Adds a label placed against two waypoints, with the 3D distance between them built from both
     * positions and altitudes. Nothing happens when either index is out of range; the TEXT
     * drawable must be registered, since its width and height are read to centre the text.
     */
    public void addDistanceBetween(final int wayPointIndex1, final int wayPointIndex2) {
        final GLWayPoint glWayPoint1 = getWayPoint(wayPointIndex1);
        final GLWayPoint glWayPoint2 = getWayPoint(wayPointIndex2);

        if (glWayPoint1 != null && glWayPoint2 != null) {
            final Bitmap distanceBitmap = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.TEXT);
            final float distance = GoogleMapUtils.getDistanceBetween(glWayPoint1.getWayPoint().getLatLng(), glWayPoint1.getWayPoint().getAltitude(),
                    glWayPoint2.getWayPoint().getLatLng(), glWayPoint2.getWayPoint().getAltitude());
            final GLInformationObject distanceObject = new GLInformationObject(objectShader, FlightPlanConstants.INFORMATION_OBJECT_SIZE * densityFactor,
                    distanceBitmap, new ARBitmapText(ARFlightPlanUtils.buildTextFromDistance(context.getResources(), distance), FlightPlanConstants.INFORMATION_OBJECT_TEXT_SIZE, FlightPlanConstants.OBJECT_TEXT_COLOR, distanceBitmap.getWidth() / 2,
                    distanceBitmap.getHeight() / 2, true), glWayPoint1, glWayPoint2);
            // If no context exists yet, the label's resources are built in
            // initObjectsOpenGLResources instead.
            mInformationObjects.add(distanceObject);

            if (glContextCreated) {
                glThreadInterface.runOnGLThread(new GLResourcesCreator(context.getResources(), distanceObject));
            }
        }
    }

    /**
     * Same construction as addDistanceBetween, but the text comes from the given speed.
     * updateWayPointSpeed later rewrites the most recently added label, and updateDistances
     * replaces every label's text with a distance.
     */
    public void addSpeedBetween(final int wayPointIndex1, final int wayPointIndex2, final int speed) {
        final GLWayPoint glWayPoint1 = getWayPoint(wayPointIndex1);
        final GLWayPoint glWayPoint2 = getWayPoint(wayPointIndex2);

        if (glWayPoint1 != null && glWayPoint2 != null) {
            final Bitmap distanceBitmap = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.TEXT);
            final GLInformationObject distanceObject = new GLInformationObject(objectShader, FlightPlanConstants.INFORMATION_OBJECT_SIZE * densityFactor,
                    distanceBitmap, new ARBitmapText(ARFlightPlanUtils.buildTextFromSpeed(context.getResources(), speed), FlightPlanConstants.INFORMATION_OBJECT_TEXT_SIZE, FlightPlanConstants.OBJECT_TEXT_COLOR, distanceBitmap.getWidth() / 2,
                    distanceBitmap.getHeight() / 2, true), glWayPoint1, glWayPoint2);
            mInformationObjects.add(distanceObject);

            if (glContextCreated) {
                glThreadInterface.runOnGLThread(new GLResourcesCreator(context.getResources(), distanceObject));
            }
        }
    }

    @Override
    public int addPoi(@NonNull final FlightPlanPoi poi, boolean selected) {
        final Bitmap poiBitmap = loadFlightPlanBitmapFromCache(selected ? FlightPlanBitmapResType.POI_ACTIVED : FlightPlanBitmapResType.POI_NORMAL);
        final GLPoi glPoi = new GLPoi(poi, densityFactor * FlightPlanConstants.POI_SIZE, selected, objectShader, poiBitmap);
        mPois.add(glPoi);
        if (mapProjection != null && mapCameraPosition != null) {
            computePoiPosition(glPoi, getCameraNormalizedTilt(), getCameraZoomFactor());
        }

        if (glContextCreated) {
            glThreadInterface.runOnGLThread(new GLResourcesCreator(context.getResources(), glPoi));
        }

        return poi.getIndex();
    }

    @Override
    public void removePoi(int poiIndex) {
        if (poiIndex >= 0 && poiIndex < mPois.size()) {
            synchronized (this) {
                mPois.remove(poiIndex);
            }

            //Delete poi from all waypoints
            final int length = mWayPoints.size();
            for (int i = 0; i < length; i++) {
                wayPointUpdatePoi(i, poiIndex);
            }
        }
    }

    @Override
    public void updatePoiAltitude(int poiIndex, float altitude) {
        final GLPoi glPoi = getPoi(poiIndex);
        if (glPoi != null) {
            glPoi.updateText(INFORMATION_OBJECT_TEXT_INDEX, ARFlightPlanUtils.buildTextFromAltitude(glPoi.getPoi().getAltitude()));
            final GLTexture texture = glPoi.getTexture();
            if (texture != null && texture.isTextureCreated()) {
                glThreadInterface.runOnGLThread(new GLResourcesUpdator(context.getResources(), texture));
            }
        }
    }


    @Override
    public void onPoiMoved(final int poiIndex, @NonNull final LatLng position) {
        computePoiPosition(poiIndex);
    }

    /**
     * Deselecting any valid POI clears mSelectedPoiIndex, whichever POI was selected. The bitmap
     * is swapped and re-uploaded, then each waypoint is recoloured as unselected with the new
     * POI-selected state.
     */
    public void selectPoi(final int poiIndex, final boolean selected) {
        final GLPoi glPoi = getPoi(poiIndex);
        if (glPoi != null) {
            mSelectedPoiIndex = selected ? poiIndex : -1;

            final Bitmap poiBitmap = loadFlightPlanBitmapFromCache(selected ? FlightPlanBitmapResType.POI_ACTIVED : FlightPlanBitmapResType.POI_NORMAL);
            glPoi.updateTextureBitmap(poiBitmap);
            glPoi.setSelected(selected);

            final GLTexture2D texture = (GLTexture2D) glPoi.getTexture();
            if (texture != null && texture.isTextureCreated()) {
                glThreadInterface.runOnGLThread(new GLResourcesUpdator(context.getResources(), texture));
            }

            for (final GLWayPoint wayPoint : mWayPoints) {
                wayPoint.updateColorsAccordingToSituation(false, selected);
            }
        }
    }

    @Override
    public int addWayPoint(@NonNull final FlightPlanWayPoint wayPoint, boolean selected) {
        //Override when a poi is selected
        if (mSelectedPoiIndex != -1) {
            selected = false;
        }

        final Bitmap centerTexture = loadFlightPlanBitmapFromCache(selected ? FlightPlanBitmapResType.WAYPOINT_ACTIVED : FlightPlanBitmapResType.WAYPOINT_NORMAL);
        // The requested size is scaled by densityFactor in the private overload, where buckle
        // passes zero and no centre texture.
        addWayPoint(wayPoint, mWayPointSize, selected, centerTexture);

        return wayPoint.getIndex();
    }

    /**
     * Inserts or appends a waypoint and keeps the line list consistent with it. The position is
     * computed before the waypoint enters the list, which does nothing while no map camera is
     * known; a waypoint that follows nothing gets its rotation from its own yaw at once.
     */
    private void addWayPoint(@NonNull final FlightPlanWayPoint wayPoint, final float size, final boolean selected, @Nullable final Bitmap centerTexture) {
        final Bitmap arrowTexture = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.ARROW);
        final Bitmap intermediatePointTexture = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.INTERMEDIATE_POINT);

        final GLWayPoint glWayPoint = new GLWayPoint(wayPoint, size * densityFactor, selected, objectShader, centerTexture, arrowTexture, wpMinAltitude, wpMaxAltitude);
        final int index = wayPoint.getIndex();
        computeWayPointPosition(glWayPoint);

        if (wayPoint.getFollow() == FlightPlanWayPoint.FOLLOW_NONE) {
            glWayPoint.updateRotation();
        }

        // An index inside the list means an insertion. An index of LAST_ITEM or past the end
        // appends instead.
        if (index != FlightPlanConstants.LAST_ITEM && index < mWayPoints.size()) {
            // A new first waypoint while buckled means the buckling waypoint at the end is
            // positioned again.
            if (isBuckled && index == 0) {
                final GLWayPoint bucklingWayPoint = mWayPoints.get(mWayPoints.size() - 1);
                computeWayPointPosition(bucklingWayPoint);
            }

            mWayPoints.add(index, glWayPoint);

            // Looked up after insertion, so prev is at index-1 and next is the waypoint that used
            // to hold this index, which always exists in this branch.
            final GLWayPoint prevWayPoint = getPrevWayPoint(index);
            final GLWayPoint nextWayPoint = getNextWayPoint(index);

            final GLWayPointsLine prevLine = getPrevLine(index);
            if (prevLine != null && prevWayPoint != null) {
                prevLine.updateWayPoints(prevWayPoint, glWayPoint, wpMinAltitude, wpMaxAltitude);
            }

            addLine(index, glWayPoint, nextWayPoint, objectShader, intermediatePointTexture, arrowTexture);
        } else {
            //When a waypoint is added at the end of the list
            mWayPoints.add(glWayPoint);

            // An appended waypoint needs a line from the waypoint before it; the first waypoint
            // alone gets none, and addLine appends because LAST_ITEM or a past-the-end index is
            // passed.
            if (mWayPoints.size() > 1) {
                final GLWayPoint penultimateWayPoint = mWayPoints.get(mWayPoints.size() - 2);
                addLine(index, penultimateWayPoint, glWayPoint, objectShader, intermediatePointTexture, arrowTexture);
            }
        }

        // Index LAST_ITEM resolves in getWayPoint to the last waypoint, which is the one just
        // appended.
        wayPointUpdatePoi(index, wayPoint.getPoi() != null ? wayPoint.getPoi().getIndex() : -1);

        // Scheduled after the lists change, so the waypoint is already in place when the GL thread
        // builds it.
        if (glContextCreated) {
            glThreadInterface.runOnGLThread(new GLResourcesCreator(context.getResources(), glWayPoint));
        }
    }

    @Override
    public void buckle(@NonNull final FlightPlanWayPoint bucklingWayPoint) {
        isBuckled = true;

        addWayPoint(bucklingWayPoint, 0, false, null);
    }

    @Override
    public void unbuckle() {
        isBuckled = false;

        final int nbWayPoints = mWayPoints.size();

        final GLWayPoint bucklingWayPoint = mWayPoints.get(nbWayPoints - 1);

        removeWayPoint(nbWayPoints - 1);
        removeInformationObjectBetween(mWayPoints.get(nbWayPoints - 2), bucklingWayPoint);
    }

    @Override
    public boolean isBuckled() {
        return isBuckled;
    }

    /**
     * An invalid index clears the selection and touches nothing else. With updateTexture false
     * only the selection state and colours change; otherwise the active or normal bitmap is
     * swapped in and re-uploaded if it already exists.
     */
    public void selectWayPoint(final int wayPointIndex, final boolean selected, final boolean updateTexture) {
        final GLWayPoint glWayPoint = getWayPoint(wayPointIndex);
        if (glWayPoint != null) {
            mSelectedWayPointIndex = selected ? wayPointIndex : -1;

            glWayPoint.setSelected(selected, mSelectedPoiIndex != -1);

            if (updateTexture) {
                final Bitmap newBitmap = loadFlightPlanBitmapFromCache(selected ? FlightPlanBitmapResType.WAYPOINT_ACTIVED : FlightPlanBitmapResType.WAYPOINT_NORMAL);
                glWayPoint.updateBitmap(newBitmap, selected);

                final GLTexture2D texture = (GLTexture2D) glWayPoint.getTexture();
                if (texture != null && texture.isTextureCreated()) {
                    glThreadInterface.runOnGLThread(new GLResourcesUpdator(context.getResources(), texture));
                }
            }

        } else {
            mSelectedWayPointIndex = -1;
        }
    }

    @Override
    public void updateWayPointIndex(final int wayPointIndex) {
        final GLWayPoint glWayPoint = getWayPoint(wayPointIndex);
        if (glWayPoint != null) {
            glWayPoint.updateIndex(wayPointIndex);

            final GLTexture2D texture = (GLTexture2D) glWayPoint.getTexture();
            if (texture != null && texture.isTextureCreated()) {
                glThreadInterface.runOnGLThread(new GLResourcesUpdator(context.getResources(), texture));
            }
        }
    }

    @Override
    public void updateYaw(final int wayPointIndex, final float yaw) {
        final GLWayPoint glWayPoint = getWayPoint(wayPointIndex);
        if (glWayPoint != null) {
            glWayPoint.updateRotation();
        }
    }

    @Override
    public void onWayPointMoved(final int wayPointIndex, @NonNull final LatLng position) {
        final GLWayPoint glWayPoint = getWayPoint(wayPointIndex);
        if (glWayPoint != null) {
            if (isBuckled && wayPointIndex == 0) {
                final GLWayPoint bucklingWayPoint = mWayPoints.get(mWayPoints.size() - 1);
                computeWayPointPosition(bucklingWayPoint);
            }

            updateDistances();
        }
    }

    /**
     * Gives every information object, whatever text it held, the 3D distance between its two
     * waypoints, and re-uploads each texture that already exists. Each label is expected to have a
     * texture.
     */
    private void updateDistances() {
        if (!mInformationObjects.isEmpty()) {
            for (int it = 0, size = mInformationObjects.size(); it < size; ++it) {
                final GLInformationObject informationObject = mInformationObjects.get(it);

                final GLWayPoint wayPoint1 = informationObject.getWayPoint1();
                final GLWayPoint wayPoint2 = informationObject.getWayPoint2();
                final float distance = GoogleMapUtils.getDistanceBetween(wayPoint1.getWayPoint().getLatLng(), wayPoint1.getWayPoint().getAltitude(), wayPoint2.getWayPoint().getLatLng(),
                        wayPoint2.getWayPoint().getAltitude());
                informationObject.updateText(INFORMATION_OBJECT_TEXT_INDEX, ARFlightPlanUtils.buildTextFromDistance(context.getResources(), distance));

                final GLTexture2D texture = (GLTexture2D) informationObject.getTexture();
                if (texture.isTextureCreated()) {
                    glThreadInterface.runOnGLThread(new GLResourcesUpdator(context.getResources(), texture));
                }
            }
        }
    }

    @Override
    public void updateWayPointAltitude(final int wayPointIndex, final float altitude) {
        final GLWayPoint glWayPoint = getWayPoint(wayPointIndex);
        if (glWayPoint != null) {
            glWayPoint.updateColorsAccordingToSituation(wayPointIndex == mSelectedWayPointIndex, mSelectedPoiIndex == -1 ? false : true);
            updateLinesAroundWayPoint(glWayPoint);
            glWayPoint.updateAltitude(ARFlightPlanUtils.buildTextFromAltitude(altitude));

            final GLTexture texture = glWayPoint.getTexture();
            if (texture != null && texture.isTextureCreated()) {
                glThreadInterface.runOnGLThread(new GLResourcesUpdator(context.getResources(), texture));
            }
        }
    }

    @Override
    public void updateWayPointSpeed(int wayPointIndex, int speed) {
        final GLWayPoint glWayPoint = getWayPoint(wayPointIndex);
        if (glWayPoint != null) {
            if (!mInformationObjects.isEmpty()) {
                final GLInformationObject informationObject = mInformationObjects.get(mInformationObjects.size() - 1);
                informationObject.updateText(INFORMATION_OBJECT_TEXT_INDEX, ARFlightPlanUtils.buildTextFromSpeed(context.getResources(), speed));

                final GLTexture texture = informationObject.getTexture();
                if (texture.isTextureCreated()) {
                    glThreadInterface.runOnGLThread(new GLResourcesUpdator(context.getResources(), texture));
                }
            }
        }
    }

    @Override
    public void addWayPointToPoi(final int wayPointIndex, final int poiIndex) {
        wayPointUpdatePoi(wayPointIndex, poiIndex);
    }

    @Override
    public void removeWayPointFromPoi(final int wayPointIndex, final int poiIndex) {
        wayPointUpdatePoi(wayPointIndex, poiIndex);
    }

    private void wayPointUpdatePoi(final int wayPointIndex, final int poiIndex) {
        final GLWayPoint glWayPoint = getWayPoint(wayPointIndex);
        if (glWayPoint != null) {
            glWayPoint.updateColorsAccordingToSituation(false, mSelectedPoiIndex == -1 ? false : true);

            displayIntermediatePointsForPoi(glWayPoint, poiIndex, getPrevWayPoint(wayPointIndex), getPrevLine(wayPointIndex));
            displayIntermediatePointsForPoi(glWayPoint, poiIndex, getNextWayPoint(wayPointIndex), getLine(wayPointIndex));
        }
    }

    /**
     * A line gets the neighbour's POI colour for both points and arrows only when this waypoint
     * has some POI and the neighbour's POI carries poiIndex; any other case clears the colours
     * with nulls. A missing neighbour or line is skipped.
     */
    private void displayIntermediatePointsForPoi(@NonNull final GLWayPoint wayPoint, final int poiIndex, @Nullable final GLWayPoint neighborWayPoint, @Nullable final GLWayPointsLine neighborWayPointsLine) {
        if (neighborWayPoint != null && neighborWayPointsLine != null) {
            if (wayPoint.getWayPoint().getPoi() != null) {
                final FlightPlanPoi neighborWayPointPoi = neighborWayPoint.getWayPoint().getPoi();
                if (neighborWayPointPoi != null && neighborWayPointPoi.getIndex() == poiIndex) {
                    final float[] color = GLPoi.getPoiGlColor(neighborWayPointPoi);
                    neighborWayPointsLine.setIntermediatePointsColor(color, color);
                } else {
                    neighborWayPointsLine.setIntermediatePointsColor(null, null);
                }
            } else {
                neighborWayPointsLine.setIntermediatePointsColor(null, null);
            }
        }
    }

    @Override
    public void removeWayPoint(final int wayPointIndex) {
        if (wayPointIndex >= 0 && wayPointIndex < mWayPoints.size()) {
            if (!mWayPointsLines.isEmpty()) {
                if (mWayPoints.size() == 2) {
                    synchronized (this) {
                        mWayPointsLines.clear();
                    }
                } else if (wayPointIndex == 0) {
                    if (isBuckled) {
                        final GLWayPoint bucklingWayPoint = mWayPoints.get(mWayPoints.size() - 1);
                        computeWayPointPosition(bucklingWayPoint);

                        mWayPointsLines.get(mWayPointsLines.size() - 1).copySecondVertexAttributes(mWayPointsLines.get(0));
                    }

                    synchronized (this) {
                        mWayPointsLines.remove(0);
                    }
                } else if (wayPointIndex == mWayPoints.size() - 1 && !isBuckled) {
                    synchronized (this) {
                        mWayPointsLines.remove(mWayPointsLines.size() - 1);
                    }
                } else {
                    // Middle removal: for A,B,C removing B, line A-B takes B-C's second vertex and
                    // becomes A-C, then B-C is removed.
                    final GLWayPointsLine lineBeforeWayPoint = mWayPointsLines.get(wayPointIndex - 1);
                    final GLWayPointsLine lineAfterWayPoint = mWayPointsLines.get(wayPointIndex);
                    synchronized (this) {
                        mWayPointsLines.remove(lineAfterWayPoint);
                    }
                    lineBeforeWayPoint.copySecondVertexAttributes(lineAfterWayPoint);
                }
            }

            // Read before removal so the neighbour is found with the old list positions.
            final GLWayPoint prevWayPoint = getPrevWayPoint(wayPointIndex);

            final GLWayPoint removedWp;
            synchronized (this) {
                removedWp = mWayPoints.remove(wayPointIndex);
            }
            // Deletion is queued whether or not a context exists.
            glThreadInterface.runOnGLThread(new GLResourcesDeletor(removedWp));

            // The neighbour is recoloured by its model index, since its adjoining line may now
            // lead to a different waypoint.
            if (prevWayPoint != null) {
                final FlightPlanPoi prevWpPoi = prevWayPoint.getWayPoint().getPoi();
                wayPointUpdatePoi(prevWayPoint.getWayPoint().getIndex(), prevWpPoi != null ? prevWpPoi.getIndex() : -1);
            }
        }
    }

    /**
     * LAST_ITEM or an index at or past the end of the line list appends; any other index inserts
     * and shifts later lines up.
     */
    public void addLine(final int lineIndex, @NonNull final GLWayPoint wayPoint1, @NonNull final GLWayPoint wayPoint2,
                        @NonNull final GLShader objectShader, @NonNull final Bitmap centerTexture, @NonNull final Bitmap arrowTexture) {
        final GLWayPointsLine wayPointsLine = new GLWayPointsLine(lineShader, objectShader, centerTexture, arrowTexture, wayPoint1, wayPoint2, densityFactor, wpMinAltitude, wpMaxAltitude);

        synchronized (this) {
            if (lineIndex != FlightPlanConstants.LAST_ITEM && lineIndex < mWayPointsLines.size()) {
                mWayPointsLines.add(lineIndex, wayPointsLine);
            } else {
                mWayPointsLines.add(wayPointsLine);
            }
        }

        if (glContextCreated) {
            glThreadInterface.runOnGLThread(new GLResourcesCreator(context.getResources(), wayPointsLine));
        }
    }

    @Nullable
    @Override
    public GLWayPoint getNextWayPoint(final int wayPointIndex) {
        GLWayPoint nextWayPoint = null;

        final int nbWayPoints = mWayPoints.size();

        if (wayPointIndex < nbWayPoints - 1) {
            nextWayPoint = mWayPoints.get(wayPointIndex + 1);
        }

        return nextWayPoint;
    }

    @Nullable
    @Override
    public GLWayPoint getPrevWayPoint(final int wayPointIndex) {
        GLWayPoint prevWayPoint = null;

        if (wayPointIndex > 0) {
            prevWayPoint = mWayPoints.get(wayPointIndex - 1);
        } else {
            final int nbWayPoints = mWayPoints.size();
            if (wayPointIndex == 0 && nbWayPoints > 0 && isBuckled) {
                prevWayPoint = mWayPoints.get(nbWayPoints - 2);
            }
        }

        return prevWayPoint;
    }

    /**
     * The waypoint is found by identity; the line at its position joins it to the next waypoint,
     * and getPreviousLine supplies the line arriving from the previous one.
     */
    public void updateLinesAroundWayPoint(@NonNull final GLWayPoint wayPoint) {
        final int wayPointIndex = mWayPoints.indexOf(wayPoint);

        final GLWayPoint nextWayPoint = getNextWayPoint(wayPointIndex);
        final GLWayPoint prevWayPoint = getPrevWayPoint(wayPointIndex);

        if (nextWayPoint != null) {
            mWayPointsLines.get(wayPointIndex).updateWayPoints(wayPoint, nextWayPoint, wpMinAltitude, wpMaxAltitude);
        }

        if (prevWayPoint != null) {
            final GLWayPointsLine previousLine = getPreviousLine(wayPointIndex);
            if (previousLine != null) {
                previousLine.updateWayPoints(prevWayPoint, wayPoint, wpMinAltitude, wpMaxAltitude);
            }
        }
    }

    /**
     * Null colours are passed on as they are; displayIntermediatePointsForPoi uses them to clear
     * the colouring.
     */
    public void updateLineIntermediatePointsColor(@NonNull final GLWayPointsLine wayPointsLine, @Nullable final float[] intermediatePointsColor, @Nullable final float[] intermediateArrowsColor) {
        wayPointsLine.setIntermediatePointsColor(intermediatePointsColor, intermediateArrowsColor);
    }

    /**
     * Out-of-range line indices are ignored.
     */
    public void updateLineIntermediatePointsColor(final int startWpIndex, @Nullable final float[] intermediatePointsColor, @Nullable final float[] intermediateArrowsColor) {
        if (startWpIndex >= 0 && startWpIndex < mWayPointsLines.size()) {
            final GLWayPointsLine wayPointsLine = mWayPointsLines.get(startWpIndex);
            wayPointsLine.setIntermediatePointsColor(intermediatePointsColor, intermediateArrowsColor);
        }
    }

    private GLWayPointsLine getPreviousLine(final int index) {
        GLWayPointsLine previousLine = null;

        final int nbLines = mWayPointsLines.size();

        if (index > 0 && index <= nbLines) {
            previousLine = mWayPointsLines.get(index - 1);
        } else if (index == 0 && nbLines == mWayPoints.size()) {
            previousLine = mWayPointsLines.get(nbLines - 1);
        }

        return previousLine;
    }

    /**
     * The labels are copied before the list is cleared, so the GL thread deletes them from its own
     * list whatever happens to the field afterwards.
     */
    public void removeInformationObjects() {
        if (!mInformationObjects.isEmpty()) {
            final List<GLInformationObject> informationObjectsTmpList = new ArrayList<>(mInformationObjects.size());
            informationObjectsTmpList.addAll(mInformationObjects);
            synchronized (this) {
                mInformationObjects.clear();
            }
            glThreadInterface.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    for (int it = 0, size = informationObjectsTmpList.size(); it < size; ++it) {
                        final GLInformationObject informationObject = informationObjectsTmpList.get(it);
                        informationObject.deleteGLResources();
                    }
                }
            });
        }
    }

    /**
     * Matches the two waypoints by identity in either order and removes only the first match; when
     * nothing matches, the loop ends at the list size and nothing is removed.
     */
    private void removeInformationObjectBetween(@NonNull final GLWayPoint wayPoint1, @NonNull final GLWayPoint wayPoint2) {
        int it = 0;
        GLInformationObject informationObject;
        for (int size = mInformationObjects.size(); it < size; ++it) {
            informationObject = mInformationObjects.get(it);
            final GLWayPoint infoWayPoint1 = informationObject.getWayPoint1();
            final GLWayPoint infoWayPoint2 = informationObject.getWayPoint2();
            if (infoWayPoint1 == wayPoint1 && infoWayPoint2 == wayPoint2 || infoWayPoint1 == wayPoint2 && infoWayPoint2 == wayPoint1) {
                break;
            }
        }

        if (it < mInformationObjects.size()) {
            final GLInformationObject informationObject1 = mInformationObjects.get(it);
            synchronized (this) {
                mInformationObjects.remove(it);
            }
            glThreadInterface.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    informationObject1.deleteGLResources();
                }
            });
        }
    }

    @Override
    public GLDrone getDrone() {
        return mDrone;
    }

    /**
     * Only one drone exists; the call does nothing while one is present. The drawable comes from
     * the position data, and its place is computed at once when the map camera is known.
     */
    public void addDrone(@NonNull final DroneSpacePosition droneSpacePosition) {
        if (mDrone == null) {
            final Bitmap droneBitmap = loadFlightPlanBitmapFromCache(droneSpacePosition.getDrawableRes());
            synchronized (this) {
                mDrone = new GLDrone(objectShader, new GLTexture2D(droneBitmap, 0), droneSpacePosition, FlightPlanConstants.DRONE_SIZE * densityFactor);
            }
            if (mapCameraPosition != null && mapProjection != null) {
                computeDronePosition();
            }

            if (glContextCreated) {
                glThreadInterface.runOnGLThread(new GLResourcesCreator(context.getResources(), mDrone));
            }
        }
    }

    /**
     * The deletor is queued with the drone before the field is cleared, so the GL thread still has
     * the object to delete.
     */
    public void removeDrone() {
        if (mDrone != null) {
            glThreadInterface.runOnGLThread(new GLResourcesDeletor(mDrone));
            synchronized (this) {
                mDrone = null;
            }
        }
    }

    /**
     * Assigns the cached bitmaps again. Selected entries are chosen by list position; every line
     * gets the active waypoint bitmap, and every label gets the TEXT bitmap.
     */
    public void restoreBitmaps(final int selectedWpIndex, final int selectedPoiIndex) {
        if (!mWayPoints.isEmpty()) {
            final Bitmap arrowBitmap = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.ARROW);
            final Bitmap centerTextureSelected = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.WAYPOINT_ACTIVED);
            final Bitmap centerTexture = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.WAYPOINT_NORMAL);

            for (int it = 0, size = mWayPoints.size(); it < size; ++it) {
                final GLWayPoint glWayPoint = mWayPoints.get(it);
                glWayPoint.updateBitmaps(selectedWpIndex == it ? centerTextureSelected : centerTexture, arrowBitmap);
            }
        }

        if (!mWayPointsLines.isEmpty()) {
            final Bitmap arrowBitmap = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.ARROW);
            final Bitmap centerTexture = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.WAYPOINT_ACTIVED);

            for (int it = 0, size = mWayPointsLines.size(); it < size; ++it) {
                final GLWayPointsLine glWayPointLine = mWayPointsLines.get(it);
                glWayPointLine.updateBitmaps(centerTexture, arrowBitmap);
            }
        }


        if (!mPois.isEmpty()) {
            final Bitmap poiBitmap = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.POI_NORMAL);
            final Bitmap selectedPoiBitmap = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.POI_ACTIVED);

            for (int it = 0, size = mPois.size(); it < size; ++it) {
                final GLPoi glPoi = mPois.get(it);
                glPoi.updateTextureBitmap(it == selectedPoiIndex ? selectedPoiBitmap : poiBitmap);
            }
        }

        if (!mInformationObjects.isEmpty()) {
            final Bitmap textInfoBitmap = loadFlightPlanBitmapFromCache(FlightPlanBitmapResType.TEXT);

            for (int it = 0, size = mInformationObjects.size(); it < size; ++it) {
                final GLInformationObject infoObject = mInformationObjects.get(it);
                infoObject.updateTextureBitmap(textInfoBitmap);
            }
        }

        if (mDrone != null) {
            mDrone.updateTextureBitmap(loadFlightPlanBitmapFromCache(mDrone.getProperties().getDrawableRes()));
        }
    }

    /**
     * Stores the latest map state and repositions every object from it.
     */
    public void onMapCameraChanged(@NonNull final Projection mapProjection, @NonNull final CameraPosition mapCameraPosition) {
        this.mapProjection = mapProjection;
        this.mapCameraPosition = mapCameraPosition;

        computeObjectsPosition();
    }

    /**
     * Returns the live list, so outside changes act on the scene directly.
     */
    @Override
    public List<GLWayPoint> getWayPoints() {
        return mWayPoints;
    }

    @Override
    public List<GLPoi> getPois() {
        return mPois;
    }

    @Nullable
    @Override
    public GLWayPoint getWayPoint(final int index) {
        GLWayPoint waypoint = null;

        final int nbWayPoints = mWayPoints.size();
        if (index >= 0 && index < nbWayPoints) {
            waypoint = mWayPoints.get(index);
        } else if (index == FlightPlanConstants.LAST_ITEM && nbWayPoints > 0) {
            waypoint = mWayPoints.get(nbWayPoints - 1);
        }

        return waypoint;
    }

    @Nullable
    private GLPoi getPoi(final int poiIndex) {
        GLPoi poi = null;
        if (poiIndex >= 0 && poiIndex < mPois.size()) {
            poi = mPois.get(poiIndex);
        }

        return poi;
    }

    @Override
    public int getNbWayPoints() {
        return mWayPoints.size();
    }

    @Override
    public int getNbLines() {
        return mWayPointsLines.size();
    }

    @Override
    public List<GLWayPointsLine> getWayPointsLines() {
        return mWayPointsLines;
    }

    @Nullable
    @Override
    public GLWayPointsLine getLine(final int index) {
        GLWayPointsLine line = null;
        if (index >= 0 && index < mWayPointsLines.size()) {
            line = mWayPointsLines.get(index);
        }

        return line;
    }

    /**
     * For a positive index there is no bounds check, so index-1 must be a valid line. Index 0
     * wraps to the last line only while buckled.
     */
    @Nullable
    private GLWayPointsLine getPrevLine(final int index) {
        GLWayPointsLine line = null;

        if (index > 0) {
            line = mWayPointsLines.get(index - 1);
        } else {
            final int nbLines = mWayPointsLines.size();
            if (index == 0 && nbLines > 0 && isBuckled) {
                line = mWayPointsLines.get(nbLines - 1);
            }
        }

        return line;
    }

    @Override
    public List<GLInformationObject> getInformationObjects() {
        return mInformationObjects;
    }

    /**
     * Affects only waypoints added afterwards.
     */
    public void setWayPointSize(final float wayPointSize) {
        mWayPointSize = wayPointSize;
    }

    public void computeWayPointPosition(@NonNull final GLWayPoint wayPoint) {
        if (mapProjection != null && mapCameraPosition != null) {
            computeWayPointPosition(wayPoint, getCameraNormalizedTilt(), getCameraZoomFactor());
        }
    }

    /**
     * Needs onMapCameraChanged to have run, as it computes the position without the null checks.
     * It moves the waypoint, both adjoining lines and every label.
     */
    public void computeWayPointAndSurroundingObjectsPositions(final int wayPointIndex) {
        final GLWayPoint wayPoint = getWayPoint(wayPointIndex);
        if (wayPoint != null) {
            computeWayPointPosition(wayPoint, getCameraNormalizedTilt(), getCameraZoomFactor());

            final GLWayPointsLine prevLine = getPrevLine(wayPointIndex);
            if (prevLine != null) {
                prevLine.updateWayPoints(getPrevWayPoint(wayPointIndex), wayPoint, wpMinAltitude, wpMaxAltitude);
            }

            final GLWayPointsLine line = getLine(wayPointIndex);
            if (line != null) {
                line.updateWayPoints(wayPoint, getNextWayPoint(wayPointIndex), wpMinAltitude, wpMaxAltitude);
            }

            computeInformationObjectPosition();
        }
    }

    /**
     * The pixel point from the Projection is moved into scene space; altitude raises the object by
     * yCorrection. Example: altitude half of wpMaxAltitude and tilt half of TILT_MAX give 0.5 ×
     * 0.5 × zoomFactor / 2 = 0.125 × zoomFactor, also used divided by 1000 as depth.
     */
    private void computeWayPointPosition(final GLWayPoint glWayPoint, final float normalizedTilt, final float zoomFactor) {
        final FlightPlanWayPoint wayPoint = glWayPoint.getWayPoint();

        final Point pos = mapProjection.toScreenLocation(wayPoint.getLatLng());

        final float normalizedAltitude = wayPoint.getAltitude() / wpMaxAltitude;
        final float yCorrection = normalizedAltitude * normalizedTilt * zoomFactor / 2.0f;

        glWayPoint.setCameraRotationInfo(mapCameraPosition.tilt, mapCameraPosition.bearing);
        glWayPoint.setYCorrection(yCorrection);
        glWayPoint.setPosition((int) convertXToSceneSpace(pos.x), (int) convertYToSceneSpace(pos.y), yCorrection / 1000f);
    }

    /**
     * Does not check the map state, so onMapCameraChanged must have run first.
     */
    public void computePoiPosition(final int poiIndex) {
        final GLPoi glPoi = getPoi(poiIndex);
        if (glPoi != null) {
            computePoiPosition(glPoi, getCameraNormalizedTilt(), getCameraZoomFactor());
        }
    }

    /**
     * Same altitude offset as for waypoints, without camera rotation data.
     */
    private void computePoiPosition(@NonNull final GLPoi glPoi, final float normalizedTilt, final float zoomFactor) {
        final FlightPlanPoi poi = glPoi.getPoi();
        final Point pos = mapProjection.toScreenLocation(poi.getLatLng());

        final float normalizedAltitude = poi.getAltitude() / wpMaxAltitude;
        final float yCorrection = normalizedAltitude * normalizedTilt * zoomFactor / 2.0f;

        glPoi.setYCorrection(yCorrection);
        glPoi.setPosition((int) convertXToSceneSpace(pos.x), (int) convertYToSceneSpace(pos.y), yCorrection / 1000f);
    }

    /**
     * Line it-1 is assumed to join waypoints it-1 and it, and only its coordinates are refreshed
     * here, not its colours.
     */
    private void computeWayPointsPosition(final float normalizedTilt, final float zoomFactor) {
        final int nbWayPoints = mWayPoints.size();

        GLWayPoint lastWayPoint = null;
        for (int it = 0; it < nbWayPoints; ++it) {
            final GLWayPoint wayPoint = mWayPoints.get(it);
            computeWayPointPosition(wayPoint, normalizedTilt, zoomFactor);
            if (lastWayPoint != null) {
                final GLWayPointsLine wayPointsLine = mWayPointsLines.get(it - 1);
                wayPointsLine.updateWayPointsCords(lastWayPoint, wayPoint);
            }
            lastWayPoint = wayPoint;
        }
    }

    private void computePoisPosition(final float normalizedTilt, final float zoomFactor) {
        final int nbPois = mPois.size();

        for (int it = 0; it < nbPois; ++it) {
            final GLPoi poi = mPois.get(it);
            computePoiPosition(poi, normalizedTilt, zoomFactor);
        }
    }

    /**
     * Labels follow the waypoints because each label holds its two waypoints and is placed from
     * them.
     */
    public void computeObjectsPosition() {
        if (mapProjection != null && mapCameraPosition != null) {
            final float normalizedTilt = getCameraNormalizedTilt();
            final float zoomFactor = getCameraZoomFactor();

            computeWayPointsPosition(normalizedTilt, zoomFactor);
            computeInformationObjectPosition();
            computePoisPosition(normalizedTilt, zoomFactor);

            if (mDrone != null) {
                computeDronePosition();
            }
        }
    }

    private void computeInformationObjectPosition() {
        final int nbInformationObjects = mInformationObjects.size();
        for (int it = 0; it < nbInformationObjects; ++it) {
            final GLInformationObject informationObject = mInformationObjects.get(it);
            informationObject.computePosition();
        }
    }

    /**
     * Checked entry point for drone moves, doing nothing until both map state and a drone exist.
     */
    public void safeComputeDronePosition() {
        if (mapProjection != null && mapCameraPosition != null && mDrone != null) {
            computeDronePosition();
        }
    }

    /**
     * Same offset formula as waypoints, but the position is set in two dimensions with no depth
     * value.
     */
    private void computeDronePosition() {
        final float zoomFactor = getCameraZoomFactor();
        final float normalizedTilt = getCameraNormalizedTilt();

        final DroneSpacePosition droneSpacePosition = mDrone.getProperties();
        final Point pos = mapProjection.toScreenLocation(droneSpacePosition.getLatLng());

        final float altitude = droneSpacePosition.getAltitude();

        final float normalizedAltitude = altitude / wpMaxAltitude;

        mDrone.setCameraRotationInfo(mapCameraPosition.tilt, mapCameraPosition.bearing);
        mDrone.setYCorrection(normalizedAltitude * normalizedTilt * zoomFactor / 2.0f);
        mDrone.setPosition((int) convertXToSceneSpace(pos.x), (int) convertYToSceneSpace(pos.y));
    }

    /**
     * Scales 2^zoom by the ratio of the two MapConstants values; each zoom level doubles the
     * result, so zoom 17 gives 2^17 times the zoom-0 value.
     */
    private float getCameraZoomFactor() {
        return MapConstants.WORLD_SIZE_AT_ZOOM_0 * (float) Math.pow(2.0, mapCameraPosition.zoom) / MapConstants.EARTH_PERIMETER_AT_EQUATOR;
    }

    /**
     * 0 for a flat map, rising to 1 when tilt reaches TILT_MAX.
     */
    private float getCameraNormalizedTilt() {
        return mapCameraPosition.tilt / MapConstants.TILT_MAX;
    }

    /**
     * Scene origin is the screen centre with y pointing up. Example: with halfWidth 540 and
     * halfHeight 960, screen point (0,0) becomes (-540, 960) and (540,960) becomes (0,0).
     */
    public float convertXToSceneSpace(final float x) {
        return x - halfWidth;
    }

    /**
     * Negating and adding halfHeight is its own inverse, which is why convertYToScreenSpace uses
     * the same formula.
     */
    public float convertYToSceneSpace(final float y) {
        return -y + halfHeight;
    }

    public float convertXToScreenSpace(final float x) {
        return halfWidth + x;
    }

    public Point convertToScreenSpace(final PointF point) {
        return new Point((int) convertXToScreenSpace(point.x), (int) convertYToScreenSpace(point.y));
    }

    public float convertYToScreenSpace(final float y) {
        return -y + halfHeight;
    }

    @Override
    public void clear() {
        isBuckled = false;

        if (!mWayPoints.isEmpty()) {
            // Captured before the lists are cleared, since the deletion runs later on the GL
            // thread.
            final List<IGLResources> resourcesToDelete = objectsToResourcesList();

            synchronized (this) {
                mWayPoints.clear();
                mPois.clear();
                mWayPointsLines.clear();
                mInformationObjects.clear();
            }

            glThreadInterface.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    for (int it = 0, size = resourcesToDelete.size(); it < size; ++it) {
                        final IGLResources resources = resourcesToDelete.get(it);
                        resources.deleteGLResources();
                    }
                }
            });
        }
    }

    @Override
    public int findWayPointIndex(final GLWayPoint wayPoint) {
        return wayPoint != null ? mWayPoints.indexOf(wayPoint) : -1;
    }

    @Override
    public int findLineIndex(final GLWayPointsLine line) {
        return line != null ? mWayPointsLines.indexOf(line) : -1;
    }

    private List<IGLResources> objectsToResourcesList() {
        // Returns a new list, so callers can add to it, as onContextReleased adds the drone, and
        // keep it after the fields are cleared.
        final List<IGLResources> resourcesList = new ArrayList<>(mWayPoints.size() + mWayPointsLines.size() + mInformationObjects.size());
        resourcesList.addAll(mWayPoints);
        resourcesList.addAll(mPois);
        resourcesList.addAll(mWayPointsLines);
        resourcesList.addAll(mInformationObjects);

        return resourcesList;
    }

    public void setOnObjectUpdateListener(final OnObjectUpdateListener listener) {
        objectUpdateListener = listener;
    }


    /**
     * Existing objects keep the old range until their positions and lines are computed again.
     */
    public void setProductCharacteristics(final ProductCharacteristics productCharacteristics) {
        wpMinAltitude = productCharacteristics.getMinAltitude();
        wpMaxAltitude = productCharacteristics.getMaxAltitude();
    }
}
