package net.peltarel.android.license.sdk;

/**
 * No valid license was found for this application.
 */
public class InvalidLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(String message) {
		super(message);
	}
}
