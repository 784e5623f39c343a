/*
 * Builds the navigation drawer from four parallel lists indexed by position: names, ids (vals),
 * icon resource ids and allowed flags, all given through setValues. A negative value in vals marks
 * an expandable group; its open or closed state is kept in map under that value and is set through
 * setExpandable. The constructor stores only names, so setValues must run before any row is drawn,
 * or vals, icons and isAllowed are still null. Rows whose flag Config.allowed rejects show a pro
 * label.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.utils.Config;

public class DrawerArrayAdapter extends ArrayAdapter<String> {
	private LayoutInflater li;
	private ArrayList<String> names;
	private ArrayList<Integer> icons;
	private ArrayList<Integer> vals;
	private ArrayList<Boolean> isAllowed;
	/**
	 * Keyed by the negative vals entry of each group; a missing key counts as closed and is stored
	 * as false the first time the row is drawn.
	 */
	private HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();

	public DrawerArrayAdapter(Context context, int textViewResourceId,
			ArrayList<String> objects) {
		super(context, textViewResourceId, objects);
		names = objects;
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setValues(ArrayList<String> names, ArrayList<Integer> vals,
			ArrayList<Integer> icons, ArrayList<Boolean> isAllowed) {
		this.names = names;
		this.vals = vals;
		this.icons = icons;
		this.isAllowed = isAllowed;
		// Redraws the list so the rows use the new lists.
		this.notifyDataSetChanged();
	}

	@Override
	public String getItem(int position) {
		return names.get(position);
	}

	@Override
	public int getCount() {
		// The count comes from names alone, so vals, icons and isAllowed must each be at least
		// this long.
		return names.size();
	}

	@Override
	public long getItemId(int position) {
		// Click handlers receive the vals entry as the id, for example -2 for an expandable group.
		return vals.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView != null)
			view = convertView;
		else {
			view = li.inflate(R.layout.item_drawer_main, null);
		}

		boolean isExpandable = false;
		boolean isOpened = false;
		int type = vals.get(position);
		// A value of -3 makes the row expandable, while 5 makes it a plain item.
		isExpandable = type < 0;

		if (isExpandable) {
			if (!map.containsKey(type)) {
				map.put(type, false);
			} else {
				isOpened = map.get(type);
			}
		}

		String name = getItem(position);

		ImageView iconIv = (ImageView) view.findViewById(R.id.icon_iv);
		// An icon id of 0 means no icon; INVISIBLE still keeps the space, so the text stays
		// aligned with rows that have an icon.
		if (icons.get(position) != 0)
			iconIv.setImageResource(icons.get(position));
		iconIv.setVisibility(icons.get(position) == 0 ? View.INVISIBLE : View.VISIBLE);

		ImageView stateIv = (ImageView) view.findViewById(R.id.state_iv);
		stateIv.setVisibility(isExpandable ? View.VISIBLE : View.GONE);
		if (isExpandable)
			stateIv.setImageResource(isOpened ? R.drawable.arrow_opened
					: R.drawable.arrow_closed);

		TextView itemTv = (TextView) view.findViewById(R.id.item_tv);
		itemTv.setText(name);

		TextView proTv = (TextView) view.findViewById(R.id.pro_tv);
		proTv.setVisibility(Config.allowed(isAllowed.get(position)) ? View.GONE
				: View.VISIBLE);

		return view;
	}

	/**
	 * Only updates the stored state; the caller must trigger a redraw, for example through
	 * notifyDataSetChanged, before the arrow changes.
	 */
	public void setExpandable(int type, boolean state) {
		map.put(type, state);
	}
}
