package net.peltarel.android.license.sdk;

/**
 * The store client does not support the feature with the given id.
 */
public class UnsupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedException(int supportId) {
		super("Unsupported feature: " + supportId);
	}
}
