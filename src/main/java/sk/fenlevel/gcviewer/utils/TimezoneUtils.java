/*
 * Holds a fixed table from time-zone ID to offset from GMT in hours, and getTimezone returns the
 * entry for an ID. Offsets are floats so that half and quarter hours fit. Each entry is a single
 * fixed number with no daylight-saving change. Lookup is an exact, case-sensitive match on the
 * key.
 */
package sk.fenlevel.gcviewer.utils;

import java.util.HashMap;
import java.util.Map;

public class TimezoneUtils {
    /**
     * An anonymous HashMap subclass fills itself in its instance initializer, which runs once
     * while the class is statically initialized.
     */
    private static final Map<String, Float> TIME_ZONES = new HashMap<String, Float>() {
        // The subclass inherits Serializable from HashMap, so it declares its own
        // serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            // GMT-10:00
            put("Pacific/Honolulu", -10f);

            // GMT-09:00
            put("Pacific/Marquesas", -9f);
            put("America/Anchorage", -9f);
            put("Pacific/Gambier", -9f);

            // GMT-08:00
            put("America/Los_Angeles", -8f);
            put("Pacific/Pitcairn", -8f);

            // GMT-07:00
            put("America/Denver", -7f);
            put("America/Phoenix", -7f);

            // GMT-06:00
            put("America/Chicago", -6f);
            put("America/Costa_Rica", -6f);
            put("Pacific/Easter", -6f);

            // GMT-05:00
            put("America/Bogota", -5f);
            put("America/New_York", -5f);

            // GMT-04:00
            put("America/Puerto_Rico", -4f);
            put("America/Santiago", -4f);
            put("Atlantic/Bermuda", -4f);

            // GMT-03:00
            put("America/St_Johns", -3f);
            put("America/Argentina/Buenos_Aires", -3f);
            put("America/Miquelon", -3f);
            put("America/Sao_Paulo", -3f);

            // GMT-02:00
            put("Atlantic/South_Georgia", -2f);

            // GMT-01:00
            put("Atlantic/Azores", -1f);
            put("Atlantic/Cape_Verde", -1f);

            // GMT-00:00
            put("Europe/London", 0f);
            // Unlike the region IDs this key is lowercase, so only the exact string gmt matches
            // it.
            put("gmt", 0f);

            // GMT+01:00
            put("Africa/Algiers", 1f);
            put("Africa/Windhoek", 1f);
            put("Europe/Paris", 1f);

            // GMT+02:00
            put("Africa/Johannesburg", 2f);
            put("Europe/Istanbul", 2f);

            // GMT+03:00
            put("Europe/Kaliningrad", 3f);
            put("Africa/Djibouti", 3f);

            put("Europe/Moscow", 4f);
            // A fraction of an hour is minutes divided by 60: 3.5 is three hours thirty minutes.
            put("Asia/Tehran", 3.5f);
            put("Asia/Dubai", 4f);
            put("Asia/Yerevan", 4f);

            put("Asia/Kabul", 4.5f);
            put("Antarctica/Mawson", 6f);


            put("Asia/Aqtobe", 5f);
            put("Asia/Yekaterinburg", 6f);

            // GMT+05:30
            put("Asia/Kolkata", 5.5f);

            // GMT+05:45
            put("Asia/Kathmandu", 5.75f);

            put("Asia/Omsk", 7f);

            // GMT+06:30
            put("Asia/Rangoon", 6.5f);

            put("Asia/Bangkok", 7f);
            put("Asia/Krasnoyarsk", 8f);

            put("Asia/Hong_Kong", 8f);
            put("Asia/Irkutsk", 9f);
            put("Australia/Perth", 8f);

            put("Asia/Tokyo", 9f);
            put("Asia/Yakutsk", 10f);

            // GMT+09:30
            put("Australia/Adelaide", 9.5f);
            put("Australia/Darwin", 9.5f);

            put("Asia/Vladivostok", 11f);
            put("Australia/Sydney", 10f);
            put("Pacific/Port_Moresby", 10f);

            // GMT+10:30
            put("Australia/Lord_Howe", 10.5f);

            put("Asia/Kamchatka", 12f);
            put("Asia/Magadan", 11f);
            put("Pacific/Ponape", 11f);
            put("Pacific/Norfolk", 11f);

            // GMT+12:00
            put("Pacific/Auckland", 12f);
            put("Pacific/Fiji", 12f);

            put("Pacific/Chatham", 12f);

            // GMT+13:00
            put("Pacific/Enderbury", 13f);
            put("Pacific/Pago_Pago", 13f);

            // GMT+14:00
            put("Pacific/Kiritimati", 14f);
        }
    };

    /**
     * For an ID missing from the table, get returns null, and unboxing that to float throws
     * NullPointerException.
     */
    public static float getTimezone(String name) {
        return TIME_ZONES.get(name);
    }
}
