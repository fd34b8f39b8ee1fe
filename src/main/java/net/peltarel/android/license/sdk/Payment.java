/*
 * Collects products for one purchase request and hands them to the store client. getInstance
 * validates the arguments and client support. addProduct and addProducts fill an insertion-ordered
 * set that drops any product whose id is already present. requestPurchase snapshots that set and
 * sends it as parallel string arrays in an Intent. The add and purchase paths synchronize on the
 * set itself.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.LinkedHashSet;

final class Payment implements Serializable {
	
	private static final long serialVersionUID = 2462911646689358208L;
	
	private String storeName;
	private String paymentId;
	private String dMd5;
	
	private Activity act;
	/**
	 * Kept in insertion order; duplicates are decided by Product.equals, that is by id alone.
	 */
	private LinkedHashSet<Product> products;
	
	public static final int RETURN_FORWARD_TO_PURCHASE = 1;
	public static final int RETURN_NO_CLIENT = 2;
	public static final int RETURN_UNSUPPORTED = 3;
	
	private Payment(Activity activity, String storeName, String paymentId, String dMd5) {
		this.act = activity;
		this.paymentId = paymentId;
		this.storeName = storeName;
		this.dMd5 = dMd5;
		this.products = new LinkedHashSet<Product>();
	}
	
	/**
	 * Throws UnsupportedException when ClientUtils reports no support for 11. Throws
	 * IllegalArgumentException for a null activity or a blank storeName, paymentId or dMd5.
	 */
	public static Payment getInstance(Activity activity, String storeName, String paymentId, String dMd5) 
			throws UnsupportedException {
		if (!ClientUtils.isSupport(11, activity)) {
			throw new UnsupportedException(11);
		}
		if (activity == null)
			throw new IllegalArgumentException("Activity is null.");
		if (Utils.isBlankString(storeName))
			throw new IllegalArgumentException("StoreName is blank.");
		if (Utils.isBlankString(paymentId))
			throw new IllegalArgumentException("PaymentId is blank.");
		if (Utils.isBlankString(dMd5))
			throw new IllegalArgumentException("dMd5 is blank.");
		
		return new Payment(activity, storeName, paymentId, dMd5);
	}
	
	/**
	 * Returns 1 when the product was new, and 0 for null or for an id already present.
	 */
	public int addProduct(Product product) {
		if (product == null)
			return 0;
		synchronized(products) {
			return products.add(product) ? 1 : 0;
		}
	}
	
	/**
	 * Returns how many entries were new. For example, ids a, b, a give 2, and a later call with a
	 * gives 0.
	 */
	public int addProducts(Product[] products) {
		if (products == null || products.length == 0)
			return 0;
		int insertCount = 0;
		int length = products.length;
		synchronized(this.products) {
			for (int i=0; i<length; i++) {
				if (this.products.add(products[i]))
					insertCount++;
			}
		}
		return insertCount;
	}
	
	/**
	 * Returns RETURN_NO_CLIENT or RETURN_UNSUPPORTED when the client is missing or unsupported,
	 * and -1 when no products were added. Otherwise starts the client's purchase activity and
	 * returns RETURN_FORWARD_TO_PURCHASE.
	 */
	public int requestPurchase() {
		if (!ClientUtils.isClientInstalled(act))
			return RETURN_NO_CLIENT;
		if (!ClientUtils.isSupport(11, act)) 
			return RETURN_UNSUPPORTED;
		Product[] productA = null;
		int size = 0;
		// The set is copied under the lock, so additions from other threads cannot change the size
		// the arrays are built with.
		synchronized (products) {
			size = products.size();
			if (size == 0)
				return -1;
			productA = products.toArray(new Product[size]);
		}
		// Position i in each of the four arrays describes the same product, in the order products
		// were first added. pdesc entries may be null.
		String[] pid = new String[size];
		String[] pname = new String[size];
		String[] pqty = new String[size];
		String[] pdesc = new String[size];
		for (int i=0; i<size; i++) {
			Product p = productA[i];
			pid[i] = p.getId();
			pname[i] = p.getName();
			pqty[i] = p.getQuantity();
			pdesc[i] = p.getDescription();
		}
		Intent intent = new Intent("net.smart.appstore.client.action.SERVER_PROD_PURCHASE");
		intent.putExtra("sdkVer", SDK.VERSION);
		intent.putExtra("pkgId", act.getPackageName());
		intent.putExtra("paymentId", paymentId);
		intent.putExtra("storeName", storeName);
		intent.putExtra("dMd5", dMd5);
		intent.putExtra("pid", pid);
		intent.putExtra("pname", pname);
		intent.putExtra("pqty", pqty);
		intent.putExtra("pdesc", pdesc);
		act.startActivity(intent);
		return RETURN_FORWARD_TO_PURCHASE;
	}
	
	public Product[] getProducts() {
		return products.toArray(new Product[products.size()]);
	}

	public int getProductSize() {
		return products.size();
	}

	public String getStoreName() {
		return storeName;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public String getdMd5() {
		return dMd5;
	}
	
}
