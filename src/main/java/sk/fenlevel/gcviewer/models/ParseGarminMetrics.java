/*
 * Gson binding for one sample's list of float metric values.
 */
package sk.fenlevel.gcviewer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParseGarminMetrics {
    @SerializedName("metrics")
    public List<Float> metrics;
}
