/*
 * Lists File entries by name in a file-browser row, bold for regular files and the default weight
 * for everything else, such as directories. The typeface is set in both branches because a
 * recycled row would otherwise keep the weight of the file it showed before.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

import sk.fenlevel.gcviewer.R;

public class FileAdapter extends ArrayAdapter<File> {
	private LayoutInflater li;

	public FileAdapter(Context context, int textViewResourceId, File[] objects) {
		super(context, textViewResourceId, objects);
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = li.inflate(R.layout.item_browser_file, null);
		}

		File file = getItem(position);
		TextView tv = (TextView) convertView.findViewById(R.id.file_tv);
		tv.setText(file.getName());

		if (file.isFile()) {
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			tv.setTypeface(Typeface.DEFAULT);
		}

		return convertView;
	}

}
