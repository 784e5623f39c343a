// Replacement server (test code): SAX parser of TCX files into laps and track points, and the statistics computed from them.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class Tcx {
	public static final class Point {
		public long time;
		public double lat = Double.NaN, lon = Double.NaN, alt = Double.NaN, dist = Double.NaN, hr = Double.NaN, cad = Double.NaN, watts = Double.NaN;
		/** Running dynamics: vertical oscillation (cm) and ground contact time (ms). */
		public double vo = Double.NaN, gct = Double.NaN;
	}

	public static final class Lap {
		public long start;
		public double totalTime = Double.NaN, distance = Double.NaN, calories = Double.NaN;
		public String intensity = "Active";
		public final List<Point> points = new ArrayList<Point>();
	}

	public static final class Stats {
		public long begin, end;
		public double duration, moving, distance, maxSpeed = Double.NaN, minSpeed = Double.NaN, calories = Double.NaN;
		public double[] hr, cad, watts, alt;
		public double gain = Double.NaN, loss = Double.NaN, beginLat = Double.NaN, beginLon = Double.NaN, endLat = Double.NaN, endLon = Double.NaN;
	}

	public String sport = "Other";
	public String creator;
	public final List<Lap> laps = new ArrayList<Lap>();

	public static Tcx parse(InputStream in) throws IOException {
		final Tcx tcx = new Tcx();
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			f.newSAXParser().parse(new InputSource(in), new DefaultHandler() {
				private final StringBuilder text = new StringBuilder();
				private Lap lap;
				private Point point;
				private boolean inCreator, inHr;

				@Override
				public void startElement(String uri, String name, String qName, Attributes atts) {
					text.setLength(0);
					if (name.equals("Activity") && atts.getValue("Sport") != null) {
						tcx.sport = atts.getValue("Sport");
					} else if (name.equals("Creator")) {
						inCreator = true;
					} else if (name.equals("Lap")) {
						lap = new Lap();
						lap.start = time(atts.getValue("StartTime"));
						tcx.laps.add(lap);
					} else if (name.equals("Trackpoint") && lap != null) {
						point = new Point();
					} else if (name.equals("HeartRateBpm")) {
						inHr = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String name, String qName) {
					String s = text.toString().trim();
					text.setLength(0);
					if (name.equals("Creator")) {
						inCreator = false;
					} else if (inCreator && name.equals("Name")) {
						tcx.creator = s;
					} else if (name.equals("HeartRateBpm")) {
						inHr = false;
					} else if (point != null) {
						if (name.equals("Trackpoint")) {
							lap.points.add(point);
							point = null;
						} else if (name.equals("Time")) {
							point.time = time(s);
						} else if (name.equals("LatitudeDegrees")) {
							point.lat = Double.parseDouble(s);
						} else if (name.equals("LongitudeDegrees")) {
							point.lon = Double.parseDouble(s);
						} else if (name.equals("AltitudeMeters")) {
							point.alt = Double.parseDouble(s);
						} else if (name.equals("DistanceMeters")) {
							point.dist = Double.parseDouble(s);
						} else if (name.equals("Value") && inHr) {
							point.hr = Double.parseDouble(s);
						} else if (name.equals("Cadence") || name.equals("RunCadence")) {
							point.cad = Double.parseDouble(s);
						} else if (name.equals("Watts")) {
							point.watts = Double.parseDouble(s);
						} else if (name.equals("VerticalOscillation")) {
							point.vo = Double.parseDouble(s);
						} else if (name.equals("GroundContactTime")) {
							point.gct = Double.parseDouble(s);
						}
					} else if (lap != null && !s.isEmpty()) {
						if (name.equals("TotalTimeSeconds")) {
							lap.totalTime = Double.parseDouble(s);
						} else if (name.equals("DistanceMeters")) {
							lap.distance = Double.parseDouble(s);
						} else if (name.equals("Calories")) {
							lap.calories = Double.parseDouble(s);
						} else if (name.equals("Intensity")) {
							lap.intensity = s;
						}
					}
				}
			});
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("not a TCX file: " + e.getMessage(), e);
		}
		if (tcx.points().isEmpty()) {
			throw new IOException("TCX file without track points");
		}
		tcx.fillDistances();
		return tcx;
	}

	public static long time(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
		}
	}

	public List<Point> points() {
		List<Point> all = new ArrayList<Point>();
		for (Lap l : laps) {
			all.addAll(l.points);
		}
		return all;
	}

	private void fillDistances() {
		double d = 0;
		Point prev = null;
		for (Point p : points()) {
			if (!Double.isNaN(p.dist)) {
				d = p.dist;
			} else {
				if (prev != null && !Double.isNaN(p.lat) && !Double.isNaN(prev.lat)) {
					d += haversine(prev.lat, prev.lon, p.lat, p.lon);
				}
				p.dist = d;
			}
			if (!Double.isNaN(p.lat)) {
				prev = p;
			}
		}
	}

	static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public Stats stats() {
		Stats s = stats(points(), null, laps.get(0).start);
		double cal = 0;
		boolean hasCal = false;
		for (Lap l : laps) {
			if (!Double.isNaN(l.calories)) {
				cal += l.calories;
				hasCal = true;
			}
		}
		s.calories = hasCal ? cal : Double.NaN;
		return s;
	}

	public Stats stats(int lap) {
		Lap l = laps.get(lap);
		Point before = null;
		for (int i = lap - 1; i >= 0 && before == null; i--) {
			List<Point> pts = laps.get(i).points;
			before = pts.isEmpty() ? null : pts.get(pts.size() - 1);
		}
		Stats s = stats(l.points, before, l.start);
		s.calories = l.calories;
		return s;
	}

	public static Stats stats(List<Point> pts, Point before, long start) {
		Stats s = new Stats();
		Point first = pts.get(0), last = pts.get(pts.size() - 1);
		s.begin = start > 0 && start < first.time ? start : first.time;
		s.end = last.time;
		s.duration = (s.end - s.begin) / 1000.0;
		s.distance = last.dist - (before != null ? before.dist : 0);
		double[][] sums = new double[4][5];
		for (double[] c : sums) {
			c[2] = Double.MAX_VALUE;
			c[3] = -Double.MAX_VALUE;
		}
		double gain = 0, loss = 0;
		Point prev = before;
		for (Point p : pts) {
			double dt = prev == null ? 0 : (p.time - prev.time) / 1000.0;
			if (prev != null && dt > 0) {
				double v = (p.dist - prev.dist) / dt;
				s.maxSpeed = Double.isNaN(s.maxSpeed) ? v : Math.max(s.maxSpeed, v);
				s.minSpeed = Double.isNaN(s.minSpeed) ? v : Math.min(s.minSpeed, v);
				if (v >= 0.5) {
					s.moving += dt;
				}
				if (!Double.isNaN(p.alt) && !Double.isNaN(prev.alt)) {
					gain += Math.max(0, p.alt - prev.alt);
					loss += Math.max(0, prev.alt - p.alt);
				}
			}
			double[] vals = {p.hr, p.cad, p.watts, p.alt};
			for (int c = 0; c < 4; c++) {
				if (!Double.isNaN(vals[c])) {
					sums[c][0] += vals[c] * dt;
					sums[c][1] += dt;
					sums[c][2] = Math.min(sums[c][2], vals[c]);
					sums[c][3] = Math.max(sums[c][3], vals[c]);
					sums[c][4] += 1;
				}
			}
			if (!Double.isNaN(p.lat)) {
				if (Double.isNaN(s.beginLat)) {
					s.beginLat = p.lat;
					s.beginLon = p.lon;
				}
				s.endLat = p.lat;
				s.endLon = p.lon;
			}
			prev = p;
		}
		double[][] out = new double[4][];
		for (int c = 0; c < 4; c++) {
			if (sums[c][4] > 0) {
				out[c] = new double[] {sums[c][2], sums[c][1] > 0 ? sums[c][0] / sums[c][1] : sums[c][2], sums[c][3]};
			}
		}
		s.hr = out[0];
		s.cad = out[1];
		s.watts = out[2];
		s.alt = out[3];
		if (s.alt != null) {
			s.gain = gain;
			s.loss = loss;
		}
		return s;
	}
}
