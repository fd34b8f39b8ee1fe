/*
 * Checks and reads license data for the SDK. verifyLicenseSignature runs a DSA verification of raw
 * data bytes against a signature. It uses the public key that getPublicKey rebuilds from an
 * embedded Base64 X.509 string. parseLicense turns license XML into a License through a SAX
 * handler. Neither method throws: failures are logged through Logger and reported as false or
 * null, so callers must check the result.
 */
package net.peltarel.android.license.sdk;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import biz.source_code.base64Coder.Base64Coder;

final class LicenseTool {

	/**
	 * Returns true only when the signature matches dataBytes under the embedded key. Every
	 * exception, including one caused by a null key from getPublicKey, is logged and becomes
	 * false.
	 */
	static boolean verifyLicenseSignature(byte[] signatureBytes, byte[] dataBytes) {

		try {

			Signature signetcheck = Signature.getInstance("DSA");

			signetcheck.initVerify(getPublicKey());

			signetcheck.update(dataBytes);

			return signetcheck.verify(signatureBytes);

		} catch (NoSuchAlgorithmException e) {

			Logger.loge("verifyLicenseSignature", e);
		} catch (InvalidKeyException e) {

			Logger.loge("verifyLicenseSignature", e);
		} catch (SignatureException e) {

			Logger.loge("verifyLicenseSignature", e);

		} catch (Exception e) {

			Logger.loge("verifyLicenseSignature", e);
		}

		return false;
	}

	/**
	 * Decodes the embedded key text and builds a DSA PublicKey from it. Returns null, after
	 * logging, if the spec or the algorithm is rejected.
	 */
	private static PublicKey getPublicKey() {

		String PUBLIC_KEY = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAGTbwDdEu9Q10GecHCWCRyreJTvzBhF6W/RzWKG6OeRE/6Wg0apd1PDN58vNtF69n7XK2G7wTbE3w68d6xhck5h9hDkJ1gKk5kkx+8fCLZZmBfXUgo1oz8M3iYYCbAkieG4MUIxSZehFrjNljljdHrXBMdOJCgPDUzOocHy/IGgc=";

		byte[] decoded = Base64Coder.decode(PUBLIC_KEY.toCharArray());

		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decoded);

		try {

			return KeyFactory.getInstance("DSA").generatePublic(publicKeySpec);

		} catch (InvalidKeySpecException e) {

			Logger.loge("getPublicKey", e);

		} catch (NoSuchAlgorithmException e) {

			Logger.loge("getPublicKey", e);
		}

		return null;
	}

	static License parseLicense(byte[] licenseBytes) {

		SAXParserFactory factory = SAXParserFactory.newInstance();

		try {

			// do not resolve external entities in license data
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser parser = factory.newSAXParser();

			InputStream inputStream = new ByteArrayInputStream(licenseBytes);

			License.LicneseHandler handler = new License.LicneseHandler();

			// parse drives the handler's callbacks over the whole document, and the handler then
			// holds the result that getLicense returns.
			parser.parse(inputStream, handler);

			License license = handler.getLicense();

			return license;

		} catch (Throwable e) {

			Logger.loge("LicenseTool.parseLicense()", e);

			return null;
		}

	}

}
