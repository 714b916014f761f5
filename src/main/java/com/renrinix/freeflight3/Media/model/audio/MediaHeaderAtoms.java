package com.renrinix.freeflight3.Media.model.audio;

/**
 * Holds the track's mdhd timescale.
 */
public class MediaHeaderAtoms
{
	/* time scale of the media */
	public final int timescale;

	/**
	 * The timescale is in units per second and is used for the durations in TimeToSampleAtoms.
	 */
	public MediaHeaderAtoms(int timescale)
	{
		this.timescale = timescale;
	}
}
