/*
 * Map info-window adapter that builds a marker's text from its snippet, which must be a JSON
 * object with an integer "type" matching one of the TYPE_ constants, plus optional numeric fields.
 * Only lap and point markers produce lines. Each field that is present becomes "label: value",
 * with the label looked up from "optionsMapType_" plus the key and the value formatted in metric
 * or imperial units. One inflated view, built in the constructor, is reused for every marker.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.LangUtils;
import sk.fenlevel.gcviewer.views.LineGraph;

public class LapWindowAdapter implements GoogleMap.InfoWindowAdapter {

    public static final int TYPE_POINT = 4;
    public static final int TYPE_DISTANCE_MARKER = 3;
    public static final int TYPE_FINISH = 2;
    public static final int TYPE_START = 1;
    public static final int TYPE_LAP = 0;

    private View markerView;
    private TextView text_tv;
    private final Context ctx;
    private final boolean metric;

    public LapWindowAdapter(Context ctx, boolean metric) {
        this.ctx = ctx;
        this.metric = metric;
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        markerView = inflater.inflate(R.layout.view_lap_window, null);
        text_tv = (TextView) markerView.findViewById(R.id.text_tv);
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // Returning null keeps the map's default window frame and puts getInfoContents inside it.
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        try {
            final String snippet = marker.getSnippet();
            // A marker without a snippet gets null, so the map shows its default contents.
            if (snippet == null)
                return null;
            final JSONObject jo = new JSONObject(snippet);
            final ArrayList<String> parts = new ArrayList<>();
            // Start, finish, distance-marker and unknown types add no lines, so the text is set to
            // an empty string.
            switch (jo.getInt("type")) {
                case TYPE_LAP :
                    get(jo, "totalTime", parts, LineGraph.TYPE_DURATION);
                    get(jo, "distance", parts, LineGraph.TYPE_DISTANCE);
                    break;
                case TYPE_DISTANCE_MARKER :
                    break;
                case TYPE_FINISH :
                    break;
                case TYPE_POINT :
                    get(jo, "duration", parts, LineGraph.TYPE_DURATION);
                    get(jo, "distance", parts, LineGraph.TYPE_DISTANCE);
                    get(jo, "elevation", parts, LineGraph.TYPE_ELEVATION);
                    get(jo, "heartRate", parts, LineGraph.TYPE_HEART_RATE);
                    get(jo, "speed", parts, LineGraph.TYPE_SPEED);
                    get(jo, "cadence", parts, LineGraph.TYPE_CADENCE);
                    get(jo, "power", parts, LineGraph.TYPE_POWER);
                    get(jo, "verticalOscillation", parts, LineGraph.TYPE_VERTICAL_OSCILLATION);
                    get(jo, "groundContactTime", parts, LineGraph.TYPE_GROUND_CONTACT_TIME);
                    break;
                case TYPE_START :
                    break;
            }
            text_tv.setText(TextUtils.join("\n", parts));
        } catch (JSONException ignored) {}
        // On a JSONException setText is skipped, so the shared view keeps whatever text it last
        // showed.
        return markerView;
    }

    /**
     * Missing keys are skipped, but a non-numeric value makes getDouble throw, which abandons the
     * whole window text. For example, {"type":0,"distance":1000} yields just the distance line.
     */
    private void get(JSONObject jo, String name, ArrayList<String> parts, int type) throws JSONException {
        if (jo.has(name))
            parts.add(LangUtils.getString("optionsMapType_" + name, ctx) + ": " + FormatUtils.format(jo.getDouble(name), type, metric));
    }

}
