/*
 * Covers the service-side entry points. acquireClientAndLicenseForService returns a status
 * constant instead of showing dialogs. doAction turns a client problem into a notification, or
 * opens the license manager in a new task. The tests move the store client stub through no
 * install, version 159, version 160 and a dropped license provider, checking the outcome at each
 * step.
 */
package net.peltarel.android.license.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.text.MessageFormat;

import net.smart.appstore.client.StoreClientStub;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import static net.peltarel.android.license.sdk.LicenseToolkit.acquireClientAndLicenseForService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceLicenseTest extends SdkTestSupport {

	@Test
	public void serviceStatusFollowsClientState() {
		// A null context throws UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> acquireClientAndLicenseForService(null));
		Service service = service();
		assertEquals(LicenseToolkit.CLIENT_NOT_INSTALL, acquireClientAndLicenseForService(service));
		install(159);
		assertEquals(LicenseToolkit.CLIENT_MUST_UPDATE, acquireClientAndLicenseForService(service));
		install(160);
		assertEquals(LicenseToolkit.LICENSE_INVALID, acquireClientAndLicenseForService(service));
		dropLicenseProvider();
		// A null license cursor is reported as CLIENT_NOT_INSTALL, the same as no install.
		assertEquals(LicenseToolkit.CLIENT_NOT_INSTALL, acquireClientAndLicenseForService(service));
	}

	@Test
	public void newerAppVersionIsVersionUpdate() {
		install(160);
		// A payment row for version 1 outranks the app's own version, so the status is
		// VERSION_UPDATE rather than LICENSE_INVALID.
		StoreClientStub.storePayment(pkg(), 1, "1", null);
		assertEquals(LicenseToolkit.VERSION_UPDATE, acquireClientAndLicenseForService(service()));
	}

	@Test
	public void paymentLookupWithoutItsRowClosesTheCursor() {
		install(160);
		// Nulling the payment provider lets the resolver's cursor set below answer that query.
		// That cursor has the fourteen payment columns and no rows.
		ShadowContentResolver.registerProviderInternal("net.peltarel.android.appstore.client.provider.PackagePayment", null);
		boolean[] closed = { false };
		shadowOf(app().getContentResolver()).setCursor(new BaseCursor() {
			@Override
			public int getColumnCount() {
				return 14;
			}

			@Override
			public int getCount() {
				return 0;
			}

			@Override
			public void close() {
				closed[0] = true;
			}
		});
		assertEquals(LicenseToolkit.LICENSE_INVALID, acquireClientAndLicenseForService(service()));
		// The cursor has to be closed on the no-row path as well.
		assertTrue(closed[0]);
	}

	@Test
	public void doActionNotifiesClientProblemsAndOpensLicenseManager() {
		Service service = service();
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence appName = app().getPackageManager().getApplicationLabel(app().getApplicationInfo());
		// With no client, doAction posts a notification. Its ticker and title fill the app name
		// into bundle patterns, and its content intent opens the download page.
		LicenseToolkit.doAction(service);
		Notification notification = shadowOf(manager).getNotification(2147482647);
		assertEquals(MessageFormat.format(res.getString("SERVICE_NOTI_TICK_CLIENT_NOT_FOUND"), appName),
				notification.tickerText.toString());
		assertEquals(MessageFormat.format(res.getString("SERVICE_NOTI_TITLE_CLIENT_NOT_FOUND"), appName),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(DOWNLOAD_URL, shadowOf(notification.contentIntent).getSavedIntent().getDataString());

		install(159);
		LicenseToolkit.doAction(service);
		notification = shadowOf(manager).getNotification(2147482647);
		assertEquals(MessageFormat.format(res.getString("SERVICE_NOTI_TITLE_CLIENT_MUST_UPDATE"), appName),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The must-update notice reuses the same notification id, so it replaces the first and
		// only one remains.
		assertEquals(1, shadowOf(manager).size());

		install(160);
		LicenseToolkit.doAction(service);
		Intent intent = started();
		assertEquals("net.smart.appstore.client.LICENSE", intent.getAction());
		assertEquals(pkg(), intent.getStringExtra("package"));
		// A service has no task of its own, so the license manager is started with the new-task
		// flag.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
