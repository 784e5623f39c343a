/*
 * Builds a single-choice dialog from its arguments: a title, the preselected index, option keys,
 * and optional append keys and language prefix. Each label is looked up through LangUtils, and the
 * append key's text is added after it. A pick passes the index and the raw keys to the listener,
 * then dismisses.
 */
package sk.fenlevel.gcviewer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import sk.fenlevel.gcviewer.utils.LangUtils;

public class SelectionDialogFragment extends DialogFragment {
	private SelectionListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = getArguments().getString("title");
		final int selected = getArguments().getInt("selected", 0);
		final String[] texts = getArguments().getStringArray("options");
		final String[] append = getArguments().getStringArray("append");
		// When append is given, it must have at least as many entries as options.
		final String[] txt = new String[texts.length];

		final String lang = getArguments().getString("lang");

		for (int i=0;i<txt.length;i++) {
			// With lang "sort" and option key "date", the label is looked up under "sort_date".
			txt[i] = lang == null ? LangUtils.getString(texts[i], getActivity()) : LangUtils.getString(lang + "_" + texts[i], getActivity());
			if (append != null) {
				txt[i] += " " + LangUtils.getString("optionsSort_" + append[i], getActivity());
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)

		.setSingleChoiceItems(txt, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// The raw keys are reported rather than the translated labels.
					listener.onSelection(which, texts[which], append == null ? null : append[which]);
				}
				getDialog().dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * The listener lives only in this field and not in the arguments, so a recreated fragment just
	 * dismisses on a pick until this is called again.
	 */
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public interface SelectionListener {
		void onSelection(int index, String option, String append);
	}
}
