/*
 * Stand-in for the ocito log helper (com.ocito.utils.Log), which cannot be had: it hands each
 * message on to android.util.Log. See stubs/README.md.
 */
package com.ocito.utils;

public class Log {

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}
}
