/*
 * Base class for app widgets that gates updates on the license check. onReceive routes widget
 * lifecycle broadcasts, a subclass-defined callback action and the store client's package changes
 * to doAction. doAction calls LicenseToolkit.acquireClientAndLicenseForWidget and dispatches the
 * status to onUpdate or to one of the empty hook methods that subclasses override. The widget ids
 * from the last update broadcast live in a static field shared by every instance.
 */
package net.peltarel.android.license.sdk;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SdkAppWidgetProvider extends AppWidgetProvider{
	
	/**
	 * Kept static because a receiver instance may not outlive one broadcast. Set by update
	 * broadcasts, cleared on disable, and passed to every hook.
	 */
	private static int[] appWidgetIds;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {

			Bundle extras = intent.getExtras();

			if(extras != null) {

				int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

				// Only a non-empty id array is stored and acted on; an update without ids leaves
				// the previous ids in place.
				if(appWidgetIds != null && appWidgetIds.length > 0) {

					SdkAppWidgetProvider.appWidgetIds = appWidgetIds;

					this.doAction(context);

				}

			}

		}else if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {

			final Bundle extras = intent.getExtras();

			if (extras != null) {

				final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

				if (appWidgetIds != null && appWidgetIds.length > 0) {

					this.onDeleted(context, appWidgetIds);

				}

			}

		}else if(AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {

			this.onEnabled(context);

		}else if(AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {

			// Clearing the ids stops later package broadcasts from triggering doAction.
			SdkAppWidgetProvider.appWidgetIds = null;

			this.onDisabled(context);

		}else if(action.equals(getCallback())){

			Logger.logd("SdkAppWidgetProvider => callback");

			this.doAction(context);

		}else if(Intent.ACTION_PACKAGE_ADDED.equals(action) || 
				Intent.ACTION_PACKAGE_REPLACED.equals(action) || 
				Intent.ACTION_PACKAGE_REMOVED.equals(action)){

			Logger.logd("SdkAppWidgetProvider => client install or uninstall");

			// Turns a data URI such as package:com.example into com.example.
			final String pkgname = intent.getData().toString().replace("package:", "");

			// Package changes matter only after an update has stored ids, and only for the store
			// client's package.
			if(SdkAppWidgetProvider.appWidgetIds != null && SdkAppWidgetProvider.appWidgetIds.length > 0) {

				if(LicenseToolkit.isClientPkgname(pkgname)) {

					this.doAction(context);

				}

			}

		}

	}

	/**
	 * Each known status maps to one hook that receives the stored ids; ALL_PASS goes to the
	 * platform's onUpdate. Any other status value does nothing.
	 */
	private void doAction(final Context context) {

		final int status = LicenseToolkit.acquireClientAndLicenseForWidget(context);

		Logger.logd("SdkAppWidgetProvider => status: " + status);

		switch (status) {

		case LicenseToolkit.ALL_PASS:

			this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);

			break;
		case LicenseToolkit.CLIENT_NOT_INSTALL:

			this.onClientNotInstall(context, AppWidgetManager.getInstance(context), appWidgetIds);

			break;
		case LicenseToolkit.LICENSE_INVALID:

			this.onLicenseInvaild(context, AppWidgetManager.getInstance(context), appWidgetIds);

			break;
		case LicenseToolkit.CLIENT_MUST_UPDATE:

			this.onClientMustUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);

			break;
		case LicenseToolkit.LOGIN_CLIENT:

			this.onLoginClient(context, AppWidgetManager.getInstance(context), appWidgetIds);

			break;
		case LicenseToolkit.VERSION_UPDATE:

			this.onVersionUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);

			break;
		case LicenseToolkit.NETWORK_FAIL:

			this.onNetworkFail(context, AppWidgetManager.getInstance(context), appWidgetIds);

			break;
		}

	}

	/**
	 * Subclasses return the action string that should rerun the license check.
	 */
	protected String getCallback(){
		return null;
	}

	/**
	 * Hooks do nothing by default; subclasses override those whose status they want to show on the
	 * widget.
	 */
	public void onClientNotInstall(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds){}

	public void onClientMustUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds){}

	public void onVersionUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds){}

	public void onLicenseInvaild(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds){}

	public void onNetworkFail(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds){}

	public void onLoginClient(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds){}

}
