package com.renrinix.freeflight3.Media.model.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores stts entries; maxDuration is the total of count × duration in timescale units.
 */
public class TimeToSampleAtoms
{
	private static final String TAG = TimeToSampleAtoms.class.getSimpleName();

	private int maxDuration = 0;

	private final List<Integer> sampleCountList = new ArrayList<>();
	private final List<Integer> sampleDurationList = new ArrayList<>();

	public void add(int sampleCount, int sampleDuration)
	{
		sampleCountList.add(sampleCount);
		sampleDurationList.add(sampleDuration);
		// An int sum, so very long tracks can overflow.
		maxDuration += sampleDuration * sampleCount;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public int size() {
		return sampleCountList.size();
	}

	/**
	 * Time 0 gives sample 1. Times out of range give -1, and so do times when there is more than
	 * one stts entry. With a single entry the result is time divided by the duration, rounded up,
	 * e.g. 2048/1024 = 2.
	 */
	public int getSample(int time)
	{
		int sampleNumber = -1;
		if (time > 0 && time <= maxDuration)
		{
			if (size() == 1)
			{
				sampleNumber = (time - 1) / sampleDurationList.get(0) + 1;
			}
		}
		else if (time == 0)
		{
			sampleNumber = 1;
		}
		else
		{
			Log.e(TAG,"time searched out of bounds:"+time+", max="+maxDuration);
		}
		return sampleNumber;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("SampleToTime size=").append(size()).append(", max duration=").append(maxDuration).append("\n");
		int max = (size()<=50)?size():50;
		for(int i=0;i<max;i++)
		{
			b.append("[").append(i).append("] ").append(sampleCountList.get(i)).append(":").append(sampleDurationList.get(i)).append("\n");
		}
		return b.toString();
	}
}
