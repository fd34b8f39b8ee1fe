/*
 * Loads this app's payment record from the store client's PackagePayment provider and answers
 * whether the user should be told about payment. createInstance queries with the installed version
 * code and a first-time marker. It accepts only a single row of 14 columns and hands the cursor to
 * the constructor, which copies the columns and closes it. The marker combines a value in the
 * "aquire_license" preferences with the static memoryFlag. Together they let the provider tell a
 * never-successful run from the first call in a new process and from later calls.
 */
package net.peltarel.android.license.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

final class PaymentInfo {

	private static final Uri PKG_PAYMENT_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.PackagePayment/PackagePayment");

	private static final String SP_PAYMENTINFO_FIRST_TIME = "payment_info_first_time";

	/**
	 * Non-null until the first createInstance call that sees a stored "0" or succeeds with "1".
	 * Being static, it returns to non-null only when the class is loaded again in a new process.
	 */
	private static Object memoryFlag = SP_PAYMENTINFO_FIRST_TIME;

	private String vlogId;

	private String pkgid;

	private String pkgtitle;

	private String iconurl;

	private String provider;

	private String rank;

	private String price;

	private String currency;

	private String pricetype;

	private int version;

	private String myPriceType;

	private String myPrice;

	private int myVersion;

	private int paystatus;

	private String monthlyEnddate;

	/**
	 * Returns null when the provider yields no cursor, or anything other than exactly one row of
	 * 14 columns. Throws NameNotFoundException if this package cannot be looked up.
	 */
	static final PaymentInfo createInstance(Context context)
			throws PackageManager.NameNotFoundException {

		String packageName = context.getPackageName();

		int currentVersion = 0;

		PackageInfo currentPackageInfo = context.getPackageManager()
				.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

		currentVersion = currentPackageInfo.versionCode;

		// system preference
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"aquire_license", Context.MODE_PRIVATE);

		// "1" means no successful load has ever been stored. On a fresh install the first call
		// sends "1", and once it succeeds, later calls in that process send "0".
		String firstTime = sharedPreferences.getString(SP_PAYMENTINFO_FIRST_TIME, "1");

		// A stored "0" seen for the first time in this process is sent once as "2". For example,
		// after a restart the first call sends "2" and the next sends "0".
		if (memoryFlag != null && "0".equals(firstTime)) {

			firstTime = "2";

			memoryFlag = null;

		}

		ContentResolver contentResolver = context.getContentResolver();

		String dolog = "y";

		// The package name, version code, log flag, first-time marker and SDK.VERSION are all
		// passed as selection arguments.
		Cursor cur = contentResolver.query(PKG_PAYMENT_CONTENT_URI, null,
				"packageName=? and version=? and log=?", new String[] {
						packageName, String.valueOf(currentVersion), dolog,
						firstTime, SDK.VERSION }, null);

		if (cur == null) {

			return null;

		}

		int columnCount = cur.getColumnCount();

		if (columnCount != 14 || cur.getCount() != 1) {

			cur.close();

			return null;

		}

		// "0" is stored only after a row of the right shape has arrived, so a failed first load is
		// sent again with "1" next time.
		if ("1".equals(firstTime)) {

			memoryFlag = null;

			SharedPreferences.Editor edit = sharedPreferences.edit();

			edit.putString(SP_PAYMENTINFO_FIRST_TIME, "0");

			edit.commit();
		}

		return new PaymentInfo(cur, currentVersion);

	}

	/**
	 * Copies the columns by position, so the provider's column order is the contract. The cursor
	 * is closed here and must not be used afterwards.
	 */
	private PaymentInfo(Cursor cur, int currentVersion) {

		cur.moveToFirst();

		this.setPkgid(cur.getString(0));

		this.setPkgtitle(cur.getString(1));

		this.setIconurl(cur.getString(2));

		this.setProvider(cur.getString(3));

		this.setRank(cur.getString(4));

		this.setPrice(cur.getString(5));

		this.setCurrency(cur.getString(6));

		this.setPricetype(cur.getString(7));

		this.setVersion(cur.getInt(8));

		this.setMyPriceType(cur.getString(9));

		this.setPaystatus(cur.getInt(10));

		this.setMonthlyEnddate(cur.getString(11));

		this.setMyPrice(cur.getString(12));

		this.setVlogId(cur.getString(13));

		// myVersion is the installed version code, while version comes from the provider's row.
		this.setMyVersion(currentVersion);

		try {

			cur.close();

		} catch (Exception e) {

		}
	}

	/**
	 * Returns true when pricetype parses to 1 or 2, and false for any other number. A null or
	 * non-numeric pricetype makes parseInt throw NumberFormatException.
	 */
	boolean needNotifyPayment() {

		int pType = Integer.parseInt(pricetype);

		int mType = 0;

		if (pType == 0) {

			return false;

		} else if (pType != 1 && pType != 2) {

			return false;
		}

		if (mType != pType) {

			return true;
		}

		if (paystatus != 1 && paystatus != 2) {

			return true;
		}

		return false;

	}

	String getVlogId() {
		return vlogId;
	}

	void setVlogId(String vlogId) {
		this.vlogId = vlogId;
	}

	String getPkgid() {
		return pkgid;
	}

	void setPkgid(String pkgid) {
		this.pkgid = pkgid;
	}

	String getPkgtitle() {
		return pkgtitle;
	}

	void setPkgtitle(String pkgtitle) {
		this.pkgtitle = pkgtitle;
	}

	String getIconurl() {
		return iconurl;
	}

	void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	String getProvider() {
		return provider;
	}

	void setProvider(String provider) {
		this.provider = provider;
	}

	String getRank() {
		return rank;
	}

	void setRank(String rank) {
		this.rank = rank;
	}

	String getPrice() {
		return price;
	}

	void setPrice(String price) {
		this.price = price;
	}

	String getCurrency() {
		return currency;
	}

	void setCurrency(String currency) {
		this.currency = currency;
	}

	String getPricetype() {
		return pricetype;
	}

	void setPricetype(String pricetype) {
		this.pricetype = pricetype;
	}

	String getMyPriceType() {
		return myPriceType;
	}

	void setMyPriceType(String myPriceType) {
		this.myPriceType = myPriceType;
	}

	String getMyPrice() {
		return myPrice;
	}

	void setMyPrice(String myPrice) {
		this.myPrice = myPrice;
	}

	void setMyVersion(int myVersion) {
		this.myVersion = myVersion;
	}

	int getMyVersion() {
		return myVersion;
	}

	void setVersion(int version) {
		this.version = version;
	}

	int getVersion() {
		return version;
	}

	void setPaystatus(int paystatus) {
		this.paystatus = paystatus;
	}

	int getPaystatus() {
		return paystatus;
	}

	void setMonthlyEnddate(String monthlyEnddate) {
		this.monthlyEnddate = monthlyEnddate;
	}

	String getMonthlyEnddate() {
		return monthlyEnddate;
	}

}
