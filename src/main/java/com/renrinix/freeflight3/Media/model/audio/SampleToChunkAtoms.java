/*
 * Holds sample-to-chunk runs as two parallel lists, one of first chunk numbers and one of samples
 * per chunk. It maps a 1-based sample number to its chunk and position by walking forward one
 * chunk at a time.
 */
package com.renrinix.freeflight3.Media.model.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SampleToChunkAtoms
{
	private static final String TAG = SampleToChunkAtoms.class.getSimpleName();

	private final List<Integer> firstChunkList = new ArrayList<>();
	private final List<Integer> samplePerChunkList = new ArrayList<>();

	public void add(int firstChunk, int samplesPerChunk)
	{
		firstChunkList.add(firstChunk);
		samplePerChunkList.add(samplesPerChunk);
	}

	public int size() { return firstChunkList.size(); }

	public SampleInfo getSampleInfo(int sample)
	{
		SampleInfo sampleInfo = null;
		if (sample>=1)
		{
			int remainingSamples = sample;
			int currentEntry = 0;
			// Starts one chunk before the first run so that the loop's first increment lands on
			// it; an empty table makes get(0) throw.
			int currentChunk = firstChunkList.get(currentEntry) - 1;
			int currentSamplePerChunk = 0;
			// Each pass moves on one chunk, switches to the next run once that run's first chunk
			// is reached, and subtracts the chunk's samples. With runs (1,4),(3,2) and sample 7,
			// the loop stops at chunk 2 with -1 remaining, giving offset 4-1-1=2.
			do
			{
				currentChunk++;
				if (firstChunkList.size()>currentEntry && firstChunkList.get(currentEntry) <= currentChunk)
				{
					currentSamplePerChunk = samplePerChunkList.get(currentEntry);
					currentEntry++;
				}
				remainingSamples -= currentSamplePerChunk;
			} while (remainingSamples>0);
			int offsetInSampleBuffer = currentSamplePerChunk + remainingSamples - 1;
			sampleInfo = new SampleInfo(currentChunk,offsetInSampleBuffer,currentSamplePerChunk);
		}
		else
		{
			Log.e(TAG,"sample must be >0, here:"+sample);
		}
		return sampleInfo;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("SampleToChunk size=").append(size()).append("\n");
		int max = (size()<=50)?size():50;
		for(int i=0;i<max;i++)
		{
			b.append("[").append(i).append("] ").append(firstChunkList.get(i)).append(":").append(samplePerChunkList.get(i)).append("\n");
		}
		return b.toString();
	}
}
