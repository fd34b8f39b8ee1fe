/*
 * Checks whether the host app holds a valid purchase license for a given purchase id and, when it
 * does not, sends the user to the store client to buy it. Each request first checks that the
 * client is installed and new enough. It then reads signed license rows from the client's content
 * provider, verifies each signature, parses the row into a License and matches it against this
 * app's package, version and device identifiers. The Context given to getInstance is kept for all
 * checks and queries. The Context or Activity passed to a request is used only to launch the
 * client or show the download dialog.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * AppSelfPurchase。
 * 
 */
public final class AppSelfPurchase
{
    /**
     * 轉到客戶端購買。
     */
    public static final int RETURN_FORWARD_TO_PURCHASE = 1;

    /**
     * 客戶端未安裝。
     */
    public static final int RETURN_NO_CLIENT = 2;

    /**
     * 客戶端版本不支援。
     */
    public static final int RETURN_UNSUPPORTED = 3;

    /**
     * 有合法授權。
     */
    public static final int RETURN_HAS_LICENSE = 4;

    /**
     * 預設的 {@code purchaseId} 。
     */
    public static final String PURCHASE_ID_DEFAULT = "1";

    /**
     * Held for the instance's lifetime and used for every provider query and package lookup;
     * getInstance guarantees it is non-null.
     */
    private Context ctx;

    private AppSelfPurchase(Context ctx)
    {
        this.ctx = ctx;
    }

    /**
     * 建立 {@link AppSelfPurchase} 的實例。
     * 
     * @param ctx
     *            {@link Context}。
     * @return {@link AppSelfPurchase}。
     */
    public static final AppSelfPurchase getInstance(Context ctx)
    {
        if (ctx == null)
            throw new IllegalArgumentException("Context is null.");
        return new AppSelfPurchase(ctx);
    }

    /**
     * 向客戶端要求授權。
     * 
     * @param activity
     *            {@link Activity}。
     * @param purchaseId
     *            購買項目唯一識別碼。
     * @return 見常數欄位值。
     */
    public final int requestPurchaseLicense(Activity activity, String purchaseId)
    {
        if (activity == null)
            throw new IllegalArgumentException("Activity is null.");
        return _requestPurchaseLicense(activity, purchaseId);
    }

    /**
     * 向客戶端要求授權。
     * 
     * @param purchaseId
     *            購買項目唯一識別碼。
     * @return 見常數欄位值。
     */
    public final int requestPurchaseLicense(String purchaseId)
    {
        // Launches the client from the stored Context, so startClient adds the new-task flag
        // unless that Context is itself an Activity.
        return _requestPurchaseLicense(ctx, purchaseId);
    }

    /**
     * Only a FORWARD_TO_PURCHASE result leads to a license lookup. If a matching license already
     * exists, the client is not opened and HAS_LICENSE is returned; otherwise the client is
     * started and FORWARD_TO_PURCHASE is returned unchanged. NO_CLIENT and UNSUPPORTED pass
     * through with no action.
     */
    private final int _requestPurchaseLicense(Context ctx, String purchaseId)
    {
        int result = requestPurchaseLicenseResult(purchaseId);
        if (result == RETURN_FORWARD_TO_PURCHASE)
        {
            if (hasPurchaseLicense(purchaseId))
                return RETURN_HAS_LICENSE;
            startClient(ctx, purchaseId);
        }
        return result;
    }

    /**
     * 向客戶端要求授權。如果客戶端未安裝或不支援，則轉到提示畫面。
     * 
     * @param activity
     *            {@link Activity}。
     * @param purchaseId
     *            購買項目唯一識別碼。
     * @return 見常數欄位值。
     */
    public final int requestClientAndPurchaseLicense(Activity activity,
            String purchaseId)
    {
        if (activity == null)
            throw new IllegalArgumentException("Activity is null.");
        // Same flow as _requestPurchaseLicense plus a download prompt: NO_CLIENT shows the install
        // message and UNSUPPORTED shows the upgrade message, both through
        // ClientUtils.downloadClient.
        int result = requestPurchaseLicenseResult(purchaseId);
        if (RETURN_FORWARD_TO_PURCHASE == result)
        {
            if (hasPurchaseLicense(purchaseId))
                return RETURN_HAS_LICENSE;
            else
                startClient(activity, purchaseId);
        }
        else if (RETURN_NO_CLIENT == result)
            ClientUtils.downloadClient(activity, false);
        else if (RETURN_UNSUPPORTED == result)
            ClientUtils.downloadClient(activity, true);
        return result;
    }

    /**
     * Install is checked before feature support, so a missing client reports NO_CLIENT rather than
     * UNSUPPORTED.
     */
    private int requestPurchaseLicenseResult(String purchaseId)
    {
        if (!ClientUtils.isClientInstalled(ctx))
            return RETURN_NO_CLIENT;
        if (!ClientUtils.isSupport(ClientUtils.SUPPORT_APP_SELF_PURCHASE, ctx))
            return RETURN_UNSUPPORTED;
        return RETURN_FORWARD_TO_PURCHASE;
    }

    /**
     * 檢查此 {@code purchaseId} 在目前的裝置上是否有合法授權。
     * 
     * @param purchaseId
     *            購買項目唯一識別碼。
     * @return 合法授權檢查結果。
     */
    public final boolean hasPurchaseLicense(String purchaseId)
    {
        // Repeats the install and support checks, so this public method returns false instead of
        // querying the provider when called on its own without a capable client.
        if (!ClientUtils.isClientInstalled(ctx))
            return false;
        if (!ClientUtils.isSupport(ClientUtils.SUPPORT_APP_SELF_PURCHASE, ctx))
            return false;

        Cursor cur = getLicense();
        if (cur == null)
            return false;
        try
        {
            byte data[];
            byte sign[];
            // The provider may return several license rows; the first row whose signature and
            // contents match wins, and an empty cursor yields false.
            while (cur.moveToNext())
            {
                data = cur.getBlob(0);
                sign = cur.getBlob(1);
                if (isLicenseValid(data, sign, purchaseId))
                    return true;
            }
            return false;
        }
        finally
        {
            // Runs on the early true return, on the normal false return and on exceptions, so the
            // cursor is released in every case.
            cur.close();
        }
    }

    private boolean isLicenseValid(byte[] data, byte[] sign, String purchaseId)
    {
        // The signature is checked over the raw bytes before parsing, so bytes that fail
        // verification are never interpreted.
        if (!LicenseTool.verifyLicenseSignature(sign, data))
            return false;

        License license = LicenseTool.parseLicense(data);
        if (license == null)
            return false;

        String pakId = ctx.getPackageName();
        PackageInfo pi = null;
        try
        {
            // The host app's own versionCode is needed for entries that verify by version; if its
            // package cannot be resolved, the license counts as invalid.
            pi = ctx.getPackageManager().getPackageInfo(pakId,
                    PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        // Identifiers come from the client's provider. A missing IMEI or ICCID arrives as "0", the
        // same value License substitutes for a null one, and a missing user id arrives as an empty
        // string.
        String userId = ClientUtils.getUserId(ctx);
        String IMEI = ClientUtils.getIMEI(ctx);
        String ICCID = ClientUtils.getICCID(ctx);
        return license.isAppSelfPurchaseValid(pakId, userId, IMEI, ICCID,
                pi.versionCode, purchaseId);
    }

    private Cursor getLicense()
    {
        Uri uri = Uri.parse("content://" + "net.smart.appstore.client"
                + ".provider.SdkProvider/AppSelfPurchaseLicense");
        // The projection asks for the data and sign blobs, which hasPurchaseLicense reads as
        // columns 0 and 1. The selection is null and the selection arguments carry the host
        // package name and the SDK version string. A null cursor is read as no license.
        return ctx.getContentResolver().query(uri,
                new String[]
                { "data", "sign" }, null,
                new String[]
                { ctx.getPackageName(), "2.3.0" }, null);
    }

    private void startClient(Context ctx, String purchaseId)
    {
        Intent intent = new Intent("net.smart.appstore.client.action.APP_SELF_PURCHASE");
        // Starting an Activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK;
        // without it, startActivity throws.
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extras tell the client which SDK version, host package and purchase item to handle.
        intent.putExtra("SdkVer", "2.3.0");
        intent.putExtra("PkgId", ctx.getPackageName());
        intent.putExtra("PurchaseId", purchaseId);
        ctx.startActivity(intent);
    }
}
