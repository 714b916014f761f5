/*
 * Pager adapter over a list of player fragments that it holds by reference, not as a copy, so the
 * list's owner and the adapter see the same pages. The pager asks it for the page count and for
 * the fragment at each position. Positions outside the list give null.
 */
package com.renrinix.freeflight3.Media;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARFragment;

import java.util.ArrayList;

public class ARViewPagerAdapter extends FragmentStatePagerAdapter
{
    private static final String TAG = ARViewPagerAdapter.class.getSimpleName();
    
	private ArrayList<ARFragment> pages; 
	
	public ARViewPagerAdapter(FragmentManager fm, ArrayList<ARFragment> pages) 
	{
		super(fm);
		customInit(pages);
	}
	
	public ARViewPagerAdapter(FragmentManager fm) {
		super(fm);
		customInit(new ArrayList<ARFragment>());
	}
	
	private void customInit(ArrayList<ARFragment> pages)
	{
		this.pages = pages;
		this.notifyDataSetChanged();
	}
	
	public ArrayList<ARFragment> getAllItems()
	{
		// Returns the live list itself, not a copy.
		return pages;
	}
	
	@Override
	public Fragment getItem(int position) 
	{
		Log.v(TAG, "getItem "+position);
        ARMediaPlayerFragment fragment = null;
		if(position >= 0 && position < pages.size())
		{
            fragment = (ARMediaPlayerFragment)pages.get(position);
		}
		return fragment;
	}
	
	@Override
	public int getCount()
	{
		return pages.size();
	}
}
