package sk.fenlevel.gcviewer.utils;

import sk.fenlevel.gcviewer.models.PrefsModel;

public class SmoothingUtils {

    public static final int getSmoothing(int type, PrefsModel prefs) {
        int window;

        switch (type) {
            case 1:
            case 19:
            case 20:
                window = prefs.smoothingHeartRate;
                break;
            case 31:
                window = prefs.smoothingElevation * 2;
                break;
            case 2:
                window = prefs.smoothingSpeed;
                break;
            case 3:
                window = prefs.smoothingCadence;
                break;
            case 22:
                window = prefs.smoothingCadence;
                break;
            case 0:
                window = prefs.smoothingElevation;
                break;
            case 4:
                window = prefs.smoothingPower;
                break;
            case 5:
                window = prefs.smoothingSpeed;
                break;
            case 28:
                window = prefs.smoothingVerticalOscillation;
                break;
            case 27:
                window = prefs.smoothingGroundContactTime;
                break;
            default:
                window = 5;
                break;
        }

        return window;
    }

}
