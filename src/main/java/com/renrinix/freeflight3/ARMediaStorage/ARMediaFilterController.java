/*
 * Stores media objects in an integer-keyed map guarded by a lock and filters them by product
 * family and by media type through two bitmasks, which the checkboxes in a supplied RelativeLayout
 * control. A view must be given, through the two-argument constructor or setView, before media can
 * be added or the list refreshed, because initARMediaFilter creates the map, checkbox lists and
 * label. refreshFilteredList copies the map under the lock and keeps the entries that pass both
 * masks. It then updates the center label with the video and photo counts and hands the filtered
 * map to the listener. Each product checkbox toggles one bit, while the media checkboxes behave
 * like radio buttons.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight3.Media.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ARMediaFilterController {


    private final Context mContext;
    private RelativeLayout mLayout;

    /**
     * Indexed by MEDIA_TYPE_ENUM value; the size is MAX+1 so the MAX slot can hold the all-media
     * title.
     */
    private static final int[] mediaFiltersTitleIDs = new int[MEDIA_TYPE_ENUM.MEDIA_TYPE_MAX.getValue()+1];
    static {
        mediaFiltersTitleIDs[MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO.getValue()] = R.string.ME002000; // photo filter
        mediaFiltersTitleIDs[MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO.getValue()] = R.string.ME002001; // video filter
        mediaFiltersTitleIDs[MEDIA_TYPE_ENUM.MEDIA_TYPE_MAX.getValue()] = R.string.ME002002; // all media filter
    }

    /**
     * Entry i is the product for the checkbox at position i in productFilters, so both orders must
     * match.
     */
    private static final ARDISCOVERY_PRODUCT_ENUM[] ARMEDIAFILTER_PRODUCT = {
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS,
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE,
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE
    };

                  
    /**
     * Bit n set means media from the product whose value is n is shown.
     */
    private int productFilterMask;
    /**
     * Bit n set shows media type n; the MEDIA_TYPE_MAX bit shows every type.
     */
    private int mediaTypeFilterMask;

    private List<ARCheckBox> productFilters;
    private List<ARCheckBox> mediaFilters;
    private ARLabel centerLabel;
    private String photosString;
    private String photoString;
    private String videosString;
    private String videoString;

    
    private static final String TAG = ARMediaFilterController.class.getSimpleName();
    private HashMap<Integer, ARMediaObject> mediaListDictionary;
    /**
     * Guards every read and write of mediaListDictionary, because media can be added from threads
     * other than the one that refreshes.
     */
    private final Object  mediaListLock = new Object();
    /**
     * Written by refreshFilteredList and read by getUsedSize; volatile makes the latest write
     * visible to other threads.
     */
    private volatile double totalMediaSize = 0;
    
    private ARMediaFilterListener listener;

    /**
     * The view must be a RelativeLayout; initialization is skipped when it is null.
     */
    public ARMediaFilterController(Context context, View view)
    {
        mLayout = (RelativeLayout) view;
        mContext = context;
        if(mLayout != null)
        {
            this.initARMediaFilter(context);
        }

    }
    
    /**
     * Leaves the controller without a view; setView must be called before media is added or the
     * list refreshed.
     */
    public ARMediaFilterController(Context context)
    {
        mContext = context;
    }
    
    /*
     * getter/setter
     */
    
    public int getMediaTypeFilterMask() {
		return mediaTypeFilterMask;
	}

	public void setMediaTypeFilterMask(int mediaTypeFilterMask) {
		this.mediaTypeFilterMask = mediaTypeFilterMask;
	}
    
    /**
     * Each call re-runs the initialization, which resets both masks and rebuilds the checkbox
     * lists but keeps the stored media.
     */
    public void setView( View view){
        mLayout = (RelativeLayout) view;
        if(mLayout != null)
        {
            this.initARMediaFilter(mContext);
        }
    }

    private void initARMediaFilter(Context context){
        Log.d(TAG, "initARMediaFilter");


        // The uppercased singular and plural labels are chosen by count in refreshFilteredList.
        videosString = context.getString(R.string.ME002004).toUpperCase();
        videoString = context.getString(R.string.ME002001).toUpperCase();
        photosString = context.getString(R.string.ME002003).toUpperCase();
        photoString = context.getString(R.string.ME002000).toUpperCase();
        //Product  section
        
        productFilters = new ArrayList<ARCheckBox>();
        
        // The order here matches ARMEDIAFILTER_PRODUCT: ARDrone, JS, MiniDrone.
        productFilters.add((ARCheckBox)mLayout.findViewById(R.id.arDroneCheckBox));
        productFilters.add((ARCheckBox)mLayout.findViewById(R.id.jumpSumoCheckBox));
        productFilters.add((ARCheckBox)mLayout.findViewById(R.id.miniDroneCheckBox));
        
        mediaFilters = new ArrayList<ARCheckBox>();
        // The position in this list is passed to MEDIA_TYPE_ENUM.getFromValue, so this order must
        // follow the enum values.
        mediaFilters.add((ARCheckBox)mLayout.findViewById(R.id.videoCheckBox));
        mediaFilters.add((ARCheckBox)mLayout.findViewById(R.id.photoCheckBox));
        mediaFilters.add((ARCheckBox)mLayout.findViewById(R.id.allMediaCheckBox));

        // The map is created only once, so stored media survives a later setView.
        if (mediaListDictionary == null) {
            synchronized (mediaListLock) {
                mediaListDictionary = new HashMap<Integer, ARMediaObject>();
            }
        }
        
        // By default only the all-media bit is set.
        mediaTypeFilterMask  = 1 << MEDIA_TYPE_ENUM.MEDIA_TYPE_MAX.getValue();
        productFilterMask = 0;
        
        // Sets every bit below PRODUCT_MAX, so all products start out shown; if MAX were 3, the
        // mask would be 0b111.
        for(int index = 0; index < ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue(); ++index){
            productFilterMask |=  1 << index;
        }

        Log.d(TAG, "productFilters.size : "+productFilters.size());
        for(ARCheckBox productCheckbox : productFilters){
            // The position of the checkbox gives its product.
            ARDISCOVERY_PRODUCT_ENUM product = ARMEDIAFILTER_PRODUCT[productFilters.indexOf(productCheckbox)];
            // The icon name uses the product ID as four lowercase hex digits; an ID of 0x901 would
            // give "sidebar_icn_product_0901".
            int checkedImageId = mContext.getResources().getIdentifier(String.format("sidebar_icn_product_%04x", ARDiscoveryService.getProductID(product)), "drawable", ARApplication.getAppContext().getPackageName());
            productCheckbox.setLeftIconResource(checkedImageId);

            //check the checkbox according to the productFilterMask
            productCheckbox.setChecked((productFilterMask & (1 << product.getValue())) == (1 << product.getValue()));

            // Each product checkbox toggles its own bit and refreshes the list.
            productCheckbox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View v, boolean isChecked) {
                    valueProductChanged((ARCheckBox)v);
                }
            });
        }

        for(ARCheckBox mediaCheckbox : mediaFilters){
            MEDIA_TYPE_ENUM type = MEDIA_TYPE_ENUM.getFromValue(mediaFilters.indexOf(mediaCheckbox));
            mediaCheckbox.setText(mContext.getResources().getString(mediaFiltersTitleIDs[type.getValue()]));
            mediaCheckbox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View v, boolean isChecked) {
                    valueMediaChanged((ARCheckBox) v);
                }
            });
            // At startup only the all-media checkbox ends up checked.
            mediaCheckbox.setChecked((mediaTypeFilterMask & (1 << type.getValue())) == (1 << type.getValue()));

        }

        // Label above the gallery that shows the counts of filtered videos and photos.
        centerLabel = (ARLabel)mLayout.findViewById(R.id.media_selected_center_label);

    }
    public void refreshFilteredList(){
        Log.v(TAG, "refreshFilteredList");
        int numberOfVideos = 0;
        int numberOfPhotos = 0;
        float size = 0;

		// Work on a copy taken under the lock.
		HashMap<Integer, ARMediaObject> listDictionary ;

        HashMap<Integer, ARMediaObject> filteredListDictionary = new HashMap<Integer, ARMediaObject>();
        
        synchronized (mediaListLock) {
        	// Working on a copy lets the loop and the listener callback run without holding the
        	// lock.
        	listDictionary = new HashMap<Integer, ARMediaObject>(mediaListDictionary);
        }
        

        for(Integer integer : listDictionary.keySet())
        {
            int key = integer.intValue();
            ARMediaObject mediaObjectTmp = listDictionary.get(key);
            boolean addMedia  = false;
            // Media is matched against its product family rather than its exact product.
            ARDISCOVERY_PRODUCT_ENUM productFamily = ARProductUtils.getDefaultProduct(mediaObjectTmp.getProduct());
            if((productFilterMask & (1 << productFamily.getValue())) != 0){
                addMedia  = true;
            }
            
            if(addMedia == true)
            {
            	// A media object passes the type filter if the all-media bit or the bit for its
            	// own type is set.
            	if (((mediaTypeFilterMask & (1 << MEDIA_TYPE_ENUM.MEDIA_TYPE_MAX.getValue()))!= 0) || ((mediaTypeFilterMask & (1 << mediaObjectTmp.getMediaType().getValue()))!= 0))
                {
                    addMedia  = true;
                }else
                {
                	addMedia  = false;
                }
            }

            // Add total size
            size +=mediaObjectTmp.getSize();
            
            if(addMedia == true)
            {
                filteredListDictionary.put(key, mediaObjectTmp);
                // Only photos and videos are counted in the label; other types pass the filter
                // without being counted.
                switch(mediaObjectTmp.getMediaType()){
                    case MEDIA_TYPE_PHOTO:
                        numberOfPhotos++;
                        break;
                    case MEDIA_TYPE_VIDEO:
                        numberOfVideos++;
                        break;
                    default:
                        break;
                }
            }
        }
        
        // With 2 videos and 1 photo, the label becomes "2 " + videosString + ", 1 " + photoString;
        // with no matches it is empty.
        String tmpCenterLabelString = "";
        if(numberOfVideos >0) {
            tmpCenterLabelString += (numberOfVideos > 1) ? String.format("%d %s", numberOfVideos, videosString) : String.format("%d %s", numberOfVideos, videoString);
        }
        if(numberOfPhotos >0) {
            if(numberOfVideos>0)
                tmpCenterLabelString += ", ";
            tmpCenterLabelString += (numberOfPhotos > 1) ? String.format("%d %s", numberOfPhotos, photosString) : String.format("%d %s", numberOfPhotos, photoString);
        }
        
        centerLabel.setARTheme(ApplicationTheme.mediaGalleryTheme());
        centerLabel.setTextAndRefresh(tmpCenterLabelString);
        
        // This total covers every stored media object, including the ones filtered out.
        Log.d(TAG, "Total media size = [" + size+"]");
        
        // Save value.
        totalMediaSize = size;
        


        
        // Each refresh hands over a newly built map.
        if(listener != null){
            Log.d(TAG, "onUpdateFilteredMediaList");
            listener.onUpdateFilteredMediaList(filteredListDictionary);
        }
        else{
            Log.e(TAG, "refreshFilteredList : listener is null");
        }
    }
    
    private void valueProductChanged(ARCheckBox sender){
        Log.d(TAG, "valueProductChanged ... productFilters.indexOf(sender) : "+productFilters.indexOf(sender));
        
        ARDISCOVERY_PRODUCT_ENUM  product = ARMEDIAFILTER_PRODUCT[productFilters.indexOf(sender)];
        // XOR flips the bit for the product, so checking or unchecking the box has the same
        // effect; for a product of value 2 the mask toggles by 4.
        productFilterMask ^= (1 << product.getValue());
        refreshFilteredList();
    }

    public int getNbMedia(){
        // Reads the size without the lock; addMediaObject calls it while already holding the lock.
        return mediaListDictionary.size();
    }
    
    private void valueMediaChanged(ARCheckBox sender){
        MEDIA_TYPE_ENUM  mediaFilterType = MEDIA_TYPE_ENUM.getFromValue(mediaFilters.indexOf(sender));
        Log.d(TAG, "valueMediaChanged ...mediaFilterType: "+mediaFilterType);
        
        // Choosing a different type replaces the mask with that single bit and unchecks the other
        // boxes; for example, an all-media mask becomes 1 << video's value when video is picked.
        if (mediaTypeFilterMask != (1 << mediaFilterType.getValue()) )
        {
        	mediaTypeFilterMask = (1 << mediaFilterType.getValue());
            for(ARCheckBox mediaCheckbox : mediaFilters){
                MEDIA_TYPE_ENUM type = MEDIA_TYPE_ENUM.getFromValue(mediaFilters.indexOf(mediaCheckbox));
                if((mediaTypeFilterMask & (1 << type.getValue())) != (1 << type.getValue()) ){
                    Log.d(TAG, "notChecked");
                    mediaCheckbox.setChecked(false);
                }
            }
            refreshFilteredList();
        }
        else
        {
            Log.d(TAG, "setChecked");
            // Tapping the type that is already selected checks its box again, so one media box
            // always stays checked.
            sender.setChecked(true);
        }
   }

    /**
     * Makes every product checkbox visible; this throws before a view has been set, since the list
     * is created then.
     */
    public void setProductFilterVisibility(){
        for(ARCheckBox box : productFilters){
            box.setVisibility(View.VISIBLE);
        }
    }

    public void addMediaObjects(List<ARMediaObject> list) {
        // Every object goes through addMediaObject, so all of them are dropped while no view is
        // set.
        for(int i = 0; i < list.size(); ++i)
        {
            addMediaObject(list.get(i));
        }
    }

    /**
     * Keys start at the current count and skip any key already in use, so no entry is overwritten.
     * Objects are ignored until a view is set.
     */
    public void addMediaObject(ARMediaObject mediaObject) {
        if(mLayout != null){
			synchronized (mediaListLock) {
				// For example, with keys {0, 1, 3} the count is 3, key 3 is taken, and the new
				// object goes to key 4.
				int key = getNbMedia();
				while (mediaListDictionary.containsKey(key)) {
					key++;
				}
				mediaListDictionary.put(key, mediaObject);
			}
        }
    }
    
    public void clear(){
    	
		// Clearing does not refresh, so the label and listener keep the old list until
		// refreshFilteredList runs again.
		synchronized (mediaListLock) {
			if(mediaListDictionary!=null){
				mediaListDictionary.clear();
			}
		}
    }
    public void removeMediaObject(int mediaObjectIndex){
		synchronized (mediaListLock) {
			// The argument is a map key, not a list position; the remaining keys are not
			// renumbered.
			mediaListDictionary.remove(mediaObjectIndex);
		}
		refreshFilteredList();
    }
    
    public ARMediaObject getMediaObject(int index){
    	ARMediaObject res = null;
        synchronized (mediaListLock) {
            // Returns null when no object is stored under that key.
            res = mediaListDictionary.get(index);
        }
        
        Log.d(TAG, "getMediaObject: mediaListDictionary.get(Keyindex) " + res);
        return res;
    }

    
    public List<ARCheckBox> getProductFilters() {
        // Returns the live list, which is null until a view has been set.
        return productFilters;
    }

    public List<ARCheckBox> getMediaFilters() {
        return mediaFilters;
    }

    public ARLabel getCenterLabel() {
        return centerLabel;
    }

    public void setListener(ARMediaFilterListener listener) {
        Log.d(TAG, "setListener");
        this.listener = listener;
    }

	public double getUsedSize() {
		// Holds the value from the last refreshFilteredList, or 0 if it has never run.
		return totalMediaSize;
	}
}
