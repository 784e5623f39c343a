/*
 * Looks up Android string resources by name and caches each result in a static map shared by all
 * callers. Which package is searched depends on Config.PRO.
 */
package sk.fenlevel.gcviewer.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;

public class LangUtils {
    private static HashMap<String, String> map = new HashMap<String, String>();

    public static String getString(String name, Context ctx) {
        return getString(name, ctx, false);
    }

    public static String getString(String name, Context ctx, boolean returnNull) {
        String ret;
        if (map.containsKey(name)) {
            ret = map.get(name);
        } else {
            ret = null;
            try {
                ret = (String) ctx.getResources().getText(
                        ctx.getResources().getIdentifier(name, "string", Config.PRO ? "sk.fenlevel.gcviewer.pro" : "sk.fenlevel.gcviewer.free"));
            } catch (Resources.NotFoundException nfe) {
                // An unknown name resolves to identifier 0, so getText throws. The name itself is
                // then returned unless returnNull is set, and once cached it comes back whatever
                // returnNull says.
                if (!returnNull) {
                    ret = name;
                }
            }
            
            if (ret != null) {
                map.put(name, ret);
            }
        }

        return ret;
    }
}
