/*
 * Binds health measurements to list rows, showing weight, body fat and body water through
 * FormatUtils along with a date. A field whose value equals Double.MIN_VALUE is treated as having
 * no reading and is hidden. Units follow the metric flag, which only setPrefs sets, so until it is
 * called the flag is false.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.LineGraph;

public class HealthArrayAdapter extends ArrayAdapter<HealthModel> {

	private PrefsModel prefs;
	private final Context context;
	private LayoutInflater li;
	private SimpleDateFormat dateFormat;
	private boolean metric;

	public HealthArrayAdapter(Context context, int textViewResourceId, List<HealthModel> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The pattern puts month, day and year on three separate lines of the date label.
		dateFormat = new SimpleDateFormat("MMM\ndd\nyyyy");
	}

	public void setPrefs(PrefsModel prefs) {
		this.prefs = prefs;
		this.metric = prefs.metric;
	}

	@Override
	public long getItemId(int pos) {
		// Row ids come from the model's own id, not from the row position.
		return getItem(pos).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = (convertView == null) ? li.inflate(R.layout.item_health_list, null) : convertView;
		final HealthModel item = getItem(position);
		setValue(view, R.id.weight_tv, item.weight, LineGraph.TYPE_WEIGHT);
		setValue(view, R.id.bodyFat_tv, item.bodyFat, LineGraph.TYPE_PERCENT);
		setValue(view, R.id.bodyWater_tv, item.bodyWater, LineGraph.TYPE_PERCENT);
		final TextView date = (TextView) view.findViewById(R.id.date_tv);
		date.setText(dateFormat.format(new Date(item.time)));
		return view;
	}

	/**
	 * Rounds to one decimal using the default locale, so 72.46 gives "72.5", and a locale that
	 * uses a decimal comma gives "72,5".
	 */
	public final static String toSingleDigit(double num) {
		return String.format("%.1f", num);
	}
	
	private void setValue(View view, int id, double value, int type) {
		TextView textView = (TextView) view.findViewById(id);
		// Double.MIN_VALUE serves as the no-reading marker; INVISIBLE keeps the column's space so
		// the other values stay aligned.
		if (value == Double.MIN_VALUE) textView.setVisibility(View.INVISIBLE);
		else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(FormatUtils.format(value, type, metric));
		}
	}

}
