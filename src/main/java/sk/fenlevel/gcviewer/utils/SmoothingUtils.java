/*
 * Chooses the smoothing window size for a LineGraph data type from the per-metric preferences in
 * PrefsModel. Related types share one setting: all three heart-rate views use the heart-rate
 * value, both cadence types use the cadence value, and pace reuses the speed value.
 */
package sk.fenlevel.gcviewer.utils;

import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.views.LineGraph;

public class SmoothingUtils {

    public static final int getSmoothing(int type, PrefsModel prefs) {
        int window;

        switch (type) {
            case LineGraph.TYPE_HEART_RATE:
            case LineGraph.TYPE_HEART_RATE_ZONE:
            case LineGraph.TYPE_HEART_RATE_PERCENT_MAX:
                window = prefs.smoothingHeartRate;
                break;
            case LineGraph.TYPE_ELEVATION_GRADE:
                // Grade doubles the elevation setting, so an elevation smoothing of 3 gives grade
                // a window of 6.
                window = prefs.smoothingElevation * 2;
                break;
            case LineGraph.TYPE_SPEED:
                window = prefs.smoothingSpeed;
                break;
            case LineGraph.TYPE_CADENCE:
                window = prefs.smoothingCadence;
                break;
            case LineGraph.TYPE_DOUBLE_CADENCE:
                window = prefs.smoothingCadence;
                break;
            case LineGraph.TYPE_ELEVATION:
                window = prefs.smoothingElevation;
                break;
            case LineGraph.TYPE_POWER:
                window = prefs.smoothingPower;
                break;
            case LineGraph.TYPE_PACE:
                window = prefs.smoothingSpeed;
                break;
            case LineGraph.TYPE_VERTICAL_OSCILLATION:
                window = prefs.smoothingVerticalOscillation;
                break;
            case LineGraph.TYPE_GROUND_CONTACT_TIME:
                window = prefs.smoothingGroundContactTime;
                break;
            // Types without their own preference, such as temperature, get a fixed window of 5.
            default:
                window = 5;
                break;
        }

        return window;
    }

}
