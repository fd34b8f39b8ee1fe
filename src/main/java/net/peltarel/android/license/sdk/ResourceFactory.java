/*
 * Looks up the SDK's message bundle by its fixed base name on each call.
 */
package net.peltarel.android.license.sdk;

import java.util.ResourceBundle;

final class ResourceFactory {

	/**
	 * The SDK's message bundle.
	 */
	static ResourceBundle getResourceBundle() {
		return ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages");
	}
}
