/*
 * Builds one ActivityModel's laps, track points and summary values from a TrainingPeaks workout
 * detail document. Start elements set nesting flags and create a lap or point as each segment or
 * sample opens; summary attributes for hr, spd, pwr and cad go to the activity or to the current
 * lap, depending on whether a segment is open. End elements copy element text into the matching
 * field, drop pairs of points that lack coordinates while adding their time gap to a pause total,
 * and record which sample channels occurred. endDocument turns the points into TrackModel columns,
 * splits distance across laps and derives durations, paces and speeds.
 */
package sk.fenlevel.gcviewer.components;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.PointModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.views.LineGraph;

public class TrainingPeaksActivityHandler extends DefaultHandler {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private StringBuilder builder;
    private LapModel lap;
    private PointModel point;
    //flags
    private boolean inSummary = false, inSegment = false, inSample = false, hasHR = false, hasSpd = false, hasPwr = false, hasCad = false, hasDist = false, hasTemp = false, hasEle = false, hasLat = false;
    /**
     * Lap start offsets in seconds, in document order, taken from each segment summary's beginning
     * element.
     */
    private ArrayList<Double> beginnings = new ArrayList<Double>();
    /**
     * Set by one sample without coordinates and cleared by the next one.
     */
    private boolean isPaused = false;
    /**
     * Seconds of pause summed from removed point pairs. It is an int, so the compound assignment
     * truncates each gap.
     */
    private int paused = 0;
    private ActivityModel am;

    public TrainingPeaksActivityHandler(ActivityModel am) {
        this.am = am;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        builder = new StringBuilder();
        if (localName.equals("summarydata"))
            inSummary = true;
        else if (localName.equals("segment")) {
            lap = new LapModel();
            lap.activityId = am.id;
            // The lap is added at once and filled by later events; its activity id is whatever
            // am.id holds at this moment.
            am.laps.add(lap);
            inSegment = true;
        } else if (localName.equals("sample")) {
            point = new PointModel();
            am.track.add(point);
            inSample = true;
        }

        // Summary attributes outside a segment set activity totals including minimums; inside a
        // segment they set only the current lap's maximums and averages.
        if (inSummary && !inSegment) {
            if (localName.equals("hr")) {
                am.minHeartRate = getAttr(attributes, "min", 1);
                am.maxHeartRate = getAttr(attributes, "max", 1);
                am.avgHeartRate = getAttr(attributes, "avg", 1);
            } else if (localName.equals("spd")) {
                // The multiplier 3.6 converts m/s to km/h. Pace is derived only when the value was
                // present: a max of 5 m/s gives 18 km/h and a best pace of about 3.33 min/km.
                am.minSpeed = getAttr(attributes, "min", 3.6);
                am.maxSpeed = getAttr(attributes, "max", 3.6);

                if (am.maxSpeed != Double.MIN_VALUE)
                    am.bestPace = 60d / am.maxSpeed;

                am.avgSpeed = getAttr(attributes, "avg", 3.6);
                if (am.avgSpeed != Double.MIN_VALUE)
                    am.avgPace = 60d / am.avgSpeed;
            } else if (localName.equals("pwr")) {
                am.minPower = getAttr(attributes, "min", 1);
                am.maxPower = getAttr(attributes, "max", 1);
                am.avgPower = getAttr(attributes, "avg", 1);
            } else if (localName.equals("cad")) {
                am.minCadence = getAttr(attributes, "min", 1);
                am.maxCadence = getAttr(attributes, "max", 1);
                am.avgCadence = getAttr(attributes, "avg", 1);
            }
        } else if (inSummary && inSegment) {
            if (localName.equals("hr")) {
                lap.maxHeartRate = getAttr(attributes, "max", 1);
                lap.avgHeartRate = getAttr(attributes, "avg", 1);
            } else if (localName.equals("spd")) {
                lap.maxSpeed = getAttr(attributes, "max", 3.6);
                lap.avgSpeed = getAttr(attributes, "avg", 3.6);
            } else if (localName.equals("pwr")) {
                lap.maxPower = getAttr(attributes, "max", 1);
                lap.avgPower = getAttr(attributes, "avg", 1);
            } else if (localName.equals("cad")) {
                lap.maxCadence = getAttr(attributes, "max", 1);
                lap.avgCadence = getAttr(attributes, "avg", 1);
            }
        }
        super.startElement(uri, localName, qName, attributes);
    }

    private double getAttr(Attributes attributes, String name, double multi) {
        // A missing attribute yields Double.MIN_VALUE, the smallest positive double, which serves
        // as the absent marker tested elsewhere. A present value is scaled by multi, and a
        // non-numeric one throws NumberFormatException.
        return attributes.getValue(name) != null ? Double.parseDouble(attributes.getValue(name)) * multi : Double.MIN_VALUE;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("sportType")) {
            String[] categ = CategoryUtils.getTrainingPeaksCategory(builder.toString());
            am.activityType = categ[0];
            am.subactivityType = categ[1];
        } else if (localName.equals("title"))
            am.name = builder.toString();
        else if (localName.equals("time")) {
            // A lap's start time is added to beginTimeLong, so this element must be read before
            // any segment beginning for lap times to be correct.
            try {
                am.beginTimeLong = DATE_FORMAT.parse(builder.toString()).getTime();
                am.beginTime = new DateTime(am.beginTimeLong);
            } catch (ParseException e) {
            }
        } else if (localName.equals("summarydata"))
            inSummary = false;
        else if (localName.equals("segment"))
            inSegment = false;
        else if (localName.equals("sample")) {
            // A sample with lat or lon equal to Double.MIN_VALUE counts only once an earlier
            // sample had coordinates. The first such sample opens a pause and stays in the track.
            // The second removes the last two points, itself and the one before it, and adds their
            // time difference to paused: times 100 and 160 add 60 seconds.
            if ((point.lat == Double.MIN_VALUE || point.lon == Double.MIN_VALUE) && hasLat) {
                if (!isPaused) {
                    isPaused = true;
                } else {
                    PointModel pt2 = am.track.remove(am.track.size() - 1);
                    PointModel pt1 = am.track.remove(am.track.size() - 1);
                    isPaused = false;

                    paused += (pt2.time - pt1.time);
                }
            }

            inSample = false;
        } else if (inSummary && !inSegment) {
            if (localName.equals("duration"))
                am.duration = toDouble();
            else if (localName.equals("climbingelevation"))
                am.elevationGain = toDouble();
            else if (localName.equals("descendingelevation"))
                am.elevationLoss = toDouble();
            else if (localName.equals("dist"))
                am.distance = toDouble();
        } else if (inSummary && inSegment) {
            if (localName.equals("beginning")) {
                // Offset seconds become milliseconds after the activity start: a beginning of 90.5
                // gives beginTimeLong + 90500.
                double beg = toDouble();
                beginnings.add(beg);
                lap.startTime = am.beginTimeLong + (long) (beg * 1000);
            } else if (localName.equals("duration"))
                lap.totalTime = toDouble();
            else if (localName.equals("dist"))
                lap.distance = toDouble();
        } else if (inSample) {
            // Sample values are stored only while no summary is open, so the same names inside a
            // summary never reach these fields.
            if (localName.equals("timeoffset"))
                point.time = toDouble();
            else if (localName.equals("hr")) {
                hasHR = true;
                point.heartRate = toDouble();
            } else if (localName.equals("spd")) {
                hasSpd = true;
                // Pace is set only above 1 km/h, so near-zero speeds keep the point's default pace
                // rather than a huge value.
                point.speed = 3.6 * toDouble();

                if (point.speed > 1)
                    point.pace = 60d / point.speed;
            } else if (localName.equals("pwr")) {
                hasPwr = true;
                point.power = toDouble();
            } else if (localName.equals("cad")) {
                hasCad = true;
                point.cadence = toDouble();
            } else if (localName.equals("dist")) {
                hasDist = true;
                point.distance = toDouble();
            } else if (localName.equals("temp")) {
                hasTemp = true;
                point.temp = toDouble();
            } else if (localName.equals("alt")) {
                hasEle = true;
                point.elevation = toDouble();
            } else if (localName.equals("lat")) {
                hasLat = true;
                point.lat = toDouble();
            } else if (localName.equals("lon")) {
                // Either coordinate alone marks the activity as having position data.
                hasLat = true;
                point.lon = toDouble();
            }
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++)
            this.builder.append(ch[i]);
        super.characters(ch, start, length);
    }

    private double toDouble() {
        return Double.parseDouble(builder.toString());
    }

    @Override
    public void endDocument() throws SAXException {
        TrackModel track = new TrackModel();
        // Column indexes stay -1 for absent channels; durIndex is always assigned when there are
        // points.
        int numDetails = am.track.size(), index, latIndex = -1, lonIndex = -1, eleIndex = -1, disIndex = -1, hrIndex = -1, cadIndex = -1, powIndex = -1, spdIndex = -1, pacIndex = -1, tempIndex = -1, durIndex, lapIndex;
        if (numDetails != 0) {
            index = 0;
            // Columns are numbered in a fixed order (lat, lon, elevation, distance, heart rate,
            // cadence, power, temperature, duration, speed, pace), skipping absent ones. With only
            // heart rate and speed present, heart rate is 0, duration 1, speed 2 and pace 3.
            if (hasLat) {
                track.addType(LineGraph.TYPE_LAT, index, 1);
                latIndex = (index++);
                track.addType(LineGraph.TYPE_LON, index, 1);
                lonIndex = (index++);
            }
            if (hasEle) {
                track.addType(LineGraph.TYPE_ELEVATION, index, 1);
                eleIndex = (index++);
            }
            if (hasDist) {
                track.addType(LineGraph.TYPE_TOTAL_DISTANCE, index, 1);
                disIndex = (index++);
            }
            if (hasHR) {
                track.addType(LineGraph.TYPE_HEART_RATE, index, 1);
                hrIndex = (index++);
            }
            if (hasCad) {
                track.addType(LineGraph.TYPE_CADENCE, index, 1);
                cadIndex = (index++);
            }
            if (hasPwr) {
                track.addType(LineGraph.TYPE_POWER, index, 1);
                powIndex = (index++);
            }
            if (hasTemp) {
                track.addType(LineGraph.TYPE_TEMPERATURE, index, 1);
                tempIndex = (index++);
            }

            track.addType(LineGraph.TYPE_TOTAL_DURATION, index, 1);
            durIndex = (index++);
            if (hasSpd) {
                track.addType(LineGraph.TYPE_SPEED, index, 1);
                spdIndex = (index++);
            }
            // A pace column exists exactly when a speed column does.
            if (spdIndex != -1) {
                track.addType(LineGraph.TYPE_PACE, index, 1);
                pacIndex = index++;
            }
            // The column count must be final before sizing, and sizing must come before any value
            // is added.
            track.preProcessTypes(numDetails);

            for (int i = 0; i < numDetails; i++) {
                PointModel pm = am.track.get(i);
                // Lat and lon cells are written only for points that have both coordinates; other
                // cells keep whatever preprocessing left there.
                if (hasLat && pm.lat != Double.MIN_VALUE && pm.lon != Double.MIN_VALUE) {
                    track.addValue(latIndex, i, pm.lat);
                    track.addValue(lonIndex, i, pm.lon);
                }

                if (hasEle)
                    track.addValue(eleIndex, i, pm.elevation);
                if (hasDist)
                    track.addValue(disIndex, i, pm.distance);
                if (hasHR)
                    track.addValue(hrIndex, i, pm.heartRate);
                if (hasCad)
                    track.addValue(cadIndex, i, pm.cadence);
                if (hasPwr)
                    track.addValue(powIndex, i, pm.power);
                if (hasTemp)
                    track.addValue(tempIndex, i, pm.temp);

                track.addValue(durIndex, i, pm.time);
                if (hasSpd) {
                    track.addValue(spdIndex, i, pm.speed);
                    track.addValue(pacIndex, i, pm.pace);
                }
            }
        }

        //split the track distance between laps
        double lastDist = 0, totalDist = 0;
        if (am.laps.size() != 0) {
            // Dropping the first start offset turns the list into lap end boundaries, so entry k
            // is where lap k ends.
            beginnings.remove(0);
            double dists[] = track.getByType(LineGraph.TYPE_TOTAL_DISTANCE);
            double durs[] = track.getByType(LineGraph.TYPE_TOTAL_DURATION);

            // The appended boundary estimates the last lap's start as the final elapsed time minus
            // that lap's length. With a single lap it is the only boundary the loop reads.
            beginnings.add(durs[durs.length - 1] - am.laps.get(am.laps.size() - 1).totalTime);
            lapIndex = 0;

            LapModel currentLap = am.laps.get(0);
            double time = beginnings.get(0);

            // Points are walked in order, and when elapsed time reaches the current boundary the
            // lap gets the distance covered since the previous boundary. With three laps and
            // boundaries b1, b2: lap 0 gets the distance at b1, lap 1 gets the distance at b2
            // minus that at b1, and then the loop stops, because advancing needs more than
            // lapIndex + 2 laps.
            for (int i = 0; i < numDetails; i++) {
                // Zero and missing distances are skipped so lastDist keeps the latest real
                // reading.
                if (dists[i] != Double.MIN_VALUE && dists[i] != 0)
                    lastDist = dists[i];

                if (durs[i] >= time) {
                    currentLap.distance = lastDist - totalDist;

                    if (am.laps.size() > lapIndex + 2) {
                        totalDist = lastDist;
                        lapIndex++;
                        currentLap = am.laps.get(lapIndex);
                        time = beginnings.get(lapIndex);
                    } else
                        break;
                }
            }

            // The last lap takes what remains of the summary distance; with one lap this replaces
            // the value set in the loop.
            am.laps.get(am.laps.size() - 1).distance = am.distance - lastDist;
        }

        // The summary duration is kept as moving time, and adding the removed pauses gives elapsed
        // time.
        am.movingDuration = am.duration;
        am.duration += paused;
        // Pace in min/km from seconds and metres: 3600 s over 10000 m gives 6 min/km and a speed
        // of 10 km/h. These values overwrite the summary averages.
        am.avgPace = (am.duration / 60) / (am.distance / 1000);
        am.avgActivePace = (am.movingDuration / 60) / (am.distance / 1000);
        am.avgSpeed = 60d / am.avgPace;
        am.avgMovingSpeed = 60d / am.avgActivePace;

        am.track2 = track;
        super.endDocument();
    }
}
