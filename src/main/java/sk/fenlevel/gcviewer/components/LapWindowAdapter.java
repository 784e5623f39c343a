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
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        try {
            final String snippet = marker.getSnippet();
            if (snippet == null)
                return null;
            final JSONObject jo = new JSONObject(snippet);
            final ArrayList<String> parts = new ArrayList<>();
            switch (jo.getInt("type")) {
                case TYPE_LAP :
                    get(jo, "totalTime", parts, 15);
                    get(jo, "distance", parts, 6);
                    break;
                case TYPE_DISTANCE_MARKER :
                    break;
                case TYPE_FINISH :
                    break;
                case TYPE_POINT :
                    get(jo, "duration", parts, 15);
                    get(jo, "distance", parts, 6);
                    get(jo, "elevation", parts, 0);
                    get(jo, "heartRate", parts, 1);
                    get(jo, "speed", parts, 2);
                    get(jo, "cadence", parts, 3);
                    get(jo, "power", parts, 4);
                    get(jo, "verticalOscillation", parts, 28);
                    get(jo, "groundContactTime", parts, 27);
                    break;
                case TYPE_START :
                    break;
            }
            text_tv.setText(TextUtils.join("\n", parts));
        } catch (JSONException ignored) {}
        return markerView;
    }

    private void get(JSONObject jo, String name, ArrayList<String> parts, int type) throws JSONException {
        if (jo.has(name))
            parts.add(LangUtils.getString("optionsMapType_" + name, ctx) + ": " + FormatUtils.format(jo.getDouble(name), type, metric));
    }

}
