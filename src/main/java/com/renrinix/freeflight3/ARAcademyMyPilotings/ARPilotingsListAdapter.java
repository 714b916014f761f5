/*
 * Turns academy runs into list rows that show the date or user, duration, the getCrash value,
 * grade stars, photo and video counts, a GPS icon and a product icon. At construction it scans the
 * local media library once into two maps keyed by run UUID, builds six comparators, and prebuilds
 * row background drawables for two alternating row types. getView binds each row through a
 * ViewHolder kept as the row's tag, and getMediaCount later reads that holder's labels back.
 * Sorting passes one of the comparators to ArrayAdapter.sort, and PilotingItemFilter replaces the
 * adapter's contents with the runs that match a product bitmask.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunCapture;
import com.renrinix.arsdk.aracademy.ARAcademyRunVideo;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARThemeToAndroidUtils;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.socialnetworks.ARSocialNetworksShareView;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ARPilotingsListAdapter extends ArrayAdapter<ARAcademyRun> implements Filterable
{
    private static final String TAG = ARPilotingsListAdapter.class.getSimpleName();

    /**
     * Parses the run date strings, which are 14 digits from year down to second; the three
     * DateFormat fields below then render the parsed Date for display.
     */
    private SimpleDateFormat runItemDateFormat;
    private DateFormat dateInstanceFormat;
    private DateFormat timeInstanceFormat;
    private DateFormat sdfNotForMyPilotDateFormat;
    private SimpleDateFormat minuteSecondFormat;
    /**
     * Formats a duration in milliseconds as a Date in UTC, so only the seconds within the current
     * minute come out; whole minutes are counted separately in getView.
     */
    private SimpleDateFormat secondFormat;

    /**
     * Called from a row's delete button with that row's adapter position; if it is null, getView
     * attaches no new click listener.
     */
    private OnRemoveRunListerner removeRunListerner;
    private PilotingItemFilter pilotingItemFilter;
    /**
     * Chooses the row text: true shows long date plus short time, false shows the run's user plus
     * a short date-time.
     */
    private boolean isForMyPiloting;
    private boolean isSmallScreen;
    /**
     * Yellow marks earned grade stars and grey marks the rest, up to five per row.
     */
    private ARTheme starNormalTheme, starYellowTheme;
    /**
     * Keyed by run UUID, each holding the local media objects of one type found when the adapter
     * was built; media added later are not seen until a new adapter is made.
     */
    private Map<String, ArrayList<ARMediaObject>> videoFilePathMap;
    private Map<String, ArrayList<ARMediaObject>> photoFilePathMap;

    /**
     * Indexed by view type, then by slot; getView takes two neighbouring slots per row, one for
     * the front view and one for the row itself.
     */
    private Drawable backgroundDrawableCacheList[][];

    /**
     * Callback for the delete button; the position passed is the one the row was bound with in
     * getView.
     */
    public interface OnRemoveRunListerner
    {
        void onRemoverRunItem(int itemPosition);
    }

    /**
     * Caches the child views found once when a row is inflated and is stored as that row's tag, so
     * rebinding a recycled row skips findViewById and getMediaCount can read the counts back.
     */
    private static class ViewHolder
    {
        ARLabel dateLabel;
        ARLabel timeLabel;
        ARImageView productIcon;
        ARLabel durationLabel;
        ARLabel hazardsLabel;
        LinearLayout starLayout;
        ARButton deleteRunButton;
        ARLabel photoNumber;
        ARLabel videoNumber;
        ARImageView gpsIndicationView;
        View runTypeIconBg;
        ARImageView runTypeIcon;
    }

    public ARPilotingsListAdapter(Context context)
    {
        super(context, 0);
        // init must run before any row is bound, because getView relies on the comparators, media
        // maps, formats and background cache it creates.
        init(context);
    }

    private void init(Context context)
    {
        // Comparators are built first, so the sort methods work even if a later step in init
        // throws.
        initComparators();
        initMediaFilePathMap(context);


        Resources res = ARApplication.getAppContext().getResources();
        starYellowTheme = new ARTheme();
        starYellowTheme.setColorSetNormal(new ARColorSet(res.getColor(R.color.academy_piloting_star_color), res.getColor(R.color.ar_white), res.getColor(R.color.ar_white)));
        // The highlighted state reuses the normal colour set, so a yellow star keeps its colour
        // when pressed.
        starYellowTheme.setColorSetHighlighted(starYellowTheme.getColorSetNormal());

        starNormalTheme = new ARTheme();
        starNormalTheme.setColorSetNormal(new ARColorSet(res.getColor(R.color.ar_grey), res.getColor(R.color.ar_white), res.getColor(R.color.ar_white)));

        // Patterns are built once here and reused for every row, rather than once per getView
        // call.
        runItemDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        sdfNotForMyPilotDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        dateInstanceFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        timeInstanceFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        // Turns each localized minute or second label into a SimpleDateFormat pattern; see
        // transformTradToFormater.
        String minStr = transformTradToFormater(R.string.UT009001, 'm');
        String secStr = transformTradToFormater(R.string.UT009002, 's');
        minuteSecondFormat = new SimpleDateFormat(minStr + " " + secStr);
        secondFormat = new SimpleDateFormat(secStr);
        // UTC stops the device time zone from shifting the seconds taken from a millisecond count.
        secondFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        int pilotingItemHeight = res.getDimensionPixelSize(R.dimen.list_row_height);
        // Small screens in portrait use the taller row height, which lowers the number of rows
        // that fit on the screen.
        if (!DeviceUtils.isLargeScreen() && !DeviceUtils.isLandscape())
        {
            pilotingItemHeight = res.getDimensionPixelSize(R.dimen.oneAndHalf_list_row_height);
        }
        // Rows that can fit in the screen height, rounded up; for example a 1920 px screen with
        // 144 px rows gives ceil(13.33) = 14 slots per view type.
        int maxItemNum = (int) Math.ceil(((float) size.y) / pilotingItemHeight);
        backgroundDrawableCacheList = new Drawable[getViewTypeCount()][maxItemNum];


        // Every slot gets its own drawable instance made from that view type's theme, so no two
        // rows that share a slot pair are given different themes.
        for (int i = 0; i < getViewTypeCount(); ++i)
        {
            for (int j = 0; j < maxItemNum; ++j)
            {
                ARTheme theme = getViewTypeTheme(i);

                backgroundDrawableCacheList[i][j] = ARThemeToAndroidUtils.arThemeToStateListColorDrawable(theme, 0, ARThemeToAndroidUtils.STATES_DEFAULT);
            }
        }

        // Picks the mobile row layout in getView.
        isSmallScreen = !DeviceUtils.isLargeScreen();
    }

    /**
     * Replaces "%d" in a localized string with the given pattern letter and opens a quote, then
     * closes the quote at the end, so the remaining text is literal in SimpleDateFormat; for
     * example a text "%d s" with 's' becomes "s' s'".
     */
    private String transformTradToFormater(int stringId, Character formatCharacter)
    {
        return ARApplication.getAppContext().getResources().getString(stringId).replace("%d", formatCharacter + "'") + "'";
    }

    /**
     * Groups every local media object that has a non-empty UUID and a file path by that UUID,
     * videos and photos in separate maps; objects of other media types are skipped because the
     * switch has no default branch.
     */
    private void initMediaFilePathMap(Context context)
    {
        photoFilePathMap = new HashMap<String, ArrayList<ARMediaObject>>();
        videoFilePathMap = new HashMap<String, ArrayList<ARMediaObject>>();
        // The result maps each product key to a map of media; the unchecked cast below depends on
        // that shape.
        Map<String, Object> allProductsMap = ARMediaManager.getInstance(context).retrieveProjectsDictionary(null);


        for (String currentProductKey : allProductsMap.keySet())
        {
            Map<String, ARMediaObject> mediaMap = (Map<String, ARMediaObject>) allProductsMap.get(currentProductKey);

            for (String currentMediaKey : mediaMap.keySet())
            {
                ARMediaObject mediaObject = mediaMap.get(currentMediaKey);

                String uuid = mediaObject.getUUID();

                if (uuid != null && !uuid.isEmpty() && mediaObject.filePath != null)
                {
                    ARSocialNetworksShareView.addMediaNameInfo(mediaObject);//TODO put this in correct place (?)

                    switch (mediaObject.mediaType)
                    {
                        case MEDIA_TYPE_VIDEO:
                            // The first object seen for a UUID creates its list, and later ones
                            // are appended, so one run can own several videos.
                            if (videoFilePathMap.containsKey(uuid))
                            {
                                videoFilePathMap.get(uuid).add(mediaObject);
                            }
                            else
                            {
                                ArrayList<ARMediaObject> list = new ArrayList<ARMediaObject>();
                                list.add(mediaObject);
                                videoFilePathMap.put(uuid, list);
                            }
                            break;
                        case MEDIA_TYPE_PHOTO:
                            if (photoFilePathMap.containsKey(uuid))
                            {
                                photoFilePathMap.get(uuid).add(mediaObject);
                            }
                            else
                            {
                                ArrayList<ARMediaObject> list = new ArrayList<ARMediaObject>();
                                list.add(mediaObject);
                                photoFilePathMap.put(uuid, list);
                            }
                            break;
                    }
                }
            }
        }
        // Logs the number of distinct UUIDs in each map, not the number of media objects.
        Log.d(TAG, "initMediaFilePathMap - photo : " + photoFilePathMap.size() + " video : " + videoFilePathMap.size());
    }

    /**
     * Filled in init in a fixed order, ascending and then descending for date, grade and product,
     * and the three sort methods select by those indices (0 to 5).
     */
    private List<Comparator<ARAcademyRun>> comparatorList;

    /**
     * Each descending comparator mirrors its ascending partner, so the pairs must stay in the same
     * positions in the list.
     */
    private void initComparators()
    {
        comparatorList = new ArrayList<Comparator<ARAcademyRun>>(6);

        Comparator<ARAcademyRun> dateComparator = new Comparator<ARAcademyRun>()
        {
            @Override
            public int compare(ARAcademyRun lhs, ARAcademyRun rhs)
            {
                int retVal = 0;
                Date leftDate = null, rightDate = null;
                boolean isLeftDateCorrect = true, isRightDateCorrect = true;
                // A new formatter is made for each comparison, so this comparator shares no parse
                // state with runItemDateFormat.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

                try
                {
                    leftDate = formatter.parse(lhs.getDate());
                }
                catch (ParseException e)
                {
                    isLeftDateCorrect = false;
                    e.printStackTrace();
                }

                try
                {
                    rightDate = formatter.parse(rhs.getDate());
                }
                catch (ParseException e)
                {
                    isRightDateCorrect = false;
                    e.printStackTrace();
                }

                // A run whose date cannot be parsed counts as earlier than any valid date, so
                // ascending order puts such runs first; two unparsable dates compare as equal.
                if (!isLeftDateCorrect && !isRightDateCorrect)
                {
                    retVal = 0;
                }
                else if (isLeftDateCorrect && !isRightDateCorrect)
                {
                    retVal = 1;
                }
                else if (!isLeftDateCorrect && isRightDateCorrect)
                {
                    retVal = -1;
                }
                else
                {
                    if (leftDate.getTime() > rightDate.getTime())
                    {
                        retVal = 1;
                    }
                    else if (leftDate.getTime() < rightDate.getTime())
                    {
                        retVal = -1;
                    }
                }

                return retVal;
            }
        };
        comparatorList.add(dateComparator);

        Comparator<ARAcademyRun> reverseDateComparator = new Comparator<ARAcademyRun>()
        {
            @Override
            public int compare(ARAcademyRun lhs, ARAcademyRun rhs)
            {
                // Negating comparator 0 flips every result, including where unparsable dates fall,
                // so they go last in descending order.
                return -comparatorList.get(0).compare(lhs, rhs);
            }
        };
        comparatorList.add(reverseDateComparator);

        Comparator<ARAcademyRun> gradeComparator = new Comparator<ARAcademyRun>()
        {
            @Override
            public int compare(ARAcademyRun lhs, ARAcademyRun rhs)
            {
                // A lower grade sorts first; the reversed comparator below swaps the operands
                // instead of negating.
                return lhs.getGrade() - rhs.getGrade();
            }
        };
        comparatorList.add(gradeComparator);

        Comparator<ARAcademyRun> reverseGradeComparator = new Comparator<ARAcademyRun>()
        {
            @Override
            public int compare(ARAcademyRun lhs, ARAcademyRun rhs)
            {
                return rhs.getGrade() - lhs.getGrade();
            }
        };
        comparatorList.add(reverseGradeComparator);

        Comparator<ARAcademyRun> productComparator = new Comparator<ARAcademyRun>()
        {
            @Override
            public int compare(ARAcademyRun lhs, ARAcademyRun rhs)
            {
                // Orders by raw product id, not by the default product used for display and
                // filtering.
                return lhs.getProductId() - rhs.getProductId();
            }
        };
        comparatorList.add(productComparator);

        Comparator<ARAcademyRun> reverseProductComparator = new Comparator<ARAcademyRun>()
        {
            @Override
            public int compare(ARAcademyRun lhs, ARAcademyRun rhs)
            {
                return rhs.getProductId() - lhs.getProductId();
            }
        };
        comparatorList.add(reverseProductComparator);
    }

    /**
     * true gives oldest first, false gives newest first; ArrayAdapter.sort reorders the adapter's
     * list and notifies observers.
     */
    public void sortRunsByDate(boolean isIncreaseSort)
    {
        sort(comparatorList.get(isIncreaseSort ? 0 : 1));
    }

    public void sortRunsByRank(boolean isIncreaseSort)
    {
        sort(comparatorList.get(isIncreaseSort ? 2 : 3));
    }

    public void sortRunsByType(boolean isIncreaseSort)
    {
        sort(comparatorList.get(isIncreaseSort ? 4 : 5));
    }

    /**
     * Two types let odd and even rows keep separate themes, because ListView hands getView only a
     * recycled view of the same type.
     */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * Maps view type 0 and 1 to the two row themes used to fill the background cache; any other
     * value throws.
     */
    private ARTheme getViewTypeTheme(int viewType)
    {
        ARTheme theme;

        switch (viewType)
        {
            case 0:
                theme = ApplicationTheme.getListScreenOddItemRowTheme();
                break;
            case 1:
                theme = ApplicationTheme.getListScreenEvenItemRowTheme();
                break;
            default:
                throw new IllegalArgumentException("unexpecte viewType :" + viewType);
        }

        return theme;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 0 gets type 0 and position 1 gets type 1, so the row themes alternate.
        return position % 2;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder holder = null;

        if (convertView == null)
        {
            // Layout choice and background are fixed when the view is inflated; recycled rows keep
            // them and only the content below is rebound.
            if(isSmallScreen)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.piloting_list_item_mobile, parent, false);
            }
            else
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.piloting_list_item, parent, false);
            }

            holder = new ViewHolder();
            holder.deleteRunButton = (ARButton) convertView.findViewById(R.id.delete_button);
            holder.starLayout = (LinearLayout) convertView.findViewById(R.id.note_star);

            holder.productIcon = (ARImageView) convertView.findViewById(R.id.iconProduct);
            holder.dateLabel = (ARLabel) convertView.findViewById(R.id.dateLabel);
            holder.timeLabel = (ARLabel) convertView.findViewById(R.id.timeLabel);
            holder.durationLabel = (ARLabel) convertView.findViewById(R.id.pilotingDurationLabel);
            holder.hazardsLabel = (ARLabel) convertView.findViewById(R.id.hazardsLabel);
            holder.runTypeIcon = (ARImageView) convertView.findViewById(R.id.iconPilotingType);
            holder.runTypeIconBg = convertView.findViewById(R.id.iconPilotingTypeBg);
            holder.photoNumber = (ARLabel) convertView.findViewById(R.id.piloting_photo_number);
            holder.videoNumber = (ARLabel) convertView.findViewById(R.id.piloting_video_number);
            holder.gpsIndicationView = (ARImageView) convertView.findViewById(R.id.gpsIcon);

            // The four text labels are switched to Android text behaviour before themes and fonts
            // are applied to them.
            holder.dateLabel.setAndroidBehaviorEnabled(true);
            holder.timeLabel.setAndroidBehaviorEnabled(true);
            holder.durationLabel.setAndroidBehaviorEnabled(true);
            holder.hazardsLabel.setAndroidBehaviorEnabled(true);

            // Applies the secondary text theme to the whole row first, then overrides the date
            // label, delete button and type icon one by one.
            ARTheme.recursivelyApplyARTheme(convertView, ApplicationTheme.getListScreenSecondaryTextTheme());
            holder.deleteRunButton.setARTheme(ApplicationTheme.getRedButtonTheme());
            holder.dateLabel.setARTheme(ApplicationTheme.getListScreenPrimaryTextTheme());
            holder.runTypeIcon.setARTheme(ApplicationTheme.getListScreenColoredOverlayIconTheme());

            ARFontUtils.applyFont(getContext(), holder.dateLabel);
            ARFontUtils.applyFont(getContext(), holder.timeLabel);

            // Picks an even slot from the background cache for this row's type; with 14 slots and
            // position 7 the type is 1, (7 / 2) % 7 = 3, and p becomes 6, so slots [1][6] and
            // [1][7] are used.
            int p = (position / getViewTypeCount()) % (backgroundDrawableCacheList[0].length / 2);
            p *= 2;
            Drawable rowBg1 = backgroundDrawableCacheList[getItemViewType(position)][p];
            Drawable rowBg2 = backgroundDrawableCacheList[getItemViewType(position)][p + 1];

            View frontViewHolder =  convertView.findViewById(R.id.frontView);

            // When the front view is a container, its first child takes the background instead.
            if(frontViewHolder instanceof ViewGroup)
            {
                frontViewHolder = ((ViewGroup) frontViewHolder).getChildAt(0);
            }

            // setBackground exists only from Jelly Bean on, so older releases use
            // setBackgroundDrawable, which is why NewApi lint is suppressed on this method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                frontViewHolder.setBackgroundDrawable(rowBg1);
                convertView.setBackgroundDrawable(rowBg2);
            }
            else
            {
                frontViewHolder.setBackground(rowBg1);
                convertView.setBackground(rowBg2);
            }

            convertView.setTag(holder);
        }

        ARAcademyRun runItem = getItem(position);
        holder = (ViewHolder) convertView.getTag();

        // The listener is set on every bind so it captures this bind's position; when no listener
        // is registered, the button keeps whatever listener it had before.
        if(removeRunListerner != null)
        {
            holder.deleteRunButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    removeRunListerner.onRemoverRunItem(position);
                }
            });
        }

        int numStar = runItem.getGrade();

        // getChildAt returns null for indexes past the last child, so grades above the number of
        // star views are skipped without error.
        for (int i = 0; i < numStar; ++i)
        {
            ARImageView child = (ARImageView) holder.starLayout.getChildAt(i);
            if (child != null)
            {
                child.setARTheme(starYellowTheme);
            }
        }

        // Any stars beyond the grade, up to index 4, go back to grey, which clears yellow left
        // over from a recycled row.
        for (int i = numStar; i < 5; ++i)
        {
            ARImageView child = (ARImageView) holder.starLayout.getChildAt(i);
            if (child != null)
            {
                child.setARTheme(starNormalTheme);
            }
        }

        // If the date does not parse, both labels show "???" in either mode, even though in
        // run-list mode the date label would have held the user.
        try
        {
            Date date = null;
            date = runItemDateFormat.parse(runItem.getDate());

            if(isForMyPiloting)
            {
                holder.dateLabel.setText(dateInstanceFormat.format(date));
                holder.timeLabel.setText(timeInstanceFormat.format(date));
            }
            else
            {
                holder.dateLabel.setText(runItem.getUser());
                holder.timeLabel.setText(sdfNotForMyPilotDateFormat.format(date));
            }

        }
        catch (ParseException e)
        {
            holder.dateLabel.setText("???");
            holder.timeLabel.setText("???");
            e.printStackTrace();
        }

        String durationString;

        // Whole minutes are counted from the run time in milliseconds, and the seconds are
        // formatted in UTC so the time zone has no effect. A run of exactly 60000 ms still uses the
        // seconds-only pattern and prints 0 for the seconds.
        if (runItem.getTotalRunTime() > 60000)
        {
            // With 125000 ms the minutes are 125000 / 60000 = 2, passed to the localized minute
            // string, and secondFormat prints 5 for the seconds.
            durationString = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.UT009001), runItem.getTotalRunTime() / 60000) + " " + secondFormat.format(runItem.getTotalRunTime());
        }
        else
        {
            durationString = secondFormat.format(runItem.getTotalRunTime());
        }

        holder.durationLabel.setText(durationString);

        // Shows the getCrash value as plain text in the hazards label.
        holder.hazardsLabel.setText(Integer.toString(runItem.getCrash()));

        // Photo count is the run's listed captures plus the local photos for its UUID, less the
        // captures that have a local copy by file name; with 3 captures, 2 local photos and 1 name
        // match this gives 3 + 2 - 1 = 4.
        int number = 0;

        if (runItem.getCaptures() != null)
        {
            number = runItem.getCaptures().size();
        }
        if (runItem.getUuid() != null && photoFilePathMap.containsKey(runItem.getUuid()))
        {
            number += photoFilePathMap.get(runItem.getUuid()).size();

            if (runItem.getCaptures() != null)
            {
                for (ARAcademyRunCapture capture : runItem.getCaptures())
                {
                    if (hasLocalCopy(capture.getFilename(), photoFilePathMap.get(runItem.getUuid())))
                    {
                        --number;
                    }
                }
            }
        }
        holder.photoNumber.setText(Integer.toString(number));

        // Videos are counted the same way: listed videos plus local videos for the UUID, less
        // those that match by file name.
        number = 0;

        if (runItem.getVideos() != null)
        {
            number = runItem.getVideos().size();
        }
        if (runItem.getUuid() != null && videoFilePathMap.containsKey(runItem.getUuid()))
        {
            number += videoFilePathMap.get(runItem.getUuid()).size();
            if (runItem.getVideos() != null)
            {
                for (ARAcademyRunVideo video : runItem.getVideos())
                {
                    if (hasLocalCopy(video.getFilename(), videoFilePathMap.get(runItem.getUuid())))
                    {
                        --number;
                    }
                }
            }
        }
        holder.videoNumber.setText(Integer.toString(number));

        // GONE, not INVISIBLE, so the icon takes no space when the run has no GPS.
        holder.gpsIndicationView.setVisibility(runItem.getGpsAvailable() ? View.VISIBLE : View.GONE);

        ARDISCOVERY_PRODUCT_ENUM productType = ARDiscoveryService.getProductFromProductID(runItem.getProductId());
        // Unknown or variant product ids are mapped to a default product before the icon is
        // chosen.
        productType = ARProductUtils.getDefaultProduct(productType, true);

        int typeIconBgColorResource;
        int productResource;

        // The four named products each get their own colour and icon; every other product falls
        // back to red and a separate icon.
        switch (productType)
        {
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                typeIconBgColorResource = R.color.ar_red;
                productResource = R.drawable.sidebar_icn_product_090c;
                break;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                typeIconBgColorResource = R.color.ar_green;
                productResource = R.drawable.sidebar_icn_product_090e;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE:
                typeIconBgColorResource = R.color.ar_blue;
                productResource = R.drawable.sidebar_icn_product_0900;
                break;
            case ARDISCOVERY_PRODUCT_JS:
                typeIconBgColorResource = R.color.ar_yellow;
                productResource = R.drawable.sidebar_icn_product_0902;
                break;
            default:
                typeIconBgColorResource = R.color.ar_red;
                productResource = R.drawable.sidebar_icn_product_0901;
                break;
        }

        holder.runTypeIconBg.setBackgroundColor(getContext().getResources().getColor(typeIconBgColorResource));
        holder.runTypeIcon.setImageResource(productResource);

        return convertView;
    }

    /**
     * Matches on media name only and returns false for a null or empty name or a null list; the
     * first match ends the search.
     */
    private boolean hasLocalCopy(String mediaName, ArrayList<ARMediaObject> mediaList)
    {
        if (mediaName == null || mediaName.isEmpty() || mediaList == null)
        {
            return false;
        }

        for (ARMediaObject mediaObject : mediaList)
        {
            if (mediaName.equals(mediaObject.getName()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public Filter getFilter()
    {
        return null;
    }

    /**
     * Keeps one filter for the adapter and swaps in the latest source list, so each filtering pass
     * reads the list given by the most recent call.
     */
    public Filter getFilter(List<ARAcademyRun> adapterRunsItems)
    {
        if (pilotingItemFilter == null)
        {
            pilotingItemFilter = new PilotingItemFilter(adapterRunsItems);
        }
        else
        {
            pilotingItemFilter.adapterRunsItems = adapterRunsItems;
        }
        return pilotingItemFilter;
    }

    /**
     * Returns null when neither map has the UUID; otherwise a new list holding the photos first,
     * then the videos, with the same media objects the maps hold.
     */
    public ArrayList<ARMediaObject> getLocalMediaListForRun(String uuid)
    {
        ArrayList<ARMediaObject> ret = null;

        if (photoFilePathMap.containsKey(uuid) || videoFilePathMap.containsKey(uuid))
        {
            ret = new ArrayList<ARMediaObject>();
            ArrayList<ARMediaObject> temp;
            temp = photoFilePathMap.get(uuid);
            if (temp != null)
            {
                ret.addAll(temp);
            }
            temp = videoFilePathMap.get(uuid);
            if (temp != null)
            {
                ret.addAll(temp);
            }
        }
        return ret;
    }

    /**
     * Reads back the counts getView wrote into the row's labels and returns their sum, or -1 when
     * either text does not parse as an integer; the view must be a row this adapter created,
     * because the tag is cast to ViewHolder.
     */
    public int getMediaCount(View currentView)
    {
        int retVal = -1;

        ViewHolder holder = (ViewHolder) currentView.getTag();

        try
        {
            int photoCount = Integer.parseInt(holder.photoNumber.getText().toString());
            retVal = photoCount + Integer.parseInt(holder.videoNumber.getText().toString());
        }
        catch (Exception e)
        {
        }

        return retVal;
    }

    /**
     * Keeps the runs whose default product has its bit set in a decimal bitmask given as the
     * constraint string.
     */
    private class PilotingItemFilter extends Filter
    {
        private List<ARAcademyRun> adapterRunsItems;

        public PilotingItemFilter(List<ARAcademyRun> adapterRunsItems)
        {
            this.adapterRunsItems = adapterRunsItems;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            //constraint is the productMask value;

            FilterResults retVal = new FilterResults();

            // A null or empty constraint leaves the results with count 0, so publishResults
            // empties the adapter.
            if (constraint != null && constraint.length() > 0)
            {
                // A constraint that is not a decimal integer makes parseInt throw
                // NumberFormatException.
                int produitMask = Integer.parseInt(constraint.toString());

                List<ARAcademyRun> runsList = new ArrayList<ARAcademyRun>();

                for (ARAcademyRun run : adapterRunsItems)
                {
                    ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(run.getProductId());
                    product = ARProductUtils.getDefaultProduct(product);

                    // The run is kept when its product's bit is set; for example mask 5 (binary
                    // 101) keeps products whose value is 0 or 2.
                    if (((1 << product.getValue()) & produitMask) == (1 << product.getValue()))
                    {
                        runsList.add(run);
                    }
                }

                retVal.count = runsList.size();
                retVal.values = runsList;
            }

            return retVal;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Clears before adding, so the adapter ends up holding only the filtered runs, and the
            // source list passed to getFilter must be a separate list for later filters to have
            // anything to read.
            clear();
            if (results.count != 0)
            {
                @SuppressWarnings("unchecked")
                List<ARAcademyRun> values = (List<ARAcademyRun>) results.values;
                addAll(values);
            }

            // Notifies even when no runs are added, so the list view also refreshes to show an
            // empty list.
            notifyDataSetChanged();
        }
    }

    public void setForMyPiloting(boolean isForMyPiloting)
    {
        // Takes effect on the next bind of each row, because the mode is read only inside getView.
        this.isForMyPiloting = isForMyPiloting;
    }

    public void dispose()
    {
    }

    public void setRemoveRunListerner(OnRemoveRunListerner removeRunListerner)
    {
        this.removeRunListerner = removeRunListerner;
    }

    public boolean isForMyPiloting()
    {
        return isForMyPiloting;
    }
}
