/*
 * Decides whether the host app may run by asking a separate store client app, through content
 * providers, for signed licenses, device data and payment state, and then either lets the app go
 * on or sends the user to install the client or get a license. Activities call
 * acquireClientAndLicense, which shows dialogs and returns true only on a pass. Services and
 * widgets call getStatusForCheckLicense through wrappers that turn its status code into a
 * notification, an activity start or a click intent. Both paths keep shared state in the private
 * preferences file SHARED_PREFERENCE_NAME: a per-package retry flag, the last license-check time,
 * the last version-check time and the latest known version code.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Holds no instance state; every member is static, so all state between calls lives in the
 * client's providers and in the preferences files written here.
 */
public final class LicenseToolkit {
	
	/**
	 * 等同於 block = true
	 */
    public final static boolean BLOCK_MODE = true;  // authorization process runs in the block mode
    /**
     * 等同於 block = false
     */
	public final static boolean UNBLOCK_MODE = false; // authorization process runs in the unblock mode
	
	
	/**
	 * Intent extra key that carries sdk_version to the client, both in license-manager intents and
	 * in the app-termination notification intent.
	 */
	static final String EXTRA_SDK_VERSION  = "sdk_version";

	/**
	 * SDK version string that the client receives in the license query arguments and in the
	 * EXTRA_SDK_VERSION extra.
	 */
	private final static String sdk_version = "2.3.0";	
	
	/**
	 * 授權檔 URI
	 */
	final private static Uri LICENSE_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.license.provider/license");
	/**
	 * Provider that insertBehavior writes one usage row to after each successful check on the
	 * activity path.
	 */
	final private static Uri BEHAVIOR_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.Behavior/behaviors");
	/**
	 * Provider that getDeviceInfo reads as name/value rows; its user and SIM fields are what
	 * licenses are matched against.
	 */
	final private static Uri DEVICE_INFO_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.DeviceInfo/device_infos");
	/**
	 * 產品版的網址
	 */
	private static final String URL_DOWLOAD_CLIENT = "https://downloads.example/appserver/storeclient.apk";

	/**
	 * Client Manager Intent Action
	 */
	private static final String ACTION_LICENSE_MANAGER = "net.smart.appstore.client.LICENSE";

	/**
	 * 授權檔狀態, 代表全部通過, 可使用此應用程式
	 */
	public static final int ALL_PASS = 0;

	/**
	 * 授權檔狀態, Client 未安裝
	 */
	public static final int CLIENT_NOT_INSTALL = 1;

	/**
	 * 授權檔狀態,授權檔無效
	 */
	public static final int LICENSE_INVALID = 2;
	/**
	 * 授權檔狀態,Client 版本需更新
	 */
	public static final int CLIENT_MUST_UPDATE = 3;

	/**
	 * Status codes from 4 up are produced only by getStatusForCheckLicense, and getMatchIntent
	 * sends all four to the client's license manager.
	 */
	public static final int LOGIN_CLIENT = 4;
	public static final int VERSION_UPDATE = 5;

	/**
	 * Returned when a due payment check needs PaymentInfo but createInstance gives back null.
	 */
	public static final int NETWORK_FAIL = 6;

	/**
	 * 紀錄授權檔請求SharedPreferences
	 */
	static final String SHARED_PREFERENCE_NAME = "aquire_license";

	/**
	 * 紀錄最後連接Client更新檢查SharedPreferences
	 */
	private static final String LAST_CHECK_LICENSE_NAME = "lastLicenseCheckTime";

	/**
	 * Time of the last daily version fetch; isVersionCheckRequired writes it as soon as a fetch is
	 * due, whether or not the fetch then succeeds.
	 */
	private static final String LAST_CHECK_VERSION_NAME = "lastVersionCheckTime";

	/**
	 * Version code last reported by PaymentInfo; the service and widget path compares it with the
	 * installed version code.
	 */
	private static final String LASTEST_VERSION_NAME = "latest_version";

	/**
	 * Values of the per-package retry flag; FIRST means the next license failure opens the license
	 * manager at once, NOT_FIRST means it shows the confirm dialog first.
	 */
	private static final int FIRST_TIME_RETRIEVE_CODE = 0;
	private static final int NOT_FIRST_TIME_RETRIEVE_CODE = 1;
	/**
	 * String form of the monthly price type, compared with PaymentInfo.getPricetype(); the License
	 * objects report the same type as the int 2.
	 */
	private static final String PAYMENT_MONTHLY = "2";

	/**
	 * 取得應用程式的授權檔
	 * 
	 * @return 有效的授權檔列表
	 * @throws InvalidLicenseException
	 */
	private static List<License> getValidLicense(Context context)
			throws StoreClientNotFoundException, InvalidLicenseException {

		// 取得存放在AppStore Client的授權檔
		Cursor cur = context.getContentResolver().query(LICENSE_CONTENT_URI,
				new String[] { "data", "sign" },
				"packagename=?",
				new String[] { context.getPackageName(), sdk_version }, null);

		// A null cursor is treated as the client being absent, which callers turn into the install
		// prompt or the CLIENT_NOT_INSTALL status.
		if (cur == null) {
			// 客戶端未安裝
			throw new StoreClientNotFoundException("未安裝 FET App Client, 無法完成授權.");
		}

		// Reused below as the loop variable of the validity pass.
		License license = null;

		List<License> all = new ArrayList<License>();
		try {

			// A row whose signature does not verify, or whose data parses to null, is skipped
			// without any error, so one bad row does not hide the others.
			while (cur.moveToNext()) {
				byte[] data = cur.getBlob(0);
				byte[] sign = cur.getBlob(1);

				// The signature must verify over the raw blob before it is parsed, so tampered
				// data never reaches parseLicense.
				if (LicenseTool.verifyLicenseSignature(sign, data)) {
					// 資料未遭竄改, 讀取授權檔資料內容
					license = LicenseTool.parseLicense(data);

					if (license != null) {
						all.add(license);
					}
				}
			}

		} catch (Exception e) {
			// 解析授權檔丟出任何的錯誤, 只保留已讀取的授權檔
		} finally {
			// 一定要關閉
			cur.close();
		}

		// The first failure point means nothing verified and parsed; the second, below, means
		// licenses exist but none matches this install, and the two messages tell these cases
		// apart.
		if (all.size() == 0) {
			throw new InvalidLicenseException("目前本應用程式沒有可用的授權檔");
		}

		// Device data is read once and reused for every license in the loop.
		DeviceInfo dvcInfo = getDeviceInfo(context);

		// 版本號碼
		int version = 0;
		// The installed version code goes to the validity check, so a license can be rejected for
		// this particular app version.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionCode;
		} catch (NameNotFoundException e) {
			throw new InvalidLicenseException("NameNotFoundException");
		}

		// 檢查授權檔有效性, 不合法則不取出
		List<License> ret = new ArrayList<License>();
		for (int i = 0; i < all.size(); i++) {
			license = all.get(i);
			// License.isValid receives the package name, the user id, IMEI and ICCID from the
			// client's device provider, and the installed version code; only licenses it accepts
			// are returned.
			if (license.isValid(context.getPackageName(),
					dvcInfo.getUserId(), dvcInfo.getImei(),
					dvcInfo.getIccid(), version)) {
				ret.add(license);
			}
		}

		if (ret.size() == 0) {
			throw new InvalidLicenseException("目前本應用程式授權檔無效");
		}

		// Never empty: both empty cases throw InvalidLicenseException before this point.
		return ret;
	}

	/**
	 * 下載 Client APK
	 * 
	 * @param activity
	 *            目前的 Activity
	 * @param blockMode
	 *            運行模式
	 * @param clientStatus
	 *            Client 狀態
	 */
	private static void acquireClient(final Activity activity, final boolean blockMode, int clientStatus){
		// Messages come from the SDK's own resource bundle under the default locale, not from
		// Android resources.
		ResourceBundle resource=ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages");
		String MessageText="";
		String title=resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE");
		// Status 1 (not installed) gets the install text; any other value, such as 2 from
		// getStoreClientStatus, gets the update-required text.
		if(clientStatus == CLIENT_NOT_INSTALL){
			if (blockMode) {
				MessageText=resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_BLOCKMODE");
			}
			else {
				MessageText=resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_UNBLOCKMODE");				
			}
		}else{
			if(blockMode){
				MessageText=resource.getString("FET_ERR_STORE_CLIENT_UPDATE_REQUIRED_BLOCKMODE");				
			}else{
				MessageText=resource.getString("FET_ERR_STORE_CLIENT_UPDATE_REQUIRED_UNBLOCKMODE");				
			}
			
		}
			
		String PositiveButtonText = resource.getString("FET_BT_CONTINUE");
		// The negative label says Exit in block mode and Cancel otherwise, matching what the
		// button's listener does.
		String NegativeButtonText = blockMode?resource.getString("FET_BT_EXIT"):resource.getString("FET_BT_CANCEL");

		// 詢問使用者是否
		new AlertDialog.Builder(activity).setTitle(title).setMessage(MessageText)
				.setPositiveButton(PositiveButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 連結到網址下載
								Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
								Intent it = new Intent(Intent.ACTION_VIEW,
										uri);
								// NEW_TASK lets the download view outlive the host app, which is
								// closed right after.
								it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(it);

								// The host app closes after the download opens, in both modes, so
								// the license check runs again on the next launch.
								MiscUtilities.closeApplication(activity);
							}
						})
				.setNegativeButton(NegativeButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// In unblock mode, declining only dismisses the dialog and the app
								// keeps running.
								if (blockMode) {
									MiscUtilities.closeApplication(activity);
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				// Back or touch-outside counts as declining; without this a block-mode user could
				// dismiss the dialog and keep using the app.
				public void onCancel(DialogInterface arg0) {
					if (blockMode) {
						MiscUtilities.closeApplication(activity);
					}
				}
			}).show();
	}
	

	/**
	 * 下載 Client APK
	 * 
	 * @param activity
	 *            目前的 Activity
	 * @param blockMode
	 *            運行模式
	 */
	private static void acquireClient(final Activity activity, final boolean blockMode) {
		// Same dialog as the three-argument form, fixed to the not-installed text; used when the
		// license query returns no cursor.
		String MessageText;
		ResourceBundle resource=ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages");
		String title=resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE");
		// The block-mode text goes with the exit behaviour of the listeners below.
		if (blockMode) {
			MessageText=resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_BLOCKMODE");
		}
		else {
			MessageText=resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_UNBLOCKMODE");				
		}
			
		String PositiveButtonText = resource.getString("FET_BT_CONTINUE");
		String NegativeButtonText = blockMode?resource.getString("FET_BT_EXIT"):resource.getString("FET_BT_CANCEL");

		// 詢問使用者是否
		new AlertDialog.Builder(activity).setTitle(title).setMessage(MessageText)
				.setPositiveButton(PositiveButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 連結到網址下載
								Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
								Intent it = new Intent(Intent.ACTION_VIEW,
										uri);
								it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(it);

								MiscUtilities.closeApplication(activity);
							}
						}).setNegativeButton(NegativeButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (blockMode) {
									MiscUtilities.closeApplication(activity);
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface arg0) {
					if (blockMode) {
						MiscUtilities.closeApplication(activity);
					}
				}
			}).show();
	}
	
	/*
	 * 建立開啟 Client 授權管理畫面的 intent
	 */
	private static Intent getLicenseManagerIntent(Activity activity, String widgetCallback,PaymentInfo paymentInfo) {
		// Version stays 0 when the package lookup fails, and it is sent as a decimal string, e.g.
		// versionCode 10 becomes "10".
		int version=0;
		try{
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pi.versionCode;	
		}catch(Throwable e){
				
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_LICENSE_MANAGER);
		intent.putExtra("package", activity.getPackageName());
		// The activity title lets the license manager label which app is asking.
		intent.putExtra("title", activity.getTitle());
		intent.putExtra("version", version+"");
		intent.putExtra(EXTRA_SDK_VERSION, sdk_version);
		// vlogId is added only when payment info exists and carries one; the extra is left out
		// rather than sent as null.
		if(paymentInfo!=null){
			if(paymentInfo.getVlogId()!=null)
				intent.putExtra("vlogId", paymentInfo.getVlogId());			
		}
		// The widget callback is added only when given, so the activity overload with no callback
		// sends none.
		if(widgetCallback!=null)
			intent.putExtra("WidgetActionCallback", widgetCallback);
		return intent;
	}
	/**
	 * 取得授權檔
	 * 
	 * @param activity
	 *            目前的 Activity
	 * @param widgetCallback
	 *            widget callback
	 * @param paymentInfo
	 *            付款資訊
	 */
	private static void acquireLicense(Activity activity, String widgetCallback,PaymentInfo paymentInfo) {
		// Opens the license manager at once with no dialog; any failure, such as no activity
		// handling the action, is only logged and the caller still returns false.
		try {
			Intent intent = getLicenseManagerIntent(activity,widgetCallback,paymentInfo);
			activity.startActivity(intent);
		} catch (Throwable t) {
			Logger.loge("acquireLicense", t);
		}
	}
	

	/**
	 * 取得授權檔
	 * 
	 * @param activity
	 *            目前的 Activity
	 * @param blockMode
	 *            運行模式
	 * @param widgetCallback
	 *            widget callback
	 * @param paymentInfo
	 *            付款資訊
	 */
	private static void acquireLicense(final Activity activity, final boolean blockMode, String widgetCallback,PaymentInfo paymentInfo) {
		// Block mode forces a choice between continuing to the license manager and closing the
		// app; unblock mode lets the user decline and keep running.
		ResourceBundle resource=ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages");
		if(blockMode){
			new AlertDialog.Builder(activity).setTitle(resource.getString("FET_AQUIRE_AUTHORIZATION_TITLE"))
					.setMessage(resource.getString("FET_AQUIRE_AUTHORIZATION_CONTENT")).setPositiveButton(resource.getString("FET_BT_CONTINUE"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										// This flag goes to its own "getLicenseAgain" preferences
										// file, separate from the retry flag that
										// acquireClientAndLicense reads from
										// SHARED_PREFERENCE_NAME.
										SharedPreferences sharedPreferences = activity.getSharedPreferences("getLicenseAgain",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPreferences.edit();
										editor.putInt("getLicenseAgain", NOT_FIRST_TIME_RETRIEVE_CODE);
										editor.commit();
										Intent intent = getLicenseManagerIntent(activity, widgetCallback,paymentInfo);
										// Starting the manager does not close the host app here;
										// the license is checked again when the caller runs next.
										activity.startActivity(intent);
									} catch (Throwable t) {
										Logger.loge("acquireLicense", t);
									}
								}
							})
					.setNegativeButton(resource.getString("FET_BT_EXIT"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									SharedPreferences sharedPreferences = activity.getSharedPreferences("getLicenseAgain",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putInt("getLicenseAgain", FIRST_TIME_RETRIEVE_CODE);
									editor.commit();

									// Exiting marks the next attempt as first-time before closing
									// the app.
									MiscUtilities.closeApplication(activity);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				// Cancelling is treated like Exit, so the block-mode dialog cannot be dismissed
				// without leaving.
				public void onCancel(DialogInterface arg0) {
					SharedPreferences sharedPreferences = activity.getSharedPreferences("getLicenseAgain",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("getLicenseAgain", FIRST_TIME_RETRIEVE_CODE);
					editor.commit();

					MiscUtilities.closeApplication(activity);
				}
			}).show();
		}
		else{
			new  AlertDialog.Builder(activity)
			.setMessage(resource.getString("FET_AQUIRE_AUTHORIZATION_CONTENT"))
			.setTitle(resource.getString("FET_AQUIRE_AUTHORIZATION_TITLE"))
			.setPositiveButton(resource.getString("FET_BT_CONTINUE"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Only ActivityNotFoundException is caught here; the block-mode
							// listener above catches any Throwable.
							try {
								Intent intent = getLicenseManagerIntent(activity, widgetCallback,paymentInfo);
								activity.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Logger.loge("acquireLicense", e);
							}
						}
					}).setNegativeButton(resource.getString("FET_BT_CANCEL"),
					new DialogInterface.OnClickListener() {
						// Cancel does nothing, so the app keeps running without a license.
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).show();
		}//end else not block mode

	}

	/**
	 * Activity entry point with no widget callback.
	 */
	public static boolean acquireClientAndLicense(Activity activity,boolean blockMode) {
		return acquireClientAndLicense(activity,blockMode,null);
	}
	/**
	 * 檢查是否有AppStore Client, 且安裝有相關應用程式的授權檔.
	 * 
	 * @param activity
	 *            目前的 Activity
	 * @param blockMode
	 *            工作模式
	 * @param widgetCallback
	 *            widget callback
	 * @return 授權通過後返回 true, 否則返回 false
	 */
	public static boolean acquireClientAndLicense(final Activity activity, final boolean blockMode, String widgetCallback) {
		// A cancel reported by the SDK resets the retry flag and finishes the calling activity.
		boolean isCancel = MiscUtilities.isSdkCancel(activity);
		if (isCancel) {
			updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
			activity.finish();
			return false;
		}
		// Client statuses 1 and 2 both open the client dialog, with the install or update text;
		// any other status goes on to the license checks.
		int storeClientStatus = MiscUtilities.getStoreClientStatus(activity);
		switch (storeClientStatus) {
		case 1: // client not found
			updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
			acquireClient(activity, blockMode, storeClientStatus);
			return false;

		case 2: // client not available
			updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
			acquireClient(activity, blockMode, storeClientStatus);
			return false;

		}
		PaymentInfo paymentInfo=null;
		try {
			// A package lookup failure aborts quietly; a null PaymentInfo is allowed and switches
			// the plan decision below to the licenses' own price type.
			paymentInfo = PaymentInfo.createInstance(activity);
		} catch (NameNotFoundException e) {
			return false;
		}
		// A server version newer than the installed one, e.g. 12 against 10, opens the license
		// manager before any license is read.
		if(paymentInfo!=null && isUpdateRequired(activity, paymentInfo.getVersion())) {
			acquireLicense(activity,widgetCallback,paymentInfo);
			return false;
		}

		List<License> licenses = null;
		try {
			licenses = getValidLicense(activity);
		} catch (StoreClientNotFoundException e) {
			// A null license cursor gets the two-argument, install-only dialog even if the client
			// status check passed above.
			updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
			acquireClient(activity, blockMode);
			return false;
		} catch (InvalidLicenseException e) {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCE_NAME,
					Context.MODE_PRIVATE);
			// The per-package retry flag alternates between failures: at FIRST, the manager opens
			// directly and the flag becomes NOT_FIRST; on the next failure the confirm dialog is
			// shown and the flag returns to FIRST. So failures go direct, dialog, direct, and so
			// on.
			final int isAgain = sharedPreferences.getInt(activity.getPackageName(), FIRST_TIME_RETRIEVE_CODE);
			if (isAgain == NOT_FIRST_TIME_RETRIEVE_CODE) {
				updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
				acquireLicense(activity, blockMode, widgetCallback,paymentInfo);
			} else {
				updateRetrieveStatus(activity, NOT_FIRST_TIME_RETRIEVE_CODE);
				acquireLicense(activity, widgetCallback,paymentInfo);
			}
			return false;
		}

		// With no payment info the plan type comes from the licenses: a single license with price
		// type 2 makes the app monthly.
		if (paymentInfo == null) {
			boolean isMonthly = false;
			for (int index = 0; index < licenses.size(); index++) {
				License previous = licenses.get(index);
				int pricetype = previous.getPriceType();
				if (pricetype == 2) { // monthly
					isMonthly = true;
					break;
				}
			}
			if(!isMonthly){
				insertBehavior(activity);
				return true;
			}
		} else if(!PAYMENT_MONTHLY.equals(paymentInfo.getPricetype())) {
			// Payment info that exists and is not monthly passes at once, with no login or payment
			// check.
			insertBehavior(activity);
			return true;
		}

		// Only monthly plans get here, and they need a logged-in client user.
		boolean isLogin = MiscUtilities.isLogin(activity);
		if (!isLogin) {
			acquireLicense(activity, widgetCallback,paymentInfo);
			return false;
		}
		// This call also resets the stored check time to 0 when a check is due, so the check stays
		// due until a good pay status writes a new time below.
		boolean isCheckLicenseRequired = isLicenseCheckRequired(activity);
		if (isCheckLicenseRequired) {
		    // A monthly plan whose payment data could not be fetched cannot be verified, so the
		    // user sees a connection-failure message and the activity finishes.
		    if(paymentInfo==null){
		        ResourceBundle rs = ResourceFactory.getResourceBundle();
		        String message = rs.getString("CONNECT_TO_SERVER_FAIL");
		        String btn = rs.getString("FET_BT_CLOSE");
		        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(btn, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
		            
		        }).show();
		        return false;
		    }//end if
		    // The termination notice is sent before the pay status is judged, so it can appear
		    // even when the subscription still passes.
		    if(isAppTerminationNotification(activity,paymentInfo)){
                sendAppTerminationNotification(activity,paymentInfo);
            }
			// pay status 2 and 5 are valid subscriptions
			if (paymentInfo.getPaystatus() == 2 || paymentInfo.getPaystatus() == 5) {
				SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCE_NAME,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Writing the current time here delays the next payment check by a full day.
				editor.putLong(LAST_CHECK_LICENSE_NAME, System.currentTimeMillis());
				editor.commit();
			}else
			{
			    
				acquireLicense(activity,widgetCallback,paymentInfo);
				return false;

			}
		}	
		// Each successful pass on this path logs one usage row with the client.
		insertBehavior(activity);
		return true;
	}
	
	private final static boolean isAppTerminationNotification(Context context, PaymentInfo paymantInfo){
        // The notice applies only when version is 0 and a non-blank monthly end date exists; any
        // other case returns false before the provider is queried.
        String monthlyEnddate = paymantInfo.getMonthlyEnddate();
        int version = paymantInfo.getVersion();
        if(version!=0 || monthlyEnddate==null || monthlyEnddate.trim().length()==0){
            return false;
        }
        Uri uri = Uri.parse("content://net.peltarel.android.appstore.client.provider.SdkAppTerminatNotification/Notis");
        Cursor cur = context.getContentResolver().query(uri, null, "package_name = ?", new String[]{context.getPackageName()}, null);
        try{
                // No cursor or no row for this package means no notice is on record yet, so one
                // should be sent.
                if(cur==null || cur.getCount()==0)
                {
                        return true;
                }
                return false;
        }catch(Exception e){
        	// A failing query also gives true, so a notice is sent rather than skipped.
        	Logger.loge("ContentProvider[SdkAppTerminatNotification] Cursor: "+cur, e);
                return true;
        }finally
        {
                if(cur!=null)
                        cur.close();
        }
	}
	
    private final static void sendAppTerminationNotification(Context context, PaymentInfo paymantInfo){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike the dialogs, the bundle here follows the device's current configuration locale.
        ResourceBundle resource=ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages",context.getResources().getConfiguration().locale);
        int icon = android.R.drawable.stat_notify_error; // icon from resources
        String tickerText=resource.getString("APP_TERMINATION_NOTI_TICK"); 
        String titleText=resource.getString("APP_TERMINATION_NOTI_TITLE"); 
        String contentText=resource.getString("APP_TERMINATION_NOTI_CONTEXT"); 
        
        CharSequence appName = getAppName(context);
        // MessageFormat fills the ticker and title placeholders with the app label, and the body
        // with the monthly end date.
        tickerText = java.text.MessageFormat.format(tickerText, appName);
        titleText = java.text.MessageFormat.format(titleText, appName);
        contentText = java.text.MessageFormat.format(contentText, paymantInfo.getMonthlyEnddate());
        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        // The tap opens a named activity inside the client package, passing this app's package,
        // label and end date.
        notificationIntent.setClassName("net.smart.appstore.client", "net.smart.appstore.client.sdk.AppTerminatNotificationActivity");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("pkgname", context.getPackageName());
        notificationIntent.putExtra("appName", appName);
        notificationIntent.putExtra("endDate", paymantInfo.getMonthlyEnddate());
        notificationIntent.putExtra(EXTRA_SDK_VERSION, sdk_version);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, titleText, contentText, contentIntent);
        // Fixed id distinct from the one in doAction, so the two notifications do not replace each
        // other, but a repeat of this notice replaces the earlier one.
        notificationManager.notify(2147482646, notification);
     }
	
	

	/**
	 * 檢查 Service 的授權狀態.
	 * 
	 * @param service
	 * @return 授權檔狀態
	 */
	public static int acquireClientAndLicenseForService(Service service) {
		// A null service fails the instanceof test and gets UnsupportedOperationException.
		final boolean someType = service instanceof Service;
		if (!someType) {
			throw new UnsupportedOperationException();
		}
		long start =System.currentTimeMillis();
		// The status comes from the shared non-interactive check; no dialog is possible from a
		// service.
		int ret = getStatusForCheckLicense(service);
		long end = System.currentTimeMillis();
		return ret;
	}

	/**
	 * 若尚未取得授權, 會有相關授權的機制.
	 * 
	 * @param service
	 */
	public static void doAction(Service service) {
		// A null service fails the instanceof test and returns quietly, unlike
		// acquireClientAndLicenseForService.
		final boolean someType = service instanceof Service;
		if (!someType) {
			return;
		}

		int result = getStatusForCheckLicense(service);
		// Client problems become a notification that opens the client download, since a service
		// should not push an activity over the user for them.
		if (result == CLIENT_NOT_INSTALL || result == CLIENT_MUST_UPDATE) {
			NotificationManager notificationManager = (NotificationManager) service
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			ResourceBundle resource=ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages",service.getResources().getConfiguration().locale);
			int icon = android.R.drawable.stat_notify_error; // icon from
																// resources
			String tickerText = null;
			String contentTitle = null;
			String contentText = null;
			if (result == CLIENT_NOT_INSTALL) {
				tickerText = resource.getString("SERVICE_NOTI_TICK_CLIENT_NOT_FOUND");
				contentTitle = resource.getString("SERVICE_NOTI_TITLE_CLIENT_NOT_FOUND");
				contentText = resource.getString("SERVICE_NOTI_CONTENT_CLIENT_NOT_FOUND");
			} else{
				tickerText = resource.getString("SERVICE_NOTI_TICK_CLIENT_MUST_UPDATE");
				contentTitle = resource.getString("SERVICE_NOTI_TITLE_CLIENT_MUST_UPDATE");
				contentText = resource.getString("SERVICE_NOTI_CONTENT_CLIENT_MUST_UPDATE");
			}
			CharSequence appName = getAppName(service);
			// Only ticker and title take the app name; contentText is used as stored.
			tickerText = java.text.MessageFormat.format(tickerText, appName);
			contentTitle = java.text.MessageFormat.format(contentTitle, appName);
			
			Notification notification = new Notification(icon, tickerText,System.currentTimeMillis());
			Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(service, contentTitle,
					contentText, contentIntent);
			// Fixed id, so later client-problem notices replace this one instead of stacking.
			notificationManager.notify(2147482647, notification);

		} else {
			// Other failing statuses open the license manager straight away; ALL_PASS maps to null
			// and nothing starts.
			Intent intent = getMatchIntent(service, result);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(intent);
			}
		}
	}

	/**
	 * If the context is a Activity instence or a Service instence, please use
     * acquireClientAndLicenseForService api.
     * <p>If the context is referred to the Activity, the UnsupportedOperationException
     * will be thrown.
	 * 
	 * @param context
	 * @return 授權檔狀態
	 */
	public static int acquireClientAndLicenseForWidget(Context context) {
		// Plain contexts only, such as those of app widget providers; activities and services must
		// use their own entry points.
		final boolean someType = (context instanceof Activity || context instanceof Service);
		if (someType) {
			throw new UnsupportedOperationException();
		}

		return getStatusForCheckLicense(context);
	}

	/**
	 * If the context is a Activity instence or a Service instence, please use
	 * acquireClientAndLicenseForService api.
	 * <p>
	 * If the context is referred to the Activity, the
	 * UnsupportedOperationException will be thrown.
	 * 
	 * @param context
	 * @param views
	 * @param viewId
	 * @param callback
	 */
	public static void bindAction(Context context, RemoteViews views,
			int viewId, String callback) {
		// Same context rule as acquireClientAndLicenseForWidget.
		final boolean someType = (context instanceof Activity || context instanceof Service);
		if (someType) {
			throw new UnsupportedOperationException();
		}

		int result = getStatusForCheckLicense(context);
		// On ALL_PASS the intent is null and the view's click action is left as it was.
		Intent intent = getMatchIntent(context, result);

		if (intent != null) {
			intent.putExtra("WidgetActionCallback", callback);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the
			// newest status and callback extra take effect.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(viewId, pendingIntent);
		}
	}

	private static Intent getMatchIntent(Context context, int status) {
		Intent intent = null;
		switch (status) {
		// Both client problems lead to the same download page.
		case CLIENT_NOT_INSTALL:
		case CLIENT_MUST_UPDATE:
			// 連結到網址下載
			Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;

		case LOGIN_CLIENT:
		case LICENSE_INVALID:
		case VERSION_UPDATE:
		case NETWORK_FAIL:
			// Version stays 0 if the package lookup fails, and is sent as a string, as in
			// getLicenseManagerIntent.
			int version = 0;
			String pkgname = context.getPackageName();
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						pkgname, 0);
				version = pi.versionCode;
			} catch (Throwable t) {

			}

			intent = new Intent();
			intent.setAction(ACTION_LICENSE_MANAGER);
			intent.putExtra("package", pkgname);
			intent.putExtra("version", version + "");
			intent.putExtra(LicenseToolkit.EXTRA_SDK_VERSION, LicenseToolkit.sdk_version);
			break;

		// Unknown codes also fall here and produce no intent.
		case ALL_PASS:
		default:
			break;
		}

		return intent;
	}

	/**
	 * 檢查是否有AppStore Client, 且安裝有相關應用程式的授權檔.
	 * 
	 * @param context
	 *            目前的 Context
	 * @return 授權檔狀態
	 */
	private static int getStatusForCheckLicense(Context context) {
		// Status 1 maps to CLIENT_NOT_INSTALL and status 2 to CLIENT_MUST_UPDATE; other values
		// continue.
		int storeClientStatus = MiscUtilities.getStoreClientStatus(context);
		PaymentInfo paymentInfo=null;
		switch (storeClientStatus) {
		case 1: // client not found
			return CLIENT_NOT_INSTALL;

		case 2: // client not available
			return CLIENT_MUST_UPDATE;
		}
		// PaymentInfo is fetched at most once per day here; on other calls it stays null and the
		// plan type is taken from the licenses.
		boolean isVersionCheckRequired = isVersionCheckRequired(context);
		if(isVersionCheckRequired){
			try {
				paymentInfo = PaymentInfo.createInstance(context);
			} catch (NameNotFoundException e) {
				return LICENSE_INVALID;
			}
			if(paymentInfo!=null){
				// Caches the server's version so calls between daily fetches can still report
				// VERSION_UPDATE.
				saveVersionCode(context, paymentInfo);
			}	           
		}
		// Compares against the cached version; with the default 0, no update is reported for any
		// non-negative installed version code.
		int versionCode = getVersionCode(context);
		boolean isVersionUpdate = isUpdateRequired(context, versionCode);
		if(isVersionUpdate){
			return VERSION_UPDATE;
		}
		// 檢查所有指定要檢查的pkg
		List<License> licenses = null;
		try {
			long beforeTime = System.currentTimeMillis();
			licenses = getValidLicense(context);
		} catch (StoreClientNotFoundException e) {
			return CLIENT_NOT_INSTALL;
		} catch (InvalidLicenseException e) {
			return LICENSE_INVALID;
		}

		// Same plan rule as the activity path: no payment info means monthly only when a license
		// has price type 2.
		if (paymentInfo == null) {
			boolean isMonthly = false;
			for (int index = 0; index < licenses.size(); index++) {
				License previous = licenses.get(index);
				int pricetype = previous.getPriceType();
				if (pricetype == 2) { // monthly
					isMonthly = true;
					break;
				}
			}
			if(!isMonthly){
				return ALL_PASS;
			}
		} else if(!PAYMENT_MONTHLY.equals(paymentInfo.getPricetype())) {
			
			return ALL_PASS;
		}
		

		// Monthly plans need a logged-in client user; otherwise the caller is sent to the license
		// manager.
		boolean isLogin = MiscUtilities.isLogin(context);
		if (!isLogin) {
			return LOGIN_CLIENT;
		}
		boolean isCheckLicenseRequired = isLicenseCheckRequired(context);
		if (isCheckLicenseRequired) {
			// Payment info is fetched here only if the daily version fetch did not already load it
			// on this call.
			if(paymentInfo == null){
				try {
					paymentInfo = PaymentInfo.createInstance(context);
				} catch (NameNotFoundException e1) {
					return LICENSE_INVALID;
				}
				if(paymentInfo==null){
					return NETWORK_FAIL;
				}
			}//end if(paymentInfo == null)
			//check sub-app termination
	        if(isAppTerminationNotification(context,paymentInfo)){
	            sendAppTerminationNotification(context,paymentInfo);	        
	        }//end if(isAppTerminationNotification(context,paymentInfo))
			// pay status 2 and 5 are valid subscriptions
			if (paymentInfo.getPaystatus() == 2 || paymentInfo.getPaystatus() == 5) {
				SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putLong(LAST_CHECK_LICENSE_NAME, System.currentTimeMillis());
				editor.commit();
			}else
			{
				// Any other pay status fails; the check time stays 0, so the next call checks
				// again.
				return LICENSE_INVALID;
			}
		}		
		return ALL_PASS;
	}

	public static final DeviceInfo getDeviceInfo(Context ctx) {
		// The cursor goes straight to DeviceInfo.getInstance, which builds the result from its
		// name/value rows.
		Cursor c = ctx.getContentResolver().query(DEVICE_INFO_CONTENT_URI,
				new String[] { "name", "value" }, null, null,
				null);

		return DeviceInfo.getInstance(c);
	}

	public static final boolean isClientPkgname(String pkgname) {
		// Exact, case-sensitive match against the client's package name.
		return "net.smart.appstore.client".equals(pkgname);
	}

	public static final String getClientAppTitle(Context ctx) {
		return ClientUtils.getClientAppLabel(ctx);
	}

	/**
	 * Writes the retry flag under this app's package name, the key acquireClientAndLicense reads
	 * back.
	 */
	private static void updateRetrieveStatus(Context context, int status) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(context.getPackageName(), status);
		editor.commit();
	}

	private static boolean isLicenseCheckRequired(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		long currentTime = System.currentTimeMillis();
		// A missing entry reads as 0, so the first call always finds a check due.
		long lastCheckTime = sharedPreferences.getLong(LAST_CHECK_LICENSE_NAME, 0);
		// One day in milliseconds, 86,400,000.
		final long DAY = 24 * 60 * 60 * 1000;
		// Math.abs makes a clock moved back by more than a day count as due too, e.g. last check
		// 1,000,000,000 ms and now 900,000,000 ms.
		boolean isCheckLicenseRequired = Math.abs(currentTime - lastCheckTime) > DAY;
		if (isCheckLicenseRequired) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// 重置最後檢查時間
			editor.putLong(LAST_CHECK_LICENSE_NAME, 0);
			editor.commit();
			return true;
		}
		return false;
	}

	private static boolean isVersionCheckRequired(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		long currentTime = System.currentTimeMillis();
		long lastCheckTime = sharedPreferences.getLong(LAST_CHECK_VERSION_NAME, 0);
		final long DAY = 24 * 60 * 60 * 1000;
		boolean isCheckLicenseRequired = Math.abs(currentTime - lastCheckTime) > DAY;
		if (isCheckLicenseRequired) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Unlike the license check, the time is stored as soon as the check is due, so a
			// failed fetch is not retried until a day later.
			editor.putLong(LAST_CHECK_VERSION_NAME, currentTime);
			editor.commit();
			return true;
		}
		return false;
	}

	private static void saveVersionCode(Context context, PaymentInfo paymentInfo) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		int new_version = 0;
		// A null PaymentInfo stores 0, which getVersionCode then reports as no update.
		if (paymentInfo != null) {
			new_version = paymentInfo.getVersion();
		}
		editor.putInt(LASTEST_VERSION_NAME, new_version);
		editor.commit();
	}

	private static int getVersionCode(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(LASTEST_VERSION_NAME, 0);
	}

	/**
	 * True only when the given version is strictly newer, e.g. 12 against installed 10; equal or
	 * older versions, and a failed package lookup, give false.
	 */
	private static boolean isUpdateRequired(Context context, int latestVersion) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (latestVersion <= pi.versionCode) {
				return false;
			}
		} catch (NameNotFoundException e1) {
			return false;
		}
		return true;
	}

    private final static CharSequence getAppName(Context context){
    	// Falls back to the package name when no label can be read.
    	CharSequence appName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try
        {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = pm.getApplicationLabel(appInfo);
        }
        catch (NameNotFoundException e)
        {
        }
        return appName;
    }
    
	private static void insertBehavior(Context context){
		// 將本應用程式的使用紀錄寫入 Client 的 Behavior provider
		ContentValues values = new ContentValues();
		String packageName = context.getPackageName();
		values.put("PackageName", packageName);
		try {
			// If the version lookup fails, the row is inserted without a VERSION value.
			values.put("VERSION", context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionCode);
		} catch (Throwable e) {

		}
		// The insert result is ignored, so a missing provider does not change the outcome of the
		// check.
		context.getContentResolver().insert(BEHAVIOR_CONTENT_URI, values);
	}
	
}//end class
