package net.peltarel.android.license.sdk;

/**
 * The store client is not installed, so its license provider cannot be reached.
 */
public class StoreClientNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public StoreClientNotFoundException(String message) {
		super(message);
	}
}
