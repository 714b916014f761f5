/*
 * Formats a byte array as lowercase hexadecimal and writes it to the debug log, with an optional
 * prefix and the array's length.
 */
package com.renrinix.freeflight3.Media;

import android.util.Log;

import com.renrinix.arsdk.arsal.ARSALPrint;

public class Utils {

	private final static String TAG = Utils.class.getSimpleName();

	/**
	 * Only the first size bytes are shown, but the logged size is the full array length; a null
	 * array logs 0.
	 */
	public static void showByteArrayAsHex (String prefix, byte[] data, int size) {

		StringBuilder sb = new StringBuilder();
		if (prefix != null) {
			sb.append(prefix).append(" ");
		}

		if (data != null) {
            try {
                sb.append(getHexString(data, size));
            } catch (Exception e) {
                ARSALPrint.e (TAG, "FAIL !!!", e.getCause());
                e.printStackTrace();
            }

            sb.append(", size=");
		} else {
			sb.append(", EMPTY or not found:");
		}

		sb.append(data == null ? 0 : data.length);
		Log.d(TAG, sb.toString());
	}

    public static String getHexString(byte[] b, int size) throws Exception {
        StringBuilder result = new StringBuilder();
        if (b != null) {

            // A size of -1, or one larger than the array, means the whole array; size 3 on a
            // 5-byte array gives 6 hex digits.
            int arraySize = size != -1 && size <= b.length ? size : b.length;
            for (int i = 0; i < arraySize; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first leaves a
                // zero-padded pair: 0x0a becomes 10a, then 0a.
                result.append(
                        Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
            }
        }
        return result.toString();
    }
}
