/*
 * Sends error logs to android.util.Log only while print is true.
 */
package com.belleto.sdk.utils;

import android.util.Log;

public class Logger {

	/** Whether the SDK logs. */
	public static boolean print = false;

	public static void e(String tag, String msg) {
		if (print) {
			Log.e(tag, msg);
		}
	}
}
