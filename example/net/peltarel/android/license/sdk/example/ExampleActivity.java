package net.peltarel.android.license.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import net.peltarel.android.license.sdk.LicenseToolkit;

/**
 * An app's main screen: it checks the store client and its license before anything else.
 */
public class ExampleActivity extends Activity {

	boolean licensed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		licensed = LicenseToolkit.acquireClientAndLicense(this, LicenseToolkit.BLOCK_MODE);
	}
}
