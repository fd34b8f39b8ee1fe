/*
 * Gives each test Robolectric's application, a fresh activity or service, and helpers that read
 * the latest AlertDialog and take the next started intent. install replaces the store client
 * stub's package and providers and clears its stored state, so tests call it before filling that
 * state.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ResourceBundle;

import net.smart.appstore.client.StoreClientStub;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the SDK's tests share: the app under Robolectric, the store client's stand-in, the SDK's
 * dialogs and the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

	/**
	 * The download page that the license dialogs and the service notification are expected to
	 * open.
	 */
	static final String DOWNLOAD_URL = "https://downloads.example/appserver/storeclient.apk";

	/**
	 * A service that binds to nothing, built so the SDK gets a Service as its context.
	 */
	public static class TestService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/**
	 * Loaded through the SDK's own factory, so expected texts come from the bundle the SDK shows.
	 */
	final ResourceBundle res = ResourceFactory.getResourceBundle();

	Application app() {
		return RuntimeEnvironment.getApplication();
	}

	String pkg() {
		return app().getPackageName();
	}

	void install(int versionCode) {
		StoreClientStub.install(app(), versionCode, "Store");
	}

	/** The license provider answers with a null cursor. */
	void dropLicenseProvider() {
		// Call this after install, which registers the stub under every authority again.
		ShadowContentResolver.registerProviderInternal("net.peltarel.android.license.provider", null);
	}

	Activity activity() {
		// setup takes the activity through create, start and resume, so dialogs can be shown on
		// it.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	Service service() {
		return Robolectric.buildService(TestService.class).create().get();
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Checks the latest dialog's title and message keys and its button texts. */
	void assertDialog(String titleKey, String messageKey, String positiveKey, String negativeKey) {
		AlertDialog dialog = dialog();
		assertEquals(res.getString(titleKey), shadowOf(dialog).getTitle());
		assertEquals(res.getString(messageKey), shadowOf(dialog).getMessage());
		assertEquals(res.getString(positiveKey), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(res.getString(negativeKey), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	void click(int button) {
		dialog().getButton(button).performClick();
		// Idling the main looper runs the work posted by the click, such as a started screen or a
		// finish, before the asserts.
		ShadowLooper.idleMainLooper();
	}

	Intent started() {
		// Each call takes the next intent off the queue and returns null when none is left, so a
		// second call cannot see the same start.
		return shadowOf(app()).getNextStartedActivity();
	}
}
