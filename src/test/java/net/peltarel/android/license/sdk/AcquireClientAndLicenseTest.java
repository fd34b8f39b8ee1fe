/*
 * Drives acquireClientAndLicense on a bare Robolectric activity through several client states: no
 * client, a client below version 160, a cancelled SDK process, a newer app version on offer, no
 * license, and a missing license provider. Each test sets the store client stub's state through
 * install first, because install clears the cancelled set and payment rows. It then calls the
 * method and reads the dialog or screen it left behind. In each asserted case the method returns
 * false, since the stub serves no license row.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import net.smart.appstore.client.StoreClientStub;

import org.junit.Test;

import static net.peltarel.android.license.sdk.LicenseToolkit.BLOCK_MODE;
import static net.peltarel.android.license.sdk.LicenseToolkit.UNBLOCK_MODE;
import static net.peltarel.android.license.sdk.LicenseToolkit.acquireClientAndLicense;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AcquireClientAndLicenseTest extends SdkTestSupport {

	@Test
	public void missingClientDialogContinueOpensDownloadPageAndFinishes() {
		Activity activity = activity();
		// In block mode the missing-client dialog's negative button reads exit, not cancel.
		assertFalse(acquireClientAndLicense(activity, BLOCK_MODE));
		assertDialog("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE", "FET_ERR_STORE_CLIENT_NOT_FOUND_BLOCKMODE",
				"FET_BT_CONTINUE", "FET_BT_EXIT");
		// The click only posts the work, and the helper idles the looper so the download screen
		// and the finish have both happened before the asserts.
		click(AlertDialog.BUTTON_POSITIVE);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(DOWNLOAD_URL, intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingClientDialogExitFinishesOnlyInBlockMode() {
		Activity activity = activity();
		// In unblock mode the message key and the negative button text both change, and pressing
		// that button leaves the activity running.
		assertFalse(acquireClientAndLicense(activity, UNBLOCK_MODE));
		assertDialog("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE", "FET_ERR_STORE_CLIENT_NOT_FOUND_UNBLOCKMODE",
				"FET_BT_CONTINUE", "FET_BT_CANCEL");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		// The same activity is asked again in block mode, and now its exit button finishes it, so
		// the mode decides finishing.
		acquireClientAndLicense(activity, BLOCK_MODE);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oldClientShowsUpdateRequiredDialog() {
		// Version code 159 counts as installed but too old, so the dialog keeps the not-found
		// title and switches to the update-required message.
		install(159);
		assertFalse(acquireClientAndLicense(activity(), BLOCK_MODE));
		assertDialog("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE", "FET_ERR_STORE_CLIENT_UPDATE_REQUIRED_BLOCKMODE",
				"FET_BT_CONTINUE", "FET_BT_EXIT");
	}

	@Test
	public void cancelledSdkFinishesActivity() {
		install(160);
		// The cancelled set is filled after install, which clears it. A cancelled package finishes
		// the activity with no dialog and no started screen.
		StoreClientStub.cancelled.add(pkg());
		Activity activity = activity();
		assertFalse(acquireClientAndLicense(activity, BLOCK_MODE));
		assertTrue(activity.isFinishing());
		assertNull(dialog());
		assertNull(started());
	}

	@Test
	public void newerAppVersionOpensLicenseManager() {
		install(160);
		// A payment row for version 1 beats the app's own version, sent as "0". Its vlog id and
		// the callback given as third argument travel as extras to the license manager.
		StoreClientStub.storePayment(pkg(), 1, "1", "log7");
		Activity activity = activity();
		assertFalse(acquireClientAndLicense(activity, BLOCK_MODE, "widget.CALLBACK"));
		Intent intent = started();
		assertEquals("net.smart.appstore.client.LICENSE", intent.getAction());
		assertEquals(pkg(), intent.getStringExtra("package"));
		assertEquals(activity.getTitle(), intent.getCharSequenceExtra("title"));
		assertEquals("0", intent.getStringExtra("version"));
		assertEquals(SDK.VERSION, intent.getStringExtra("sdk_version"));
		assertEquals("log7", intent.getStringExtra("vlogId"));
		assertEquals("widget.CALLBACK", intent.getStringExtra("WidgetActionCallback"));
	}

	@Test
	public void noLicenseAlternatesLicenseManagerAndAuthorizationDialog() {
		install(160);
		Activity activity = activity();
		// Calls alternate: the first opens the license manager directly, the second shows the
		// authorization dialog, and that dialog's continue button opens it. The same alternation
		// holds in unblock mode, where the negative button reads cancel.
		assertFalse(acquireClientAndLicense(activity, BLOCK_MODE));
		assertEquals("net.smart.appstore.client.LICENSE", started().getAction());
		assertNull(dialog());

		assertFalse(acquireClientAndLicense(activity, BLOCK_MODE));
		assertNull(started());
		assertDialog("FET_AQUIRE_AUTHORIZATION_TITLE", "FET_AQUIRE_AUTHORIZATION_CONTENT", "FET_BT_CONTINUE",
				"FET_BT_EXIT");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("net.smart.appstore.client.LICENSE", started().getAction());
		assertFalse(activity.isFinishing());

		assertFalse(acquireClientAndLicense(activity, UNBLOCK_MODE));
		assertEquals("net.smart.appstore.client.LICENSE", started().getAction());
		acquireClientAndLicense(activity, UNBLOCK_MODE);
		assertDialog("FET_AQUIRE_AUTHORIZATION_TITLE", "FET_AQUIRE_AUTHORIZATION_CONTENT", "FET_BT_CONTINUE",
				"FET_BT_CANCEL");
		// No behavior rows were inserted into the client along the way.
		assertTrue(StoreClientStub.behaviors.isEmpty());
	}

	@Test
	public void missingLicenseProviderShowsClientDialog() {
		install(160);
		// With the license provider answering a null cursor, the SDK shows the same dialog as for
		// an absent client.
		dropLicenseProvider();
		assertFalse(acquireClientAndLicense(activity(), UNBLOCK_MODE));
		assertDialog("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE", "FET_ERR_STORE_CLIENT_NOT_FOUND_UNBLOCKMODE",
				"FET_BT_CONTINUE", "FET_BT_CANCEL");
	}
}
