/*
 * Stand-in for the store client app (net.smart.appstore.client), which cannot be had here. It is no
 * part of the SDK: it builds with the SDK's tests and example only, under Robolectric, and answers
 * the SDK's queries from what its caller stored. It stands in for the license server too, and that
 * part always refuses: it serves no license row.
 */
package net.smart.appstore.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public final class StoreClientStub extends ContentProvider {

	public static final String PACKAGE = "net.smart.appstore.client";

	/** Every authority that the SDK queries. */
	private static final String AUTHORITIES = "net.peltarel.android.license.provider;"
			+ PACKAGE + ".provider.SdkProvider;"
			+ "net.peltarel.android.appstore.client.provider.DeviceInfo;"
			+ "net.peltarel.android.appstore.client.provider.SdkProcess;"
			+ "net.peltarel.android.appstore.client.provider.LoginCheckProvider;"
			+ "net.peltarel.android.appstore.client.provider.PackagePayment;"
			+ "net.peltarel.android.appstore.client.provider.SdkAppTerminatNotification;"
			+ "net.peltarel.android.appstore.client.provider.Behavior";

	/** Features marked supported, by the name that ends their Support/ path. */
	public static final Set<String> supported = new HashSet<String>();

	/** The IMEI, ICCID and UserId values, by the name that ends their path. */
	public static final Map<String, String> deviceIds = new HashMap<String, String>();

	/** The (name, value) rows of the device info provider. */
	public static final Map<String, String> deviceInfos = new LinkedHashMap<String, String>();

	/** Packages whose SDK processing the client cancelled. */
	public static final Set<String> cancelled = new HashSet<String>();

	/** The values inserted into the behavior provider. */
	public static final List<ContentValues> behaviors = new ArrayList<ContentValues>();

	private static final Map<String, Object[]> payments = new HashMap<String, Object[]>();

	/**
	 * Puts the client into the package manager with the given version code and label, registers
	 * its providers and forgets all that was stored before.
	 */
	public static void install(Context context, int versionCode, String label) {
		supported.clear();
		deviceIds.clear();
		deviceInfos.clear();
		cancelled.clear();
		behaviors.clear();
		payments.clear();
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(info);
		ProviderInfo provider = new ProviderInfo();
		provider.authority = AUTHORITIES;
		Robolectric.buildContentProvider(StoreClientStub.class).create(provider);
	}

	/**
	 * Stores the package's payment row. It is a billing stand-in: the pay status stays unpaid (0).
	 */
	public static void storePayment(String packageName, int version, String priceType, String vlogId) {
		payments.put(packageName, new Object[] { packageName, null, null, null, null, null, null,
				priceType, version, null, 0, null, null, vlogId });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String path = uri.getPath();
		String name = uri.getLastPathSegment();
		String packageName = selectionArgs == null ? null : selectionArgs[0];
		MatrixCursor cursor;
		if (path.equals("/license") || path.equals("/AppSelfPurchaseLicense")) {
			// the license server's stand-in: it holds no signed license
			return new MatrixCursor(new String[] { "data", "sign" });
		} else if (path.startsWith("/Support/")) {
			cursor = new MatrixCursor(new String[] { "support" });
			cursor.addRow(new Object[] { supported.contains(name) ? 1 : 0 });
		} else if (path.equals("/IMEI") || path.equals("/ICCID") || path.equals("/UserId")) {
			cursor = new MatrixCursor(new String[] { name });
			if (deviceIds.containsKey(name))
				cursor.addRow(new Object[] { deviceIds.get(name) });
		} else if (path.equals("/device_infos")) {
			cursor = new MatrixCursor(new String[] { "name", "value" });
			for (Map.Entry<String, String> entry : deviceInfos.entrySet())
				cursor.addRow(new Object[] { entry.getKey(), entry.getValue() });
		} else if (path.equals("/Processes")) {
			cursor = new MatrixCursor(new String[] { "sdk_cancel" });
			cursor.addRow(new Object[] { cancelled.contains(packageName) ? 1 : 0 });
		} else if (path.equals("/LoginCheckProvider")) {
			// a sign-in stand-in: nobody is signed in
			cursor = new MatrixCursor(new String[] { "login" });
			cursor.addRow(new Object[] { "false" });
		} else if (path.equals("/PackagePayment")) {
			cursor = new MatrixCursor(new String[] { "pkgid", "pkgtitle", "iconurl", "provider",
					"rank", "price", "currency", "pricetype", "version", "mypricetype", "paystatus",
					"monthlyenddate", "myprice", "vlogid" });
			if (payments.containsKey(packageName))
				cursor.addRow(payments.get(packageName));
		} else if (path.equals("/Notis")) {
			// the client has shown no termination notice
			cursor = new MatrixCursor(new String[] { "package_name" });
		} else {
			return null;
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		behaviors.add(values);
		return uri;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
