package sk.fenlevel.gcviewer.utils;

import sk.fenlevel.gcviewer.views.LineGraph;

public class FormatUtils {
    /**
     * Several types share one converter: percent-of-max heart rate and elevation grade both print
     * as percentages, HRV and ground contact time as milliseconds, and average pace like pace.
     * Units are converted only inside the converters that take the metric flag.
     */
    public static final String format(double val, int type, boolean metric) {
        switch (type) {
            case LineGraph.TYPE_ELEVATION: {
                return FormatUtils.toElevation(val, metric);
            }

            case LineGraph.TYPE_HEART_RATE: {
                return FormatUtils.toHeartRate(val);
            }

            case LineGraph.TYPE_SPEED: {
                return FormatUtils.toSpeed(val, metric);
            }

            case LineGraph.TYPE_CADENCE: {
                return FormatUtils.toCadence(val);
            }

            case LineGraph.TYPE_POWER: {
                return FormatUtils.toPower(val);
            }

            case LineGraph.TYPE_PACE: {
                return FormatUtils.toPace(val, metric);
            }

            case LineGraph.TYPE_DISTANCE: {
                return FormatUtils.toDistance(val, metric);
            }

            case LineGraph.TYPE_WEIGHT: {
                return FormatUtils.toWeight(val, metric);
            }

            case LineGraph.TYPE_PERCENT: {
                return FormatUtils.toPercent(val);
            }

            case LineGraph.TYPE_SWIM_PACE: {
                return FormatUtils.toShortSwimPace(val);
            }

            case LineGraph.TYPE_SWIM_SHORT_PACE: {
                return FormatUtils.toShortSwimPaceNumbersOnly(val);
            }

            case LineGraph.TYPE_DURATION: {
                return FormatUtils.toDuration(val);
            }

            case LineGraph.TYPE_PACE_SHORT: {
                return FormatUtils.toShortPace(val, metric);
            }

            case LineGraph.TYPE_DISTANCE_SHORT: {
                return FormatUtils.toDistanceShort(val, metric);
            }

            case LineGraph.TYPE_SPEED_SHORT: {
                return FormatUtils.toSpeedShort(val, metric);
            }

            case LineGraph.TYPE_HEART_RATE_ZONE: {
                return FormatUtils.toZone(val);
            }

            case LineGraph.TYPE_HEART_RATE_PERCENT_MAX: {
                return FormatUtils.toPercent(val);
            }

            case LineGraph.TYPE_DOUBLE_CADENCE: {
                return FormatUtils.toRunCadence(val);
            }

            case LineGraph.TYPE_GROUND_CONTACT_TIME: {
                return FormatUtils.toMillis(val);
            }

            case LineGraph.TYPE_VERTICAL_OSCILLATION: {
                return FormatUtils.toCm(val);
            }

            case LineGraph.TYPE_ELEVATION_GRADE: {
                return FormatUtils.toPercent(val);
            }

            case LineGraph.TYPE_CALORIES: {
                return FormatUtils.toCal(val);
            }

            case LineGraph.TYPE_HEIGHT: {
                return FormatUtils.toHeight(val, metric);
            }

            case LineGraph.TYPE_HRV: {
                return FormatUtils.toMillis(val);
            }

            case LineGraph.TYPE_TEMPERATURE: {
                return FormatUtils.toTemp(val, metric);
            }

            case LineGraph.TYPE_ELEVATION_GAIN: {
                // The sign comes from the type, not from val, so an elevation loss of 50 in metric
                // prints -50m.
                return "+" + FormatUtils.toElevation(val, metric);
            }

            case LineGraph.TYPE_ELEVATION_LOSS: {
                return "-" + FormatUtils.toElevation(val, metric);
            }

            case LineGraph.TYPE_AVG_PACE: {
                return FormatUtils.toPace(val, metric);
            }

            case LineGraph.TYPE_HR_COST: {
                return FormatUtils.toHRCost(val);
            }

            default: {
                return FormatUtils.toNum(val);
            }
        }
    }

    private static String toHRCost(double val) {
        return toNum(val) + " HRcost";
    }

    public static String toZone(double val) {
        return String.format("%.1fz", val);
    }

    /**
     * 9 / 5d is double division giving 1.8; integer 9 / 5 would give 1. Example: 1020 prints
     * 20.0°C, or 20 × 1.8 + 32 = 68.0°F.
     */
    public static String toTemp(double val, boolean metric) {
        if (metric) {
            return String.format("%.1f°C", val - 1000);
        } else {
            return String.format("%.1f°F", (val - 1000) * (9 / 5d) + 32);
        }
    }

    /**
     * Whole feet are taken first and the remainder is cut to whole inches. Example: 180 gives 5
     * feet (152.4), leaves 27.6, and 10.87 truncates to 10, so 5'10".
     */
    public static String toHeight(double val, boolean metric) {
        if (metric) {
            return toCm(val);
        } else {
            int feet = (int) Math.floor(val / 30.48d);
            int inch = (int) ((val - (30.48d * feet)) / 2.54d);
            return feet + "'" + inch + "\"";
        }
    }

    public static String toCm(double val) {
        return String.format("%.1fcm", val);
    }

    public static String toMillis(double val) {
        return (int) val + "ms";
    }

    public static String toPower(double val) {
        return (int) val + "W";
    }

    public static String toVO2Max(double val) {
        return (int) val + "ml/kg/min";
    }

    /**
     * After dividing by 10, the whole part becomes minutes and the fraction times 60 becomes
     * seconds, both truncated. Example: 15 gives 1.5, so 01:30.
     */
    private static String toShortSwimPaceNumbersOnly(double val) {
        val = val / 10;

        int sec = (int) ((val - (int) val) * 60);
        val = (int) val;

        return toDoubleDigit((int) val) + ":" + toDoubleDigit(sec);
    }

    public static String toNum(double val) {
        return Integer.toString((int) val);
    }

    /**
     * %% emits a literal percent sign. Like every %.nf here, the decimal mark follows the default
     * locale and may be a comma.
     */
    public static final String toPercent(double val) {
        return String.format("%.1f%%", val);
    }

    public static final String toOneDigit(double val) {
        return String.format("%.1f", val);
    }

    /**
     * The imperial branch multiplies by about 2.2046 pounds per kilogram, so 70 prints 154.3lbs.
     */
    public static final String toWeight(double val, boolean metric) {
        return (metric ? String.format("%.1fkg", val) : String.format("%.1flbs", (2.204619884490967d * val)));
    }

    /**
     * val is metres, divided by 1000 for km and then scaled by about 0.6214 for miles. Example:
     * 5000 prints 5.00km or 3.11mi.
     */
    public static final String toDistance(double val, boolean metric) {
        return metric
                ? String.format("%.2fkm", val / 1000)
                : String.format("%.2fmi", val / (1000) * 0.6213709712028503d);
    }

    public static final String toDistanceShort(double val, boolean metric) {
        return metric
                ? String.format("%.2f", val / 1000)
                : String.format("%.2f",
                val / (1000) * 0.6213709712028503d);
    }

    /**
     * val is seconds. The sign is set aside so the divisions work on a positive value. Hours and
     * minutes are then peeled off in turn, and any fraction of a second is dropped. Example: 3725
     * gives 01:02:05, while 125 gives 02:05 because a zero hour field is left out.
     */
    public static final String toDuration(double val) {
        boolean neg = false;
        if (val < 0) {
            neg = true;
            val = Math.abs(val);
        }
        int h = (int) (val / 3600);
        val -= (h * 3600);
        int m = (int) (val / 60);
        val -= (m * 60);
        int s = (int) (val);
        return h == 0
                ? (neg ? "-" : "") + toDoubleDigit(m) + ":" + toDoubleDigit(s)
                : (neg ? "-" : "") + toDoubleDigit(h) + ":" + toDoubleDigit(m) + ":" + toDoubleDigit(s);
    }

    /**
     * The imperial branch divides minutes per km by miles per km, giving minutes per mile. The
     * fraction of a minute becomes seconds, truncated, so it never rounds into the next minute.
     * Example: 5.5 prints 05:30min/km; 5.0 becomes 8.047, so 08:02min/mi.
     */
    public static final String toPace(double val, boolean metric) {
        boolean neg = false;
        if (val < 0) {
            neg = true;
            val = Math.abs(val);
        }
        if (!metric) {
            val /= 0.6213709712028503d;
        }

        int min = (int) val;
        val -= min;

        int sec = (int) ((val) * 60);

        String pc = toDoubleDigit(min) + ":" + toDoubleDigit(sec);

        if (metric) {
            pc += "min/km";
        } else {
            pc += "min/mi";
        }

        return (neg ? "-" : "") + pc;
    }

    public static final String toShortPace(double val, boolean metric) {
        if (!metric) {
            val /= 0.6213709712028503d;
        }

        int min = (int) val;
        val -= min;

        int sec = (int) ((val) * 60);

        String pc = toDoubleDigit(min) + ":" + toDoubleDigit(sec);

        if (metric) {
            pc += " /km";
        } else {
            pc += " /mi";
        }

        return pc;
    }

    /**
     * Same arithmetic as toShortSwimPaceNumbersOnly with a suffix, so 15 prints 01:30 /100m.
     */
    public static final String toShortSwimPace(double val) {

        val = val / 10;

        int sec = (int) ((val - (int) val) * 60);
        val = (int) val;

        String pc = toDoubleDigit((int) val) + ":" + toDoubleDigit(sec);

        return pc + " /100m";
    }

    /**
     * Imperial scales km/h by about 0.6214, so 10 prints 10.00km/h or 6.21mi/h.
     */
    public static final String toSpeed(double val, boolean metric) {
        return (metric ? String.format("%.2fkm/h", val) : String.format("%.2fmi/h", 0.6213709712028503d * val));
    }

    public static final String toSpeedShort(double val, boolean metric) {
        return (metric ? String.format("%.2f", val) : String.format("%.2f", 0.6213709712028503d * val));
    }

    /**
     * The int cast truncates toward zero, so 72.9 prints 72bpm; the other whole-number converters
     * behave the same way.
     */
    public static final String toHeartRate(double hr) {
        return ((int) hr) + "bpm";
    }

    /**
     * Metres convert at about 3.2808 feet each and are truncated, so 100 prints 100m or 328ft.
     */
    public static final String toElevation(double elev, boolean metric) {
        return (metric ? (int) elev + "m" : (int) (3.2808399200439453d * elev) + "ft");
    }

    public static final String toCadence(double cad) {
        return ((int) cad) + "rpm";
    }

    public static final String toRunCadence(double cad) {
        return ((int) cad) + "spm";
    }

    public static final String toCal(double cal) {
        return (int) cal + "Cal";
    }

    /**
     * Only single digits are padded; 125 stays 125.
     */
    public static final String toDoubleDigit(int val) {
        return val < 10 ? "0" + val : Integer.toString(val);
    }

    public static String toFracCadence(double val) {
        return String.format("%.2ftr/min", val);
    }
}
