/*
 * Shows a piloting's media as a grid of thumbnails and opens the media navigator when one is
 * tapped. Each cell asks the shared download controller for a cached bitmap; on a miss the
 * ImageView is parked in viewToBeUpdatedMap under its URL, and onDownloadImgReady later sets the
 * bitmap with a fade-and-scale animation. The fragment is registered as the controller's listener
 * between onStart and onStop, so callbacks arrive only while it is started. A tap builds the array
 * of thumbnail URLs and passes it, with the tapped position, to ARAcademyMediasNavigatorFragment.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.ARAcademyMyPilotings.ARPilotingDetailsFragment.PilotingMediaItem;
import com.renrinix.freeflight3.academy.R;

import java.util.HashMap;
import java.util.List;

public class ARPilotingMediaPageFrag extends ARPilotingDetailBasePageFragment implements AdapterView.OnItemClickListener, ARDownloadImgController.onDownloadImgListener {
	
	private static final String 	TAG = ARPilotingMediaPageFrag.class.getSimpleName();
	private static final int 		THUMBNAIL_RESOURCE = R.layout.piloting_detail_media_thumbnail_item;
	
	
	private GridView	 					mGridView;
	private PilotingMediaThumbnailsAdapter 	adapter;
	private ARDownloadImgController 		downloadImgController;
	/**
	 * Keyed by thumbnail URL, so each URL waits on one view only; if two items share a URL, the
	 * later put replaces the earlier view, and only that view gets the download.
	 */
	private HashMap<String, ImageView> 		viewToBeUpdatedMap = new HashMap<String, ImageView>();
	/**
	 * Built on the first click and reused after that, so later changes to the adapter's items are
	 * not reflected.
	 */
	private String[] 			mediaList;
	private boolean 			isForLoginUser;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadImgController = ARDownloadImgController.getInstance();
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// Fetched again if null so that register and unregister always act on the controller
		// instance.
		if (downloadImgController == null){
			downloadImgController = ARDownloadImgController.getInstance();
		}
		// Paired with the unregister in onStop; outside that window downloads finish without
		// touching this grid.
		downloadImgController.registerListener(this);
	};
	
	@Override
	public void onStop() {
		super.onStop();
		if (downloadImgController == null){
			downloadImgController = ARDownloadImgController.getInstance();
		}
		downloadImgController.unregisterListener(this);
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.pilotings_detail_media_page_frag, container, false);
		
		mGridView = (GridView) root.findViewById(R.id.academy_piloting_detail_media_gridview);
		mGridView.setOnItemClickListener(this);
		
		// Uses the application context, so the adapter keeps no reference to the hosting activity.
		adapter = new PilotingMediaThumbnailsAdapter(ARApplication.getAppContext(), getMediaItemList());
		mGridView.setAdapter(adapter);
		
		// Read once per view creation; onItemClick uses this stored value.
		isForLoginUser = isForLoginUser();
		
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mediaList == null) {
			// One slot per adapter item in adapter order, so the tapped position indexes straight
			// into it. For example, 5 items give 5 URLs, and a tap on position 2 opens the third.
			mediaList = new String[adapter.getCount()];
			for (int i = 0; i < adapter.getCount(); i++) {
				mediaList[i] = adapter.getItem(i).thumbUrl;
			}
		}
		
		Bundle data = new Bundle();
		data.putStringArray("ARAcademyMediasNavigatorFragment_Media_List_Url_Path_Key", mediaList);		
		data.putInt("ARAcademyMediasNavigatorFragment_Media_Current_Item_Index_Key", position);
		
		// The share key is added only when true; otherwise it is absent from the bundle.
		if (isForLoginUser) {
			data.putBoolean("ARAcademyMediasNavigatorFragment_Media_Need_Share_Media_Feature_Key", true);
		}
		getMFC().showAcademyFrag(ARAcademyMediasNavigatorFragment.class, false, data);
	}
	@Override
	public boolean onDownloadImgReady(String imgUrl, Bitmap bitmap) {
		
		boolean comsumed = false;
		
		// The null check covers the time after dispose, which sets the map to null.
		if (viewToBeUpdatedMap != null && viewToBeUpdatedMap.containsKey(imgUrl)) {
			
			ImageView thumb = viewToBeUpdatedMap.get(imgUrl);
			// The entry is removed before the bitmap is checked, so a null bitmap still ends the
			// wait, and the method returns false.
			viewToBeUpdatedMap.remove(imgUrl);
			
			if (thumb != null && bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(ARApplication.getAppContext().getResources(), bitmap);
				thumb.setImageDrawable(drawable);
				
				AnimationSet  animSet = new AnimationSet(false);
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				// Pivot is the view's centre in pixels. The view scales from half to full size
				// with an overshoot while alpha goes from 0 to 1, and both last 250 ms because the
				// duration is set on the set.
				ScaleAnimation anim2 = new ScaleAnimation(.5f, 1.0f, .5f, 1.0f, thumb.getWidth()/2, thumb.getHeight()/2);
				anim2.setInterpolator(new OvershootInterpolator());
				animSet.addAnimation(anim2);
				animSet.addAnimation(anim);
				animSet.setRepeatCount(0);
				animSet.setDuration(250);
				thumb.startAnimation(animSet);
				
				// True only when a waiting view actually received the bitmap.
				comsumed = true;
			}
		}
		
		return comsumed;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (viewToBeUpdatedMap != null) viewToBeUpdatedMap.clear();
	}

	@Override
	public void dispose() {
		if (downloadImgController != null) {
			downloadImgController.unregisterListener(this);
		}
		
		if (viewToBeUpdatedMap != null) viewToBeUpdatedMap.clear();
		
		// Nulling the map is why onDownloadImgReady and onDestroy check for null.
		viewToBeUpdatedMap = null;
		mediaList = null;
		
		Log.d(TAG, "dispose - release the resources");
	}
	
	
	private class PilotingMediaThumbnailsAdapter extends ArrayAdapter<PilotingMediaItem> {
		
		/**
		 * The same pixel size is requested for both width and height of the cached bitmap.
		 */
		int mediaDimention = ARApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.academy_piloting_media_gridview_size);
		
		public PilotingMediaThumbnailsAdapter(Context context,
				List<PilotingMediaItem> objects) {
			// Resource id 0 because getView inflates THUMBNAIL_RESOURCE itself.
			super(context, 0, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			PilotingMediaItem mediaItem = getItem(position);
			
			if (convertView == null) {
				
				convertView = LayoutInflater.from(getContext()).inflate(THUMBNAIL_RESOURCE, parent, false);
				
				ImageView ivVideoIndicator = (ImageView)convertView.findViewById(R.id.video_indicator);
				// Set only on inflation, because a recycled view keeps its color filter.
				ivVideoIndicator.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			}
			
			ImageView ivThumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
			ImageView ivVideoIndicator = (ImageView)convertView.findViewById(R.id.video_indicator);
			ImageView ivLocalCloudIndicator = (ImageView)convertView.findViewById(R.id.local_cloud_indicator);
			
			Bitmap bitmap = downloadImgController.getBitmapByUrl(mediaItem.thumbUrl, mediaDimention, mediaDimention);
			
			// A recycled view stops waiting for the URL of the item it showed before.
			viewToBeUpdatedMap.values().remove(ivThumbnail);
			
			// On a cache miss the view is cleared and parked until onDownloadImgReady.
			if (bitmap == null) {
				// Clears the recycled image so the cell does not show another item's thumbnail
				// while waiting.
				ivThumbnail.setImageDrawable(null);
				viewToBeUpdatedMap.put(mediaItem.thumbUrl, ivThumbnail);
				
			} else {
				ivThumbnail.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
			}
			
			// Both indicators are set on every bind because recycled views carry the previous
			// item's visibility.
			ivVideoIndicator.setVisibility(mediaItem.isVideo ? View.VISIBLE : View.GONE);
			ivLocalCloudIndicator.setVisibility(mediaItem.isLocalCloudMedia ? View.VISIBLE : View.GONE);
			
			return convertView;
		}
	}
}
