/*
 * Turns free search text into constraints on a QueryModel. The asciiName, distance and duration
 * constraints are removed first, and beginTime through removeUnbound, so each call replaces the
 * previous filter. The text is split on single spaces and each token is classified. A year from
 * 1900 to 2099 adds a whole-year beginTime window. A range or comparison adds distance limits in
 * metres or duration limits in seconds. Any other token becomes a name term. Names, distances and
 * durations are joined with AND, years with OR.
 */
package sk.fenlevel.gcviewer.utils;

import java.util.ArrayList;

import org.joda.time.DateTime;

import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.QueryModel;

public class TextFilterUtil {

    public static void filter(PrefsModel prefs, String str, QueryModel query) {
        query.removeUnbound("beginTime");
        query.remove("asciiName");
        query.remove("distance");
        query.remove("duration");

        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Integer> years = new ArrayList<Integer>();
        ArrayList<Double> distances = new ArrayList<Double>();
        ArrayList<String> distanceChars = new ArrayList<String>();
        ArrayList<Double> times = new ArrayList<Double>();
        ArrayList<String> timesChars = new ArrayList<String>();

        if (str.length() != 0) {
            String[] parts = str.split(" ");

            for (int i = 0; i < parts.length; i++) {
                boolean isYear = parts[i].matches("^(19|20)\\d{2}$");
                boolean isCompare = parts[i].matches("(<|=|>)(\\d+)[,.]?(\\d+)?(min|hr|h|km|mi)?");
                boolean isRange = parts[i].matches("\\d+([.,]\\d+)?-\\d+([.,]\\d+)?(min|hr|h|km|mi)?");
                boolean isDistance = parts[i].matches(".+(km,mi)$");
                // Only a token ending in min, hr or h counts as a duration, so a bare >5 or 3-5 is
                // read as a distance.
                boolean isTime = parts[i].matches(".+(min|hr|h)$");

                if (isYear) {
                    years.add(Integer.parseInt(parts[i]));
                } else if (isRange) {
                    String[] prts = parts[i].split("-");
                    double val = Double.parseDouble(removeApp(prts[0].replace(",", ".")));
                    double val2 = Double.parseDouble(removeApp(prts[1].replace(",", ".")));
                    // The unit is read from the upper bound only, so 1-2h gives 3600 and 7200
                    // seconds.
                    double multi = getMulti(prts[1]);

                    if (!isTime) {
                        distanceChars.add(">=");
                        distanceChars.add("<");
                        // Without metric the numbers are miles, and 1.609344 turns them into km
                        // before the factor of 1000. Example: 5-10 in metric gives >= 5000 and <
                        // 10000.
                        distances.add(val * 1000 * (prefs.metric ? 1 : 1.609344));
                        distances.add(val2 * 1000 * (prefs.metric ? 1 : 1.609344));
                    } else {
                        timesChars.add(">=");
                        timesChars.add("<");
                        times.add(val * multi);
                        times.add(val2 * multi);
                    }
                } else if (isCompare) {
                    String chr = parts[i].substring(0, 1);
                    double val = Double.parseDouble(removeApp(parts[i].replace(",", ".").substring(1)));

                    if (!isTime) {
                        // An equals test becomes a one-unit bucket starting at the floor of the
                        // value: =10km gives >= 10000 and < 11000, and =3 in miles gives >=
                        // 4828.032 and < 6437.376.
                        if (chr.equals("=")) {
                            distanceChars.add(">=");
                            distanceChars.add("<");
                            distances.add((Math.floor(val) * (prefs.metric ? 1 : 1.609344)) * 1000);
                            distances.add((Math.floor(val + 1) * (prefs.metric ? 1 : 1.609344)) * 1000);
                        } else {
                            distanceChars.add(chr);
                            distances.add(val * (prefs.metric ? 1 : 1.609344) * 1000);
                        }
                    } else {
                        double multi = getMulti(parts[i]);

                        if (chr.equals("=")) {
                            timesChars.add(">=");
                            timesChars.add("<");
                            times.add(Math.floor(val) * multi);
                            times.add(Math.floor(val + 1) * multi);
                        } else {
                            // For example, >30min adds the > operator with 1800 seconds.
                            timesChars.add(chr);
                            times.add(val * multi);
                        }
                    }
                } else {
                    names.add(parts[i]);
                }
            }
        }

        query.addLikeParam("asciiName", names, "AND");
        query.addLimits("distance", distanceChars, distances, "AND");
        query.addLimits("duration", timesChars, times, "AND");
        if (years.size() != 0) {
            ArrayList<Long> mins = new ArrayList<Long>();
            ArrayList<Long> maxs = new ArrayList<Long>();

            for (int i = 0; i < years.size(); i++) {
                // Each year runs from midnight on 1 January in the default time zone to one
                // millisecond before the next year starts.
                DateTime dat = new DateTime(years.get(i), 1, 1, 0, 0).withMillisOfDay(0);
                mins.add(dat.getMillis());
                maxs.add(dat.plusYears(1).minusMillis(1).getMillis());
            }

            query.between("beginTime", mins, maxs, "OR");
        }
    }

    /**
     * Keeps only digits and dots, so commas have to be turned into dots before this is called.
     */
    private static String removeApp(String str) {
        return str.replaceAll("[^\\d.]", "");
    }

    /**
     * Suffixes are checked in order, so min or m gives 60 and hr or h gives 3600 before any
     * distance suffix is tried.
     */
    private static double getMulti(String string) {
        double multi = 1;
        if (string.endsWith("min") || string.endsWith("m")) {
            multi = 60;
        } else if (string.endsWith("hr") || string.endsWith("h")) {
            multi = 60 * 60;
        } else if (string.endsWith("km")) {
            // kilometres keep a multiplier of 1
        } else if (string.endsWith("mi")) {
            multi = 1.609344;
        }
        return multi;
    }
}
