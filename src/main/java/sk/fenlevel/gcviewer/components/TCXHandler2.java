/*
 * A second SAX pass over a TCX file that collects only lap summaries into am.laps, ignoring
 * everything inside Track elements. startElement resets the text buffer, opens a new LapModel
 * tagged with am.id, and flags the heart-rate wrapper elements. characters gathers text, and
 * endElement stores each recognised summary field into the current lap, appending the lap when it
 * closes.
 */
package sk.fenlevel.gcviewer.components;

import java.util.Calendar;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;

/**
 * This class handles the parsing of TCX xml files for the its laps
 *
 */
public class TCXHandler2 extends DefaultHandler {

	public static final DateTimeFormatter DATE_FORMAT = ISODateTimeFormat.dateTimeParser();

	private boolean inLap = false;
	private boolean inTrack = false;
	private boolean inAvgHRBpm = false;
	private boolean inMaxHRBpm = false;
	
	private LapModel lap;

	private final ActivityModel am;
	private StringBuilder builder;
	private Calendar cal;
	
	public TCXHandler2(ActivityModel am) {
		this.am = am;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		builder = new StringBuilder();
		if (localName.equals("Lap")) {
			lap = new LapModel();
			try {
				// Any failure, including a missing attribute, leaves the start time at
				// Long.MIN_VALUE.
				lap.startTime = DATE_FORMAT.parseMillis(attributes.getValue("StartTime"));
			} catch (Exception e) {
				lap.startTime = Long.MIN_VALUE;
				e.printStackTrace();
			}
			lap.activityId = am.id;
			inLap = true;
		} else if (localName.equals("Track")) {
			inTrack = true;
		} else if (inLap) {
			if (localName.equals("AverageHeartRateBpm")) {
				inAvgHRBpm = true;
			} else if (localName.equals("MaximumHeartRateBpm")) {
				inMaxHRBpm = true;
			}
		}
		super.startElement(uri, localName, qName, attributes);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("Track")) {
			inTrack = false;
		} else if (inLap && !inTrack) {
			if (localName.equals("Lap")) {
				am.laps.add(lap);
				inLap = false;
			} else if (localName.equals("TotalTimeSeconds")) {
				lap.totalTime = toDouble();
			} else if (localName.equals("DistanceMeters")) {
				lap.distance = toDouble();
			} else if (localName.equals("Calories")) {
				lap.calories = toDouble();
			} else if (localName.equals("MaximumSpeed")) {
				// Speeds are in metres per second in the file; multiplying by 3.6 stores km/h.
				lap.maxSpeed = toDouble() * 3.6;
			} else if (localName.equals("AvgSpeed")) {
				lap.avgSpeed = toDouble() * 3.6;
			} else if (localName.equals("Steps")) {
				lap.steps = toDouble();
			} else if (localName.equals("MaxRunCadence") || 
					localName.equals("MaxBikeCadence") ||
					localName.equals("MaxSwimCadence")) {
				lap.maxCadence = toDouble();
			} else if (localName.equals("AvgRunCadence") ||
					localName.equals("AvgBikeCadence") ||
					localName.equals("AvgSwimCadence")) {
				lap.avgCadence = toDouble();
			} else if (inAvgHRBpm && localName.equals("Value")) {
				lap.avgHeartRate = toDouble();
				inAvgHRBpm = false;
			} else if (inMaxHRBpm && localName.equals("Value")) {
				lap.maxHeartRate = toDouble();
				inMaxHRBpm = false;
			} else if (localName.equalsIgnoreCase("Intensity")) {
				lap.active = builder.toString().equals("Active");
			} else if (localName.equals("AvgWatts")) {
				lap.avgPower = toDouble();
			} else if (localName.equals("MaxWatts")) {
				lap.maxPower = toDouble();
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

	/**
	 * Unlike the activity handler's version, a zero stays zero here; blank text throws
	 * NumberFormatException.
	 */
	private double toDouble() {
		return Double.parseDouble(builder.toString());
	}
}
