/*
 * Holds one parsed license document and answers whether it grants access on the current device.
 * LicneseHandler, a SAX handler, builds the License. A license element creates it, license-level
 * tags fill the package, version, identifiers, date window and flags, and each appSelfPurchase
 * element adds an entry with its own identity and verify flags. isValid checks the license as a
 * whole against its date window and licensedBy flags, while isAppSelfPurchaseValid scans the
 * entries for one matching a purchase id. Dates are kept as zero-padded yyyy-MM-dd strings, so
 * plain string comparison orders them by calendar.
 */
package net.peltarel.android.license.sdk;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class License
{
    /**
     * One purchasable item inside the license, where each verify flag turns on one check in
     * isAppSelfPurchaseValid. identity defaults to empty, so an entry without an identify tag
     * matches only an empty purchase id.
     */
    private static class AppSelfPurchaseLicense
    {
        private String identity = "";
        private boolean verifyByIMEI;
        private boolean verifyByICCID;
        private boolean verifyByUserId;
        private boolean verifyByVersion;
        private boolean verifyByExp;
        /**
         * The handler normalises exp to yyyy-MM-dd, and it is compared against today's date
         * formatted in this entry's timezone.
         */
        private String exp;
        private TimeZone timezone;
    }

    private int priceType;

    private String appPackageId = "";

    private int version;

    private String userId = "";

    private String IMEI = "";

    /**
     * Filled from the IMSI tag and compared with the ICCID reported by the client.
     */
    private String ICCID = "";

    /**
     * Inclusive date window checked by isValid; a null bound leaves that side open.
     */
    private String durationStart;

    private String durationEnd;

    /**
     * Zone for the date window, taken from the tz tag; when it is absent, a fixed fallback zone is
     * used.
     */
    private TimeZone timezone;

    /**
     * Set only when the tag's text is exactly true; licensedByIMSI gates the ICCID comparison.
     */
    private boolean licensedByIMEI;

    private boolean licensedByIMSI;

    private boolean licensedByUser;

    /**
     * Entries in document order, appended as each appSelfPurchase element starts.
     */
    private ArrayList<AppSelfPurchaseLicense> aspLicenses = new ArrayList<AppSelfPurchaseLicense>();

    /**
     * Instances are created only by LicneseHandler.
     */
    private License()
    {
    }

    int getPriceType()
    {
        return priceType;
    }

    boolean isValid(String packageId, String userId, String IMEI, String ICCID,
            int versionCode)
    {
        // Null device identifiers become "0", so a license storing "0" matches a device that
        // reports none.
        if (IMEI == null)
            IMEI = "0";
        if (ICCID == null)
            ICCID = "0";
        // Here package and version must both match, unlike isAppSelfPurchaseValid, where the
        // version check is optional per entry.
        if (!appPackageId.equals(packageId) || version != versionCode)
            return false;

        boolean verfiyDatePart = (verifyStartDate() && verifyEndDate());
        if (!verfiyDatePart)
            return false;

        // Stored values are trimmed before comparing; the arguments are not.
        if (this.licensedByUser && !this.userId.trim().equals(userId))
            return false;
        if (this.licensedByIMEI && !this.IMEI.trim().equals(IMEI))
            return false;
        if (this.licensedByIMSI && !this.ICCID.trim().equals(ICCID))
            return false;

        return true;
    }

    boolean isAppSelfPurchaseValid(String packageId, String userId, String IMEI,
            String ICCID, int versionCode, String purchaseId)
    {
        int size = aspLicenses.size();
        AppSelfPurchaseLicense aspl;
        // The first entry that passes all its enabled checks returns true. A failed check moves on
        // to the next entry, and an empty list or no match returns false. The package check uses
        // the license-level package, so it gives the same answer for every entry.
        for (int i = 0; i < size; i++)
        {
            aspl = aspLicenses.get(i);
            if (IMEI == null)
                IMEI = "0";
            if (ICCID == null)
                ICCID = "0";

            if (!this.appPackageId.equals(packageId))
                continue;
            if (!aspl.identity.equals(purchaseId))
                continue;
            if (aspl.verifyByUserId)
            {
                if (!this.userId.equals(userId))
                    continue;
            }
            if (aspl.verifyByIMEI)
            {
                if (!this.IMEI.equals(IMEI))
                    continue;
            }
            if (aspl.verifyByICCID)
            {
                if (!this.ICCID.equals(ICCID))
                    continue;
            }
            if (aspl.verifyByVersion)
            {
                if (this.version != versionCode)
                    continue;
            }
            if (aspl.verifyByExp)
            {
                // When expiry checking is on but the date or the zone is missing, the entry
                // passes.
                if (aspl.exp == null || aspl.timezone == null)
                    return true;
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.setTimeZone(aspl.timezone);
                String local = df.format(new Date());
                // Expiry is inclusive: an exp equal to today compares as 0 and still passes, and
                // only an earlier date rejects the entry.
                if (aspl.exp.compareTo(local) < 0)
                    continue;
                return true;
            }
            return true;
        }
        return false;
    }

    private boolean verifyStartDate()
    {
        if (durationStart == null)
            return true;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        TimeZone tz = timezone;
        if (tz == null)
            tz = TimeZone.getTimeZone("Asia/Taipei");
        df.setTimeZone(tz);
        String local = df.format(new Date());

        // Start is inclusive: a start equal to today passes. Both strings are fixed-width and
        // zero-padded, so month 09 sorts before 10 because the character 0 precedes 1.
        if (durationStart.compareTo(local) <= 0)
            return true;
        return false;
    }

    private boolean verifyEndDate()
    {
        if (durationEnd == null)
            return true;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        TimeZone tz = timezone;
        if (tz == null)
            tz = TimeZone.getTimeZone("Asia/Taipei");
        df.setTimeZone(tz);
        String local = df.format(new Date());

        // End is inclusive as well, so the license stays valid through its last day in the chosen
        // zone.
        if (durationEnd.compareTo(local) >= 0)
            return true;
        return false;
    }

    /**
     * Give an instance to a SAX parser, then call getLicense, which returns null if no license
     * element was seen. startDocument must run before any text arrives, because it creates the
     * buffer.
     */
    static class LicneseHandler extends DefaultHandler
    {
        private License license;

        private AppSelfPurchaseLicense aspLicense;

        private StringBuilder builder;

        public License getLicense()
        {
            return license;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException
        {
            super.characters(ch, start, length);
            // Text can arrive in several chunks per element, so it accumulates until endElement.
            builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException
        {
            String builderString = builder.toString().trim();
            // Text seen before a child's start tag joins that child's text, which is why the value
            // is trimmed. For example, a newline, four spaces and 3 trim to 3.
            builder.setLength(0);
            // Some parsers report the element name only as localName, others only as the qualified
            // name.
            if (name == null || name.trim().length() == 0)
                name = localName;
            // Empty or whitespace-only elements are ignored, so a blank flag stays false and a
            // blank field keeps its default.
            if (license == null || name == null || builderString == null
                    || builderString.length() == 0)
                return;
            // License-level tags match case-insensitively, while the tags from tz onward need
            // exact case.
            if (name.equalsIgnoreCase("appPackageId"))
            {
                license.appPackageId = builderString;
            }
            else if (name.equalsIgnoreCase("durationEnd"))
            {
                // Parsing then formatting normalises the text to zero-padded yyyy-MM-dd; for
                // example, a month written as 3 becomes 03. SimpleDateFormat is lenient by
                // default, so an out-of-range day rolls into the next month. Unparsable text is
                // logged and leaves the field null.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try
                {
                    Date data = dateFormat.parse(builderString);
                    license.durationEnd = dateFormat.format(data);
                }
                catch (Exception e)
                {
                    Logger.loge("License's durationEnd: " + builderString, e);
                }
            }
            else if (name.equalsIgnoreCase("durationStart"))
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try
                {
                    Date data = dateFormat.parse(builderString);
                    license.durationStart = dateFormat.format(data);
                }
                catch (Exception e)
                {
                    Logger.loge("License's parse durationStart: "
                            + builderString, e);
                }
            }
            else if (name.equalsIgnoreCase("IMEI"))
            {
                license.IMEI = builderString;
            }
            else if (name.equalsIgnoreCase("IMSI"))
            {
                license.ICCID = builderString;
            }
            else if (name.equalsIgnoreCase("userId"))
            {
                license.userId = builderString;
            }
            else if (name.equalsIgnoreCase("licensedByIMEI")
                    && builderString.equals("true"))
            {
                // License-level flags need the text true. Any other text falls through every
                // branch and changes nothing.
                license.licensedByIMEI = true;
            }
            else if (name.equalsIgnoreCase("licensedByIMSI")
                    && builderString.equals("true"))
            {
                license.licensedByIMSI = true;
            }
            else if (name.equalsIgnoreCase("licensedByUser")
                    && builderString.equals("true"))
            {
                license.licensedByUser = true;
            }
            else if (name.equalsIgnoreCase("version"))
            {
                try
                {
                    license.version = Integer.parseInt(builderString);
                }
                catch (Exception e)
                {
                    Logger.loge("License's parse version: " + builderString, e);
                }
            }
            else if (name.equalsIgnoreCase("priceType"))
            {
                // Unparsable priceType text is stored as -1, whereas a bad version is logged and
                // leaves version at 0.
                int ptype = -1;
                try
                {
                    ptype = new Integer(builderString);
                }
                catch (Exception e)
                {
                }
                license.priceType = ptype;
            }
            else if (name.equals("tz"))
            {
                try
                {
                    // TimeZone.getTimeZone returns GMT for an unknown id instead of throwing.
                    license.timezone = TimeZone.getTimeZone(builderString);
                }
                catch (Exception e)
                {
                    Logger.loge("License's parse tz: " + builderString, e);
                }
            }
            else if (name.equals("identify"))
            {
                // Entry tags write to the most recently started appSelfPurchase entry.
                aspLicense.identity = builderString;
            }
            else if (name.equals("verifyByIMEI")
                    && "1".equals(builderString))
            {
                // Entry flags need the text 1, unlike the license-level flags, which need true.
                aspLicense.verifyByIMEI = true;
            }
            else if (name.equals("verifyByICCID")
                    && "1".equals(builderString))
            {
                aspLicense.verifyByICCID = true;
            }
            else if (name.equals("verifyByUserId")
                    && "1".equals(builderString))
            {
                aspLicense.verifyByUserId = true;
            }
            else if (name.equals("verifyByExp")
                    && "1".equals(builderString))
            {
                aspLicense.verifyByExp = true;
            }
            else if (name.equals("verifyByVersion")
                    && "1".equals(builderString))
            {
                aspLicense.verifyByVersion = true;
            }
            else if (name.equals("exp"))
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try
                {
                    Date data = dateFormat.parse(builderString);
                    aspLicense.exp = dateFormat.format(data);
                }
                catch (Exception e)
                {
                    Logger.loge("License's parse durationStart: "
                            + builderString, e);
                }
            }
            else if (name.equals("timezone"))
            {
                try
                {
                    aspLicense.timezone = TimeZone.getTimeZone(builderString);
                }
                catch (Exception e)
                {
                    Logger.loge("License's parse timezone: " + builderString, e);
                }
            }
        }

        @Override
        public void startDocument() throws SAXException
        {
            super.startDocument();
            // A fresh buffer per document lets one handler parse several documents.
            builder = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, name, attributes);
            if (name == null || name.trim().length() == 0)
                name = localName;
            if (name == null)
                return;
            if (name.equalsIgnoreCase("license"))
            {
                // A later license element replaces the earlier one, so getLicense returns the last
                // one seen.
                license = new License();
            }
            else if (name.equalsIgnoreCase("appSelfPurchase"))
            {
                // The entry is linked to the license as soon as it starts, so later tags fill it
                // in place.
                aspLicense = new AppSelfPurchaseLicense();
                license.aspLicenses.add(aspLicense);
            }
        }
    }
}
