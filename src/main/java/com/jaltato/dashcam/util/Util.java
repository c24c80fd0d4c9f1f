/*
 * Small helpers: a base-10 integer parse that falls back to a default, and MD5 digests of a byte
 * array or of a file from an optional offset, returned as lowercase hex. Failures are logged
 * through Logger and become the default value or an empty string instead of an exception.
 */
package com.jaltato.dashcam.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	private final static String TAG = "Util";

	public static int parseInt(String strNumber, int defaultVal) {
		int retVal = defaultVal;

		try {
			// Any NumberFormatException, including for null input, yields defaultVal; e.g.
			// parseInt("12a", 7) logs a warning and returns 7.
			retVal = Integer.parseInt(strNumber, 10);
		} catch (NumberFormatException e) {
			Logger.w(
					TAG,
					"NumberFormatException input=[" + strNumber
							+ "], returns default value (" + defaultVal + ")");
		}

		return retVal;
	}

	public static String getMd5(byte[] data) {

		StringBuffer strBufMd5String = new StringBuffer();

		try {
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.update(data);
			byte[] byteHASH = msgDigest.digest();

			for (int i = 0; i < byteHASH.length; i++) {
				// Masking with 0xff keeps the byte unsigned, so -1 prints as ff rather than
				// ffffffff; the 16 digest bytes give 32 hex digits.
				strBufMd5String.append(String.format("%02x", 0xff & byteHASH[i]));
			}
		} catch (Exception e) {
			Logger.e(TAG, e.getLocalizedMessage());
			// Any failure returns an empty string, never a partial hash.
			return "";
		}

		return strBufMd5String.toString();
	}

	public static String getMd5(String filename, int fileStartPos) {
		FileInputStream fis = null;
		MessageDigest msgDigest = null;
		StringBuffer strBufMd5String = new StringBuffer();

		try {
			msgDigest = MessageDigest.getInstance("MD5");
			byte[] byteBuffer = new byte[512];

			fis = new FileInputStream(filename);

			if (fileStartPos > 0) {
				// Bytes before the offset are left out of the digest; zero or negative offsets
				// hash the whole file.
				fis.skip(fileStartPos);
			}

			int cnt = 0;
			// Reads 512 bytes at a time until read returns -1 at end of file.
			while ((cnt = fis.read(byteBuffer)) > 0) {
				msgDigest.update(byteBuffer, 0, cnt);
			}

		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, e.getLocalizedMessage());
			return "";
		} catch (IOException e) {
			Logger.e(TAG, e.getLocalizedMessage());
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

		}

		byte[] byteHASH = msgDigest.digest();

		for (int i = 0; i < byteHASH.length; i++) {
			strBufMd5String.append(String.format("%02x", 0xff & byteHASH[i]));
		}

		String strMd5String = strBufMd5String.toString();

		Logger.d(TAG, "Generated MD5=" + strMd5String);

		return strMd5String;
	}

}
