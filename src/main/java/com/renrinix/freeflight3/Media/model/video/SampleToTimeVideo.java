/*
 * Holds the video track's sample-to-time entries and answers time lookups for a given sample. add
 * appends one entry to two parallel lists. initTimeStamp builds prefix sums of first sample and
 * start time, and each lookup runs a binary search over them. A lookup made before initTimeStamp
 * always gives -1.
 */
package com.renrinix.freeflight3.Media.model.video;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the video track's stts entries (sample count, duration per sample in timescale units)
 * and, once initTimeStamp has run, maps a sample to its duration and to the time before it.
 * Samples are numbered from 1, as in the other sample tables; -1 stands for a sample outside the
 * table.
 */
public class SampleToTimeVideo
{
	/**
	 * Parallel lists: the count and the duration of an entry share one index.
	 */
	private final List<Integer> sampleCountList = new ArrayList<>();
	private final List<Integer> sampleDurationList = new ArrayList<>();

	// For entry i: its first sample and the time before it; the extra last slot is one past the end.
	private long[] firstSamples;
	private long[] timeStamps;

	public void add(int sampleCount, int sampleDuration)
	{
		sampleCountList.add(sampleCount);
		sampleDurationList.add(sampleDuration);
	}

	/**
	 * Computes where each entry starts, in samples and in time; the lookups need it and see the
	 * entries added before the last call only.
	 */
	public void initTimeStamp()
	{
		int size = sampleCountList.size();
		firstSamples = new long[size + 1];
		timeStamps = new long[size + 1];
		firstSamples[0] = 1;
		for (int i = 0; i < size; i++)
		{
			// A negative count counts as 0, so the prefix sums never go back.
			long count = Math.max(0, sampleCountList.get(i));
			firstSamples[i + 1] = firstSamples[i] + count;
			// Entries of 3 samples of 512 and 2 samples of 1024 give firstSamples 1, 4, 6 and
			// timeStamps 0, 1536, 3584.
			timeStamps[i + 1] = timeStamps[i] + count * sampleDurationList.get(i);
		}
	}

	/**
	 * @return the entry holding the sample (the last one whose first sample is not after it), -1
	 * when the sample is outside the table
	 */
	private int getEntry(long sample)
	{
		// Before initTimeStamp, or with no entries, last is 0 and every sample is outside the
		// table.
		int last = (firstSamples != null) ? firstSamples.length - 1 : 0;
		if (last == 0 || sample < 1 || sample >= firstSamples[last])
		{
			return -1;
		}
		int low = 0;
		int high = last - 1;
		// middle rounds up, so setting low to middle always makes progress; an entry of 0 samples
		// shares its start with the next entry, which the search picks.
		while (low < high)
		{
			int middle = (low + high + 1) / 2;
			if (firstSamples[middle] <= sample)
			{
				low = middle;
			}
			else
			{
				high = middle - 1;
			}
		}
		// With the table above, sample 5 ends at entry 1, whose first sample is 4.
		return low;
	}

	/**
	 * @return the duration of the sample in timescale units, -1 when it is not in the table
	 */
	public long getDurationOfSample(int sample)
	{
		int entry = getEntry(sample);
		// Sample 5 in the example table lasts 1024.
		return (entry == -1) ? -1 : sampleDurationList.get(entry);
	}

	/**
	 * Sample 1 starts at 0; the sample after the last one gives the whole duration.
	 *
	 * @return the summed durations of the samples before this one in timescale units, -1 when it
	 * is neither in the table nor just after it
	 */
	public long getTotalDurationBeforeSample(int sample)
	{
		if (firstSamples != null && sample == firstSamples[firstSamples.length - 1])
		{
			// Sample 6 in the example table, one past the last, gives the full 3584.
			return timeStamps[timeStamps.length - 1];
		}
		int entry = getEntry(sample);
		// Sample 5 gives 1536 + (5 - 4) * 1024 = 2560; the long first sample makes the product
		// long.
		return (entry == -1) ? -1 : timeStamps[entry] + (sample - firstSamples[entry]) * sampleDurationList.get(entry);
	}
}
