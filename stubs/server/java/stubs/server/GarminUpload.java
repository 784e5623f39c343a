// Replacement server (test code): connect.garmin.com's upload-service-1.1: parses the uploaded TCX (SAX) or FIT (Garmin FIT SDK) file, adds the activity to the Store and answers with its uploadId.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.garmin.fit.Decode;
import com.garmin.fit.LapMesg;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.sun.net.httpserver.HttpExchange;

final class GarminUpload {
	private static final AtomicLong nextUploadId = new AtomicLong(7000001L);

	/** POST upload-service-1.1/xml/upload/.tcx (or .fit), multipart with the file in the part "data"; a health FIT comes in "fitFile". */
	static void handle(Store store, GarminFitness fitness, HttpExchange ex, String path) throws IOException {
		String ext = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		byte[] body = ReplacementServer.body(ex);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] fitFile = GarminFitness.part(body, type, "fitFile");
		if (fitFile != null) {
			fitness.upload(ex, fitFile);
			return;
		}
		byte[] data = GarminFitness.part(body, type, "data");
		Store.Activity a;
		try {
			if (data == null) {
				throw new IOException("no file in the part \"data\"");
			}
			Tcx fit = ext.equals(".fit") ? fit(data) : null;
			a = fit != null ? store.add(fit, fit.sport) : ext.equals(".tcx") ? store.addTcx(new ByteArrayInputStream(data), "") : null;
			if (a == null) {
				throw new IOException("unsupported file type " + ext);
			}
		} catch (IOException e) {
			ReplacementServer.send(ex, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><detailedImportResult><failures><failure><message>"
					+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</message></failure></failures></detailedImportResult>");
			return;
		}
		ReplacementServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><detailedImportResult><uploadId>" + nextUploadId.getAndIncrement()
				+ "</uploadId><owner>" + store.userId + "</owner><fileSize>" + data.length + "</fileSize><successes><success><internalId>" + a.id
				+ "</internalId></success></successes><failures/></detailedImportResult>");
	}


	/** The FIT file's records, laps and sport as a Tcx. */
	static Tcx fit(byte[] data) throws IOException {
		final List<RecordMesg> records = new ArrayList<RecordMesg>();
		final List<LapMesg> laps = new ArrayList<LapMesg>();
		final Tcx tcx = new Tcx();
		Decode decode = new Decode();
		MesgBroadcaster mb = new MesgBroadcaster(decode);
		mb.addListener((com.garmin.fit.RecordMesgListener) records::add);
		mb.addListener((com.garmin.fit.LapMesgListener) laps::add);
		mb.addListener((com.garmin.fit.SessionMesgListener) (SessionMesg s) -> tcx.sport = s.getSport() == Sport.RUNNING ? "Running" : s.getSport() == Sport.CYCLING ? "Biking" : "Other");
		try {
			if (!decode.read(new ByteArrayInputStream(data), mb)) {
				throw new IOException("not a FIT file");
			}
		} catch (RuntimeException e) {
			throw new IOException("not a FIT file: " + e.getMessage(), e);
		}
		for (LapMesg l : laps) {
			Tcx.Lap lap = new Tcx.Lap();
			lap.start = l.getStartTime().getDate().getTime();
			lap.totalTime = l.getTotalTimerTime() == null ? Double.NaN : l.getTotalTimerTime();
			lap.distance = l.getTotalDistance() == null ? Double.NaN : l.getTotalDistance();
			lap.calories = l.getTotalCalories() == null ? Double.NaN : l.getTotalCalories();
			tcx.laps.add(lap);
		}
		double dist = 0;
		Tcx.Point prev = null;
		for (RecordMesg r : records) {
			Tcx.Point p = new Tcx.Point();
			p.time = r.getTimestamp().getDate().getTime();
			if (r.getPositionLat() != null && r.getPositionLong() != null) {
				p.lat = r.getPositionLat() * (180.0 / 2147483648.0);
				p.lon = r.getPositionLong() * (180.0 / 2147483648.0);
			}
			Float alt = r.getEnhancedAltitude() != null ? r.getEnhancedAltitude() : r.getAltitude();
			p.alt = alt == null ? Double.NaN : alt;
			if (r.getDistance() != null) {
				dist = r.getDistance();
			} else if (prev != null && !Double.isNaN(p.lat) && !Double.isNaN(prev.lat)) {
				dist += Tcx.haversine(prev.lat, prev.lon, p.lat, p.lon);
			}
			p.dist = dist;
			p.hr = r.getHeartRate() == null ? Double.NaN : r.getHeartRate();
			p.cad = r.getCadence() == null ? Double.NaN : r.getCadence();
			p.watts = r.getPower() == null ? Double.NaN : r.getPower();
			prev = Double.isNaN(p.lat) ? prev : p;
			if (tcx.laps.isEmpty()) {
				Tcx.Lap lap = new Tcx.Lap();
				lap.start = p.time;
				tcx.laps.add(lap);
			}
			Tcx.Lap in = tcx.laps.get(0);
			for (Tcx.Lap l : tcx.laps) {
				in = l.start <= p.time ? l : in;
			}
			in.points.add(p);
		}
		if (tcx.points().isEmpty()) {
			throw new IOException("FIT file without records");
		}
		return tcx;
	}
}
