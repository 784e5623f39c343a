/*
 * Binds CommentModel items to comment rows showing the text, author, a date and time stamp, the
 * like count, the names of users who liked it, and a heart icon that is red when the current user
 * liked it. The date and time formats come once, at construction, from the context's locale and
 * user settings. Item ids are the comments' own ids rather than positions.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.CommentModel;

public class CommentsArrayAdapter extends ArrayAdapter<CommentModel> {
	private Context context;
	private LayoutInflater li;
	/**
	 * Package-private and created once in the constructor, so a change to the device's date or
	 * time settings is not picked up by an adapter that already exists.
	 */
	DateFormat dateFormat;
	DateFormat timeFormat;

	public CommentsArrayAdapter(Context context, int resource,
			List<CommentModel> objects) {
		super(context, resource, objects);
		this.context = context;
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}

	@Override
	public long getItemId(int position) {
		// List click callbacks receive the comment's id as their id argument, not its row
		// position.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = li.inflate(R.layout.item_comment_list, null);
		}

		CommentModel comment = getItem(position);

		TextView textTv = (TextView) convertView.findViewById(R.id.text_tv);
		textTv.setText(comment.text);

		TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
		nameTv.setText(comment.author);

		TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);
		// comment.time is read as epoch milliseconds, and the row shows the medium date, " @ ",
		// then the time.
		final Date date = new Date(comment.time);
		dateTv.setText(dateFormat.format(date) + " @ "
				+ timeFormat.format(date));

		TextView likesTv = (TextView) convertView.findViewById(R.id.likes_tv);
		likesTv.setText(Integer.toString(comment.likes));

		TextView likedByTv = (TextView) convertView.findViewById(R.id.likedBy_tv);
		// Rows with a null or empty liker list collapse the line with GONE. VISIBLE is set
		// explicitly because a recycled row may have been hidden before.
		if (comment.usersLiked != null && comment.usersLiked.size() > 0) {
			likedByTv.setText(context.getString(R.string.comment_likedBy) + " "
					+ TextUtils.join(", ", comment.usersLiked));
			likedByTv.setVisibility(View.VISIBLE);
		} else {
			likedByTv.setVisibility(View.GONE);
		}

		ImageView iv = (ImageView) convertView.findViewById(R.id.like_iv);
		// Both branches set the image, so a recycled row never keeps the previous comment's heart
		// state.
		iv.setImageResource(comment.likedByMe ? R.drawable.rating_favorite_red
				: R.drawable.rating_favorite);
		return convertView;
	}
}
