/*
 * Reads fields of a named child object in org.json data: getValue reads its double "value", and
 * getStringValue reads a chosen string. Missing keys throw JSONException.
 */
package sk.fenlevel.gcviewer.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static final double getValue(JSONObject obj, String name) throws JSONException {
        return obj.getJSONObject(name).getDouble("value");
    }

    public static final String getStringValue(JSONObject obj, String name, String valName) throws JSONException {
        return obj.getJSONObject(name).getString(valName);
    }
}
