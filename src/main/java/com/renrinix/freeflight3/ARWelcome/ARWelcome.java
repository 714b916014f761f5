/*
 * Builds the welcome screen as a grid of cards in a RecyclerView. The tile list, titles, images
 * and span layout depend on the product of the currently started device controller, or on
 * ARDISCOVERY_PRODUCT_MAX when none is started. A WelcomeController fragment is kept as target
 * fragment across view recreation. It feeds two storages: one reports file counts into the academy
 * card, and the other decides whether to offer a dialog for transferring the last flight's media.
 * The first card is a muted looping demo video, a plain card, or a container into which a live
 * video fragment is placed once a device controller starts. D-pad keys move focus between the
 * first four cards and open or close the left drawer.
 */
package com.renrinix.freeflight3.ARWelcome;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrinix.arsdk.arcodecs.ARCODECS_TYPE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_FAMILY_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerVideoStreamControl;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.video.ARVideoViewController;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.ARWelcome.academy.AcademyStorage;
import com.renrinix.freeflight3.ARWelcome.media.LastFlightInfoStorage;
import com.renrinix.freeflight3.ARWelcome.media.LastMediaTransferDialogManager;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.InAppPurchaseListener;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ARWelcome extends ARFragment implements InAppPurchaseListener {

    private static final String TAG = "ARWelcome";

    /**
     * Bundle key for the demo video's playback position in milliseconds. It is written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String VIDEO_POSITION_KEY = "videoPosition";

    @TileType
    private static final int TILE_VIDEO_TYPE = 0;
    @TileType
    private static final int TILE_STANDARD_TYPE = 1;
    @TileType
    private static final int TILE_SQUARE_TYPE = 3;
    @TileType
    private static final int TILE_ACADEMY_TYPE = 4;
    @TileType
    private static final int TILE_FLIGHTPLAN_TYPE = 5;

    /**
     * Base view type for the live-video card. onCreateViewHolder treats any view type at or above
     * this value as this type. mTileFragmentVideoType can therefore be raised past it to make
     * RecyclerView create a fresh holder instead of rebinding a cached one.
     */
    @TileType
    private static final int TILE_FRAGMENT_VIDEO_TYPE = 1000;
    /**
     * Total grid spans on normal screens; LARGE_SPAN is used on large screens. The span lookups
     * split this maximum among the cards in a row.
     */
    private static final int SPAN = 20;
    private static final int LARGE_SPAN = 30;

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private WelcomeAdapter mAdapter;
    private boolean mIsLandscape;
    private boolean mIsLarge;
    /**
     * Span widths shared between positions. The span lookups overwrite them while sizing some
     * positions, and other positions read whatever was last computed. The initial values apply
     * until the first computation.
     */
    private int mVideoSpan = 10;
    private int mSingleIconSpan = 4;
    private int mLowerStrongSpan = 8;
    /**
     * Position in milliseconds at which onStart resumes the demo video.
     */
    private int mVideoPosition;
    /**
     * View type currently returned for a live-video first card. onDeviceControllerStarted
     * increments it so that position 0 reports a type no cached holder has.
     */
    private int mTileFragmentVideoType = TILE_FRAGMENT_VIDEO_TYPE;
    private IWelcomeController mWelcomeController;
    private WelcomeTileManager mTileManager;

    private static final String ANDROID_RESOURCE_URI_SHEME = "android.resource://";

    private final WelcomeResourceManager mResourceManager = new WelcomeResourceManager();

    /**
     * Both listeners hold this fragment only weakly, so the storages they are handed to do not
     * keep it reachable.
     */
    private final AcademyListener mAcademyListener = new AcademyListener(this);
    private final LastFlightInfoListener mLastFlightInfoListener = new LastFlightInfoListener(this);

    @Nullable
    private AcademyLayoutHolder mCurrentAcademyLayoutHolder;

    @Nullable
    private AcademyInfo mAcademyInfo;
    private AcademyStorage mAcademyStorage;
    private LastFlightInfoStorage mLastFlightInfoStorage;
    @NonNull
    private List<WelcomeTileManager.Tile> mTiles = new ArrayList<>(1);
    private final LastMediaTransferDialogManager mLastMediaTransferDialogManager = new LastMediaTransferDialogManager();
    /**
     * Background colour resources indexed by card position. The last card always takes the final
     * entry, whatever its position.
     */
    private static final int[] sColors = {R.color.black, R.color.ar_blue, R.color.ar_yellow, R.color.ar_red, R.color.ar_green};

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView " + this);
        final MainARActivity activity = (MainARActivity) getARActivity();
        if (activity.getActionBar() != null) {
            activity.getActionBar().show();
        }

        // Reuses the controller fragment already linked as target. On first creation, a
        // WelcomeController is added without a view under the tag "retained", given a copy of this
        // fragment's arguments, and linked as target.
        Fragment controllerFragment = getTargetFragment();
        if (controllerFragment == null) {
            controllerFragment = new WelcomeController();
            controllerFragment.setArguments(new Bundle(getArguments()));
            getFragmentManager().beginTransaction().add(controllerFragment, "retained").commit();
            setTargetFragment(controllerFragment, 0);
        }

        mWelcomeController = (WelcomeController) controllerFragment;

        mAcademyStorage = new AcademyStorage((WelcomeController) controllerFragment, mAcademyListener);
        mLastFlightInfoStorage = new LastFlightInfoStorage((WelcomeController) controllerFragment, mLastFlightInfoListener);
        mTileManager = new WelcomeTileManager(activity);

        // Playback resumes one second earlier than saved and is clamped at zero. For example, a
        // saved 4500 resumes at 3500 and a saved 600 resumes at 0. A missing key reads as 0 and
        // also ends at 0.
        if (savedInstanceState != null) {
            mVideoPosition = savedInstanceState.getInt(VIDEO_POSITION_KEY, 0);
            mVideoPosition -= 1000;
            if (mVideoPosition < 0) {
                mVideoPosition = 0;
            }
        }

        activity.setInAppPurchaseListener(this);

        final View root = inflater.inflate(R.layout.welcome_screen_new, container, false);
        // Orientation and screen size are read once per view. They pick both the span count and
        // which span lookup updateTiles installs.
        mIsLandscape = DeviceUtils.isLandscape();
        mIsLarge = DeviceUtils.isLargeScreen();
        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new GridLayoutManager(getActivity(), mIsLarge ? LARGE_SPAN : SPAN);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts the last-flight check before the tiles are built; its result arrives through
        // mLastFlightInfoListener.
        mLastFlightInfoStorage.observe();
        updateTiles();

        // If a device controller is already started when the view is created, the started path
        // runs right away. It is skipped when DeviceUtils.isSkycontroller() is true.
        if (activity.getDeviceControllerState() == MainARActivity.ENUM_APPLICATION_STATE.APPLICATION_STATE_STARTED) {
            if (!DeviceUtils.isSkycontroller()) {
                onDeviceControllerStarted();
            }
        }

        return root;
    }

    /**
     * Resumes the demo video at the saved position when the first card is a video card that isn't
     * playing. If that holder isn't laid out yet, nothing happens here, and the clip is started
     * from its beginning when it is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mAdapter != null && mRecyclerView != null) {
            final WelcomeCardViewHolder viewHolder = (WelcomeCardViewHolder) mRecyclerView.findViewHolderForAdapterPosition(0);
            if ((viewHolder != null) && (viewHolder.getType() == TILE_VIDEO_TYPE)) {
                if ((viewHolder.mVideoView != null) && !viewHolder.mVideoView.isPlaying()) {
                    viewHolder.mVideoView.seekTo(mVideoPosition);
                    viewHolder.mVideoView.start();
                }
            }
        }
    }

    /**
     * Saves the position and stops playback only when the first card is a video card with a
     * VideoView. Otherwise nothing is written, and a later restore yields 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mAdapter != null && mRecyclerView != null) {
            final WelcomeCardViewHolder viewHolder = (WelcomeCardViewHolder) mRecyclerView.findViewHolderForAdapterPosition(0);
            if ((viewHolder != null) && (viewHolder.getType() == TILE_VIDEO_TYPE) && (viewHolder.mVideoView != null)) {
                mVideoPosition = viewHolder.mVideoView.getCurrentPosition();
                viewHolder.mVideoView.stopPlayback();
                savedInstanceState.putInt(VIDEO_POSITION_KEY, mVideoPosition);
            }
        }
    }

    /**
     * Drops the purchase listener, dismisses any last-media dialog and closes both storages. The
     * controller fragment stays in the fragment manager for the next view.
     */
    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView " + this);
        ((MainARActivity) getARActivity()).setInAppPurchaseListener(null);

        super.onDestroyView();
        mLastMediaTransferDialogManager.dismissDialog();
        mAcademyStorage.close();
        mLastFlightInfoStorage.close();
    }

    /**
     * Shows the ask-to-transfer dialog when the check reports true; otherwise dismisses any open
     * dialog.
     */
    private void handleLastFlightInfoAvailability(final boolean should) {
        if (!should) {
            mLastMediaTransferDialogManager.dismissDialog();
        } else {
            mLastMediaTransferDialogManager.showAskDialog((MainARActivity) getARActivity());
        }
    }

    /**
     * Maps the holder's adapter position at click time to its Tile, so the lookup follows the
     * holder's current position rather than the one it was bound at. The tile manager decides what
     * the click does.
     */
    private void handleCardClick(final WelcomeCardViewHolder holder) {
        Log.i(TAG, "handleCardClick " + this);
        int position = holder.getAdapterPosition();
        final WelcomeTileManager.Tile tile = mTiles.get(position);

        mTileManager.onTileClick(tile);
    }

    /**
     * Source-retained annotation, used only by lint to restrict ints to the listed tile types.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TILE_VIDEO_TYPE, TILE_STANDARD_TYPE, TILE_SQUARE_TYPE, TILE_ACADEMY_TYPE, TILE_FLIGHTPLAN_TYPE})
    public @interface TileType {
    }

    /**
     * Takes the product from the started primary device controller, or else from a started
     * secondary controller. Each started controller's service is written into the arguments
     * bundle. With no started controller, the product stays ARDISCOVERY_PRODUCT_MAX. The adapter,
     * tiles, titles, images and span lookup are rebuilt only on the first call or when the product
     * differs from the current adapter's product.
     */
    private void updateTiles() {
        final Bundle bundle = getArguments();
        ARDiscoveryDeviceService deviceService = null;
        ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

        DeviceController deviceController = null;
        DeviceController skycontrollerDeviceController = null;
        if (getARActivity() != null) {
            deviceController = ((MainARActivity) getARActivity()).getDeviceController();
            skycontrollerDeviceController = ((MainARActivity) getARActivity()).getSkyControllerDeviceController();
        }

        if (deviceController != null && deviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
            deviceService = deviceController.getDeviceService();
            bundle.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey", deviceService);
        }

        if (skycontrollerDeviceController != null && skycontrollerDeviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
            final ARDiscoveryDeviceService skycontrollerDeviceService = skycontrollerDeviceController.getDeviceService();
            bundle.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey", skycontrollerDeviceService);
            // The primary device's service takes priority. The secondary service supplies the
            // product only when the primary controller isn't started.
            if (deviceService == null) {
                deviceService = skycontrollerDeviceService;
            }
        }

        if (deviceService != null) product = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
        if (mAdapter == null || product != mAdapter.mProduct) {

            // The controller fragment receives the updated bundle before the tiles for the new
            // product are fetched.
            mWelcomeController.update(bundle, ((MainARActivity) getARActivity()).getDeviceController());

            mTiles = mTileManager.getTiles(product);

            final String[] titles = mResourceManager.getTitles(mTiles, (MainARActivity) getARActivity(), deviceService);
            final int[] imageIds = mResourceManager.getImageIds(mTiles);

            final int maximumSpanCount = mIsLarge ? LARGE_SPAN : SPAN;
            // titles.length is the item count given to the lookup, so titles, imageIds and mTiles
            // are expected to share positions.
            final GridLayoutManager.SpanSizeLookup spanSizeLookup = mIsLandscape == true
                    ? new LandscapeSpanSizeLookup(titles.length, maximumSpanCount)
                    : new PortraitSpanSizeLookup(titles.length, maximumSpanCount);

            mAdapter = new WelcomeAdapter(product, titles, imageIds, sColors);
            mLayoutManager.setSpanSizeLookup(spanSizeLookup);
            // Passing true removes and recycles the current views. Clearing the pool keeps holders
            // created for the old product's view types from being reused under the new adapter.
            mRecyclerView.swapAdapter(mAdapter, true);
            mRecyclerView.getRecycledViewPool().clear();
        }
    }

    /**
     * When the replacement is another welcome fragment, this one is kept. The new fragment's
     * services and page are copied into this fragment's bundle, the piloting section is reset if a
     * device service is present, and the tiles are refreshed. Returning false means no
     * replacement. For any other fragment, the grid is emptied and true is returned. Emptying
     * detaches WelcomeAdapter, whose onDetachedFromRecyclerView removes the live video fragment.
     */
    @Override
    public boolean shouldBeReplaced(@NonNull final ARFragment newFragment) {
        boolean notify = true;
        final Bundle bundle;
        if (newFragment instanceof ARWelcome) {
            bundle = getArguments();
            final Bundle newBundle = newFragment.getArguments();
            ARDiscoveryDeviceService deviceService = (ARDiscoveryDeviceService) newBundle.get("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
            // Copied even when null, which clears any service left from earlier.
            bundle.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey", deviceService);
            if (deviceService != null) {
                if (getActivity() instanceof MainARActivity) {
                    ((MainARActivity) getActivity()).getMenusManager().getaRMenuApplication().resetPilotingSection();
                }
            }
            // The secondary service is copied the same way, so a null value clears it.
            deviceService = (ARDiscoveryDeviceService) newBundle.get("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
            bundle.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey", deviceService);
            bundle.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.fragmentPage", newBundle.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.fragmentPage"));
            updateTiles();
            notify = false;
        } else {
            mRecyclerView.swapAdapter(new EmptyAdapter(), true);
            mRecyclerView.getRecycledViewPool().clear();
        }

        return notify;
    }

    /**
     * For a streaming-capable controller, enables video and refreshes the first card as a
     * live-video card. For a minidrone controller, swaps the first card's background in place. In
     * both cases the controller fragment is then told about the start. When
     * DeviceUtils.isSkycontroller() is true, the first tile is clicked automatically if it is a
     * piloting tile.
     */
    @Override
    public void onDeviceControllerStarted() {
        Log.i(TAG, "onDeviceControllerStarted " + this);
        DeviceController devCtrl = ((MainARActivity) getARActivity()).getDeviceController();
        if (devCtrl instanceof DeviceControllerVideoStreamControl) {
            Log.i(TAG, "enableVideoStreaming");
            ((DeviceControllerVideoStreamControl) devCtrl).enableVideoStreaming(true);

            final WelcomeCardViewHolder viewHolder = (WelcomeCardViewHolder) mRecyclerView.findViewHolderForAdapterPosition(0);
            // Live-video holders always carry exactly TILE_FRAGMENT_VIDEO_TYPE because
            // onCreateViewHolder clamps larger types down, so this test means the first card isn't
            // live yet. Bumping 1000 to 1001 makes getItemViewType(0) differ from every cached
            // holder's type, which forces a new holder and container.
            if ((viewHolder != null) && (viewHolder.getType() != TILE_FRAGMENT_VIDEO_TYPE)) {
                ++mTileFragmentVideoType;
                mAdapter.notifyItemChanged(0);
            }
        } else if(devCtrl instanceof  MiniDroneDeviceController) {
            final WelcomeCardViewHolder viewHolder = (WelcomeCardViewHolder) mRecyclerView.findViewHolderForAdapterPosition(0);
            if (viewHolder != null) {
                int backgroundResId = mTileManager.getMinidroneBackgroundResId();
                // A value of -1 means no specific background, so the layout's own background
                // stays.
                if(backgroundResId != -1) {
                    viewHolder.mBackgroundView.setBackgroundResource(backgroundResId);
                }
            }
        }
        mWelcomeController.onDeviceControllerStarted(devCtrl);
        // In dual case start the piloting and don't care of the media
        if(DeviceUtils.isSkycontroller()){
            // Only the first tile is considered for the automatic click.
            final WelcomeTileManager.Tile tile = mTiles.get(0);
            if(tile.isPilotingTile)
                mTileManager.onTileClick(tile);
        }
    }

    /**
     * Refreshes the buy label on laid-out standard cards only. Cards without a holder get their
     * status when they are next bound.
     */
    @Override
    public void onInAppPurchaseUpdated() {
        int size = mTiles.size();
        for(int i = 0; i<size; i++) {
            final WelcomeCardViewHolder viewHolder = (WelcomeCardViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
            if(viewHolder != null && viewHolder.getType() == TILE_STANDARD_TYPE) {
                final WelcomeTileManager.Tile tile = mTiles.get(i);
                viewHolder.updateInAppPurchaseStatus(mTileManager.shouldTileBeBought(tile));
            }
        }
    }

    /**
     * Views of the academy card's three count badges: drone, this device and academy account.
     */
    private static class AcademyLayoutHolder {

        private final RelativeLayout mDroneNumLayout;
        private final RelativeLayout mDeviceNumLayout;
        private final RelativeLayout mAcademyNumLayout;

        private final TextView mDroneNumTextView;
        private final TextView mDeviceNumTextView;
        private final TextView mAcademyNumTextView;

        public AcademyLayoutHolder(final View itemView) {
            mDroneNumLayout = (RelativeLayout) itemView.findViewById(R.id.drone_num_layout);
            mDeviceNumLayout = (RelativeLayout) itemView.findViewById(R.id.device_num_layout);
            mAcademyNumLayout = (RelativeLayout) itemView.findViewById(R.id.academy_num_layout);

            mDroneNumTextView = (TextView) itemView.findViewById(R.id.drone_num_tv);
            mDeviceNumTextView = (TextView) itemView.findViewById(R.id.device_num_tv);
            mAcademyNumTextView = (TextView) itemView.findViewById(R.id.academy_num_tv);
        }

        /**
         * A count of -1 means unknown. The drone badge needs a known product and a known product
         * count that is nonzero or paired with local files. The account badge needs a known
         * account count plus local files or a shown drone badge. The device badge shows when local
         * files exist or either other badge shows. Example: product known, product 0, local 3,
         * academy -1 gives drone shown (because local > 0), account hidden and device shown.
         */
        public void update(final ARDISCOVERY_PRODUCT_ENUM product, @NonNull final AcademyInfo academyInfo) {
            Log.d(TAG, "update tile drone:" + academyInfo.productFileCount + ", local:" + academyInfo.localFileCount + ", remote:" + academyInfo.academyFileCount);
            final boolean isDroneAvailable = product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX && academyInfo.productFileCount >= 0 && (academyInfo .productFileCount != 0 || academyInfo.localFileCount > 0);
            final boolean isDroneAccountAvailable = academyInfo.academyFileCount < 0 ? false : academyInfo.localFileCount > 0 || isDroneAvailable;
            final boolean isDeviceAvailable = academyInfo.localFileCount > 0 || isDroneAvailable || isDroneAccountAvailable;

            // Text is set only for badges that will show; hidden badges keep whatever text they
            // had.
            if (isDeviceAvailable) {
                mDeviceNumTextView.setText(Integer.toString(academyInfo.localFileCount));
            }

            if (isDroneAvailable) {
                mDroneNumTextView.setText(Integer.toString(academyInfo.productFileCount));
            }

            if (isDroneAccountAvailable) {
                mAcademyNumTextView.setText(Integer.toString(academyInfo.academyFileCount));
            }

            mDroneNumLayout.setVisibility(isDroneAvailable ? View.VISIBLE : View.GONE);
            mDeviceNumLayout.setVisibility(isDeviceAvailable ? View.VISIBLE : View.GONE);
            mAcademyNumLayout.setVisibility(isDroneAccountAvailable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Views of one card. mVideoView is set only when the view with id video_view is an actual
     * VideoView, because that id may also name a fragment container. The academy holder exists
     * only for academy cards.
     */
    private static class WelcomeCardViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTitleView;
        private final TextView mBuyView;
        private final ImageView mImageView;
        private final View mBackgroundView;

        private final VideoView mVideoView;
        private final AcademyLayoutHolder mAcademyLayoutHolder;

        /**
         * The type this holder was created for, after clamping, so live-video holders hold exactly
         * TILE_FRAGMENT_VIDEO_TYPE.
         */
        @TileType
        private final int mType;

        public WelcomeCardViewHolder(final View itemView, @TileType final int type) {
            super(itemView);

            mType = type;
            mBackgroundView = itemView.findViewById(R.id.background);
            mTitleView = (TextView) itemView.findViewById(R.id.title);
            mImageView = (ImageView) itemView.findViewById(R.id.image);
            mBuyView = (TextView) itemView.findViewById(R.id.buy_text);

            final View view = itemView.findViewById(R.id.video_view);
            if (view instanceof VideoView) {
                mVideoView = (VideoView) view;
            } else {
                mVideoView = null;
            }

            mAcademyLayoutHolder = type == TILE_ACADEMY_TYPE ? new AcademyLayoutHolder(itemView) : null;
        }

        public int getType() {
            return mType;
        }

        /**
         * Does nothing for layouts without a buy label.
         */
        public void updateInAppPurchaseStatus(boolean needPurchase){
            if(mBuyView != null) {
                mBuyView.setVisibility(needPurchase ? View.VISIBLE : View.GONE);

            }
        }
    }

    /**
     * Zero-item adapter swapped in to drop every card. With a count of 0, its create and bind
     * methods are never called.
     */
    private static class EmptyAdapter extends RecyclerView.Adapter<WelcomeCardViewHolder> {

        @Override
        public WelcomeCardViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.welcome_card, parent, false);
            return new WelcomeCardViewHolder(v, TILE_STANDARD_TYPE);
        }

        @Override
        public void onBindViewHolder(final WelcomeCardViewHolder holder, final int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    /**
     * Binds the cards for one product. mProduct is what updateTiles compares to decide whether to
     * rebuild. Titles, image ids and mTiles share positions, and colours are indexed by position.
     */
    private class WelcomeAdapter extends RecyclerView.Adapter<WelcomeCardViewHolder> {

        private final ARDISCOVERY_PRODUCT_ENUM mProduct;
        private final String[] mTitles;
        private final int[] mColors;
        private final int[] mImageIds;

        public WelcomeAdapter(final ARDISCOVERY_PRODUCT_ENUM product, @NonNull final String[] titles, @NonNull final int[] imageIds, @NonNull final int[] colors) {
            mTitles = titles;
            mColors = colors;
            mProduct = product;
            mImageIds = imageIds;
        }

        @Override
        public WelcomeCardViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Any bumped live-video type, such as 1001, is created as the base type 1000.
            final int type = viewType < TILE_FRAGMENT_VIDEO_TYPE ? viewType : TILE_FRAGMENT_VIDEO_TYPE;
            int resLayout;
            switch (type) {
                case TILE_STANDARD_TYPE: {
                    resLayout = R.layout.welcome_card;
                    break;
                }
                case TILE_SQUARE_TYPE: {
                    resLayout = R.layout.welcome_card_square;
                    break;
                }
                case TILE_VIDEO_TYPE: {
                    resLayout = R.layout.welcome_card_video;
                    break;
                }
                case TILE_FRAGMENT_VIDEO_TYPE: {
                    // A live-video fragment still registered under video_view is removed, and the
                    // removal is executed immediately before the new container is inflated. This
                    // leaves at most one fragment under that id when the new card attaches.
                    final Fragment videoViewHolder = getFragmentManager().findFragmentById(R.id.video_view);
                    if (videoViewHolder != null) {
                        getFragmentManager().beginTransaction().remove(videoViewHolder).commit();
                        getFragmentManager().executePendingTransactions();
                    }
                    resLayout = R.layout.welcome_card_fragment_container_video;
                    break;
                }
                case TILE_ACADEMY_TYPE: {
                    resLayout = R.layout.welcome_card_academy;
                    break;
                }
                case TILE_FLIGHTPLAN_TYPE: {
                    resLayout = R.layout.welcome_card_flightplan;
                    break;
                }
                default: {
                    resLayout = R.layout.welcome_card;
                    break;
                }
            }
            final View v = LayoutInflater.from(parent.getContext()).inflate(resLayout, parent, false);
            return new WelcomeCardViewHolder(v, type);
        }

        /**
         * Card heights come from the grid's current pixel size. In landscape, the first two cards
         * take two thirds of the height and the others one third. In portrait, card 0 fills a
         * square band half the width tall, card 1 takes half of what remains, and later cards a
         * quarter. Example: a 1080×1920 portrait grid gives 540, 690 and 345, each minus vertical
         * margins.
         */
        @Override
        public void onBindViewHolder(final WelcomeCardViewHolder holder, final int position) {
            int factor;
            final int height = mRecyclerView.getHeight();
            final GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            if (mIsLandscape) {
                factor = position <= 1 ? 2 : 1;
                params.height = (factor * height) / 3 - params.bottomMargin - params.topMargin;
            } else {
                int width = mRecyclerView.getWidth();
                int squareHeight = width / 2;
                int rectHeight = height - squareHeight;

                if (position == 0)
                    params.height = squareHeight - params.bottomMargin - params.topMargin;
                else if (position == 1)
                    params.height = rectHeight / 2 - params.bottomMargin - params.topMargin;
                else
                    params.height = rectHeight / 4 - params.bottomMargin - params.topMargin;
            }
            // Square cards show no title.
            if (holder.mType != TILE_SQUARE_TYPE) {
                holder.mTitleView.setText(mTitles[position]);
                FontUtils.applyFont(getActivity(), holder.mTitleView);
                if (holder.mBuyView != null) {
                    FontUtils.applyFont(getActivity(), holder.mBuyView);
                }
            }

            // The first card of a minidrone-family product takes the tile manager's background
            // when one exists. Every other card gets a colour, and the last card always takes the
            // final colour.
            if(position == 0 && ARDiscoveryService.getProductFamily(mProduct) == ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE) {
                int backgroundResId = mTileManager.getMinidroneBackgroundResId();
                if(backgroundResId != -1) {
                    holder.mBackgroundView.setBackgroundResource(backgroundResId);
                }
            } else {
                if (position == mTitles.length - 1) {
                    holder.mBackgroundView.setBackgroundColor(getResources().getColor(mColors[mColors.length - 1]));
                } else {
                    holder.mBackgroundView.setBackgroundColor(getResources().getColor(mColors[position]));
                }
            }
            holder.mImageView.setImageResource(mImageIds[position]);

            // Video cards start the demo clip. An academy card becomes the target of count
            // callbacks and triggers a reload. All other cards refresh the buy label for their
            // tile.
            if (holder.mType == TILE_VIDEO_TYPE) {
                startVideoView(holder.mVideoView);
            } else if (holder.mType == TILE_ACADEMY_TYPE) {
                mCurrentAcademyLayoutHolder = holder.mAcademyLayoutHolder;
                mAcademyStorage.loadUserInfo();
            } else {
                holder.updateInAppPurchaseStatus(mTileManager.shouldTileBeBought(mTiles.get(position)));
            }

            // A new listener is set on every bind; it reads the adapter position when clicked
            // rather than capturing this bind's position.
            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    handleCardClick(holder);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mTitles.length;
        }

        /**
         * Position 0 depends on the product. The listed minidrone and controller products get a
         * plain card. The listed streaming products get the live-video type while the device
         * controller is started, and a plain card otherwise. Any other product, including
         * ARDISCOVERY_PRODUCT_MAX, gets the demo video. Later positions are chosen from the tile
         * flags first, then by position.
         */
        @Override
        public int getItemViewType(final int position) {
            @TileType
            final int type;

            if (position == 0) {

                switch (mProduct) {
                    case ARDISCOVERY_PRODUCT_MINIDRONE:
                    case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
                    case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                    case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                    case ARDISCOVERY_PRODUCT_SKYCONTROLLER: {
                        type = TILE_STANDARD_TYPE;
                        break;
                    }
                    case ARDISCOVERY_PRODUCT_ARDRONE:
                    case ARDISCOVERY_PRODUCT_BEBOP_2:
                    case ARDISCOVERY_PRODUCT_JS:
                    case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                    case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                    case ARDISCOVERY_PRODUCT_EVINRUDE: {
                        final DeviceController deviceController = ((MainARActivity) getARActivity()).getDeviceController();
                        if (deviceController != null && deviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
                            type = mTileFragmentVideoType;
                        } else {
                            type = TILE_STANDARD_TYPE;
                        }
                        break;
                    }
                    default: {
                        type = TILE_VIDEO_TYPE;
                        break;
                    }
                }
            } else {
                if( mTiles.get(position).isAcademy ) {
                    type = TILE_ACADEMY_TYPE;
                } else if( mTiles.get(position).isFlightPlan ) {
                    type = TILE_FLIGHTPLAN_TYPE;
                } else if (position == ((mIsLandscape == false || mIsLarge == false) ? 4 : -1)) {
                    type = TILE_SQUARE_TYPE;
                } else {
                    type = TILE_STANDARD_TYPE;
                }
            }
            return type;
        }

        /**
         * Clears the academy target when its card is recycled, so count callbacks stop writing
         * into views that may be reused elsewhere.
         */
        @Override
        public void onViewRecycled(final WelcomeCardViewHolder holder) {
            if (holder.getType() == TILE_ACADEMY_TYPE) {
                mCurrentAcademyLayoutHolder = null;
            }
            super.onViewRecycled(holder);
        }

        /**
         * Each time a live-video card is attached, a new video view controller fragment replaces
         * whatever is in its video_view container. The codec and controller class are chosen by
         * product family, and unmatched families get no fragment. executePendingTransactions
         * applies the replacement at once.
         */
        @Override
        public void onViewAttachedToWindow(final WelcomeCardViewHolder holder) {
            Log.d(TAG, "onViewAttachedToWindow " + holder);
            if (holder != null && holder.getType() == TILE_FRAGMENT_VIDEO_TYPE) {
                ARVideoViewController videoViewController = null;
                final ARDISCOVERY_PRODUCT_FAMILY_ENUM familyProduct = ARDiscoveryService.getProductFamily(mProduct);
                switch (familyProduct) {
                    case ARDISCOVERY_PRODUCT_FAMILY_ARDRONE: {
                        videoViewController = new ARVideoViewController(ARCODECS_TYPE_ENUM.ARCODECS_TYPE_VIDEO_H264_FFMPEG, false, ARDrone3DeviceController.class);
                        break;
                    }
                    case ARDISCOVERY_PRODUCT_FAMILY_JS: {
                        videoViewController = new ARVideoViewController(ARCODECS_TYPE_ENUM.ARCODECS_TYPE_VIDEO_MJPEG_LIBJPEGTURBO, false, JumpingSumoDeviceController.class);
                        break;
                    }
                    case ARDISCOVERY_PRODUCT_FAMILY_FIXED_WING: {
                        videoViewController = new ARVideoViewController(ARCODECS_TYPE_ENUM.ARCODECS_TYPE_VIDEO_H264_FFMPEG, false, FixedWingDeviceController.class);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                if (videoViewController != null) {
                    getFragmentManager().beginTransaction().replace(R.id.video_view, videoViewController).commit();
                    getFragmentManager().executePendingTransactions();
                }
            }
        }

        /**
         * Runs when this adapter is swapped out. Removes the live-video fragment so it does not
         * stay registered after its card container is gone.
         */
        @Override
        public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
            Log.d(TAG, "onDetachedFromRecyclerView " + recyclerView);
            final Fragment videoView = getFragmentManager().findFragmentById(R.id.video_view);
            if (videoView != null) {
                getFragmentManager().beginTransaction().remove(videoView).commit();
                getFragmentManager().executePendingTransactions();
            }
        }

        /**
         * Plays the bundled demo clip through an android.resource URI built from the package name
         * and the raw resource id. Once prepared, the clip loops with volume at zero. Returning
         * true from the error listener marks the error as handled, so VideoView shows no error
         * dialog.
         */
        private void startVideoView(final VideoView videoView) {
            if (videoView != null) {
                final Uri videoUri = Uri.parse(ANDROID_RESOURCE_URI_SHEME + videoView.getContext().getPackageName() + File.separator + R.raw.video_demo);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        if (mp != null) {
                            mp.setLooping(true);
                            mp.setVolume(0, 0);
                        }
                    }
                });
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                        Log.e(TAG, "onError() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
                        return true;
                    }
                });
                videoView.setVideoURI(videoUri);
                videoView.start();
            }
        }

    }

    /**
     * Landscape widths. Position 0 is a 2:1 card two thirds of the grid height tall, and position
     * 1 fills the rest of the first row. Lower cards split the row evenly on large screens or when
     * there are at most two of them. Otherwise the first two lower cards are wider than the rest.
     */
    private class LandscapeSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private final int dataSetCount;
        private final int maxSpan;

        public LandscapeSpanSizeLookup(final int itemCount, final int totalSpan) {
            dataSetCount = itemCount;
            maxSpan = totalSpan;
        }

        @Override
        public int getSpanSize(final int position) {
            int span;
            if (position == 0) { // video tile
                final float videoHeight = ((2f * mRecyclerView.getHeight()) / 3f);
                final float videoWidth = 2f * videoHeight;
                if (!mIsLarge) {
                    // Example with 20 spans on a 1920×1080 grid: video height 720, width 1440,
                    // span round(20*1440/1920) = 15. The rectangle height 360 gives round(3.75) =
                    // 4, the lower span (20-4)/2 = 8, and the single span 20-16 = 4.
                    mVideoSpan = Math.round((maxSpan * videoWidth) / mRecyclerView.getWidth());
                    float rectangleHeight = mRecyclerView.getHeight() / 3f;
                    mSingleIconSpan = Math.round((maxSpan * rectangleHeight) / mRecyclerView.getWidth());
                    mLowerStrongSpan = (maxSpan - mSingleIconSpan) / 2;
                    mSingleIconSpan = maxSpan - mLowerStrongSpan * 2;
                } else {
                    // Large screens give the first card two thirds of the spans, e.g. 20 of 30.
                    mVideoSpan = (maxSpan * 2) / 3;
                }
                span = mVideoSpan;
            } else if (position <= 1) {
                // Only position 1 reaches this branch; it takes what the first card left in the
                // row.
                span = maxSpan - mVideoSpan;
            } else {
                final int total = dataSetCount - 2; // tiles below the first row
                // Example with six tiles on a small screen: total is 4, positions 2 and 3 take
                // mLowerStrongSpan, and later positions take mSingleIconSpan. With four tiles,
                // total is 2 and each lower card gets maxSpan/2.
                span = mIsLarge || total <= 2 ? maxSpan / total : position <= 3 ? mLowerStrongSpan : mSingleIconSpan;
            }
            return span;
        }
    }

    /**
     * Portrait widths. With four or fewer cards, or for positions 0 to 2, each card spans the full
     * width. Beyond that, position 3 shares a row with narrower cards sized from a quarter of the
     * height left under a half-width square.
     */
    private class PortraitSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private final int dataSetCount;
        private final int maxSpan;

        public PortraitSpanSizeLookup(final int itemCount, final int totalSpan) {
            dataSetCount = itemCount;
            maxSpan = totalSpan;
        }

        @Override
        public int getSpanSize(final int position) {
            int span;
            if (dataSetCount <= 4 || position < 3) {
                span = maxSpan;
            } else {
                final int height = mRecyclerView.getHeight();
                final int width = mRecyclerView.getWidth();
                final int squareHeight = width / 2;
                final int rectHeight = height - squareHeight;

                int rectangleHeight = rectHeight / 4;
                // Example with 20 spans on a 1080×1920 grid: remainder 1380, quarter 345, and
                // integer division 6900/1080 gives 6. Position 3 therefore gets 14 and later
                // positions 6.
                mSingleIconSpan = Math.round((maxSpan * rectangleHeight) / mRecyclerView.getWidth());
                mLowerStrongSpan = maxSpan - mSingleIconSpan;

                span = position == 3 ? mLowerStrongSpan : mSingleIconSpan;
            }

            return span;
        }
    }

    /**
     * Applies focusability to every card that has a laid-out holder; positions without one are
     * skipped.
     */
    private void setButtonFocusable(final boolean focusable) {
        final int buttonNumber = mAdapter.getItemCount();
        for (int i = 0; i < buttonNumber; ++i) {
            final RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null && viewHolder.itemView != null) {
                viewHolder.itemView.setFocusable(focusable);
            }
        }
    }

    /**
     * Returns the first of positions 0 to 3 whose card has focus, or -1; focus on any later card
     * is never reported.
     */
    private int getButtonFocused() {
        int retVal = -1;
        if (buttonIsFocused(0)) {
            retVal = 0;
        } else if (buttonIsFocused(1)) {
            retVal = 1;
        } else if (buttonIsFocused(2)) {
            retVal = 2;
        } else if (buttonIsFocused(3)) {
            retVal = 3;
        }
        return retVal;
    }

    /**
     * A position with no laid-out holder counts as unfocused.
     */
    private boolean buttonIsFocused(final int pos) {
        boolean retVal = false;
        final RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(pos);
        if (viewHolder != null && viewHolder.itemView != null) {
            retVal = viewHolder.itemView.isFocused();
        }
        return retVal;
    }

    /**
     * D-pad presses move focus over the first four cards as a two-column grid. Up and down move by
     * two and right moves by one. Left from the first column (positions 0 or 2) opens the left
     * drawer, and right while the drawer is open closes it. Presses are ignored when
     * DeviceUtils.isSkycontroller() is true and HDMI isn't plugged or this fragment is hidden.
     * Unhandled keys go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                !(DeviceUtils.isSkycontroller() && (!DeviceUtils.isHDMIPlugged() || isHidden()))) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (mRecyclerView == null) {
                    return handled || super.dispatchKeyEvent(event);
                }
                int buttonInFocus = getButtonFocused();

                final MainARActivity mainARActivity = (MainARActivity)getARActivity();
                final boolean isMenuOpen = mainARActivity != null && mainARActivity.isLeftOpened();
                // Card focusability follows the drawer: off while it is open, on otherwise.
                if (isMenuOpen) {
                    setButtonFocusable(false);
                } else {
                    setButtonFocusable(true);
                }
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        if (buttonInFocus - 2 >= 0 && !isMenuOpen) {
                            // getChildAt indexes attached child views, which line up with adapter
                            // positions while the first card is the first child.
                            View newChild = mRecyclerView.getChildAt(buttonInFocus - 2);
                            if (newChild != null) {
                                newChild.requestFocus();
                            }
                            handled = true;
                        }

                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        // With no card focused, down focuses the first child.
                        if (!isMenuOpen && buttonInFocus == -1) {
                            View newChild = mRecyclerView.getChildAt(0);
                            if (newChild != null) {
                                newChild.requestFocus();
                            }
                            handled = true;
                        } else if(buttonInFocus != -1 && buttonInFocus + 2 <= 3 && !isMenuOpen){
                            View newChild = mRecyclerView.getChildAt(buttonInFocus + 2);
                            if (newChild != null) {
                                newChild.requestFocus();
                            }
                            handled = true;
                        }

                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        if (isMenuOpen) {
                            mainARActivity.closeDrawers();
                            handled = true;
                        } else if (buttonInFocus != -1 && buttonInFocus + 1 <= 3) {
                            View newChild = mRecyclerView.getChildAt(buttonInFocus + 1);
                            if (newChild != null) {
                                newChild.requestFocus();
                            }
                            handled = true;
                        }

                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        // Left opens the drawer only from the left column; from the right column
                        // the press falls through to the superclass.
                        if (!isMenuOpen && ((buttonInFocus == 0) || (buttonInFocus == 2))) {
                            if (mainARActivity != null)
                                mainARActivity.openLeftDrawer();
                            handled = true;
                        }
                        break;
                    }
                    default:
                        break;
                }

            }

        }
        return handled || super.dispatchKeyEvent(event);

    }

    /**
     * Forwards the transfer check to the fragment; results arriving after the fragment has been
     * collected are dropped.
     */
    private static class LastFlightInfoListener implements LastFlightInfoStorage.LastFlightInfoStorageListener {

        private final WeakReference<ARWelcome> fragmentRef;

        public LastFlightInfoListener(@NonNull final ARWelcome fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChecked(final boolean should) {
            final ARWelcome fragment = fragmentRef.get();
            if (fragment != null) {
                Log.d(TAG, "should ask for transfer last media = " + should);
                fragment.handleLastFlightInfoAvailability(should);
            }
        }
    }

    /**
     * Counts reported by the academy storage; -1 means not known yet.
     */
    private static class AcademyInfo {
        int productFileCount = -1;
        int academyFileCount = -1;
        int localFileCount = -1;
    }

    /**
     * Applies count updates only while an academy card is bound. Otherwise the callback is ignored
     * and no AcademyInfo is created.
     */
    private static class AcademyListener implements AcademyStorage.AcademyStorageListener {

        private final WeakReference<ARWelcome> fragmentRef;

        public AcademyListener(@NonNull final ARWelcome fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onUserInfoChanged(final int productFileCount, final int localFileCount, final int userFileCount) {
            final ARWelcome fragment = fragmentRef.get();
            if (fragment != null && fragment.mCurrentAcademyLayoutHolder != null) {
                if (fragment.mAcademyInfo == null) {
                    fragment.mAcademyInfo = new AcademyInfo();
                }
                if (localFileCount > -1) {
                    fragment.mAcademyInfo.localFileCount = localFileCount;
                }
                fragment.mAcademyInfo.productFileCount = productFileCount;
                fragment.mAcademyInfo.localFileCount = localFileCount;
                fragment.mAcademyInfo.academyFileCount = userFileCount;

                // The current adapter's product is used, so the drone badge's visibility follows
                // the product being shown.
                fragment.mCurrentAcademyLayoutHolder.update(fragment.mAdapter.mProduct, fragment.mAcademyInfo);
            }
        }
    }
}
