/*
 * Wraps android.util.Log and tags each message "ru.daldatia", or "ru.daldatia_" plus the section
 * when a non-empty section is given. The d, v and e methods log only while DEBUG is true and
 * Constants_app.logs equals "1". The two-argument p and i always log.
 */
package ru.daldatia.assistant.utils;

import ru.daldatia.assistant.globals.Constants_app;

public final class LOG {
	private final static String TAG = "ru.daldatia";
	public static boolean DEBUG = true;

	public static void p(final String msg) {
		// Routes through v, so unlike the two-argument p this form obeys the DEBUG and logs
		// switch.
		v(null, msg);
	}

	public static void p(final String section, final String msg) {
		android.util.Log.v(TAG + ((section != null && !section.equals("")) ? "_" + section : ""), msg);
	}
	public static void i(final String section, final String msg) {
		android.util.Log.i(TAG + ((section != null && !section.equals("")) ? "_" + section : ""), msg);
	}

	public static void d(final String msg) {
		d(null, msg);
	}

	public static void d(final String section, final String msg) {
		if( DEBUG && Constants_app.logs.equals("1") ) {
			android.util.Log.d(TAG + ((section != null && !section.equals("")) ? "_" + section : ""), msg);
		}
	}

	public static void v(final String msg) {
		v(null, msg);
	}
	public static void v(final String section, final String msg) {
		if(DEBUG && Constants_app.logs.equals("1")) {
			android.util.Log.v(TAG + ((section != null && !section.equals("")) ? "_" + section : ""), msg);
		}
	}

	public static void e(final String msg) {
		e(null, msg);
	}
	public static void e(final String section, final String msg) {
		if (DEBUG && Constants_app.logs.equals("1")) {
			android.util.Log.e(TAG + ((section != null && !section.equals("")) ? "_" + section : ""), msg);
		}
	}

}
