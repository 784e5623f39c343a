/*
 * Dialog that shows an activity's comments, toggles the user's like on a comment and posts new
 * comments. setComments must be called before the view is created, because onCreateView builds the
 * adapter over the same comments list it stores. Likes change the local model and redraw at once,
 * and a background task then reports the change to the Garmin Connect API. Posting disables the
 * input until AddCommentTask finishes, appends the parsed reply to the shared list and sets
 * ActivityDetailFragment.refresh.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.CommentsArrayAdapter;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CommentModel;
import sk.fenlevel.gcviewer.services.GarminConnectApi;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class CommentsFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ArrayList<CommentModel> comments;
	private long accountId;
	private ActivityModel am;
	private String ownerName;
	private ImageButton ib;
	private EditText et;

	/**
	 * Stores the list by reference, so comments added later in this dialog go into the caller's
	 * list as well.
	 */
	public void setComments(ArrayList<CommentModel> comments, long accountId, String ownerName, ActivityModel am) {
		this.comments = comments;
		this.accountId = accountId;
		this.ownerName = ownerName;
		this.am = am;
	}

	private View view;
	private CommentsArrayAdapter caa;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_comments, container);
		ListView lv = (ListView) view.findViewById(R.id.comments_lv);
		caa = new CommentsArrayAdapter(getActivity(), 0, comments);
		lv.setAdapter(caa);
		lv.setOnItemClickListener(this);

		ib = (ImageButton) view.findViewById(R.id.addComment_btn);
		ib.setOnClickListener(this);
		et = (EditText) view.findViewById(R.id.comment_et);
		getDialog().setTitle(R.string.menu_comments);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		CommentModel cm = comments.get(position);
		// Flips likedByMe and moves likes by one before the server call; e.g. 3 likes, not yet
		// liked, becomes 4 and liked.
		if (cm.likedByMe) {
			cm.likedByMe = false;
			cm.likes--;
			TaskUtils.startTask(new LikeCommentTask(cm, false));
		} else {
			cm.likedByMe = true;
			cm.likes++;
			TaskUtils.startTask(new LikeCommentTask(cm, true));
		}
		caa.notifyDataSetChanged();
	}

	private class LikeCommentTask extends AsyncTask<Void, Void, Void> {

		private CommentModel cm;
		private boolean like;

		public LikeCommentTask(CommentModel cm, boolean like) {
			this.cm = cm;
			this.like = like;
		}

		@Override
		protected Void doInBackground(Void... params) {
			GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(Math.abs(accountId)).getGarminConnect();
			try {
				if (like) {
					api.addCommentLike(cm.id, cm.profileId, cm.author, ownerName);
				} else {
					api.removeCommentLike(cm.id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	@Override
	public void onClick(View v) {
		// Both controls stay disabled until AddCommentTask ends, which blocks a second submit of
		// the same text.
		et.setEnabled(false);
		ib.setEnabled(false);
		String text = et.getEditableText().toString();
		text = text.trim();
		if (text.length() != 0) {
			TaskUtils.startTask(new AddCommentTask(text));
		} else {
			// Text that is empty after trimming is not sent, so the controls are re-enabled at
			// once.
			et.setEnabled(true);
			ib.setEnabled(true);
		}
	}

	private class AddCommentTask extends AsyncTask<Void, Void, Void> {
		private String text;
		private boolean added = false;
		private CommentModel comm;
		String lastResponse;

		public AddCommentTask(String text) {
			this.text = text;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DB.initialize(GCViewerApp.getInstance());
			try {
				GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(Math.abs(accountId)).getGarminConnect();
				String resp = api.postComment(am.id, ownerName, text);
				Gson gson = new Gson();
				// The reply body is parsed with Gson as one CommentModel; onPostExecute appends it to
				// the list the adapter shows, on the UI thread.
				comm = gson.fromJson(resp, CommentModel.class);
				// Set only when the request and parsing both succeeded; onPostExecute uses it to
				// decide whether to append the comment and clear the input.
				added = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			et.setEnabled(true);
			ib.setEnabled(true);
			if (added) {
				comments.add(comm);
				et.setText("");
			}
			caa.notifyDataSetChanged();
			// Static flag set after every attempt, success or failure.
			ActivityDetailFragment.refresh = true;
		}
	}

}
