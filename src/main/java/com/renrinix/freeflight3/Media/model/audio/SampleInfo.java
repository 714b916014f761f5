/*
 * Holds a sample's chunk number, its zero-based position within that chunk, and the chunk's sample
 * count.
 */
package com.renrinix.freeflight3.Media.model.audio;

public class SampleInfo
{
	public final int chunk;
	public final int offsetInChunk;
	public final int samplePerChunk;

	public SampleInfo(int chunk, int offsetInChunk, int samplePerChunk)
	{
		this.chunk = chunk;
		this.offsetInChunk = offsetInChunk;
		this.samplePerChunk = samplePerChunk;
	}
}
