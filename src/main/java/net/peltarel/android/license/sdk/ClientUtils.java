/*
 * Wraps every interaction with the store client app. It uses package-manager lookups for the
 * client's presence, version and label, and content-provider queries for feature support and for
 * the device and user identifiers that licenses are bound to. It also provides the prompt and
 * intent that send the user to download the client. Every provider query passes the SDK version
 * string as its only selection argument and closes its cursor in a finally block. AppSelfPurchase
 * calls isClientInstalled and isSupport before any license query, and calls the identifier getters
 * when matching a license.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ResourceBundle;

/**
 * 跟客戶端有關的資訊。
 * 
 */
public final class ClientUtils
{
    /**
     * Package name used for every package-manager lookup; the provider authority strings repeat it
     * literally.
     */
    static final String CLIENT_PKG_NAME = "net.smart.appstore.client";

    /**
     * Feature codes accepted by isSupport. Each maps to a provider path segment, and any other
     * value is reported as unsupported.
     */
    public static final int SUPPORT_APP_SELF_PURCHASE = 10;

    public static final int SUPPORT_SERVER_PORDUCT_PURCHASE = 11;

    public static boolean isClientInstalled(Context ctx)
    {
        PackageManager pm = ctx.getPackageManager();
        try
        {
            // Only existence matters: the returned PackageInfo is discarded, and a
            // NameNotFoundException means not installed.
            pm.getPackageInfo(CLIENT_PKG_NAME, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * 檢查客戶端是否支援某功能。
     * 
     * @param supportId
     *            功能代號。見常數欄位。
     * @param ctx
     *            {@link Context}。
     * @return {@code true} 如果支援這個功能。
     */
    public static final boolean isSupport(int supportId, Context ctx)
    {
        PackageManager pm = ctx.getPackageManager();
        int versionCode;
        try
        {
            PackageInfo pi = pm.getPackageInfo(CLIENT_PKG_NAME,
                    PackageManager.GET_ACTIVITIES);
            versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }

        // 客戶端 VersionCode 160 起才支援此查詢
        if (versionCode < 160)
            return false;

        String support = null;
        // For example, SUPPORT_APP_SELF_PURCHASE (10) queries the Support/AppSelfPurchase path,
        // and an unknown code such as 12 returns false before any query.
        switch (supportId)
        {
            case SUPPORT_APP_SELF_PURCHASE:
                support = "AppSelfPurchase";
                break;
            case SUPPORT_SERVER_PORDUCT_PURCHASE:
                support = "ServerProductPurchase";
                break;
            default:
                return false;
        }
        Uri uri = Uri.parse("content://" + "net.smart.appstore.client"
                + ".provider.SdkProvider/Support/" + support);

        Cursor cur = ctx.getContentResolver().query(uri, null, null,
                new String[]
                { "2.3.0" }, null);
        if (cur == null)
            return false;
        try
        {
            // Only the first row is read. Its first column equal to 1 means supported and any
            // other value means unsupported; a read failure is logged and treated as unsupported.
            if (cur.moveToNext())
            {
                try
                {
                    return (cur.getInt(0) == 1);
                }
                catch (Exception e)
                {
                    Logger.loge("ClientUtils.isSupport(" + supportId + ")", e);
                }
            }
        }
        finally
        {
            cur.close();
        }
        // Reached for an empty cursor or a failed read.
        return false;
    }

    /**
     * Package-private prompt used by AppSelfPurchase; update selects the upgrade text instead of
     * the install text. Continue dismisses the dialog and opens the download page, while Cancel,
     * back or an outside touch only dismiss it. An Activity is required because the AlertDialog
     * must attach to its window.
     */
    static void downloadClient(Activity activity, boolean update)
    {
        ResourceBundle res = ResourceFactory.getResourceBundle();
        final String btnNO = res.getString("Btn.cancel");
        final String btnOK = res.getString("Btn.continue");
        String title = res.getString("Msg.downloadClient");
        String msg = update ? res.getString("AppSelfPurchase.clientNeedUpgrade")
                : res.getString("AppSelfPurchase.clientNeedInstall");

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnOK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        // Resolves to the public single-argument overload, which opens the
                        // download page.
                        downloadClient(activity);
                    }
                })
                .setNegativeButton(btnNO, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 開啟商店客戶端下載頁。
     */
    public static final void downloadClient(Context ctx)
    {
        Uri uri = Uri.parse("http://download.example/appserver/storeclient.apk");
        Intent it = new Intent("android.intent.action.VIEW", uri);
        // The new-task flag lets this be called from any Context, not only from an Activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
    }

    /**
     * 取得客戶端的 Label 值。
     * 
     * @param ctx
     *            {@link Context}。
     * @return Label 值，若找不到客戶端，則回傳資源 {@code Client.label} 的值。
     */
    public static final String getClientAppLabel(Context ctx)
    {
        PackageManager pm = ctx.getPackageManager();
        try
        {
            // When the client package is unknown, the method falls back to the bundled
            // Client.label resource instead of failing.
            ApplicationInfo ai = pm.getApplicationInfo(CLIENT_PKG_NAME,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            CharSequence appName = ai.loadLabel(pm);
            return appName.toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            ResourceBundle res = ResourceFactory.getResourceBundle();
            return res.getString("Client.label");
        }
    }

    static String getIMEI(Context ctx)
    {
        // Returns the first column of the first row; a null cursor or a cursor with no rows gives
        // "0", matching the placeholder License uses for a null IMEI.
        Uri uri = Uri.parse("content://net.smart.appstore.client"
                + ".provider.SdkProvider/IMEI");
        Cursor cur = ctx.getContentResolver().query(uri, null, null,
                new String[]
                { "2.3.0" }, null);
        if (cur == null)
            return "0";
        try
        {
            if (!cur.moveToNext())
                return "0";
            return cur.getString(0);
        }
        finally
        {
            cur.close();
        }
    }

    static String getICCID(Context ctx)
    {
        // Same pattern as getIMEI, with "0" as the fallback for a null cursor or no rows.
        Uri uri = Uri.parse("content://net.smart.appstore.client"
                + ".provider.SdkProvider/ICCID");
        Cursor cur = ctx.getContentResolver().query(uri, null, null,
                new String[]
                { "2.3.0" }, null);
        if (cur == null)
            return "0";
        try
        {
            if (!cur.moveToNext())
                return "0";
            return cur.getString(0);
        }
        finally
        {
            cur.close();
        }
    }

    static String getUserId(Context ctx)
    {
        // Unlike the IMEI and ICCID getters, this one falls back to an empty string.
        Uri uri = Uri.parse("content://net.smart.appstore.client"
                + ".provider.SdkProvider/UserId");
        Cursor cur = ctx.getContentResolver().query(uri, null, null,
                new String[]
                { "2.3.0" }, null);
        if (cur == null)
            return "";
        try
        {
            if (!cur.moveToNext())
                return "";
            return cur.getString(0);
        }
        finally
        {
            cur.close();
        }
    }
}
