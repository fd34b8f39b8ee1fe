/*
 * Exercises the purchase entry points, AppSelfPurchase, ServerProductPurchase and Payment, against
 * the states the store client stub can take. Each flow first needs an installed client, then the
 * needed feature marked as supported, and only then starts the client's purchase screen with ids
 * as extras. The variants named requestClient... also show a download dialog when a check fails.
 * Results are compared with each class's RETURN_ constants.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import net.smart.appstore.client.StoreClientStub;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PurchaseTest extends SdkTestSupport {

	/**
	 * The purchase dialogs draw their texts from other bundle keys than the license dialogs do.
	 */
	private void assertDownloadDialog(String messageKey) {
		assertDialog("Msg.downloadClient", messageKey, "Btn.continue", "Btn.cancel");
	}

	@Test
	public void appSelfPurchaseFollowsClientState() {
		// A null context is refused before any client lookup.
		assertThrows(IllegalArgumentException.class, () -> AppSelfPurchase.getInstance(null));
		Activity activity = activity();
		AppSelfPurchase purchase = AppSelfPurchase.getInstance(activity);
		// Without the client the plain request returns RETURN_NO_CLIENT and shows nothing, while
		// the requestClient variant also offers the download page.
		assertEquals(AppSelfPurchase.RETURN_NO_CLIENT, purchase.requestPurchaseLicense(activity, "p1"));
		assertNull(dialog());
		assertEquals(AppSelfPurchase.RETURN_NO_CLIENT, purchase.requestClientAndPurchaseLicense(activity, "p1"));
		assertDownloadDialog("AppSelfPurchase.clientNeedInstall");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://download.example/appserver/storeclient.apk", started().getDataString());

		// An installed client without the AppSelfPurchase mark gives RETURN_UNSUPPORTED and an
		// upgrade dialog, and no purchase screen starts.
		install(160);
		assertEquals(AppSelfPurchase.RETURN_UNSUPPORTED, purchase.requestPurchaseLicense("p1"));
		assertEquals(AppSelfPurchase.RETURN_UNSUPPORTED, purchase.requestClientAndPurchaseLicense(activity, "p1"));
		assertDownloadDialog("AppSelfPurchase.clientNeedUpgrade");
		assertNull(started());
	}

	@Test
	public void appSelfPurchaseStartsClientPurchaseWithoutLicense() {
		install(160);
		StoreClientStub.supported.add("AppSelfPurchase");
		Activity activity = activity();
		// The stub serves no license row, so no purchase license is held and the request goes on
		// to the client.
		assertFalse(AppSelfPurchase.getInstance(activity).hasPurchaseLicense("p1"));
		assertEquals(AppSelfPurchase.RETURN_FORWARD_TO_PURCHASE,
				AppSelfPurchase.getInstance(app()).requestPurchaseLicense(activity, "p1"));
		Intent intent = started();
		assertEquals("net.smart.appstore.client.action.APP_SELF_PURCHASE", intent.getAction());
		assertEquals(SDK.VERSION, intent.getStringExtra("SdkVer"));
		assertEquals(pkg(), intent.getStringExtra("PkgId"));
		assertEquals("p1", intent.getStringExtra("PurchaseId"));
		// When an activity is passed, the purchase intent needs no new task. The one-argument
		// request on an application-context instance adds the flag.
		assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals(AppSelfPurchase.RETURN_FORWARD_TO_PURCHASE,
				AppSelfPurchase.getInstance(app()).requestPurchaseLicense("p2"));
		assertTrue((started().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void serverProductPaymentChecksArgumentsAndClient() {
		Activity activity = activity();
		// A blank store name, or a payment id with a hyphen such as ab-12, throws before any
		// client check.
		assertThrows(IllegalArgumentException.class,
				() -> ServerProductPurchase.requestPayment(activity, " ", "ab12", "md5"));
		assertThrows(IllegalArgumentException.class,
				() -> ServerProductPurchase.requestPayment(activity, "store", "ab-12", "md5"));
		assertEquals(ServerProductPurchase.RETURN_NO_CLIENT,
				ServerProductPurchase.requestClientAndPayment(activity, "store", "ab12", "md5"));
		assertDownloadDialog("AppSelfPurchase.clientNeedInstall");
		install(160);
		assertEquals(ServerProductPurchase.RETURN_UNSUPPORTED,
				ServerProductPurchase.requestClientAndPayment(activity, "store", "ab12", "md5"));
		assertDownloadDialog("AppSelfPurchase.clientNeedUpgrade");
		assertNull(started());

		// Once ServerProductPurchase is marked the payment goes through, and its extra names are
		// lower camel case, unlike AppSelfPurchase's.
		StoreClientStub.supported.add("ServerProductPurchase");
		assertEquals(ServerProductPurchase.RETURN_FORWARD_TO_PURCHASE,
				ServerProductPurchase.requestClientAndPayment(activity, "store", "ab12", "md5"));
		Intent intent = started();
		assertEquals("net.smart.appstore.client.action.SERVER_PROD_PURCHASE", intent.getAction());
		assertEquals(SDK.VERSION, intent.getStringExtra("sdkVer"));
		assertEquals(pkg(), intent.getStringExtra("pkgId"));
		assertEquals("ab12", intent.getStringExtra("paymentId"));
		assertEquals("store", intent.getStringExtra("storeName"));
		assertEquals("md5", intent.getStringExtra("dMd5"));
	}

	@Test
	public void paymentSendsDistinctProductsInOrder() throws Exception {
		Activity activity = activity();
		install(160);
		// getInstance itself throws while the feature is unmarked, so a Payment is only built for
		// a client that supports it.
		assertThrows(UnsupportedException.class, () -> Payment.getInstance(activity, "store", "pay1", "md5"));
		StoreClientStub.supported.add("ServerProductPurchase");
		Payment payment = Payment.getInstance(activity, "store", "pay1", "md5");
		// With no products added, requestPurchase returns -1.
		assertEquals(-1, payment.requestPurchase());
		// Products are keyed by id and the first one is kept: the second b is dropped, so 2 are
		// added, and a later a adds 0. The arrays keep insertion order, b then a.
		assertEquals(2, payment.addProducts(new Product[] { new Product("b", "Bee", "2"),
				new Product("a", "Ant", "ants", "1"), new Product("b", "Bug", "3") }));
		assertEquals(0, payment.addProduct(new Product("a", "Ape", "1")));
		assertEquals(Payment.RETURN_FORWARD_TO_PURCHASE, payment.requestPurchase());
		Intent intent = started();
		assertEquals("net.smart.appstore.client.action.SERVER_PROD_PURCHASE", intent.getAction());
		assertEquals("pay1", intent.getStringExtra("paymentId"));
		assertArrayEquals(new String[] { "b", "a" }, intent.getStringArrayExtra("pid"));
		assertArrayEquals(new String[] { "Bee", "Ant" }, intent.getStringArrayExtra("pname"));
		assertArrayEquals(new String[] { "2", "1" }, intent.getStringArrayExtra("pqty"));
		// The three-argument Product has no description, which arrives as null in pdesc.
		assertArrayEquals(new String[] { null, "ants" }, intent.getStringArrayExtra("pdesc"));
	}
}
