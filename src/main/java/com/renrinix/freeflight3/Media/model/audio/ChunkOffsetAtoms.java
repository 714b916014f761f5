/*
 * Stores chunk offsets in the order they are added and looks them up by 1-based chunk number,
 * returning -1 and logging an error for numbers out of range.
 */
package com.renrinix.freeflight3.Media.model.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChunkOffsetAtoms
{
	private static final String TAG = ChunkOffsetAtoms.class.getSimpleName();

	private final List<Integer> chunkOffsetList = new ArrayList<>();

	public void add(Integer chunkOffset)
	{
		chunkOffsetList.add(chunkOffset);
	}

	public int size()
	{
		return chunkOffsetList.size();
	}

	/**
	 * Chunk numbers start at 1, so chunk 1 reads list index 0; with three offsets stored, chunk 0
	 * or chunk 4 gives -1.
	 */
	public int getChunkOffsetInMdat(int chunkNumber)
	{
		int offset = -1;
		if (chunkNumber >= 1 && chunkNumber <= size())
		{
			offset = chunkOffsetList.get(chunkNumber-1);
		}
		else
		{
			Log.e(TAG,"getChunkOffsetInMdat: out of bounds:"+chunkNumber);
		}
		return offset;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("ChunkOffsetTable size=").append(size()).append("\n");
		// Only the first 50 entries are printed, to keep the text short for large tables.
		int max = (size()<=50)?size():50;
		for(int i=0;i<max;i++)
		{
			b.append("[").append(i).append("] ").append(chunkOffsetList.get(i)).append("\n");
		}
		return b.toString();
	}
}
