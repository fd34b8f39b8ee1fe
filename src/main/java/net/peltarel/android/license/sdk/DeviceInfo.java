/*
 * Collects device and user identifiers from a cursor of key and value rows into a read-only
 * holder. Keys in column 0 and values in column 1 are gathered into a map, and then the four known
 * lowercase keys are copied out.
 */
package net.peltarel.android.license.sdk;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public final class DeviceInfo
{
    private String iccid;

    private String imei;

    private String userId;

    private String uid;

    /**
     * Consumes and closes the given cursor, so callers must not use it afterwards. A null cursor
     * leaves every field null, a repeated key keeps its last value, and unknown keys are ignored.
     */
    private DeviceInfo(Cursor c)
    {
        if (c == null)
            return;
        Map<String, String> keyValue = new HashMap<String, String>();
        while (c.moveToNext())
        {
            keyValue.put(c.getString(0), c.getString(1));
        }
        c.close();

        iccid = keyValue.get("iccid");
        imei = keyValue.get("imei");
        userId = keyValue.get("userid");
        uid = keyValue.get("uid");
    }

    static final DeviceInfo getInstance(Cursor c)
    {
        return new DeviceInfo(c);
    }

    String getIccid()
    {
        return iccid;
    }

    String getImei()
    {
        return imei;
    }

    /**
     * User id。
     */
    public String getUserId()
    {
        return userId;
    }

    /**
     * Uid。
     */
    public String getUid()
    {
        return uid;
    }
}
