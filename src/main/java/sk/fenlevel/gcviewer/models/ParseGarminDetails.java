/*
 * Gson binding for an activity-details document: the descriptors tie each metric key to a position
 * and a unit, and each metrics entry holds one list of float values.
 */
package sk.fenlevel.gcviewer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParseGarminDetails {
    @SerializedName("measurementCount")
    public int measurementCount;
    @SerializedName("metricDescriptors")
    public List<ParseGarminMeasurements> measurements;
    @SerializedName("metricsCount")
    public int metricsCount;
    @SerializedName("activityDetailMetrics")
    public List<ParseGarminMetrics> metrics;


    public class ParseGarminRoot {
        @SerializedName("com.garmin.activity.details.json.ActivityDetails")
        public ParseGarminDetails details;
    }
}
