package net.peltarel.android.license.sdk;

final class Utils {

	/**
	 * True for null or for a string of white space only.
	 */
	static boolean isBlankString(String s) {
		return s == null || s.trim().length() == 0;
	}
}
