/*
 * Streams a TCX workout file through SAX and fills the given ActivityModel with the activity type
 * and start time, per-lap totals, and one PointModel per kept Trackpoint. startElement resets the
 * text buffer and sets flags for the element being entered. characters collects that element's
 * text, and endElement converts it into fields of the current point, lap or activity. Numbers that
 * parse as zero become Double.MIN_VALUE, which the handler uses as its missing marker. endDocument
 * packs the collected points into a column-based TrackModel, empties the point list, and derives
 * averages, extremes and elevation totals from the track and the laps.
 */
package sk.fenlevel.gcviewer.components;

import java.text.ParseException;
import java.util.Calendar;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.PointModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.views.LineGraph;

/**
 * This class handles the parsing of TCX xml files for the its activity
 *
 */
public class TCXHandler extends DefaultHandler {

	/**
	 * Joda formatters are immutable, so one parser is shared by every instance.
	 */
	public static final DateTimeFormatter DATE_FORMAT = ISODateTimeFormat.dateTimeParser();

	/**
	 * Nesting flags are set in startElement and cleared in endElement, so that generic child names
	 * such as Value or Cadence reach the right field.
	 */
	private boolean inLap = false;
	private boolean inTrack = false;
	private boolean inHR = false;
	private boolean inAvgHRBpm = false;
	private boolean inMaxHRBpm = false;
	private boolean inCadence = false;
	private double startTime = 0;
	/**
	 * Set while a Trackpoint closes to keep that point out of am.track, and reset straight after
	 * each decision.
	 */
	private boolean skipPoint = false;
	
	private double prevDistance = 0;
	
	/**
	 * These flags are set as soon as any point carries the value, even a point that is later
	 * dropped; endDocument creates a column only for flagged channels.
	 */
	private boolean hasElevation = false;
	private boolean hasDistance = false;
	private boolean hasHeartRate = false;
	private boolean hasCadence = false;
	private boolean hasLocation = false;
	private boolean hasPower = false;
	private boolean hasSpeed = false;
	
	/**
	 * Next free column index in the TrackModel built by endDocument.
	 */
	private int index = 0;
	/**
	 * Epoch millis of the previous timestamp, so each point stores the seconds since the one
	 * before; it starts at the activity Id time.
	 */
	private long lastTime = 0;
	private PointModel point;
	private LapModel lap;
	

	private double prevElevation = Double.MIN_VALUE;

	private final ActivityModel am;
	private StringBuilder builder;
	private Calendar cal;
	
	private boolean inPause = false;
	
	
	/**
	 * Defaults the type to other, so a file without a recognised Sport attribute still gets one;
	 * subactivityType mirrors it.
	 */
	public TCXHandler(ActivityModel am) {
		this.am = am;
		am.activityType = "other";
		am.subactivityType = am.activityType;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A fresh buffer per element means endElement sees only the text written after the most
		// recent start tag.
		builder = new StringBuilder();
		if (localName.equalsIgnoreCase("Activity")) {
			String sport = attributes.getValue("Sport");
			am.name = sport;
			// Only Biking and Running are mapped; any other Sport keeps the type set by the
			// constructor.
			if ("Biking".equalsIgnoreCase(sport)) {
				am.activityType = "cycling";
			} else if ("Running".equalsIgnoreCase(sport)) {
				am.activityType = "running";
			}
			am.subactivityType = am.activityType;
		} else if (inTrack && localName.equals("HeartRateBpm")) {
			inHR = true;
		} else if (localName.equals("Trackpoint")) {
			point = new PointModel();
		} else if (localName.equals("Track")) {
			inTrack = true;
		} else if (localName.equals("Lap")) {
			lap = new LapModel();
			try {
				// On a bad StartTime the stack trace is printed and the lap keeps its default
				// start time.
				lap.startTime = parseDate(attributes.getValue("StartTime")).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			inLap = true;
		} else if (inLap) {
			if (localName.equals("AverageHeartRateBpm")) {
				inAvgHRBpm = true;
			} else if (localName.equals("MaximumHeartRateBpm")) {
				inMaxHRBpm = true;
			} else if (localName.equals("Cadence")) {
				inCadence = true;
			}
		}
		super.startElement(uri, localName, qName, attributes);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The activity Id is a timestamp; it serves as the begin time, the numeric id and the base
		// for the first point's time delta.
		if (localName.equals("Id")) {
			try {
				am.beginTimeLong = parseDate(builder.toString()).getTime();
				lastTime = am.beginTimeLong;
				am.id = am.beginTimeLong;
				am.accountId = -1;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (inTrack && localName.equals("Speed")) {
			point.speed = toDouble();
			if (point.speed != Double.MIN_VALUE) {
				point.speed = point.speed * 3.6;
			}
			if (point.speed != 0 && point.speed != Double.MIN_VALUE) {
				hasSpeed = true;
				point.pace = 60 / point.speed;
			}
		} else if (inTrack && localName.equals("Time")) {
			try {
				long time = parseDate(builder.toString()).getTime();
				// Whole seconds since the previous timestamp, truncated by integer division, so
				// 1500 ms gives 1.
				point.time = (time - lastTime) / 1000;
				lastTime = time;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (inTrack && inHR && localName.equals("Value")) {
			point.heartRate = toDouble();
			hasHeartRate = true;
		} else if (localName.equals("HeartRateBpm")) {
			inHR = false;
		} else if (inTrack && localName.equals("LatitudeDegrees")) {
			point.lat = toDouble();
			hasLocation = true;
		} else if (inTrack && localName.equals("LongitudeDegrees")) {
			point.lon = toDouble();
		} else if (inTrack && localName.equals("AltitudeMeters")) {
			point.elevation = toDouble();
			hasElevation = true;
		} else if (inTrack && localName.equals("Cadence")) {
			point.cadence = toDouble();
			hasCadence = true;
		} else if (inTrack && localName.equals("RunCadence")) {
			point.cadence = toDouble();
			hasCadence = true;
		} else if (inTrack && localName.equals("Watts")) {
			point.power = toDouble();
			hasPower = true;
		} else if (inTrack && localName.equals("DistanceMeters")) {
			point.distance = toDouble();
			if (point.distance != 0 && point.distance != Double.MIN_VALUE) {
				hasDistance = true;
			}
		} else if (localName.equals("Trackpoint")) {
			// A point with no elevation, heart rate or position is dropped; inPause flips on each
			// such point, but the point is skipped either way.
			if (point.elevation == Double.MIN_VALUE &&
					point.heartRate == Double.MIN_VALUE &&
					point.lat == Double.MIN_VALUE &&
					point.lon == Double.MIN_VALUE) {
				if (!inPause) {
					skipPoint = true;
					inPause = true;
				} else {
					skipPoint = true;
					inPause = false;
				}
			}
			// Kept points are appended in document order, and endDocument relies on that order for
			// its cumulative time.
			if (!skipPoint) {
				am.track.add(point);
			}
			skipPoint = false;
		} else if (localName.equals("Track")) {
			inTrack = false;
		} else if (inLap) {
			if (localName.equals("Lap")) {
				am.laps.add(lap);
				inLap = false;
			} else if (localName.equals("TotalTimeSeconds")) {
				lap.totalTime = toDouble();

				// Duration and distance start as the MIN_VALUE marker, so the first lap resets
				// them to 0 before summing; laps of 600 s and 300 s give 900.
				if (am.duration == Double.MIN_VALUE) {
					am.duration = 0;
				}
				am.duration += lap.totalTime;
			} else if (localName.equals("DistanceMeters")) {
				lap.distance = toDouble();

				if (am.distance == Double.MIN_VALUE) {
					am.distance = 0;
				}
				am.distance += lap.distance;
			} else if (localName.equals("Calories")) {
				lap.calories = toDouble();
			} else if (inAvgHRBpm && localName.equals("Value")) {
				lap.avgHeartRate = toDouble();
				inAvgHRBpm = false;
			} else if (inMaxHRBpm && localName.equals("Value")) {
				lap.maxHeartRate = toDouble();
				inMaxHRBpm = false;
			} else if (inCadence && localName.equals("Cadence")) {
				lap.avgCadence = toDouble();
				inCadence = false;
			} else if (localName.equalsIgnoreCase("Intensity")) {
				// The comparison is exact and case-sensitive, so only the text Active marks the
				// lap as active.
				lap.active = builder.toString().equals("Active");
			} else if (localName.equalsIgnoreCase("MaximumSpeed")) {
				// Metres per second converted to km/h.
				lap.maxSpeed = toDouble() * 3.6;
			}
		}
		super.endElement(uri, localName, qName);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		for (int i = start; i < start + length; i++) {
			builder.append(ch[i]);
		}
		super.characters(ch, start, length);
	}

	/** xsd:dateTime: with or without milliseconds, in the zone that it gives (local time when it gives none) */
	private static java.util.Date parseDate(String s) throws ParseException {
		try {
			return DATE_FORMAT.parseDateTime(s.trim()).toDate();
		} catch (IllegalArgumentException e) {
			throw new ParseException(s, 0);
		}
	}

	/**
	 * Parses the text gathered for the current element and returns a zero as Double.MIN_VALUE, so
	 * callers treat it as absent. Blank or non-numeric text throws NumberFormatException, which is
	 * not caught here.
	 */
	private double toDouble() {
		double val = Double.parseDouble(builder.toString());
		if (val == 0) {
			return Double.MIN_VALUE;
		}
		return val;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		// Column layout: duration always takes column 0, then each flagged channel takes the next
		// index in the order below. For example, elevation, heart rate and location give ele 1, hr
		// 2, lat 3 and lon 4.
		int size = am.track.size();
		TrackModel track = new TrackModel();
		
		int duration = -1;
		int ele = -1;
		int dist = -1;
		int hr = -1;
		int cad = -1;
		int loc = -1;
		int pow = -1;
		int spe = -1;
		int pac = -1;
		
		duration = index++;
		track.addType(LineGraph.TYPE_TOTAL_DURATION, duration, 1);
		
		if (hasElevation) {
			ele = index++;
			track.addType(LineGraph.TYPE_ELEVATION, ele, 1);
		}
		if (hasDistance) {
			dist = index++;
			track.addType(LineGraph.TYPE_TOTAL_DISTANCE, dist, 1);
		}
		if (hasHeartRate) {
			hr = index++;
			track.addType(LineGraph.TYPE_HEART_RATE, hr, 1);
		}
		if (hasCadence) {
			cad = index++;
			track.addType(LineGraph.TYPE_CADENCE, cad, 1);
		}
		// Latitude and longitude occupy two adjacent columns, loc and loc + 1.
		if (hasLocation) {
			am.hasTrack = true;
			loc = index++;
			track.addType(LineGraph.TYPE_LAT, loc, 1);
			index++;
			track.addType(LineGraph.TYPE_LON, loc + 1, 1);
		}
		if (hasPower) {
			pow = index++;
			track.addType(LineGraph.TYPE_POWER, pow, 1);
		}
		// Speed and pace share the hasSpeed flag and take two adjacent columns.
		if (hasSpeed) {
			spe = index++;
			track.addType(LineGraph.TYPE_SPEED, spe, 1);
			pac = index++;
			track.addType(LineGraph.TYPE_PACE, pac, 1);
		}
		if (index != 0) {
			am.hasTrackLoaded = true;
		}
		
		// Called after every addType and before any addValue, with one row per kept point.
		track.preProcessTypes(size);
		// t is the running sum of earlier points' deltas and is written before the current point's
		// delta is added, so row i holds the seconds up to point i-1. Deltas of 0, 5 and 3 give
		// rows of 0, 0 and 5.
		long t = 0;
		for (int i = 0; i < size; i++) {
			PointModel pm = am.track.get(i);
			track.addValue(duration, i, t);
			if (hasElevation) {
				if (pm.elevation != 0) {
					track.addValue(ele, i, pm.elevation);
				}
			}
			
			if (hasDistance) {
				if (pm.distance != Double.MIN_VALUE) {
					track.addValue(dist, i, pm.distance);
				}
			}
			
			if (hasHeartRate) {
				if (pm.heartRate != 0) {
					track.addValue(hr, i, pm.heartRate);
				}
			}
			
			if (hasCadence) {
				if (pm.cadence != 0) {
					track.addValue(cad, i, pm.cadence);
				}
			}
			
			if (hasLocation) {
				if (pm.lat != Double.MIN_VALUE && pm.lon != Double.MIN_VALUE) {
					track.addValue(loc, i, pm.lat);
					track.addValue(loc + 1, i, pm.lon);
				}
			}
			
			if (hasPower) {
				if (pm.power != 0) {
					track.addValue(pow, i, pm.power);
				}
			}
			
			if (hasSpeed) {
				// Speeds of 1 km/h or less are left out, which also keeps the pace 60/speed from
				// going past 60 min/km.
				if (pm.speed > 1) {
					track.addValue(spe, i, pm.speed);
					track.addValue(pac, i, 60d / pm.speed);
				}
			}
			t += pm.time;
		}
		// The per-point list is emptied once its data lives in track2.
		am.track.clear();
		am.track2 = track;
		
		// Average speed in km/h comes from the summed lap distance in metres and the duration in
		// seconds: 10000 m over 3000 s gives 12 km/h and a pace of 5 min/km. Moving speed uses the
		// same formula.
		if (am.distance != Double.MIN_VALUE) {
			am.avgSpeed = (am.distance / 1000) / (am.duration / 3600);
			am.avgMovingSpeed = (am.distance / 1000) / (am.duration / 3600);
			am.avgPace = 60 / am.avgSpeed;
			am.avgActivePace = 60 / am.avgMovingSpeed;
		}
		
		if (track.hasType(LineGraph.TYPE_ELEVATION)) {
			am.maxElevation = track.getMax(LineGraph.TYPE_ELEVATION);
			am.minElevation = track.getMin(LineGraph.TYPE_ELEVATION);
			
			double elevationGain = 0;
			double elevationLoss = 0;
			double prevEle = Double.MIN_VALUE;
			// Gain and loss come from a smoothed elevation series with window 10; each rise adds
			// to gain and each drop adds to loss, so 100, 103, 101 gives a gain of 3 and a loss of
			// 2. prevEle starts at the first nonzero value and zeros do not move it.
			double[] vals = track.smooth(LineGraph.TYPE_ELEVATION, 10);
			for (double elevation : vals) {
				if (prevEle == Double.MIN_VALUE && elevation != 0) {
					prevEle = elevation;
				}
				if (elevation > prevEle) {
					elevationGain += elevation - prevEle;
				}
				if (elevation < prevEle) {
					elevationLoss += prevEle - elevation;
				}
				if (elevation != 0) {
					prevEle = elevation;
				}
			}
			am.elevationGain = elevationGain;
			am.elevationLoss = elevationLoss;
		}
		
		if (track.hasType(LineGraph.TYPE_HEART_RATE)) {
			am.maxHeartRate = track.getMax(LineGraph.TYPE_HEART_RATE);
			am.minHeartRate = track.getMin(LineGraph.TYPE_HEART_RATE);
			
			// Average heart rate is weighted by lap time from the lap averages, not from the track
			// samples: 600 s at 140 and 300 s at 160 give 132000 / 900, about 146.7.
			double totalHR = 0;
			double totalDur = 0;
			int laps = am.laps.size();
			for (int i = 0; i < laps; i++) {
				LapModel lm = am.laps.get(i);
				if (lm.avgHeartRate != Double.MIN_VALUE) {
					totalHR += lm.totalTime * lm.avgHeartRate;
					totalDur += lm.totalTime;
				}
			}
			
			if (totalDur != 0 && totalHR != 0) {
				am.avgHeartRate = totalHR / totalDur;
			}
		}
		
		if (track.hasType(LineGraph.TYPE_SPEED)) {
			am.maxSpeed = track.getMax(LineGraph.TYPE_SPEED);
			am.minSpeed = track.getMin(LineGraph.TYPE_SPEED);
		}
		
		if (track.hasType(LineGraph.TYPE_PACE)) {
			am.bestPace = track.getMin(LineGraph.TYPE_PACE);
		}
		
		if (track.hasType(LineGraph.TYPE_CADENCE)) {
			am.minCadence = track.getMin(LineGraph.TYPE_CADENCE);
			am.maxCadence = track.getMax(LineGraph.TYPE_CADENCE);
			
			// Zero and marker entries are left out of the mean; the total != 0 guard keeps samples
			// from being zero in the division.
			double total = 0;
			int samples = 0;
			double[] cads = track.getByType(LineGraph.TYPE_CADENCE);
			for (double cadence : cads) {
				if (cadence != 0 && cadence != Double.MIN_VALUE) {
					total += cadence;
					samples++;
				}
			}
			
			if (total != 0) {
				am.avgCadence = total / samples;
			}
		}
		
		if (track.hasType(LineGraph.TYPE_POWER)) {
			am.minPower = track.getMin(LineGraph.TYPE_POWER);
			am.maxPower = track.getMax(LineGraph.TYPE_POWER);
			
			// Same averaging as cadence: only nonzero, non-marker watts count.
			double total = 0;
			int samples = 0;
			double[] pows = track.getByType(LineGraph.TYPE_POWER);
			for (double power : pows) {
				if (power != 0 && power != Double.MIN_VALUE) {
					total += power;
					samples++;
				}
			}
			
			if (total != 0) {
				am.avgPower = total / samples;
			}
		}
		
		super.endDocument();
	}
}
