/*
 * Checks the SDK's client queries against the store client stub: device info rows, feature
 * support, the download page and the client's label. Support needs an installed client of version
 * 160 or more and the feature marked; device info stays empty until install registers the
 * providers.
 */
package net.peltarel.android.license.sdk;

import android.content.Intent;

import net.smart.appstore.client.StoreClientStub;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClientInfoTest extends SdkTestSupport {

	@Test
	public void deviceInfoComesFromClientRows() {
		// Before install no provider answers, so both ids come back null and nothing throws.
		DeviceInfo none = LicenseToolkit.getDeviceInfo(app());
		assertNull(none.getUserId());
		assertNull(none.getUid());
		install(160);
		StoreClientStub.deviceInfos.put("userid", "user1");
		StoreClientStub.deviceInfos.put("uid", "42");
		// The later uppercase UID row does not replace the 42 taken from the uid row.
		StoreClientStub.deviceInfos.put("UID", "43");
		DeviceInfo info = LicenseToolkit.getDeviceInfo(app());
		assertEquals("user1", info.getUserId());
		assertEquals("42", info.getUid());
	}

	@Test
	public void supportNeedsInstalledClientFrom160AndAKnownMarkedFeature() {
		assertFalse(ClientUtils.isClientInstalled(app()));
		assertFalse(ClientUtils.isSupport(ClientUtils.SUPPORT_APP_SELF_PURCHASE, app()));
		install(159);
		StoreClientStub.supported.add("AppSelfPurchase");
		assertTrue(ClientUtils.isClientInstalled(app()));
		assertFalse(ClientUtils.isSupport(ClientUtils.SUPPORT_APP_SELF_PURCHASE, app()));
		install(160);
		StoreClientStub.supported.add("AppSelfPurchase");
		assertTrue(ClientUtils.isSupport(ClientUtils.SUPPORT_APP_SELF_PURCHASE, app()));
		// Only the marked feature counts, and an id such as 12 reads as unsupported instead of
		// throwing.
		assertFalse(ClientUtils.isSupport(ClientUtils.SUPPORT_SERVER_PORDUCT_PURCHASE, app()));
		assertFalse(ClientUtils.isSupport(12, app()));
	}

	@Test
	public void downloadClientOpensDownloadPageInNewTask() {
		ClientUtils.downloadClient(app());
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://download.example/appserver/storeclient.apk", intent.getDataString());
		// The new-task flag lets the page start from the application context, which has no task of
		// its own.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void clientLabelFallsBackToBundle() {
		// Without the client the label comes from the bundle's Client.label entry; once installed
		// it is the label install gave the package.
		assertEquals(res.getString("Client.label"), ClientUtils.getClientAppLabel(app()));
		install(160);
		assertEquals("Store", ClientUtils.getClientAppLabel(app()));
		assertEquals("Store", LicenseToolkit.getClientAppTitle(app()));
		assertTrue(LicenseToolkit.isClientPkgname("net.smart.appstore.client"));
		assertFalse(LicenseToolkit.isClientPkgname(pkg()));
	}
}
