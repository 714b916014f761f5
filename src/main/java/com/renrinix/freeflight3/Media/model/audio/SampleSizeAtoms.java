/*
 * Gives the byte size of a sample by its 1-based number. A non-zero static size covers every
 * sample, while a zero static size means sizes come from the per-sample list, which add fills in
 * sample order.
 */
package com.renrinix.freeflight3.Media.model.audio;

import java.util.ArrayList;
import java.util.List;

public class SampleSizeAtoms
{
	private static final String TAG = SampleSizeAtoms.class.getSimpleName();

	// same size for all samples (if 0, sampleSize field must be read)
	private final int sampleSize;
	// number of samples
	private final int sampleCount;

	private final List<Integer> sampleSizesList = new ArrayList<>();

	public SampleSizeAtoms(int sampleSize, int sampleCount)
	{
		this.sampleSize = sampleSize;
		this.sampleCount = sampleCount;
	}

	public void add(int sampleSize)
	{
		sampleSizesList.add(sampleSize);
	}

	public int size() { return sampleSizesList.size(); }

	public int getSampleSize(int sampleNumber)
	{
		int size = -1;
		// A zero static size means sizes were stored per sample, so sample 1 reads list index 0.
		if (sampleSize == 0)
		{
			size = sampleSizesList.get(sampleNumber-1);
		}
		else
		{
			// The static size applies only to samples 1 through sampleCount; with a count of 10,
			// sample 0 or sample 11 gives -1.
			if (sampleNumber>0 && sampleNumber<sampleCount+1) {
				size = sampleSize;
			}
		}
		return size;
	}

	public int getStaticSampleSize()
	{
		return sampleSize;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("SampleSizes size=").append(size());
		b.append(", sampleSize=").append(sampleSize);
		b.append("\n");
		int max = (size()<=50)?size():50;
		for(int i=0;i<max;i++)
		{
			b.append("[").append(i).append("] ").append(sampleSizesList.get(i)).append("\n");
		}
		return b.toString();
	}
}
