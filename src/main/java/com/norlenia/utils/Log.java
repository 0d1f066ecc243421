/*
 * Sends logging calls to android.util.Log at the matching level while the compile-time ENABLED
 * flag is true. Each underscore variant takes the same arguments and does nothing, so switching a
 * call to it silences that message.
 */
package com.norlenia.utils;

public class Log {
	private static final boolean ENABLED = true;

	private Log(){
	}

	public static void verbose(String tag, String msg) {
		if (ENABLED) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void verbose_(String tag, String msg){
	}

	public static void debug(String tag, String msg) {
		if (ENABLED) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void debug_(String tag, String msg){
	}

	public static void info(String tag, String msg) {
		if (ENABLED) {
			android.util.Log.i(tag, msg);
		}
	}

    public static void info_(String tag, String msg){
    }

	public static void warning(String tag, String msg) {
		if (ENABLED) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void warning_(String tag, String msg){
	}

	public static void error(String tag, String msg) {
		if (ENABLED) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void error_(String tag, String msg){
	}

	/**
	 * Returns the full stack trace of e as text for use in a log message.
	 */
	public static String getStack(Throwable e){
		return android.util.Log.getStackTraceString(e);
	}
}
