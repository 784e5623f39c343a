package sk.fenlevel.gcviewer.utils;

public class FormatUtils {
    public static final String format(double val, int type, boolean metric) {
        switch (type) {
            case 0: {
                return FormatUtils.toElevation(val, metric);
            }

            case 1: {
                return FormatUtils.toHeartRate(val);
            }

            case 2: {
                return FormatUtils.toSpeed(val, metric);
            }

            case 3: {
                return FormatUtils.toCadence(val);
            }

            case 4: {
                return FormatUtils.toPower(val);
            }

            case 5: {
                return FormatUtils.toPace(val, metric);
            }

            case 6: {
                return FormatUtils.toDistance(val, metric);
            }

            case 7: {
                return FormatUtils.toWeight(val, metric);
            }

            case 9: {
                return FormatUtils.toPercent(val);
            }

            case 10: {
                return FormatUtils.toShortSwimPace(val);
            }

            case 14: {
                return FormatUtils.toShortSwimPaceNumbersOnly(val);
            }

            case 15: {
                return FormatUtils.toDuration(val);
            }

            case 16: {
                return FormatUtils.toShortPace(val, metric);
            }

            case 17: {
                return FormatUtils.toDistanceShort(val, metric);
            }

            case 18: {
                return FormatUtils.toSpeedShort(val, metric);
            }

            case 19: {
                return FormatUtils.toZone(val);
            }

            case 20: {
                return FormatUtils.toPercent(val);
            }

            case 22: {
                return FormatUtils.toRunCadence(val);
            }

            case 27: {
                return FormatUtils.toMillis(val);
            }

            case 28: {
                return FormatUtils.toCm(val);
            }

            case 31: {
                return FormatUtils.toPercent(val);
            }

            case 32: {
                return FormatUtils.toCal(val);
            }

            case 33: {
                return FormatUtils.toHeight(val, metric);
            }

            case 34: {
                return FormatUtils.toMillis(val);
            }

            case 35: {
                return FormatUtils.toTemp(val, metric);
            }

            case 36: {
                return "+" + FormatUtils.toElevation(val, metric);
            }

            case 37: {
                return "-" + FormatUtils.toElevation(val, metric);
            }

            case 38: {
                return FormatUtils.toPace(val, metric);
            }

            case 39: {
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

    public static String toTemp(double val, boolean metric) {
        if (metric) {
            return String.format("%.1f°C", val - 1000);
        } else {
            return String.format("%.1f°F", (val - 1000) * (9 / 5d) + 32);
        }
    }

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

    private static String toShortSwimPaceNumbersOnly(double val) {
        val = (double) val / 10;

        int sec = (int) ((((double) val) - (int) val) * 60);
        val = (int) val;

        String pc = toDoubleDigit((int) val) + ":" + toDoubleDigit(sec);

        return pc;
    }

    public static String toNum(double val) {
        return Integer.toString((int) val);
    }

    public static final String toPercent(double val) {
        return String.format("%.1f%%", val);
    }

    public static final String toOneDigit(double val) {
        return String.format("%.1f", val);
    }

    public static final String toWeight(double val, boolean metric) {
        return (metric ? String.format("%.1fkg", val) : String.format("%.1flbs", (2.204619884490967d * val)));
    }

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

    public static final String toShortSwimPace(double val) {

        val = (double) val / 10;

        int sec = (int) ((((double) val) - (int) val) * 60);
        val = (int) val;

        String pc = toDoubleDigit((int) val) + ":" + toDoubleDigit(sec);

        return pc + " /100m";
    }

    public static final String toSpeed(double val, boolean metric) {
        return (metric ? String.format("%.2fkm/h", val) : String.format("%.2fmi/h", 0.6213709712028503d * val));
    }

    public static final String toSpeedShort(double val, boolean metric) {
        return (metric ? String.format("%.2f", val) : String.format("%.2f", 0.6213709712028503d * val));
    }

    public static final String toHeartRate(double hr) {
        return ((int) hr) + "bpm";
    }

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

    public static final String toDoubleDigit(int val) {
        return val < 10 ? "0" + val : Integer.toString(val);
    }

    public static String toFracCadence(double val) {
        return String.format("%.2ftr/min", val);
    }
}
