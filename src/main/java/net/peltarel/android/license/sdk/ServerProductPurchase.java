/*
 * Validates a server product purchase request, optionally makes sure the client app is installed
 * and recent enough, then starts the client's purchase screen through an implicit intent. Both
 * public methods delegate to one private routine and differ only in the boolean that enables the
 * client checks. The routine returns one of the three RETURN_ codes so callers know which path was
 * taken.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * 通过客户端发起服务器商品购买请求.
 */
public final class ServerProductPurchase {
    /**
     * 已启动客户端的购买页面.
     */
    public static final int RETURN_FORWARD_TO_PURCHASE = 1;
    /**
     * 客户端未安装,已发起客户端下载.
     */
    public static final int RETURN_NO_CLIENT = 2;
    /**
     * 客户端版本不支持该功能,已发起客户端更新下载.
     */
    public static final int RETURN_UNSUPPORTED = 3;
    
    /**
	 * 发起购买请求,不检查客户端是否已安装或支持该功能.
	 * @param act 当前activity启动对象.
     * @param storeName 商店名称
     * @param paymentId 计费ID
     * @param dMd5 校验值
	 * @return 请参考{@link #RETURN_FORWARD_TO_PURCHASE}以获取返回值.
	 */
    public static final int requestPayment(Activity act,String storeName, String paymentId, String dMd5) {
        // Passing false means the client checks never change the outcome, so the only result is
        // RETURN_FORWARD_TO_PURCHASE or an exception.
        return _requestClientAndPayment(act, storeName, paymentId, dMd5, false);
    }
    /**
	 * 发起购买请求,客户端未安装或不支持该功能时先发起客户端下载.
     * @param act 当前activity启动对象.
     * @param storeName 商店名称
     * @param paymentId 计费ID
     * @param dMd5 校验值
	 * @return 请参考{@link #RETURN_FORWARD_TO_PURCHASE}, {@link #RETURN_NO_CLIENT}, {@link #RETURN_UNSUPPORTED}以获取返回值.
	 */
    public static final int requestClientAndPayment(Activity act,String storeName,
    		String paymentId, String dMd5){
        // Passing true lets the client checks return early with RETURN_NO_CLIENT or
        // RETURN_UNSUPPORTED instead of launching.
        return _requestClientAndPayment(act, storeName, paymentId, dMd5, true);
    }
    
	private static final int _requestClientAndPayment(final Activity act,final String storeName,
			final String paymentId, final String dMd5, final boolean client) {
        // Every argument is checked before any client query or launch, so invalid input throws
        // IllegalArgumentException without side effects.
        if(act == null){
            throw new IllegalArgumentException("Activity is null.");
        }
        if(Utils.isBlankString(storeName)){
            throw new IllegalArgumentException("StoreName is blank.");
         }
        if(Utils.isBlankString(paymentId)){
            throw new IllegalArgumentException("PaymentId is blank.");
        }
        if(Utils.isBlankString(dMd5)){
            throw new IllegalArgumentException("dMd5 is blank.");
        }
        // Only 1 to 64 ASCII letters or digits are accepted; for example "abc123" passes, while
        // "abc-1" or a 65-character id throws.
        if(!paymentId.matches("[0-9a-zA-Z]{1,64}")){
            throw new IllegalArgumentException("PaymentId("+paymentId+") is illegal.");
        }
        // The install check runs before the support check, so a missing client returns
        // RETURN_NO_CLIENT and never reaches isSupport.
        if(!ClientUtils.isClientInstalled(act)&&client){
        	ClientUtils.downloadClient(act, false);
            return RETURN_NO_CLIENT;
        }
		if(!ClientUtils.isSupport(11, act)&&client){
			ClientUtils.downloadClient(act, true);
			return RETURN_UNSUPPORTED;
		}
        // The extras carry the caller's own package name alongside the validated values.
        Intent intent = new Intent("net.smart.appstore.client.action.SERVER_PROD_PURCHASE");
        intent.putExtra("sdkVer", "2.3.0");
        intent.putExtra("pkgId", act.getPackageName());
        intent.putExtra("paymentId", paymentId);
        intent.putExtra("storeName", storeName);
        intent.putExtra("dMd5", dMd5);
        act.startActivity(intent);
        return RETURN_FORWARD_TO_PURCHASE;
	}
}
