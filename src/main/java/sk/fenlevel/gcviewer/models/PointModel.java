/*
 * One track sample whose fields default to Double.MIN_VALUE, meaning not recorded, except time,
 * which starts at 0. toJSONSnippet turns the sample into the small point-type object used by the
 * lap window.
 */
package sk.fenlevel.gcviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.LapWindowAdapter;

public class PointModel {
    public double time = 0;
    public double distance = Double.MIN_VALUE;
    public double lat = Double.MIN_VALUE;
    public double lon = Double.MIN_VALUE;
    public double elevation = Double.MIN_VALUE;
    public double heartRate = Double.MIN_VALUE;
    public double speed = Double.MIN_VALUE;
    public double cadence = Double.MIN_VALUE;
    public double power = Double.MIN_VALUE;
    public double pace = Double.MIN_VALUE;
    public double temp = Double.MIN_VALUE;

    /**
     * Only elevation, distance, heart rate, speed, cadence and power are emitted, each only when
     * set, so time, position, pace and temperature never appear.
     */
    public JSONObject toJSONSnippet() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", LapWindowAdapter.TYPE_POINT);
            add(jo, elevation, "elevation");
            add(jo, distance, "distance");
            add(jo, heartRate, "heartRate");
            add(jo, speed, "speed");
            add(jo, cadence, "cadence");
            add(jo, power, "power");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    private void add(JSONObject jo, double val, String nam) throws JSONException {
        if (val == Double.MIN_VALUE)
            return;
        jo.put(nam, val);
    }
}
