package net.peltarel.android.license.sdk.example;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import net.smart.appstore.client.StoreClientStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the example: Robolectric plays the phone, with the store client's stand-in
 * installed and no license. It starts ExampleActivity twice and prints what the SDK did. It is run
 * by a JUnit runner, as Robolectric needs one, but it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() {
		StoreClientStub.install(RuntimeEnvironment.getApplication(), 160, "Store Client");
		for (int start = 1; start <= 2; start++) {
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			System.out.println("Start " + start + ": acquireClientAndLicense returned " + activity.licensed);
			Intent started = shadowOf(activity).getNextStartedActivity();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (started != null) {
				System.out.println("  started screen: " + started.getAction() + " " + started.getExtras());
			} else if (dialog != null && dialog.isShowing()) {
				System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
						+ " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
						+ dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
				dialog.dismiss();
			}
		}
	}
}
