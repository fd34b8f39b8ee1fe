/*
 * Tests the license parser and its validity rules directly, wrapping XML fragments into a license
 * for package app at version 3. Dates are written in the zone the license names, so day bounds are
 * checked in that zone and not the machine's. The helpers return fragments only, and parse adds
 * the surrounding license element.
 */
package net.peltarel.android.license.sdk;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The license rules, from behind the signature check: no license here is signed.
 */
public class LicenseRulesTest extends SdkTestSupport {

	/**
	 * At UTC+14 this zone's date is ahead of most machines' for much of the day, so a day counted
	 * in the wrong zone changes the result.
	 */
	private static final String FAR_EAST = "Pacific/Kiritimati";

	private static License parse(String body) {
		// Each isValid call below either matches this package id and version or deliberately
		// misses one of them.
		return LicenseTool.parseLicense(("<license><appPackageId>app</appPackageId><version>3</version>" + body
				+ "</license>").getBytes(StandardCharsets.UTF_8));
	}

	/** The day, offset by whole days from today, in the given time zone. */
	private static String day(String timeZone, int offset) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		// The offset is multiplied by a long day of 86400000 ms, so large offsets cannot overflow
		// int; for example, offset -1 gives yesterday's date in that zone.
		return format.format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	private static String duration(String start, String end) {
		// A null bound leaves its tag out, so the range is open on that side.
		return (start == null ? "" : "<durationStart>" + start + "</durationStart>")
				+ (end == null ? "" : "<durationEnd>" + end + "</durationEnd>");
	}

	private static String entry(String identity, String body) {
		return "<appSelfPurchase><identify>" + identity + "</identify>" + body + "</appSelfPurchase>";
	}

	private static String expiry(String exp) {
		// Expiry entries carry their own timezone tag, named differently from the license-level tz
		// tag.
		return "<verifyByExp>1</verifyByExp><exp>" + exp + "</exp><timezone>" + FAR_EAST + "</timezone>";
	}

	@Test
	public void signatureMustMatchData() {
		byte[] data = "<license/>".getBytes(StandardCharsets.UTF_8);
		// Neither an arbitrary byte array nor the data reused as its own signature verifies.
		assertFalse(LicenseTool.verifyLicenseSignature(new byte[] { 0x30, 6, 2, 1, 1, 2, 1, 1 }, data));
		assertFalse(LicenseTool.verifyLicenseSignature(data, data));
	}

	@Test
	public void malformedXmlGivesNull() {
		// The version tag is never closed, so parsing fails and returns null instead of throwing.
		assertNull(LicenseTool.parseLicense("<license><version>3</license>".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void licenseNeedsPackageVersionAndDaysInclusiveInItsTimezone() {
		String tz = "<tz>" + FAR_EAST + "</tz>";
		String today = day(FAR_EAST, 0);
		License license = parse(tz + duration(today, today));
		// A range that starts and ends today is valid, so both bounds are inclusive.
		assertTrue(license.isValid("app", "", null, null, 3));
		assertFalse(license.isValid("other", "", null, null, 3));
		// A different package, or a request for version 4 against the license's 3, fails.
		assertFalse(license.isValid("app", "", null, null, 4));
		// A start tomorrow or an end yesterday, both counted in that zone, puts today outside the
		// range.
		assertFalse(parse(tz + duration(day(FAR_EAST, 1), null)).isValid("app", "", null, null, 3));
		assertFalse(parse(tz + duration(null, day(FAR_EAST, -1))).isValid("app", "", null, null, 3));
	}

	@Test
	public void licenseWithoutTimezoneCountsDaysInTaipei() {
		String today = day("Asia/Taipei", 0);
		// With no tz tag the days are counted in Asia/Taipei, so today and yesterday are taken
		// there.
		assertTrue(parse(duration(today, today)).isValid("app", "", null, null, 3));
		assertFalse(parse(duration(null, day("Asia/Taipei", -1))).isValid("app", "", null, null, 3));
	}

	@Test
	public void licensedByFlagsBindUserImeiAndImsi() {
		License license = parse("<userId>u1</userId><IMEI>0</IMEI><IMSI>c1</IMSI><licensedByUser>true</licensedByUser>"
				+ "<licensedByIMEI>true</licensedByIMEI><licensedByIMSI>true</licensedByIMSI>");
		// Each licensedBy flag binds one field: the user must be u1 and the IMSI c1. Against IMEI
		// 0, a null IMEI passes but 5 fails.
		assertTrue(license.isValid("app", "u1", null, "c1", 3));
		assertFalse(license.isValid("app", "u2", null, "c1", 3));
		assertFalse(license.isValid("app", "u1", "5", "c1", 3));
		assertFalse(license.isValid("app", "u1", null, "c2", 3));
		// Without the flags the same mismatched ids are not checked at all.
		assertTrue(parse("<userId>u1</userId><IMEI>0</IMEI>").isValid("app", "u2", "5", "c2", 3));
	}

	@Test
	public void appSelfPurchaseEntryPassesEveryCheckItAsksFor() {
		License license = parse("<userId>u1</userId><IMEI>i1</IMEI><IMSI>c1</IMSI>"
				+ entry("p1", "<verifyByUserId>1</verifyByUserId><verifyByIMEI>1</verifyByIMEI>"
						+ "<verifyByICCID>1</verifyByICCID><verifyByVersion>1</verifyByVersion>")
				+ entry("p2", expiry(day(FAR_EAST, -1))) + entry("p2", expiry(day(FAR_EAST, 0)))
				+ entry("p3", expiry(day(FAR_EAST, -1))) + entry("p4", "<verifyByExp>1</verifyByExp>"));
		// p1 checks user, IMEI, ICCID and version, and its ICCID check compares the IMSI argument
		// with the IMSI tag, so changing any one argument fails.
		assertTrue(license.isAppSelfPurchaseValid("app", "u1", "i1", "c1", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid("other", "u1", "i1", "c1", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid("app", "u2", "i1", "c1", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid("app", "u1", "i2", "c1", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid("app", "u1", "i1", "c2", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid("app", "u1", "i1", "c1", 4, "p1"));
		// p2 has an expired entry and a current one, and one passing entry is enough. It asks for
		// no identity or version check, so u2 and version 4 pass.
		assertTrue(license.isAppSelfPurchaseValid("app", "u2", null, null, 4, "p2"));
		// p3 has only yesterday's expiry, p4 asks for an expiry check with no exp tag and still
		// passes, and p5 has no entry at all.
		assertFalse(license.isAppSelfPurchaseValid("app", "u1", "i1", "c1", 3, "p3"));
		assertTrue(license.isAppSelfPurchaseValid("app", "u1", "i1", "c1", 3, "p4"));
		assertFalse(license.isAppSelfPurchaseValid("app", "u1", "i1", "c1", 3, "p5"));
	}
}
