/*
 * Mirrors every log call to Android's logcat and, once init has opened a file in a given
 * directory, also appends a formatted line to that file. The level methods v, d, i, w and e each
 * check DISABLES_LOG, write to logcat, then call fileLog. fileLog stays silent until init has set
 * the shared mLoggingStream, so calls made before init reach logcat only. init deletes old files
 * and opens a fresh log named by timestamp, and printStackTrace sends each frame through w so
 * frames land in both outputs.
 */
package com.jaltato.dashcam.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {
	
	private final static String TAG = "Logger";
	private final static String LOG_LEVEL_VERBOSE = "V";
	private final static String LOG_LEVEL_DEBUG = "D";
	private final static String LOG_LEVEL_INFO = "I";
	private final static String LOG_LEVEL_WARNING = "W";
	private final static String LOG_LEVEL_ERROR = "E";

	/**
	 * When true, the level methods and the file part of init return at once, so nothing reaches
	 * logcat or the file.
	 */
	private static boolean DISABLES_LOG = false;

	/**
	 * Shared by every caller; null means file logging is off and fileLog returns without writing.
	 */
	private static FileOutputStream mLoggingStream = null;

	private static String mLogDir;

	public static void v(String tag, String message) {
		if (DISABLES_LOG)
			return;
		Log.v(tag, message);
		fileLog(LOG_LEVEL_VERBOSE, tag, message);
	}

	public static void d(String tag, String message) {
		if (DISABLES_LOG)
			return;
		Log.d(tag, message);
		fileLog(LOG_LEVEL_DEBUG, tag, message);
	}

	public static void i(String tag, String message) {
		if (DISABLES_LOG)
			return;
		Log.i(tag, message);
		fileLog(LOG_LEVEL_INFO, tag, message);
	}

	public static void w(String tag, String message) {
		if (DISABLES_LOG)
			return;
		Log.w(tag, message);
		fileLog(LOG_LEVEL_WARNING, tag, message);
	}

	public static void e(String tag, String message) {
		if (DISABLES_LOG)
			return;
		Log.e(tag, message);
		fileLog(LOG_LEVEL_ERROR, tag, message);
	}

	/**
	 * Builds one line as [Thread-id] [timestamp] [level/tag] [file:line] message and writes it as
	 * UTF-8, flushing after each line so the file stays current; write errors are printed and
	 * dropped.
	 */
	public static void fileLog(String logLevel, String tag, String message) {
		if (mLoggingStream == null) {
			return;
		}

		String timestamp;
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1 in the format below: January is 0 and is
		// written 01.
		cal.setTimeInMillis(System.currentTimeMillis());
		/**
		 * 로그메세지포맷 [Thread-id] [TimeStamp] [Message Level/Tag]
		 * [Filename.java:#Line] Message
		 */
		timestamp = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d",
				cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1),
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
				cal.get(Calendar.MILLISECOND));
		// Extract line number
		Throwable throwable = new Throwable();

		String fileLoc = "UNKNOWN";
		// The first frames are fileLog itself and Logger's level methods, so the first frame from
		// another class is the caller whose file and line are logged; if none is found, UNKNOWN
		// stays.
		for (StackTraceElement ste : throwable.getStackTrace()) {
			if (!ste.getClassName().equals(Logger.class.getName())) {
				fileLoc = String.format("%s:%d", ste.getFileName(),
						ste.getLineNumber());
				break;
			}
		}

		/* 로그와 함께출력 [Thread-id] */
		String logMessage = String
				.format("[Thread-%d] [%s] [%s/%s] [%s] %s\n", Thread
						.currentThread().getId(), timestamp, logLevel, tag,
						fileLoc, message);

		try {
			mLoggingStream.write(logMessage.getBytes("UTF-8"));
			mLoggingStream.flush();
		}

		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void printStackTrace(String tag) {
		w(tag, "Printing current stack trace");
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// Starts at index 1, skipping element 0; each frame goes through w, so it also obeys
		// DISABLES_LOG and is written to the file.
		for (int i = 1; i < st.length; i++) {
			w(
					tag,
					String.format("%s.%s (%s:%s)", st[i].getClassName(),
							st[i].getMethodName(), st[i].getFileName(),
							st[i].getLineNumber()));
		}
	}

	/**
	 * Must run before file logging works; calling it again closes the current file and starts a
	 * new one.
	 */
	public static void init(String dirName) {

		// Stored before the disable check, so the directory is kept even when logging is off.
		mLogDir = dirName;

		if (DISABLES_LOG)
			return;

		File dir = new File(mLogDir);
		if (!dir.exists()) {
			Log.d(TAG, "Creating log directory : " + mLogDir);
			if (!dir.mkdirs()) {
				Log.e(TAG, "mkdirs() failed.");
				return;
			}
		}

		if (!dir.canWrite()) {
			Log.e(TAG, "Log dir " + mLogDir + " not writable");
			return;
		}

		File[] files = dir.listFiles();
		long currentTime = System.currentTimeMillis();
		long deltaTime = 0;
		// 1000 × 60 × 60 × 24 × 10 = 864,000,000 ms; any file in the directory last modified
		// longer ago than this is deleted.
		final long expires = 1000L * 60 * 60 * 24 * 10; // 10 days

		for (File file : files) {
			deltaTime = currentTime - file.lastModified();
			if (deltaTime > expires) {
				if (file.delete()) {
					Log.d(TAG, "Log " + file.getAbsolutePath() + " deleted");
				}

			}
		}
		/* 로깅파일명: 년월일시분초 형식 */
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		// Names follow yyyyMMddHHmmss plus .log, so a second init within the same second reuses
		// the name and FileOutputStream truncates that file.
		String fileName = dateFormat.format(date) + ".log";

		try {
			/* 기존스트림이 열려있는경우 */
			if (mLoggingStream != null) {
				try {
					// The marker has no newline and goes into the old file just before it is
					// closed.
					mLoggingStream.write("Closing stream".getBytes());
					mLoggingStream.close();
					mLoggingStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String fn = mLogDir + "/" + fileName;
			// If opening fails, the exception is printed and the stream stays as left above, null
			// after a successful close, which makes fileLog return without writing.
			mLoggingStream = new FileOutputStream(fn);
			Log.v(TAG, "Log Filename = " + fn);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
