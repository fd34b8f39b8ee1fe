/*
 * Tests the widget side of the SDK. acquireClientAndLicenseForWidget accepts an application
 * context and refuses activities and services. bindAction wires a RemoteViews click to the
 * download page with a callback extra. SdkAppWidgetProvider routes broadcasts to one hook per
 * status. The provider test feeds a sequence of broadcasts and checks which hooks ran, with which
 * widget id, so the order of receives matters.
 */
package net.peltarel.android.license.sdk;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.smart.appstore.client.StoreClientStub;

import org.junit.Test;

import static net.peltarel.android.license.sdk.LicenseToolkit.acquireClientAndLicenseForWidget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class WidgetLicenseTest extends SdkTestSupport {

	/** A widget provider as an app writes one. */
	public static class AppWidget extends SdkAppWidgetProvider {
		/**
		 * Records each hook with the first widget id it was given, in call order.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		protected String getCallback() {
			return "app.WIDGET_CALLBACK";
		}

		@Override
		public void onClientNotInstall(Context context, AppWidgetManager manager, int[] ids) {
			calls.add("notInstall" + ids[0]);
		}

		@Override
		public void onClientMustUpdate(Context context, AppWidgetManager manager, int[] ids) {
			calls.add("mustUpdate" + ids[0]);
		}

		@Override
		public void onLicenseInvaild(Context context, AppWidgetManager manager, int[] ids) {
			calls.add("invalid" + ids[0]);
		}

		@Override
		public void onVersionUpdate(Context context, AppWidgetManager manager, int[] ids) {
			calls.add("versionUpdate" + ids[0]);
		}
	}

	@Test
	public void widgetStatusRejectsActivityAndServiceContexts() {
		assertEquals(LicenseToolkit.CLIENT_NOT_INSTALL, acquireClientAndLicenseForWidget(app()));
		install(160);
		assertEquals(LicenseToolkit.LICENSE_INVALID, acquireClientAndLicenseForWidget(app()));
		// An activity or a service is refused even though both are Contexts.
		assertThrows(UnsupportedOperationException.class, () -> acquireClientAndLicenseForWidget(activity()));
		assertThrows(UnsupportedOperationException.class, () -> acquireClientAndLicenseForWidget(service()));
	}

	@Test
	public void bindActionSetsClickIntentCarryingCallback() {
		RemoteViews views = new RemoteViews(pkg(), android.R.layout.simple_list_item_1);
		LicenseToolkit.bindAction(app(), views, android.R.id.text1, "app.WIDGET_CALLBACK");
		// Applying the views and clicking the bound view fires the click intent, which Robolectric
		// records as a started activity.
		views.apply(app(), new FrameLayout(app())).findViewById(android.R.id.text1).performClick();
		Intent intent = started();
		assertEquals(DOWNLOAD_URL, intent.getDataString());
		assertEquals("app.WIDGET_CALLBACK", intent.getStringExtra("WidgetActionCallback"));
		// bindAction refuses an activity context in the same way.
		assertThrows(UnsupportedOperationException.class,
				() -> LicenseToolkit.bindAction(activity(), views, android.R.id.text1, null));
	}

	@Test
	public void providerRoutesEachStatusToItsHook() {
		AppWidget widget = new AppWidget();
		Intent clientAdded = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:net.smart.appstore.client"));
		widget.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// Before any update the provider knows no widget ids, so this client-added broadcast calls
		// no hook.
		widget.onReceive(app(), clientAdded);
		widget.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
		install(159);
		// The action that getCallback names re-checks the client, now at version 159, and reports
		// must-update for widget 7.
		widget.onReceive(app(), new Intent("app.WIDGET_CALLBACK"));
		install(160);
		// Adding the client package re-checks it and gives invalid, while another package's
		// install is ignored.
		widget.onReceive(app(), clientAdded);
		widget.onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
		widget.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// After the disable broadcast, adding the client calls no hook again.
		widget.onReceive(app(), clientAdded);
		assertEquals(Arrays.asList("notInstall7", "mustUpdate7", "invalid7"), widget.calls);
	}

	@Test
	public void providerReportsVersionUpdate() {
		install(160);
		// With a newer payment row, the update reports versionUpdate for widget 3.
		StoreClientStub.storePayment(pkg(), 1, "1", null);
		AppWidget widget = new AppWidget();
		widget.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 3 }));
		assertEquals(Arrays.asList("versionUpdate3"), widget.calls);
	}
}
