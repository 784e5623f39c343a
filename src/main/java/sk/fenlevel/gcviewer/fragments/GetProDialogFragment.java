/*
 * Offers the PRO upgrade in a dialog whose single button opens the store through
 * Config.openMarket. The call passes the tracking string given earlier by setTracking, which is
 * null if setTracking was never called.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.utils.Config;

public class GetProDialogFragment extends DialogFragment {

	private String tracking;
	
	/**
	 * The value is read only when the button is tapped, so it must be set before then.
	 */
	public void setTracking(String tracking) {
		this.tracking = tracking;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_get_pro, null);
		Button btn = (Button) view.findViewById(R.id.pro_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Config.openMarket(getActivity(), tracking);
			}
		});
		// The title is set through getDialog(), so this relies on the fragment being shown as a
		// dialog, where getDialog() is non-null.
		getDialog().setTitle(R.string.pro_get_pro);
		
		return view;
	}

}
