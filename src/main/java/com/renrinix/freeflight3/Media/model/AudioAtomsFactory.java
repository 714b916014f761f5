package com.renrinix.freeflight3.Media.model;

import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.freeflight3.Media.model.audio.ChunkOffsetAtoms;
import com.renrinix.freeflight3.Media.model.audio.MediaHeaderAtoms;
import com.renrinix.freeflight3.Media.model.audio.SampleDescriptionAtoms;
import com.renrinix.freeflight3.Media.model.audio.SampleSizeAtoms;
import com.renrinix.freeflight3.Media.model.audio.SampleToChunkAtoms;
import com.renrinix.freeflight3.Media.model.audio.TimeToSampleAtoms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the second track's sample tables from an MP4 file; each create method returns null when
 * ARMediaVideoAtoms.getAtom finds no such atom.
 */
public class AudioAtomsFactory
{
	private static final String TAG = "AudioAtomsFactory";

	/**
	 * The path strings select atoms under the second trak of moov, not the first.
	 */
	public static final String MDHD = "moov/2:trak/mdia/mdhd";
	public static final String STCO = "moov/2:trak/mdia/minf/stbl/stco";
	public static final String STSC = "moov/2:trak/mdia/minf/stbl/stsc";
	public static final String STSD = "moov/2:trak/mdia/minf/stbl/stsd";
	public static final String STSZ = "moov/2:trak/mdia/minf/stbl/stsz";
	public static final String STTS = "moov/2:trak/mdia/minf/stbl/stts";

	/**
	 * Create the MediaHeaderAtoms
	 * @param mp4FilePath The Path where the file is located
	 * @return The new MediaHeaderAtoms
	 */
	public static MediaHeaderAtoms createMediaHeaderAtoms(String mp4FilePath) throws IOException
	{
		MediaHeaderAtoms mediaHeaderAtoms = null;

		/* moov - 2 trak - mdia - mdhd */
		byte[] atom2 = ARMediaVideoAtoms.getAtom( mp4FilePath,MDHD);
		if (atom2!= null ) {
			DataInputStream dis2 = new DataInputStream (new ByteArrayInputStream(atom2));
			// Skips the 12 bytes before the timescale (these are the version/flags, creation time
			// and modification time of a version 0 mdhd); a version 1 header would be misread.
			dis2.skipBytes(12);
			int timescale = dis2.readInt();
			ARSALPrint.d(TAG, "timescale="+timescale);
			mediaHeaderAtoms = new MediaHeaderAtoms(timescale);
		}
		return mediaHeaderAtoms;
	}


	/**
	 * Create the SampleDescriptionAtoms
	 * @param mp4FilePath The Path where the file is located
	 * @return The new SampleDescriptionAtoms
	 */
	public static SampleDescriptionAtoms createSampleDescriptionAtoms(String mp4FilePath) throws IOException
	{
		SampleDescriptionAtoms sampleDescriptionAtoms = null;

		/* moov - 2 trak - mdia - minf - stbl - stsd */
		byte[] atom2 = ARMediaVideoAtoms.getAtom( mp4FilePath,STSD);
		if (atom2!= null ) {
			// stsd
			DataInputStream dis2 = new DataInputStream (new ByteArrayInputStream(atom2));
			// Skips the 12 bytes before the first entry's format fourcc: version/flags, entry
			// count and that entry's size.
			dis2.skipBytes(12);
			int typel = 4;
			byte[] typeb = new byte[typel];
			dis2.read(typeb);
			String type = new String(typeb);
			// sound sample description
			dis2.skipBytes(16);
			int nbChannels = dis2.readUnsignedShort();
			// Skips the 6 bytes between the channel count and the sample rate (sample size,
			// pre-defined and reserved fields).
			dis2.skipBytes(6);
			// Only the high 16 bits of the sound sample rate field are read, so 44100 Hz stored as
			// 0xAC440000 yields 44100.
			int sampleRate = dis2.readUnsignedShort();
			ARSALPrint.d(TAG, "type="+type+", nbChannels="+nbChannels+", sampleRate="+sampleRate);
			sampleDescriptionAtoms = new SampleDescriptionAtoms(sampleRate,nbChannels,type);
		}
		return sampleDescriptionAtoms;
	}


	/**
	 * Create the TimeToSampleAtoms
	 * @param mp4FilePath The Path where the file is located
	 * @return The new TimeToSampleAtoms
	 */
	public static TimeToSampleAtoms createTimeToSampleAtoms(String mp4FilePath) throws IOException
	{
		TimeToSampleAtoms timeToSampleAtoms = null;

		/* moov - 2 trak - mdia - minf - stbl - stts */
		byte[] atom2 = ARMediaVideoAtoms.getAtom( mp4FilePath,STTS);
		if (atom2!= null ) {
			DataInputStream dis2 = new DataInputStream (new ByteArrayInputStream(atom2));
			// Skips the 4 version/flags bytes; the entry count follows.
			dis2.skipBytes(4);
			int nbSttsEntries = dis2.readInt();
			timeToSampleAtoms = new TimeToSampleAtoms();
			// Each stts entry holds a sample count and a duration per sample, both in timescale
			// units.
			for (int i=0; i<nbSttsEntries; i++)
			{
				int sampleCount = dis2.readInt();
				int sampleDuration = dis2.readInt();
				timeToSampleAtoms.add(sampleCount,sampleDuration);
			}
		}
		return timeToSampleAtoms;
	}


	/**
	 * Create the ChunkOffsetAtoms
	 * @param mp4FilePath The Path where the file is located
	 * @return The new ChunkOffsetAtoms
	 */
	public static ChunkOffsetAtoms createChunkOffsetAtoms(String mp4FilePath) throws IOException
	{
		ChunkOffsetAtoms chunkOffsetAtoms = null;

		/* moov - 2 trak - mdia - minf - stbl - stco */
		byte[] atom2 = ARMediaVideoAtoms.getAtom( mp4FilePath,STCO);
		if (atom2!= null ) {
			/* Audio chunk offsets */
			DataInputStream dis2 = new DataInputStream (new ByteArrayInputStream(atom2));
			// Only 32-bit offsets from stco are parsed.
			dis2.skipBytes(4);
			int nbAudioChunks = dis2.readInt();
			chunkOffsetAtoms = new ChunkOffsetAtoms();
			for (int i=0; i<nbAudioChunks; i++)
			{
				int chunkOffset = dis2.readInt();
				chunkOffsetAtoms.add(chunkOffset);
			}
		}
		return chunkOffsetAtoms;
	}


	/**
	 * Create the SampleSizeAtoms
	 * @param mp4FilePath The Path where the file is located
	 * @return The new SampleSizeAtoms
	 */
	public static SampleSizeAtoms createSampleSizeAtoms(String mp4FilePath) throws IOException
	{
		SampleSizeAtoms sampleSizeAtoms = null;

		/* moov - 2 trak - mdia - minf - stbl - stsz */
		byte[] atom2 = ARMediaVideoAtoms.getAtom( mp4FilePath,STSZ);
		if (atom2!= null ) {
			DataInputStream dis2 = new DataInputStream (new ByteArrayInputStream(atom2));
			dis2.skipBytes(4);
			int sampleSize = dis2.readInt();
			int sampleCount = dis2.readInt();
			sampleSizeAtoms = new SampleSizeAtoms(sampleSize, sampleCount);
			// read entry size (static if sampleSize!=0)
			if (sampleSize == 0) // if all samples have the same sample size, then in this 'stsz', sample_size field is non-zero and we don't need sz_stsz boxes
			{
				for (int i=0; i<sampleCount; i++) // sampleCount == sampleSizeAtoms entry count in sz_stsz
				{
					sampleSizeAtoms.add(dis2.readInt());
				}
			}
		}
		return sampleSizeAtoms;
	}


	/**
	 * Create the SampleToChunkAtoms
	 * @param mp4FilePath The Path where the file is located
	 * @return The new SampleToChunkAtoms
	 */
	public static SampleToChunkAtoms createSampleToChunkAtoms(String mp4FilePath) throws IOException
	{
		SampleToChunkAtoms sampleToChunkAtoms = null;

		/* moov - 2 trak - mdia - minf - stbl - stsc */
		byte[] atom2 = ARMediaVideoAtoms.getAtom( mp4FilePath, STSC);
		if (atom2!= null ) {
			DataInputStream dis2 = new DataInputStream (new ByteArrayInputStream(atom2));
			dis2.skipBytes(4);
			int nbEntries = dis2.readInt();
			sampleToChunkAtoms = new SampleToChunkAtoms();
			for (int i=0; i<nbEntries; i++)
			{
				int firstChunk = dis2.readInt();
				int samplePerChunk = dis2.readInt();
				sampleToChunkAtoms.add(firstChunk,samplePerChunk);
				// skip sample description index
				dis2.skipBytes(4);
			}
		}
		return sampleToChunkAtoms;
	}
}
