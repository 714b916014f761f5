package com.renrinix.freeflight3.Media.model.audio;

import android.support.annotation.NonNull;

/**
 * Holds the values read from the first sample description entry: channels, rate and format fourcc.
 */
public class SampleDescriptionAtoms
{
	// number of audio channels (1 or 2 for stereo)
	public final int nbChannels;
	// sample rate in Hz
	public final int sampleRate;

	// fourcc of sample type
	public final String audioSampleType;

	public SampleDescriptionAtoms(int sampleRate, int nbChannels, @NonNull String audioSampleType)
	{
		this.audioSampleType = audioSampleType;
		this.nbChannels = nbChannels;
		this.sampleRate = sampleRate;
	}
}
