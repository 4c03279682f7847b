/*
 * Sends the app's log lines to android.util.Log under one tag. A debug line is written only when
 * the level is DEBUG or lower, and a warning only when it is WARN or lower.
 */
package org.britelin.lib;

/**
 * The app's log: writes to android.util.Log under one tag, debug lines only when the level allows.
 */
public class Log {
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;

	/**
	 * Starts at WARN, so d() writes nothing until setLogLevel lowers the level.
	 */
	private static int logLevel = WARN;
	private static String logTag = "idealepubreader";

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void setLogTag(String tag) {
		logTag = tag;
	}

	public static void d(String msg) {
		if (logLevel <= DEBUG)
			android.util.Log.d(logTag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		// The given tag becomes part of the message; the line still goes out under logTag.
		d(tag + ": " + msg);
	}

	public static void w(Throwable tr) {
		w("", tr);
	}

	public static void w(String msg, Throwable tr) {
		if (logLevel <= WARN)
			android.util.Log.w(logTag, String.valueOf(msg), tr);
	}
}
