/*
 * Background task that SAX-parses the TCX file at a path into the given ActivityModel through
 * TCXHandler, then takes the track's first and last coordinates. On success the listener's
 * onTaskComplete runs on the UI thread; on failure a toast is shown instead, and nothing is
 * reported after cancellation.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.views.LineGraph;

/**
 * Parses a local TCX file into the activity model and tells the listener when it is done.
 */
public class ParseTCXTask extends AsyncTask<Void, Void, Boolean> {
	private final ActivityModel am;
	private final Context ctx;
	private final String path;
	private final ITaskListener listener;

	public ParseTCXTask(ActivityModel am, Context ctx, String path, ITaskListener listener) {
		this.am = am;
		this.ctx = ctx;
		this.path = path;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities from the file
			try {
				// A parser that does not know these features throws a SAXException subtype, which
				// is ignored so parsing still goes ahead.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {}
			xr.setContentHandler(new TCXHandler(am));
			xr.parse(new InputSource(is));
		} catch (Exception e) {
			e.printStackTrace();
			// Any read or parse error, including a missing file, ends the task with false and
			// skips the coordinate scan.
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		// start and end points for the map markers
		if (am.hasTrack) {
			double[] lats = am.track2.getByType(LineGraph.TYPE_LAT);
			double[] lons = am.track2.getByType(LineGraph.TYPE_LON);
			for (int i = 0; i < lats.length; i++) {
				// Points with a zero latitude or longitude are skipped; beginLat still at
				// Double.MIN_VALUE means no point was taken yet, and the end is overwritten at
				// each valid point. Example: lats 0, 48.1, 48.2 with lons 0, 17.1, 17.2 give begin
				// 48.1/17.1 and end 48.2/17.2.
				if (lats[i] != 0 && lons[i] != 0) {
					if (am.beginLat == Double.MIN_VALUE) {
						am.beginLat = lats[i];
						am.beginLon = lons[i];
					}
					am.endLat = lats[i];
					am.endLon = lons[i];
				}
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!isCancelled()) {
			if (result) {
				listener.onTaskComplete(this);
			} else {
				Toast.makeText(ctx, "Error loading activity, please try again.", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
}
