/*
 * Holds edition flags and upsell and ad helpers. PRO gates features through allowed and row limits
 * through dbLimit. footerView and openMarket lead to the store listing of the pro package, and
 * getRequest builds ad requests.
 */
package sk.fenlevel.gcviewer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.fragments.GetProDialogFragment;

public class Config {
	/**
	 * Both comparisons are between fixed literals, so PRO is false and allowed(true) returns
	 * false.
	 */
	public static final boolean PRO = "lite".equals("pro") || "lite".equals("dev");
	public static final int ACTIVITIES_LIMIT = 0;
	public static boolean allowed(boolean proRequired) {
		if(!proRequired) return true;
		return PRO;
	}
	/**
	 * null means no limit. Because PRO is false, the given limit is returned as text.
	 */
	public static String dbLimit(int limit) {
		return PRO ? null : Integer.toString(limit);
	}
	/**
	 * view and string are resource ids. A string id of 0 leaves the inflated text unchanged, and
	 * the view is inflated without a parent.
	 */
	public static View footerView(final Context ctx, int view, int string, final String trackType) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(view, null);
		if(string != 0) {
			TextView tv = (TextView) v.findViewById(R.id.text_tv);
			tv.setText(string);
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMarket(ctx, trackType);
			}
		});
		return v;
	}
	public static void openMarket(Context ctx, String trackType) {
		// The referrer carries trackType as the campaign medium.
		Uri uri = Uri.parse("market://details?id=sk.fenlevel.gcviewer.pro&referrer=utm_source%3Dvfgc%26utm_medium%3D" + trackType);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		ctx.startActivity(goToMarket);
	}
	public static void showGetProDialog(FragmentManager fm, String tracking) {
		GetProDialogFragment gpdf = new GetProDialogFragment();
		// tracking is also used as the fragment tag.
		gpdf.setTracking(tracking);
		gpdf.show(fm, tracking);
	}
	public static com.google.android.gms.ads.AdRequest getRequest() {
		AdRequest.Builder ar = new AdRequest.Builder();
		// Registers one test device, so ads on it are served as test ads.
		ar.addTestDevice("8FA0A02931B13B2D86DACC541678AA3C");
		return ar.build();
	}
}
