/*
 * Shows each friend as a row with a display name, a pro label and a photo loaded through AQuery.
 * The name falls back to the username when name is null. The pro label depends only on Config.PRO,
 * so all rows show it or all hide it.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.FriendModel;
import sk.fenlevel.gcviewer.utils.Config;

public class FriendsArrayAdapter extends ArrayAdapter<FriendModel> {
	private final Context context;
	private LayoutInflater li;
	private AQuery aq;

	public FriendsArrayAdapter(Context context, int textViewResourceId,
			List<FriendModel> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A single AQuery instance built from the adapter's context serves every row.
		aq = new AQuery(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = li.inflate(R.layout.item_friend_list, null);
		}

		FriendModel friend = getItem(position);

		TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
		nameTv.setText(friend.name == null ? friend.username : friend.name);

		TextView proTv = (TextView) convertView.findViewById(R.id.pro_tv);
		proTv.setVisibility(Config.PRO ? View.GONE : View.VISIBLE);

		ImageView photoIv = (ImageView) convertView.findViewById(R.id.photo_iv);
		// AQuery's image(url, memCache, fileCache) loads the photo with both memory and file
		// caching turned on; when image is null, no load is started.
		if (friend.image != null)
			aq.id(photoIv).image(friend.image, true, true);
		return convertView;
	}

}
