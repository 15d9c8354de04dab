/*
 * Writes debug and error messages to the Android log under one fixed tag.
 */
package com.cm.base.infoc.util;

import android.util.Log;

public final class Logger {
	private static final String TAG = "infoc";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
