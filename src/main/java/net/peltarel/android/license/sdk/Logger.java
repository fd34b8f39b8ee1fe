/*
 * Thin wrapper over android.util.Log whose compile-time flags decide what is written. With DEBUG
 * false the logd and logw calls write nothing, and with ERROR true every loge call reaches Log.e.
 * Overloads without a tag use the fixed TAG.
 */
package net.peltarel.android.license.sdk;

import android.util.Log;

final class Logger {

	private static final String TAG = "LicenseToolkit";

	static final boolean DEBUG = false;

	static final boolean ERROR = true;

	static final void logd(String message) {

		if (DEBUG) {

			Log.d(TAG, message);
		}
	}

	static final void logd(String tag, String message) {

		if (DEBUG) {

			Log.d(tag, message);
		}
	}

	static final void logw(String tag, String message) {

		if (DEBUG) {

			Log.w(tag, message);
		}
	}

	static final void loge(String message) {

		if (ERROR) {

			Log.e(TAG, message);
		}
	}

	static final void loge(String tag, String message) {

		if (ERROR) {

			Log.e(tag, message);
		}

	}

	static final void loge(String message, Throwable tr) {

		if (ERROR) {

			Log.e(TAG, message, tr);
		}

	}

	static final void loge(String tag, String message, Throwable tr) {

		if (ERROR) {

			Log.e(tag, message, tr);
		}

	}

}
