/*
 * Supplies rows for a list of segments by inflating the segment row layout or reusing a recycled
 * row. getView binds no data from the SegmentModel, so each row shows the layout as inflated.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.SegmentModel;

public class SegmentsArrayAdapter extends ArrayAdapter<SegmentModel> {

	private Context context;
	private LayoutInflater li;
	
	public SegmentsArrayAdapter(Context context, int resource, List<SegmentModel> objects) {
		super(context, resource, objects);
		this.context = context;
		li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when given one; no field is set from the item at this position.
        View view = (convertView == null) ? li.inflate(R.layout.item_segment_list, null) : convertView;
        
		return view;
	}

	
	
}
