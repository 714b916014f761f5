package com.renrinix.freeflight3.ARMediaGallery;

import android.util.Log;

import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the first JPEG frame out of an MP4 file whose video samples are MJPEG.
 */
public class MJPEGFirstFrameExtractor {
	
	private static final String TAG = MJPEGFirstFrameExtractor.class.getSimpleName();

	/**
     * getFirstFrameOfVideo
     * 
     * @param filepath : the mp4 video file path
     * 
     * @return the first frame bytes of a MJPEG video, null for other data formats
     */
	public static byte[] getFirstFrameOfVideo(String filepath) throws IOException {
		byte[] firstImage = null; 
		String videoDataFormat = getVideoDataFormat(filepath);
		// Formats other than "jpeg" return null; the comparison ignores case.
		if (videoDataFormat.equalsIgnoreCase("jpeg")) {
			Log.d(TAG, "videoDataFormat=" + videoDataFormat);
			
			int offset;
			int size;

			// Get Frame offset from stco atom
			byte[] stco = ARMediaVideoAtoms.getAtom(filepath,"moov/trak/mdia/minf/stbl/stco");
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(stco));
			// Skips the stco header fields (size, type, version/flags) to the entry count; the
			// next int read is the first chunk offset.
			dis.skipBytes(8);
			offset = dis.readInt();
			Log.d(TAG, "offset=" + offset);
			dis.close();
			
			// Get Frame size from stsz atom
			byte[] stsz = ARMediaVideoAtoms.getAtom(filepath,"moov/trak/mdia/minf/stbl/stsz");
			
			dis = new DataInputStream(new ByteArrayInputStream(stsz));
			// Skips one more int than stco, past the sample size field, so this reads the entry
			// count rather than the first sample size.
			dis.skipBytes(12);
			size = dis.readInt();
			Log.d(TAG, "sampleSize=" + size);
			dis.close();
			
			// Extract first frame from file
			File videofile = new File(filepath);
		    // The buffer is sized to cover the whole span from file start to the end of the frame.
		    dis = new DataInputStream(new BufferedInputStream(new FileInputStream(videofile), offset+size));
			// skipBytes may skip fewer bytes than asked, which would shift the frame that is read.
			dis.skipBytes(offset);
			
			firstImage = new byte[size];
			dis.readFully(firstImage);
			dis.close();
		}
		return firstImage;
	}
	
	    /**
     * getVideoDataFormat
     * 
     * @param file : the mp4 video file path
     * 
     * @return the sample format read from the stsd atom
     * @throws IOException when the stsd atom can't be read
     */
	private static String getVideoDataFormat(String file) throws IOException {
		// Get data format from stsd atom
		byte[] array = ARMediaVideoAtoms.getAtom(file,"moov/trak/mdia/minf/stbl/stsd");
	    if (array == null) {
	    	String error_msg = "getVideoDataFormat null array for "+file;
	    	Log.e(TAG,error_msg);
	    	throw new IOException(error_msg);
	    }
	    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(array));
		// The 12 bytes skipped are size, type and version/flags plus entry count; the next 4 are
		// the size of the first sample entry.
		dis.skipBytes(12);
		byte[] sampleformat = new byte[4];
		dis.readFully(sampleformat);
		String sampleFormatStr = new String(sampleformat, "UTF-8");
		dis.close();
		Log.i(TAG, "sampleFormat =" + sampleFormatStr);
		return sampleFormatStr;
	}

}
