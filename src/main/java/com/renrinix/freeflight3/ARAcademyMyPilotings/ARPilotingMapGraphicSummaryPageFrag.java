/*
 * Shows the summary page of one piloting run: a map area above a graph of the run's detail
 * samples, plus an optional strip of media thumbnails. In onViewCreated, a run with GPS gets a
 * child ARPilotingGPSPathFrag. A run without GPS gets a plain SupportMapFragment, which is polled
 * until its map is ready and then centred on the run's stored coordinate. Run details reach
 * onRunDetailReady either at once in onCreateView or later from outside; they fill the graph once
 * per view and go to the GPS path child on every call. For a logged-in user, a share controller
 * asks for a media object, and a map snapshot callback then composes the whole page into a JPEG
 * file on external storage.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARSlider;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.socialnetworks.ARShareMediaController;
import com.renrinix.freeflight3.socialnetworks.ARSocialNetworksShareView;
import com.renrinix.freeflight3.utils.ARProductUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ARPilotingMapGraphicSummaryPageFrag extends ARPilotingSummaryPageFrag implements ARTimer.onTimerProcessChangedListener, ARShareMediaController.ShareMediaControllerListener, GoogleMap.SnapshotReadyCallback {
    private static final String TAG = ARPilotingMapGraphicSummaryPageFrag.class.getSimpleName();
    /**
     * Single fixed file on external storage that is reused for every share image;
     * createMediaObject overwrites it and onDestroy removes it.
     */
    private static final String ScreenshotFilePath = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/mapGraphicSummaryView.jpg");
    private GoogleMap googleMap;
    private ARPilotingGPSPathFrag gpsPathFragment;
    private ARPilotingGraphicView graphicView;
    /**
     * Makes onRunDetailReady fill the graph only once per created view; onCreateView clears it so
     * a recreated view accepts details again.
     */
    private boolean isInited;
    private View noGraphicDataIndicator;
    private ARCheckBox playCheckBox;
    private ARShareMediaController shareMediaController;
    private ARSlider slider;
    /**
     * Read by the constructor, onCreate, onCreateView, onRunDetailReady and onSaveInstanceState;
     * while it is false, timer, slider and playCheckBox are never assigned and the animation
     * controller layout is hidden.
     */
    private boolean activeAnimation = false;
    private ARTimer timer;
    /**
     * Keeps the handler that runs the map polling loop so onDestroyView can cancel its pending
     * runnable.
     */
    private Handler mapReadyHandler;

    /**
     * The layout id and text colour set here are fields the superclass reads when it inflates the
     * page; the timer, when created, reports its ticks back through onTimerProgressChanged.
     */
    public ARPilotingMapGraphicSummaryPageFrag() {
        this.frgLayoutResId = R.layout.pilotings_detail_map_graphic_summary_page_frag;
        this.textColor = Color.WHITE;
        if (this.activeAnimation) {
            this.timer = new ARTimer();
            this.timer.setPeriod(1000);
            this.timer.addTimerTaskListerner(this);
        }
    }

    /**
     * The timer state is restored here, before any view exists, so onRunDetailReady can later
     * place the slider at the restored time. Whether shareMediaController is null serves as the
     * share-support flag in the menu, in activity results, in the share view, in the media
     * navigator arguments and in onSnapshotReady.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.activeAnimation) {
            this.timer.onRestoreInstanceState(savedInstanceState);
        }
        if (isForLoginUser()) {
            this.shareMediaController = new ARShareMediaController();
            this.shareMediaController.setListener(this);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared before the superclass builds the view, so details delivered to a view rebuilt
        // after onDestroyView are applied again.
        this.isInited = false;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        TextView ratingTV = (TextView) rootView.findViewById(R.id.summary_rating);
        if (ratingTV != null) {
            ratingTV.setText(getString(R.string.AC002031).toUpperCase());
        }
        View topLayout = rootView.findViewById(R.id.summary_run_top_layout);
        if (topLayout != null) {
            topLayout.setBackgroundColor(Color.parseColor("#171717"));
        }
        this.graphicView = (ARPilotingGraphicView) rootView.findViewById(R.id.summary_detail_graphicView);
        this.graphicView.setWithProgressControll(this.activeAnimation);
        this.noGraphicDataIndicator = rootView.findViewById(R.id.no_graphic_indicator);
        // The share view is wired only when a controller exists, which happens only for a
        // logged-in user.
        if (this.shareMediaController != null) {
            ARSocialNetworksShareView shareView = (ARSocialNetworksShareView) rootView.findViewById(R.id.academy_piloting_detail_share_view);
            if (shareView != null) {
                shareView.setFragment(this);
                this.shareMediaController.setShareView(shareView);
            }
        }
        if (this.activeAnimation) {
            this.slider = (ARSlider) rootView.findViewById(R.id.summary_detail_slider);
            this.slider.setOnARSliderListener(new ARSlider.OnARSliderListener() {
                public void onStartTrackingTouch(ARSlider slider) {
                }

                public void onStopTrackingTouch(ARSlider slider) {
                }

                // Dragging the slider jumps the timer to that position; the slider maximum is the
                // run's total time, so progress and timer time share one unit.
                public void onProgressChanged(ARSlider slider, int progress, boolean fromUser) {
                    ARPilotingMapGraphicSummaryPageFrag.this.timer.forceToCurrentTime(progress);
                }
            });
            this.slider.setEnabled(false);
            this.playCheckBox = (ARCheckBox) rootView.findViewById(R.id.summary_detail_play_checkbox);
            Resources res = ARApplication.getAppContext().getResources();
            this.playCheckBox.setCheckedImage(res.getDrawable(R.drawable.common_icn_play));
            this.playCheckBox.setUncheckedImage(res.getDrawable(R.drawable.common_icn_wait));
            this.playCheckBox.setEnabled(false);
            this.playCheckBox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {
                public void onCheckedChanged(View buttonView, boolean isChecked) {
                    // Checking resumes playback from wherever the slider stands; unchecking pauses
                    // the timer without resetting it.
                    if (isChecked) {
                        ARPilotingMapGraphicSummaryPageFrag.this.timer.setCurrentTime(ARPilotingMapGraphicSummaryPageFrag.this.slider.getProgress());
                        ARPilotingMapGraphicSummaryPageFrag.this.timer.start();
                        return;
                    }
                    ARPilotingMapGraphicSummaryPageFrag.this.timer.pause();
                }
            });
            // Aligns the graph's horizontal extent with the slider track below it.
            resetGraphicViewMargin(this.graphicView);
        } else {
            rootView.findViewById(R.id.summary_detail_animation_controller_layout).setVisibility(View.GONE);
        }
        // If the parent already holds the run details, they are applied now as an initiative call;
        // otherwise the graph starts from the bare run item and the details arrive later through
        // onRunDetailReady.
        ARAcademyRunDetails runDetails = getRunDetailsFromParentFrag();
        if (runDetails == null) {
            this.graphicView.setRunItem(this.mRunItem);
        } else {
            onRunDetailReady(runDetails, true);
        }
        return rootView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (this.shareMediaController != null) {
            this.shareMediaController.setMenu(menu);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.shareMediaController != null) {
            this.shareMediaController.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroyView() {
        // Removing the queued runnable before the view is torn down stops the polling loop from
        // touching a map fragment that no longer has a view.
        if (this.mapReadyHandler != null) {
            this.mapReadyHandler.removeCallbacksAndMessages(null);
            this.mapReadyHandler = null;
        }
        super.onDestroyView();
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.shareMediaController != null) {
            this.shareMediaController.dispose();
        }
        // Deletes the last share image so the fixed path does not outlive the fragment.
        File file = new File(ScreenshotFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager may already hold a restored fragment in this
        // container; reusing it avoids adding a second one. The type check matters because,
        // depending on GPS availability, the container can hold either a GPS path fragment or a
        // plain map fragment.
        Fragment cachedFrag = getChildFragmentManager().findFragmentById(R.id.summary_detail_gpspath_fragment_layout);
        if (this.mRunItem.getGpsAvailable()) {
            if (cachedFrag != null && (cachedFrag instanceof ARPilotingGPSPathFrag)) {
                this.gpsPathFragment = (ARPilotingGPSPathFrag) cachedFrag;
            } else {
                this.gpsPathFragment = new ARPilotingGPSPathFrag();
                getChildFragmentManager().beginTransaction().replace(R.id.summary_detail_gpspath_fragment_layout, this.gpsPathFragment).commit();
            }
        } else {
            // A run without GPS shows the no-GPS indicator over a world-level map instead of a
            // flight path.
            view.findViewById(R.id.no_gps_indicator).setVisibility(View.VISIBLE);
            final SupportMapFragment fragment;
            if (cachedFrag == null || !(cachedFrag instanceof SupportMapFragment)) {
                fragment = SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.summary_detail_gpspath_fragment_layout, fragment).commit();
            } else {
                fragment = (SupportMapFragment) cachedFrag;
            }
            final Handler mHandle = new Handler();
            this.mapReadyHandler = mHandle;
            // Retries until the map of the fragment is available.
            mHandle.post(new Runnable() {
                public void run() {
                    if (fragment.getMap() != null) {
                        ARPilotingMapGraphicSummaryPageFrag.this.googleMap = fragment.getMap();
                        ARPilotingMapGraphicSummaryPageFrag.this.googleMap.setMyLocationEnabled(false);
                        ARPilotingMapGraphicSummaryPageFrag.this.googleMap.getUiSettings().setAllGesturesEnabled(false);
                        ARPilotingMapGraphicSummaryPageFrag.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                        CameraUpdate update;
                        // 500 marks an unknown coordinate.
                        if (ARPilotingMapGraphicSummaryPageFrag.this.mRunItem == null || ARPilotingMapGraphicSummaryPageFrag.this.mRunItem.getGpsLatitude() == 500.0d || ARPilotingMapGraphicSummaryPageFrag.this.mRunItem.getGpsLongitude() == 500.0d) {
                            // Falls back to the origin when either coordinate is 500. For example,
                            // latitude 500 with longitude 2.3 still centres on 0,0; both cases use
                            // the same zoom of 2.5.
                            update = CameraUpdateFactory.newLatLngZoom(new LatLng(0.0d, 0.0d), 2.5f);
                        } else {
                            update = CameraUpdateFactory.newLatLngZoom(new LatLng(ARPilotingMapGraphicSummaryPageFrag.this.mRunItem.getGpsLatitude(), ARPilotingMapGraphicSummaryPageFrag.this.mRunItem.getGpsLongitude()), 2.5f);
                        }
                        ARPilotingMapGraphicSummaryPageFrag.this.googleMap.moveCamera(update);
                        return;
                    }
                    // getMap() returns null until the map is ready, so the check runs again every
                    // 500 ms. It keeps running while the map stays null, until the view is destroyed.
                    mHandle.postDelayed(this, 500);
                }
            });
        }
        // A non-null media list keeps any navigator already restored, or creates one when there is
        // at least one thumbnail. Only a null list reaches the final step that hides the
        // container, so an empty but non-null list adds no navigator and leaves the container
        // visible.
        if (getMediaItemList() != null) {
            Fragment mediasNavigatorFragment = (ARAcademyMediasNavigatorFragment) getChildFragmentManager().findFragmentById(R.id.summary_media_navigator);
            if (mediasNavigatorFragment == null) {
                final String[] mediaStringList = generateMediaStringList();
                if (mediaStringList != null) {
                    mediasNavigatorFragment = new ARAcademyMediasNavigatorFragment();
                    ((ARAcademyMediasNavigatorFragment) mediasNavigatorFragment).setDoubleClickListener(new ARAcademyMediasNavigatorFragment.OnDoubleClickListener() {
                        public void onDoubleClick(View v, int tabIndex) {
                            Bundle data = new Bundle();
                            data.putStringArray("ARAcademyMediasNavigatorFragment_Media_List_Url_Path_Key", mediaStringList);
                            data.putBoolean("ARAcademyMediasNavigatorFragment_Media_Need_Share_Media_Feature_Key", ARPilotingMapGraphicSummaryPageFrag.this.shareMediaController != null);
                            data.putInt("ARAcademyMediasNavigatorFragment_Media_Current_Item_Index_Key", tabIndex);
                            ARPilotingMapGraphicSummaryPageFrag.this.getMFC().showAcademyFrag(ARAcademyMediasNavigatorFragment.class, false, data);
                        }
                    });
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("ARAcademyMediasNavigatorFragment_Media_List_Url_Path_Key", mediaStringList);
                    mediasNavigatorFragment.setArguments(bundle);
                    getChildFragmentManager().beginTransaction().replace(R.id.summary_media_navigator, mediasNavigatorFragment).commit();
                    return;
                }
                return;
            }
            return;
        }
        view.findViewById(R.id.summary_media_navigator).setVisibility(View.GONE);
    }

    /**
     * Returns null for a null or empty list; otherwise it returns one thumbnail URL per item in
     * list order, so three items give an array of three URLs.
     */
    private String[] generateMediaStringList() {
        String[] mediaStringList = null;
        List<ARPilotingDetailsFragment.PilotingMediaItem> list = getMediaItemList();
        if (list != null && !list.isEmpty()) {
            mediaStringList = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                mediaStringList[i] = list.get(i).thumbUrl;
            }
        }
        return mediaStringList;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.activeAnimation) {
            this.timer.onSaveInstanceState(outState);
        }
    }

    /**
     * Uses the list view when the layout has one, with its dividers removed; otherwise it returns
     * the grid view, which is null if the layout has neither.
     */
    protected AbsListView createSummaryView(View rootView) {
        ListView listView = (ListView) rootView.findViewById(R.id.summary_listView);
        if (listView != null) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
            return listView;
        }
        return (GridView) rootView.findViewById(R.id.summary_gridView);
    }

    /**
     * Insets the graph to match the slider track. The left margin is the checkbox size, plus
     * padding, plus half the thumb; the right margin is the width of a time label plus padding,
     * plus half the thumb. For example, a 40 px checkbox, 10 px padding, a 20 px thumb and a 30 px
     * label give margins of 60 on the left and 50 on the right. Nothing changes unless the layout
     * params support margins.
     */
    private void resetGraphicViewMargin(ARPilotingGraphicView view) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            Resources res = ARApplication.getAppContext().getResources();
            int startOffset = res.getDimensionPixelSize(R.dimen.academy_piloting_tablet_slider_checkbox_size) + res.getDimensionPixelSize(R.dimen.academy_piloting_tablet_slider_padding_size);
            int startPadding = (int) (startOffset + (this.slider.getThumbDrawableWidth() / 2.0f));
            Paint textPaint = new Paint();
            textPaint.setTextSize(res.getDimension(R.dimen.academy_piloting_tablet_slider_time_text_size));
            // The right side leaves room for a time label as wide as "00:00" plus padding. The
            // margin below adds half the thumb so the graph ends where the thumb centre is at full
            // progress.
            int endPadding = (int) (textPaint.measureText("00:00") + res.getDimensionPixelSize(R.dimen.academy_piloting_tablet_slider_padding_size));
            lp.setMargins(startPadding, 0, (int) (endPadding + (this.slider.getThumbDrawableWidth() / 2.0f)), 0);
            view.setLayoutParams(lp);
        }
    }

    public void onRunDetailReady(ARAcademyRunDetails runDetail, boolean isInitiative) {
        // The superclass is updated first. The graph part then runs once per view and only when
        // both the view and the detail data exist.
        super.onRunDetailReady(runDetail, isInitiative);
        if (!(this.graphicView == null || runDetail == null || runDetail.getDetailsData() == null || this.isInited)) {
            this.isInited = true;
            // A graph needs more than two samples: three samples get drawn, while two or fewer
            // show the no-data indicator.
            if (runDetail.getDetailsData().size() > 2) {
                this.graphicView.setRunDetailsData(runDetail);
            } else {
                this.noGraphicDataIndicator.setVisibility(View.VISIBLE);
            }
            if (this.activeAnimation) {
                // The total time is the time of the last sample; for example, a final sample at 95
                // gives a slider maximum and a timer total of 95. checkAutoStart runs only after
                // the total is known.
                int totalTime = runDetail.getDetailsData().get(runDetail.getDetailsData().size() - 1).getTime();
                this.slider.setEnabled(true);
                this.slider.setMaxProgressValue(totalTime);
                this.slider.setProgress((int) this.timer.getCurrentTime());
                this.playCheckBox.setEnabled(true);
                this.timer.setTotalTime(totalTime);
                this.timer.checkAutoStart();
            }
        }
        // Forwarded on every call, even when the graph was already filled or the details are null,
        // so the GPS path fragment decides for itself what to do with them.
        if (this.gpsPathFragment != null) {
            this.gpsPathFragment.onRunDetailReady(runDetail, isInitiative);
        }
    }

    /**
     * Lets an open media navigator consume the back press; returns false when there is none, so
     * the caller handles it.
     */
    public boolean onBackPressed() {
        boolean retVal = false;
        Fragment frag = getChildFragmentManager().findFragmentById(R.id.summary_media_navigator);
        if (frag != null && (frag instanceof ARAcademyMediasNavigatorFragment)) {
            retVal = ((ARAcademyMediasNavigatorFragment) frag).onBackPressed();
        }
        return retVal;
    }

    /**
     * A null return means the image is being produced asynchronously: the GPS path fragment or the
     * plain map calls onSnapshotReady, which hands the result to the controller. The page is
     * composed at once, without a map bitmap, only when neither map is present.
     */
    public ARMediaObject onNeedMediaObjectToShare() {
        if (this.gpsPathFragment != null) {
            this.gpsPathFragment.startSnapshot(this);
            return null;
        } else if (this.googleMap != null) {
            this.googleMap.snapshot(this);
            return null;
        } else {
            return createMediaObject(null);
        }
    }

    public void onSnapshotReady(Bitmap mapFragmentViewSnapshot) {
        // Skips delivery when sharing is unsupported or the fragment has been detached by the time
        // the snapshot arrives.
        if (this.shareMediaController != null && !isDetached()) {
            this.shareMediaController.onMediaObjectReady(createMediaObject(mapFragmentViewSnapshot));
        }
    }

    /**
     * Draws the page's view tree into an ARGB bitmap sized to the view's measured size. The
     * supplied map snapshot is then painted over the map content area, and an overlay is redrawn
     * on top of it. Returns null when there is no view or when writing the file throws.
     */
    private ARMediaObject createMediaObject(Bitmap mapFragmentViewSnapshot) {
        View screenView = getView();
        if (screenView != null) {
            ARMediaObject arMediaObject;
            Bitmap bitmap = Bitmap.createBitmap(screenView.getMeasuredWidth(), screenView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas cvs = new Canvas(bitmap);
            View segment = screenView.findViewById(R.id.summary_run_type);
            if (segment != null) {
                // The drawing cache of the run-type segment is switched on only for the duration
                // of the page draw.
                segment.setDrawingCacheEnabled(true);
            }
            screenView.draw(cvs);
            if (segment != null) {
                segment.setDrawingCacheEnabled(false);
            }
            if (mapFragmentViewSnapshot != null) {
                View mapFragView = screenView.findViewById(R.id.summary_detail_map_graphic_content);
                int mapLeft = mapFragView.getLeft();
                int mapTop = mapFragView.getTop();
                cvs.drawBitmap(mapFragmentViewSnapshot, mapLeft, mapTop, new Paint());
                // A non-null googleMap means the plain-map case, so the no-GPS indicator is
                // redrawn over the snapshot; otherwise the map-type view from the GPS path layout
                // is redrawn. The canvas is shifted by the overlay's left and by its top plus the
                // map area's top, then shifted back so later drawing starts from the original
                // origin.
                if (this.googleMap != null) {
                    View noGpsIndicator = screenView.findViewById(R.id.no_gps_indicator);
                    int left = noGpsIndicator.getLeft();
                    int top = noGpsIndicator.getTop();
                    cvs.translate(left, top + mapTop);
                    noGpsIndicator.draw(cvs);
                    cvs.translate(-left, (-top) - mapTop);
                } else {
                    View mapType = screenView.findViewById(R.id.map_type);
                    int left = mapType.getLeft();
                    int top = mapType.getTop();
                    cvs.translate(left, top + mapTop);
                    mapType.draw(cvs);
                    cvs.translate(-left, (-top) - mapTop);
                }
            }
            // Any previous image is deleted before the new one is written as a JPEG at quality 100
            // to the same fixed path.
            File file = new File(ScreenshotFilePath);
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                arMediaObject = new ARMediaObject();
                // The product id comes from the run item and is stored both as text and as the
                // default product resolved from that id.
                arMediaObject.productId = String.valueOf(this.mRunItem.getProductId());
                arMediaObject.product = ARProductUtils.getDefaultProduct(ARDiscoveryService.getProductFromProductID(this.mRunItem.getProductId()));
                arMediaObject.mediaType = MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO;
                // The timestamp has the form year-month-day, then T, then hours, minutes and
                // seconds with no separators; the US locale keeps the digits ASCII.
                arMediaObject.date = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US).format(new Date());
                arMediaObject.filePath = ScreenshotFilePath;
                return arMediaObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Timer ticks move the graph's progress marker and keep the slider in step with playback.
     */
    public void onTimerProgressChanged(float progress, long currentTime) {
        this.graphicView.onTimerProgressChanged(progress, currentTime);
        this.slider.setProgress((int) currentTime);
    }

    /**
     * The timer exists only when animation was enabled at construction, hence the null check.
     */
    public void dispose() {
        super.dispose();
        if (this.timer != null) {
            this.timer.dispose();
        }
    }
}
