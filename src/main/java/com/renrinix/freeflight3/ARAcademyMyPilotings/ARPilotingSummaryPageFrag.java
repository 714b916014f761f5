/*
 * Shows the summary page of one piloting run: a grid of icon and value rows (location, duration,
 * product, battery used, crashes, controller), plus either a 0 to 5 star grade and a
 * public/private switch when the run belongs to the logged-in user, or the pilot's name and avatar
 * when it belongs to another user. The address and the battery drop are worked out off the UI
 * thread by two AsyncTasks. Their results are written into adapter rows 0 and 3, and they are kept
 * in the saved instance state so a recreated page skips the work. Changing the grade or visibility
 * posts both values through ARAcademyManager. An options menu item emails the run and shows a
 * dialog whose text follows the email listener callback.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthPostRunToEmailListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetailData;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.aracademy.ARAcademyRunGradeVisible;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.armedia.Exif2Interface;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademyProfile.ProfilePagerFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Page fragment hosted inside an ARPilotingDetailsFragment parent, and the listener for the email
 * request that its own menu item starts.
 */
public class ARPilotingSummaryPageFrag extends ARPilotingDetailBasePageFragment implements ARAcademyAuthPostRunToEmailListener
{
    private final static String TAG = ARPilotingSummaryPageFrag.class.getSimpleName();
    /**
     * Bundle key for the geocoded address, written by onSaveInstanceState and read back in
     * onCreateView.
     */
    private final static String Summary_Address_Cached_Key = "Summary_address_Cached_Key";
    /**
     * Bundle key for the battery percentage used, written only once the value is known (not -1).
     */
    private final static String Summary_Battery_Used_Cached_Key = "Summary_Battery_Used_Cached_Key";
    private ARSegmentedControl pubPriSegmentedControl;
    private LinearLayout starlayout;
    private ARButton userNameButton;
    protected int textColor = 0;
    /**
     * Number of stars currently lit, from 0 to 5 once resetStarColor has run; -1 before that, so
     * the first call with any valid grade repaints.
     */
    private int starNum = -1;
    /**
     * -1 means the battery drop has not been computed yet; initAdapter shows 0 in that case, and
     * onRunDetailReady starts the task only while it is -1.
     */
    private int batteryUsedCached = -1;
    private SummaryAdapter adapter;
    /**
     * Stays null until the geocoding task delivers a string or a saved state restores it; while
     * null, initAdapter shows the placeholder and starts geocoding.
     */
    private String addressCached;
    private ARAlertDialog alertViewDialog;
    protected ARAcademyRun mRunItem;
    private ARTheme starYellowTheme;
    private ARTheme gridViewTheme;
    private Menu mMenu;
    /**
     * Layout to inflate; onCreateView only calls onRunDetailReady itself while this still equals
     * the default layout set in the constructor.
     */
    protected int frgLayoutResId;

    public ARPilotingSummaryPageFrag()
    {
        // Uses the application context because a fragment is not yet attached while its
        // constructor runs, so its own getResources is not available.
        Resources res = ARApplication.getAppContext().getResources();

        starYellowTheme = new ARTheme();
        starYellowTheme.setColorSetNormal(new ARColorSet(res.getColor(R.color.academy_piloting_star_color),
                res.getColor(R.color.ar_white), res.getColor(R.color.ar_white)));

        // Gray theme used for unlit stars and for every summary icon; highlighted and disabled
        // reuse the normal set, so pressing or disabling a view does not change how it looks.
        gridViewTheme = new ARTheme();
        gridViewTheme.setColorSetNormal(new ARColorSet(res.getColor(R.color.ar_grey),
                res.getColor(R.color.ar_white), res.getColor(R.color.ar_white)));
        gridViewTheme.setColorSetHighlighted(gridViewTheme.getColorSetNormal());
        gridViewTheme.setColorSetDisabled(gridViewTheme.getColorSetNormal());
        gridViewTheme.setHasCheckedState(false);

        frgLayoutResId = R.layout.pilotings_detail_summary_page_frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Restored values let initAdapter show the cached address and battery at once and skip
        // both background tasks.
        if (savedInstanceState != null)
        {
            addressCached = savedInstanceState.getString(Summary_Address_Cached_Key, null);
            batteryUsedCached = savedInstanceState.getInt(Summary_Battery_Used_Cached_Key, -1);
        }

        View rootView = inflater.inflate(frgLayoutResId, container, false);

        starlayout = (LinearLayout)rootView.findViewById(R.id.summary_note_star);
        // The cast requires the hosting parent fragment to be an ARPilotingDetailsFragment.
        final ARPilotingDetailsFragment parent = (ARPilotingDetailsFragment)getParentFragment();

        mRunItem = getRunItemFromParentFrag();

        // Own runs get the editable grade and visibility; runs of other users get a name button
        // that opens their profile.
        if (parent.isForLoginUser())
        {   // Runs list for current user
            pubPriSegmentedControl = (ARSegmentedControl)rootView.findViewById(R.id.summary_run_type);

            // Landscape phones widen the switch by half, so for example a width of 200 px becomes
            // 300 px.
            if (DeviceUtils.isLandscape() && (!DeviceUtils.isLargeScreen()))
            {
                android.view.ViewGroup.LayoutParams params = pubPriSegmentedControl.getLayoutParams();
                params.width = (int)(params.width * 1.5);
                pubPriSegmentedControl.setLayoutParams(params);
            }

            ARTheme segmentTheme = ApplicationTheme.getFormScreenSegmentedBarTheme();
            // Disabled-checked reuses the highlighted colors, and the checked segment gets one
            // fixed color for both foreground and background.
            segmentTheme.setColorSetDisabledChecked(segmentTheme.getColorSetHighlighted());

            int highlightedColor = Color.parseColor("#565656");
            segmentTheme.getColorSetNormalChecked().setForegroundColor(highlightedColor);
            segmentTheme.getColorSetNormalChecked().setBackgroundColor(highlightedColor);

            pubPriSegmentedControl.setARTheme(segmentTheme);

            String[] runVisibilityTypes = {
                    getResources().getString(R.string.AC002009).toUpperCase(),
                    getResources().getString(R.string.AC002010).toUpperCase()};

            pubPriSegmentedControl.setSegments(runVisibilityTypes);

            // Segment 0 stands for a visible (public) run and segment 1 for a hidden one;
            // checkWhetherRunsModified reads the index with the same mapping.
            pubPriSegmentedControl.checkSegment(mRunItem.getVisible() ? 0 : 1);
            pubPriSegmentedControl.setSegmentItemCheckedChangeListener(new ARSegmentedControl.OnSegmentItemCheckedChangeListener()
            {
                @Override
                public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex)
                {
                    // Reacts only to this switch, then compares the new state with the run before
                    // anything is posted.
                    if (v.equals(pubPriSegmentedControl))
                    {
                        checkWhetherRunsModified();
                    }
                }
            });

            for (int i = 0; i < starlayout.getChildCount(); i++)
            {
                ARImageView child = (ARImageView)starlayout.getChildAt(i);

                // A tap on the star at child index i asks for i + 1 lit stars, so the third star
                // asks for 3; the run is posted only when resetStarColor reports that the lit
                // count changed.
                child.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (resetStarColor(starlayout.indexOfChild(v) + 1))
                        {   // change selected
                            checkWhetherRunsModified();
                        }
                    }
                });
            }

            pubPriSegmentedControl.setVisibility(View.VISIBLE);
        }
        else
        {   // Runs list for other users
            userNameButton = (ARButton) rootView.findViewById(R.id.summary_run_username);
            ARTheme tmpTheme = ApplicationTheme.getFormScreenTransparentButtonTheme();

            ARColorSet colorset = tmpTheme.getColorSetNormal();
            // A textColor of 0 means no custom color was set, so the button text falls back to
            // black.
            if (textColor == 0)
            {
                colorset.setTextColor(Color.BLACK);
            }
            else
            {
                colorset.setTextColor(textColor);
            }
            tmpTheme.setColorSetNormal(colorset);
            userNameButton.setARTheme(tmpTheme);
            userNameButton.getLeftIcon().setApplyTheme(false);
            userNameButton.setText(mRunItem.getUser());
            // Opens the profile pager for this pilot, passing the user name under the bundle key
            // the profile screen reads.
            userNameButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("otherUserNameKey", mRunItem.getUser());

                    ARAcademyMultiFragmentController mfc = getMFC();
                    if (mfc != null)
                    {
                        mfc.showAcademyFrag(ProfilePagerFragment.class, false, bundle);
                    }
                }
            });

            // Reuses the avatar the controller already holds; otherwise shows the default picture
            // right away and replaces it when the download finishes.
            Bitmap cachedBitmap = null;
            ARAcademyMultiFragmentController mfc = getMFC();
            if (mfc != null)
            {
                cachedBitmap = mfc.getCachedAvatar();
            }

            if (cachedBitmap == null)
            {
                setAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.aracademy_icn_profile_avatar_default), false);
                downloadAvatar(mRunItem.getAvatar());
            }
            else
            {
                setAvatar(cachedBitmap, false);
            }

            userNameButton.setVisibility(View.VISIBLE);
        }

        // Rows are added before the adapter is attached to the grid; the async tasks later patch
        // rows 0 and 3 by index.
        adapter = new SummaryAdapter(ARApplication.getAppContext());
        initAdapter(adapter);
        createSummaryView(rootView).setAdapter(adapter);

        // Phone portrait shrinks each star to 60 percent of its layout height, for example from 50
        // px to 30 px.
        if (!DeviceUtils.isLargeScreen() && !DeviceUtils.isLandscape())
        {   // phone portrait
            for (int i = 0; i < starlayout.getChildCount(); i++)
            {
                View child = starlayout.getChildAt(i);
                android.view.ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp != null)
                {
                    lp.height = (int)(lp.height * 0.6);
                    child.setLayoutParams(lp);
                }
            }
        }

        // Lights the stars for the stored grade and sets starNum, which checkWhetherRunsModified
        // compares against the run's grade.
        resetStarColor(mRunItem.getGrade());
        ARAcademyRunDetails runDetail = parent.getRunDetails();

        if (frgLayoutResId == R.layout.pilotings_detail_summary_page_frag)
        {
            // A null detail is passed through here as well; onRunDetailReady ignores it and waits
            // for a later call with data.
            this.onRunDetailReady(runDetail, true);
        }

        return rootView;
    }

    /**
     * Adds six rows in a fixed order (address, duration, product, battery, crashes, controller);
     * the tasks rely on this order because they rewrite rows 0 and 3 by position.
     */
    protected void initAdapter(SummaryAdapter adapter)
    {
        if (mRunItem != null)
        {
            // Shows the placeholder string until the geocoder answers.
            adapter.add(new SummaryItem(R.drawable.academy_icn_location, addressCached == null ? getString(R.string.AC002014) : addressCached));

            // Each "%d" in the translated unit string is replaced, and the unit text is quoted.
            // Example: "%d sec" becomes "ss' sec'". The minutes are the total whole minutes written
            // as literal digits, and only the ss field is formatted by SimpleDateFormat.
            long totalRunTime = mRunItem.getTotalRunTime();
            String minStr = transformTradToFormater(R.string.UT009001, String.format("%02d", totalRunTime / 60000));
            String secStr = transformTradToFormater(R.string.UT009002,"ss");
            String dateString = minStr + " " + secStr;
            // The seconds are formatted in UTC so that the device zone offset does not shift them.
            SimpleDateFormat durationFormat = new SimpleDateFormat(dateString);
            durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Worked example with unit strings "%d min" and "%d sec" and a run of 125000 ms: the
            // minutes are 125000 / 60000 = 2, written as "02"; the pattern is "02' min' ss' sec'",
            // and formatting 125000 ms in UTC gives "02 min 05 sec".
            adapter.add(new SummaryItem(R.drawable.common_icn_duration, durationFormat.format(totalRunTime)));

            // The product is mapped to its default family product, and the icon is looked up by a
            // name ending in its id as four lowercase hex digits, so an id of 0x0a1b gives
            // sidebar_icn_product_0a1b; getIdentifier returns 0 when no such drawable exists.
            ARDISCOVERY_PRODUCT_ENUM product = ARProductUtils.getDefaultProduct(
                    ARDiscoveryService.getProductFromProductID(mRunItem.getProductId()), true);
            int productResource = ARApplication.getAppContext().getResources().getIdentifier(
                    String.format("sidebar_icn_product_%04x", ARDiscoveryService.getProductID(product)),
                    "drawable",
                    ARApplication.getAppContext().getPackageName());
            adapter.add(new SummaryItem(productResource, ARProductUtils.getProductNameWithStyle(mRunItem.getProductId(), mRunItem.getProductStyle())));

            // Shows 0 until the battery task stores a nonzero result.
            int tmpBat = batteryUsedCached == -1 ? 0 : batteryUsedCached;
            adapter.add(new SummaryItem(R.drawable.academy_icn_battery, tmpBat + "% " + getString(R.string.AC002030)));
            adapter.add(new SummaryItem(R.drawable.academy_icn_crash, mRunItem.getCrash() + " " + getString(R.string.AC001023)));
            adapter.add(new SummaryItem(R.drawable.common_icn_device, mRunItem.getControllerModel()));
            // Geocoding runs only when no address is cached and neither coordinate equals 500.0.
            if (addressCached == null && mRunItem.getGpsLatitude() != 500.0 && mRunItem.getGpsLongitude() != 500.0)
            {
                new getAdressFromGpsTask().execute(new Double[] {mRunItem.getGpsLatitude(), mRunItem.getGpsLongitude()});
            }
        }
    }

    /**
     * Protected so a subclass can supply a different AbsListView; in portrait the grid uses two
     * columns, and in landscape it keeps the column count from the layout.
     */
    protected AbsListView createSummaryView(View rootView)
    {
        GridView gridView = (GridView)rootView.findViewById(R.id.summary_gridview);
        if (!DeviceUtils.isLandscape())
        {   // for port mode
            gridView.setNumColumns(2);
            gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.academy_piloting_summary_gridview_port_vertical_spacing));
        }
        return gridView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        // Adds a single menu item with id 0; onDestroy clears the menu again.
        MenuItem item = menu.add(0, 0, 0, R.string.AC002038);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                ARAcademyManager academyManager = getAcademyManager();
                ARAcademyRun run = getRunItemFromParentFrag();
                if ((academyManager != null) && (run != null))
                {
                    try
                    {
                        // The request comes first, so if it throws, the spinner dialog on the next
                        // line is never shown and only the stack trace is printed.
                        academyManager.asyncAuthPostRunToEmail(run.getId(), run, ARPilotingSummaryPageFrag.this);
                        // The spinner dialog stays up until onAuthPostRunToEmailResponse replaces
                        // it with the result message.
                        displayAlertDialog(ARApplication.getAppContext().getResources().getString(R.string.AC002035), true);
                    }
                    catch (ARAcademyException e)
                    {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dismisses any open dialog so it does not outlive the fragment.
        closeAlertDialog();

        if (mMenu != null)
        {
            mMenu.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only known values are stored, so a restore falls back to null and -1 and the tasks run
        // again.
        if (addressCached != null)
        {
            outState.putString(Summary_Address_Cached_Key, addressCached);
        }

        if (batteryUsedCached != -1)
        {
            outState.putInt(Summary_Battery_Used_Cached_Key, batteryUsedCached);
        }
    }

    /**
     * Skipped when the fragment is detached; otherwise ARACADEMY_OK picks the success text and any
     * other code the failure text, and the dialog is built on the UI thread.
     */
    @Override
    public void onAuthPostRunToEmailResponse(ARACADEMY_ERROR_ENUM error)
    {
        if (getActivity() != null)
        {
            final int stringRes = (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) ? R.string.AC002037 : R.string.AC002036;
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    displayAlertDialog(ARApplication.getAppContext().getResources().getString(stringRes), false);
                }
            });
        }
    }

    /**
     * Fills the adapter if it is still empty, starts the battery task unless a value is cached,
     * and enables the email menu only for the logged-in user's runs.
     */
    @Override
    public void onRunDetailReady(ARAcademyRunDetails runDetail, boolean isInitiative)
    {
        if ((runDetail != null) && (adapter != null))
        {
            if (adapter.getCount() == 0)
            {
                initAdapter(adapter);
            }

            if (batteryUsedCached == -1)
            {   // not cached yet
                // The task reads the detail samples in the background and writes the result into
                // row 3 on the UI thread.
                new getBatteryUsedTask().execute(runDetail);
            }
            if (isForLoginUser())
            {
                setHasOptionsMenu(true);
            }
        }
    }

    /**
     * Crops the centre of the bitmap to a square of the round button size and shows it rounded;
     * only a downloaded avatar (cached true) is stored in the controller, so the default picture
     * is never cached.
     */
    private void setAvatar(Bitmap bitmap, boolean cached)
    {
        if ((userNameButton != null) && (bitmap != null))
        {
            int bitmapSize = (int)(getResources().getDimension(R.dimen.academy_round_button_size));
            Bitmap bitmap1 = ThumbnailUtils.extractThumbnail(bitmap, bitmapSize, bitmapSize);
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap1);

            roundedBitmapDrawable.setCornerRadius(bitmapSize * 2);
            roundedBitmapDrawable.setAntiAlias(true);
            roundedBitmapDrawable.setDither(true);
            userNameButton.getLeftIcon().setImageDrawable(roundedBitmapDrawable);

            ARAcademyMultiFragmentController mfc = getMFC();
            if (cached && (mfc != null))
            {
                mfc.setCachedAvatar(bitmap1);
            }
        }
    }

    /**
     * Fetches the avatar on a plain thread, applies the EXIF orientation, and posts the result to
     * the UI thread only while the fragment is attached.
     */
    private void downloadAvatar(final String url)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                InputStream is;
                try
                {
                    String avatarUrl = "http://academy.example/media/" + url;

                    is = (InputStream)new URL(avatarUrl).getContent();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    bitmap = Exif2Interface.handleOrientation(bitmap, avatarUrl);
                    if (getActivity() != null)
                    {
                        final Bitmap bitmap_f = bitmap;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAvatar(bitmap_f, true);
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    Log.w(TAG, "Can't get user avatar");
                }
            }
        }).start();
    }

    /**
     * Turns a translated unit string into a SimpleDateFormat pattern: every "%d" becomes the given
     * text followed by an opening quote, and a closing quote is added at the end, so "%d min" with
     * "05" gives "05' min'".
     */
    private String transformTradToFormater(int stringId, String formatCharacter)
    {
        return getResources().getString(stringId).replace("%d", formatCharacter + "'") + "'";
    }

    /**
     * Lights the first yellowNum of five stars and grays the rest; values outside 0 to 5 do
     * nothing and return false. Asking for the count already lit recurses with one fewer, so with
     * starNum 3 a tap on the third star lights 2 and returns true, while asking for 0 when 0 are
     * lit recurses to -1 and returns false.
     */
    private boolean resetStarColor(int yellowNum)
    {
        boolean retVal = false;

        if (yellowNum >= 0 && yellowNum < 6)
        {
            if (yellowNum == starNum)
            {
                retVal = resetStarColor(yellowNum - 1);
            }
            else
            {
                if (yellowNum != starNum)
                {
                    int i;
                    // Indexes children 0 to 4 directly, so the star layout must hold at least five
                    // ARImageView children.
                    for (i = 0; i < yellowNum; i++)
                    {
                        ARImageView child = (ARImageView)starlayout.getChildAt(i);
                        child.setARTheme(starYellowTheme);
                    }

                    for (i = yellowNum; i < 5; i++)
                    {
                        ARImageView child = (ARImageView)starlayout.getChildAt(i);
                        child.setARTheme(gridViewTheme);
                    }
                    retVal = true;
                }

                // Stored after repainting, so the next tap compares against what is now on screen.
                starNum = yellowNum;
            }
        }

        return retVal;
    }

    /**
     * Posts the grade and visibility only when the switch is enabled, a manager exists, and either
     * value differs from the run.
     */
    private void checkWhetherRunsModified()
    {
        ARAcademyManager academyManager = getAcademyManager();
        if (pubPriSegmentedControl.isEnabled() && (academyManager != null))
        {
            boolean visible = (pubPriSegmentedControl.getCheckedSegmentIndex() == 0) ? true : false;
            if ((visible != mRunItem.getVisible()) || starNum != mRunItem.getGrade())
            {
                // The local run is updated before posting so the next comparison sees the new
                // values; the null listener means the server response is ignored.
                mRunItem.setGrade(starNum);
                mRunItem.setVisible(visible);

                ARAcademyRunGradeVisible runGradeVisible = new ARAcademyRunGradeVisible();
                runGradeVisible.setVisible(visible);
                runGradeVisible.setGrade(starNum);

                try
                {
                    academyManager.asyncAuthPostRunsGradeVisible(mRunItem.getId(), runGradeVisible, null);
                }
                catch (ARAcademyException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One grid row; value is changed in place by the async tasks, followed by
     * notifyDataSetChanged.
     */
    private class SummaryItem
    {
        private String value;
        private int IconRes;

        public SummaryItem(int iconRes, String value)
        {
            IconRes = iconRes;
            this.value = value;
        }
    }

    private class SummaryAdapter extends ArrayAdapter<SummaryItem>
    {
        public SummaryAdapter(Context context)
        {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Theme, disabled state and default gray text are set only on a fresh inflate;
            // recycled views already carry them.
            if (view == null)
            {
                view = LayoutInflater.from(getContext()).inflate(R.layout.summary_item, parent, false);
                view.setEnabled(false);
                ((ARImageView)view.findViewById(R.id.summary_icon)).setARTheme(gridViewTheme);
                ((TextView)view.findViewById(R.id.summary_value)).setTextColor(ARApplication.getAppContext().getResources().getColor(R.color.ar_grey));
            }

            SummaryItem item = getItem(position);

            ((ARImageView)view.findViewById(R.id.summary_icon)).setImageResource(item.IconRes);
            TextView tv = ((TextView)view.findViewById(R.id.summary_value));
            // A nonzero textColor overrides the default gray text on every bind.
            if (textColor != 0)
            {
                tv.setTextColor(textColor);
            }
            tv.setText(item.value);

            return view;
        }
    }

    /**
     * Battery used is the absolute gap between the first nonzero level from the start and the last
     * nonzero level found scanning back from the end down to index 1; levels 0, 90, 85, 60, 0 give
     * 90 - 60 = 30.
     */
    private class getBatteryUsedTask extends AsyncTask<ARAcademyRunDetails, Void, Integer>
    {
        @Override
        protected Integer doInBackground(ARAcademyRunDetails... params)
        {
            int retVal = 0;

            // Expects exactly one detail object; any other count yields 0.
            if (params.length == 1)
            {
                ARAcademyRunDetails runDetails = params[0];

                int firstLevel = 0;
                int lasteLevel = 0;
                for (ARAcademyRunDetailData detailData : runDetails.getDetailsData())
                {
                    if (detailData.getBatteryLevel() != 0)
                    {
                        firstLevel = detailData.getBatteryLevel();
                        break;
                    }
                }

                for (int i = runDetails.getDetailsData().size() - 1; i > 0; i--)
                {
                    ARAcademyRunDetailData detailData = runDetails.getDetailsData().get(i);
                    if (detailData.getBatteryLevel() != 0)
                    {
                        lasteLevel =detailData.getBatteryLevel();
                        break;
                    }
                }

                retVal = Math.abs(firstLevel - lasteLevel);
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // A result of 0 is neither shown nor cached, so the task runs again on the next
            // onRunDetailReady.
            if ((result != 0) && (adapter != null) && (adapter.getCount() > 0))
            {
                batteryUsedCached = result;
                // Row 3 is the battery row added by initAdapter.
                adapter.getItem(3).value = result + "% " + getARString(R.string.AC002030);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the Geocoder for up to four addresses for the given latitude and longitude, uses only
     * the first, and joins its address lines with spaces until getAddressLine returns null.
     */
    private class getAdressFromGpsTask extends AsyncTask<Double, Void, String>
    {
        @Override
        protected String doInBackground(Double... params)
        {
            String retVal = null;
            if (params.length >= 2)
            {
                Geocoder geocoder = new Geocoder(ARApplication.getAppContext());
                try
                {
                    List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 4);
                    if ((addresses != null) && (addresses.size() > 0))
                    {
                        int i = 0;
                        StringBuilder sb = new StringBuilder();
                        while (addresses.get(0).getAddressLine(i) != null)
                        {
                            sb.append(addresses.get(0).getAddressLine(i)).append(" ");
                            i++;
                        }

                        retVal = sb.toString();
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.getMessage());
                }
                catch (IllegalArgumentException ile)
                {
                    Log.e(TAG, ile.getMessage());
                }
            }

            // Errors and empty results fall back to the placeholder string, so the result is never
            // null and even the placeholder ends up cached.
            if (retVal == null)
            {
                retVal = getARString(R.string.AC002014);
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (adapter != null && result != null)
            {
                addressCached = result;
                // Row 0 is the address row added by initAdapter.
                adapter.getItem(0).value = result;
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Dismisses the current dialog if there is one; the field keeps its reference afterwards.
     */
    private void closeAlertDialog()
    {
        if (alertViewDialog != null)
        {
            alertViewDialog.dismiss();
        }
    }

    /**
     * Does nothing while the activity is missing or finishing; otherwise replaces any open dialog,
     * showing a spinner without buttons or an OK button that closes it.
     */
    private void displayAlertDialog(String message, boolean showSpinner)
    {
        if ((getActivity() != null) && (!getActivity().isFinishing()))
        {
            closeAlertDialog();

            ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());

            builder.setTitle(ARApplication.getAppContext().getString(R.string.AC002038));

            if (message != null)
            {
                builder.setMessage(message);
            }

            if (showSpinner)
            {
                builder.setDisplaySpinner(true);
            }
            else
            {
                ARButton okButton = ARAlertDialog.Builder.createPositiveButton(ARApplication.getAppContext(), ARApplication.getAppContext().getResources().getString(R.string.UT000000));
                builder.setPositiveButton(okButton,
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                closeAlertDialog();
                            }
                        });
            }

            alertViewDialog = builder.create();
            alertViewDialog.show();
        }
    }

    /**
     * Reads strings through the application context, so the async tasks can still resolve text
     * after the fragment has been detached.
     */
    private String getARString(int resId)
    {
        return ARApplication.getAppContext().getResources().getString(resId);
    }
}
