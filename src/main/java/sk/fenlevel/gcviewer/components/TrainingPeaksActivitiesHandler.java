/*
 * Parses a TrainingPeaks workout list from SAX events into ActivityModel objects appended to a
 * list the caller owns. Each Workout start element creates a new model, and later end elements
 * fill it in, so field elements that come before the first Workout would reach a null model. Text
 * is collected per element in a builder that is reset on every start element, and endElement
 * dispatches on the local name. The service passed in is told of progress once, after ten workouts
 * have been added.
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
import sk.fenlevel.gcviewer.services.TrainingPeaksActivitiesListService;
import sk.fenlevel.gcviewer.utils.CategoryUtils;

public class TrainingPeaksActivitiesHandler extends DefaultHandler {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Count of Workout elements seen so far; it is used only to fire the progress callback once.
     */
    private int pos = 0;
    private ArrayList<ActivityModel> activities;
    private StringBuilder builder;
    private TrainingPeaksActivitiesListService context;
    /**
     * Model being filled. It is already in the list when created, so later field updates change
     * the listed entry.
     */
    private ActivityModel am;
    private boolean ignoreValue;

    public TrainingPeaksActivitiesHandler(ArrayList<ActivityModel> activities, TrainingPeaksActivitiesListService context) {
        this.activities = activities;
        this.context = context;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        builder = new StringBuilder();
        // Set on every start element, so at an end element it reflects the most recently opened
        // element, which for a leaf value is that element. An element with exactly one attribute
        // has its StartTime and numeric values skipped; the id, day, type, description and title
        // are read regardless.
        ignoreValue = attributes.getLength() == 1;
        if (localName.equals("Workout")) {
            // On the eleventh Workout, before it is created, the list holds ten entries. pos only
            // grows, so this fires once per handler.
            if (pos == 10) {
                context.updateProgress(activities);
            }
            pos++;

            am = new ActivityModel();
            // This default stays if no Title element follows.
            am.name = "Undefined";
            activities.add(am);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The id text is parsed as a double and then truncated to long, so "123.9" becomes 123.
        if (localName.equals("WorkoutId"))
            am.id = (long) toDouble();
        else if (localName.equals("WorkoutDay")) {
            // A date that fails to parse leaves the begin time unchanged. A later StartTime that
            // parses overwrites the WorkoutDay value.
            try {
                am.beginTimeLong = DATE_FORMAT.parse(builder.toString()).getTime();
                am.beginTime = new DateTime(am.beginTimeLong);
            } catch (ParseException e) {
            }
        } else if (localName.equals("WorkoutTypeDescription")) {
            String[] categ = CategoryUtils.getTrainingPeaksCategory(builder.toString());
            am.activityType = categ[0];
            am.subactivityType = categ[1];
        } else if (localName.equals("Description"))
            am.description = builder.toString();
        else if (localName.equals("Title"))
            am.name = builder.toString();
        else if (localName.equals("StartTime") && !ignoreValue) {
            try {
                am.beginTimeLong = DATE_FORMAT.parse(builder.toString()).getTime();
                am.beginTime = new DateTime(am.beginTimeLong);
            } catch (ParseException e) {
            }
        } else if (!ignoreValue) {
            if (localName.equals("DistanceInMeters"))
                am.distance = toDouble();
            else if (localName.equals("PowerAverage"))
                am.avgPower = toDouble();
            else if (localName.equals("PowerMaximum"))
                am.maxPower = toDouble();
            else if (localName.equals("TimeTotalInSeconds"))
                am.duration = toDouble();
            else if (localName.equals("VelocityMaximum")) {
                // Speed arrives in metres per second. Times 3.6 gives km/h, and 60 divided by km/h
                // gives minutes per km: 2.5 m/s becomes 9 km/h and a pace of about 6.67 min/km,
                // while a zero speed gives an infinite pace.
                am.maxSpeed = toDouble() * 3.6;
                am.bestPace = 60d / am.maxSpeed;
            } else if (localName.equals("VelocityAverage")) {
                am.avgSpeed = toDouble() * 3.6;
                am.avgPace = 60d / am.avgSpeed;
            } else if (localName.equals("CadenceMaximum"))
                am.maxCadence = toDouble();
            else if (localName.equals("CadenceAverage"))
                am.avgCadence = toDouble();
            else if (localName.equals("HeartRateMaximum"))
                am.maxHeartRate = toDouble();
            else if (localName.equals("HeartRateMinimum"))
                am.minHeartRate = toDouble();
            else if (localName.equals("HeartRateAverage"))
                am.avgHeartRate = toDouble();
            else if (localName.equals("ElevationGain"))
                am.elevationGain = toDouble();
            else if (localName.equals("ElevationLoss"))
                am.elevationLoss = toDouble();
            else if (localName.equals("ElevationMinimum"))
                am.minElevation = toDouble();
            else if (localName.equals("ElevationMaximum"))
                am.maxElevation = toDouble();
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may deliver one element's text over several calls, so chunks are appended
        // until the element ends.
        for (int i = start; i < start + length; i++)
            this.builder.append(ch[i]);
        super.characters(ch, start, length);
    }

    /**
     * Empty or non-numeric text throws NumberFormatException, which propagates out of endElement
     * and stops the parse.
     */
    private double toDouble() {
        return Double.parseDouble(builder.toString());
    }
}
