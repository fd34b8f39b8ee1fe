/*
 * Helpers that ask the store client app about this package. Its content providers report the
 * cancel flag and login state, and PackageManager reports whether it is installed and at what
 * version. A further step resets a license retry counter and closes the activity. Each provider
 * query is keyed by this package name or SDK.VERSION and falls back to false when no usable row
 * comes back.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

final class MiscUtilities {

	private static final Uri SDK_PROCESS_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.SdkProcess/Processes");

	/**
	 * True only when the provider returns a row for this package whose first column is 1. A null
	 * or empty cursor gives false.
	 */
	static boolean isSdkCancel(Context context) {

		String packageName = context.getPackageName();

		ContentResolver resolver = context.getContentResolver();

		Cursor cur = resolver.query(SDK_PROCESS_CONTENT_URI,
				new String[] { "sdk_cancel" }, "packageName=?",
				new String[] { packageName }, null);

		try {

			if (cur != null && cur.moveToNext()) {

				int cancel = cur.getInt(0);

				return cancel == 1;
			}

			return false;

		} finally {

			// The inner try lets close run even when the cursor is null, without an exception
			// leaving the finally block.
			try {

				cur.close();

			} catch (Exception e) {

			}

		}

	}

	static final Uri LOGIN_CHECK_PROVIDER_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.LoginCheckProvider/LoginCheckProvider");

	static boolean isLogin(Context context) {
		Cursor cursor =
			context.getContentResolver().query(LOGIN_CHECK_PROVIDER_CONTENT_URI, null, null, new String[]{SDK.VERSION}, null);
		boolean isLogin = false;
		// Any RuntimeException here, such as one from a null or empty cursor, is logged and leaves
		// isLogin false. parseBoolean gives true only for the text "true", ignoring case.
		try {
			cursor.moveToFirst();
			isLogin = Boolean.parseBoolean(cursor.getString(0));
		}
		catch(RuntimeException re) {
			Logger.loge("ContentProvider[LoginCheck] Cursor: " + cursor, re);
		}
		finally { 
			try {
				cursor.close();
			}
			catch(Exception e) {}
		}
		return isLogin;
	}
	
	static void closeApplication(Activity activity){
		String fileName = "getLicenseAgain";

		SharedPreferences pref = activity.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();

		// Resets the retry counter kept in the preference file of the same name. commit writes
		// synchronously, so the value is stored before the activity finishes.
		editor.putInt("getLicenseAgain", 0);

		editor.commit();
		
		activity.finish();
	}

	/**
	 * Returns 0 when the store client is installed at SDK.STORE_CLIENT_VERSION_REQUIRED or newer,
	 * 1 when it is not installed, and 2 when it is older. For example, versionCode 150 gives 2 and
	 * 160 gives 0.
	 */
	static int getStoreClientStatus(Context context) {

		try {

			PackageManager pkgManager = context.getPackageManager();

			PackageInfo packageInfo = pkgManager.getPackageInfo(
					"net.smart.appstore.client", 0);

			int versionCode = packageInfo.versionCode;

			if (versionCode < SDK.STORE_CLIENT_VERSION_REQUIRED) {

				return 2;

			}

		} catch (PackageManager.NameNotFoundException e) {

			return 1;
		}
		return 0;
	}
}
