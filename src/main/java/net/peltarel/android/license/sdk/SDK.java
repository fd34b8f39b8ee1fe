/*
 * Version constants sent to the store client and checked against its installed version.
 */
package net.peltarel.android.license.sdk;

public final class SDK {

	public static final String VERSION = "2.3.0";

	// 最低需求store client版本
	static final int STORE_CLIENT_VERSION_REQUIRED = 160;
}
