/*
 * Draws the GPS tracks of several activities on one Google map for comparison. When the map is
 * tapped, it shows where each track passes closest to the tapped point. Drawing needs two things,
 * the map's first camera change after it is ready and a call to setActivities; checkDraw runs
 * drawMap once both flags are set, in whichever order they arrive. drawMap fills validActivities
 * and markers in step, and showInfoWindow later reads both lists by the same index. The base layer
 * is either a built-in map type or a URL tile overlay, and updateLayers keeps that overlay beneath
 * the track polylines.
 */
package sk.fenlevel.gcviewer.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.CompareLineGraph;
import sk.fenlevel.gcviewer.views.LineGraph;

public class CompareMapFragment extends BaseSherlockFragment {
    /**
     * Index into ActivityMapFragment.MAP_TYPES. It starts from the preference and is replaced by
     * the value saved under "mapType" when the fragment is recreated.
     */
    private int mapType = 0;
    private boolean metric;
    private View view;
    private TileOverlay lastTileOverlay;
    private GoogleMap gm;
    private ArrayList<ActivityModel> activities;
    /**
     * Activities drawn by the last drawMap, in their original order. Entry i here matches entry i
     * of markers, so the two lists are cleared and filled together.
     */
    private ArrayList<ActivityModel> validActivities = new ArrayList<ActivityModel>();
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Both flags must be true before drawMap runs. isActivityCreated is set on the map's first
     * camera change, and areActivitiesSet is set by setActivities.
     */
    private boolean isActivityCreated = false;
    private boolean areActivitiesSet = false;
    /**
     * Count of plotted track points. drawMap builds the bounds and moves the camera only when this
     * is non-zero, because LatLngBounds.Builder.build throws when nothing was included.
     */
    private int points = 0;
    private ArrayList<Polyline> polylines = new ArrayList<Polyline>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mapType = prefs.mapType;

        // A saved map type takes precedence over the preference.
        if(savedInstanceState != null) {
            mapType = savedInstanceState.getInt("mapType");
        }

        metric = ((IPrefsProvider)getActivity()).getPrefs().metric;

        SupportMapFragment mf = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mf.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                gm = googleMap;
                gm.clear();

                getMapType();

                // Returning true consumes every marker click, so the map does not center on the
                // marker or open its default info window.
                gm.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });

                gm.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        // first camera change means the map is laid out and can be drawn
                        gm.setOnCameraChangeListener(null);
                        // The listener was removed above, so later pans and zooms do not trigger
                        // drawMap again.
                        isActivityCreated = true;
                        checkDraw();
                    }
                });

                gm.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        showInfoWindow(point);
                    }
                });
            }
        });
    }

    /**
     * Removes any previous tile overlay before applying mapType. For the two OSM entries it hides
     * the Google base map and adds a 256-pixel URL tile overlay; any other entry is passed
     * straight to setMapType.
     */
    private void getMapType() {
        if(lastTileOverlay != null) {
            lastTileOverlay.remove();
            lastTileOverlay = null;
        }

        if(ActivityMapFragment.MAP_TYPES[mapType] == ActivityMapFragment.MAP_TYPE_OSM || ActivityMapFragment.MAP_TYPES[mapType] == ActivityMapFragment.MAP_TYPE_OSM_BIKE){
            gm.setMapType(GoogleMap.MAP_TYPE_NONE);

            UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int zoom) {
                    // Fills zoom, x and y into the tile path. Locale.US keeps the digits in ASCII
                    // whatever the device locale is.
                    String s = String.format(Locale.US, ActivityMapFragment.MAP_TYPES[mapType] == ActivityMapFragment.MAP_TYPE_OSM ? "http://tile.openstreetmap.org/%d/%d/%d.png" : "http://tile.opencyclemap.org/cycle/%d/%d/%d.png", zoom, x, y);

                    URL url = null;
                    try {
                        url = new URL(s);
                    } catch (MalformedURLException e) {
                        // The pattern is fixed, so a malformed URL is raised as an AssertionError
                        // instead of being returned as a null tile.
                        throw new AssertionError(e);
                    }
                    return url;
                }
            };

            lastTileOverlay = gm.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

            updateLayers();
        }else {
            gm.setMapType(ActivityMapFragment.MAP_TYPES[mapType]);
        }
    }

    /**
     * Stacks the layers: the tile overlay goes at z-index 0 and the polylines above it in list
     * order. With an overlay and three polylines the z-indexes are 0, 1, 2 and 3; without an
     * overlay the polylines start at 0.
     */
    private void updateLayers() {
        int currIndex = 0;

        if(lastTileOverlay != null) {
            lastTileOverlay.setZIndex(0);
            currIndex++;
        }

        for(int i = 0; i < polylines.size(); i++) {
            polylines.get(i).setZIndex(i + currIndex);
        }
    }

    /**
     * For each valid activity, finds the index of the track point nearest to the tap. It then
     * moves that activity's marker there and adds a colored line of name, date, elapsed duration
     * and distance at that point. Activities with no point near the tap have their marker hidden
     * and get no text.
     */
    protected void showInfoWindow(LatLng point) {
        float results[] = new float[10];

        ArrayList<Integer> indexes = new ArrayList<Integer>();

        int actsSize = validActivities.size();
        for(int j = 0; j < actsSize; j++) {
            ActivityModel am = validActivities.get(j);
            double lats[] = am.track2.getByType(LineGraph.TYPE_LAT);
            double lons[] = am.track2.getByType(LineGraph.TYPE_LON);

            int size = am.track2.size();

            double lat, lon;

            float min = Float.MAX_VALUE;

            int minIndex = -1;

            for(int i = 0; i < size; i++) {
                lat = lats[i];
                lon = lons[i];

                // A point with either coordinate exactly 0 is skipped as having no position.
                if(lat == 0 || lon == 0) continue;

                android.location.Location.distanceBetween(point.latitude, point.longitude, lat, lon, results);

                float dist = results[0];

                // results[0] is the distance in metres. The nearest point under 500 m is kept:
                // with points at 120 m and 80 m the 80 m one wins, and if none is under 500 m
                // minIndex stays -1.
                if(dist < 500 && dist < min) {
                    min = dist;
                    minIndex = i;
                }
            }

            // indexes ends with one entry per valid activity, in the same order as markers.
            indexes.add(minIndex);
        }

        LinearLayout ll = (LinearLayout)getView().findViewById(R.id.vals_ll);
        ll.removeAllViews();

        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());

        for(int i = 0; i < validActivities.size(); i++) {
            ActivityModel am = validActivities.get(i);

            int index = indexes.get(i);

            // markers and validActivities were filled together in drawMap, so index i refers to
            // the same activity in both.
            Marker marker = markers.get(i);
            marker.setVisible(index != -1);

            if(index == -1) continue;

            marker.setPosition(new LatLng(am.track2.getByType(LineGraph.TYPE_LAT)[index], am.track2.getByType(LineGraph.TYPE_LON)[index]));

            TextView tv = new TextView(getActivity());
            tv.setText(am.name + "\n" + dateFormat.format(am.getBeginTime().toDate()) + "\n" + FormatUtils.toDuration(am.track2.getByType(LineGraph.TYPE_TOTAL_DURATION)[index]) + " | " +
                    FormatUtils.toDistance(am.track2.getByType(LineGraph.TYPE_TOTAL_DISTANCE)[index], metric));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(CompareLineGraph.COLORS[i % CompareLineGraph.COLORS.length]);

            ll.addView(tv);
        }
    }

    /**
     * Called from both readiness paths and from onCreateView. It draws only after the map and the
     * activities are both available.
     */
    private void checkDraw() {
        if(isActivityCreated && areActivitiesSet) {
            drawMap();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mapType", mapType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused across view recreation. If the map already exists,
        // it is cleared and redrawn on the reused view.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_compare_map, null, false);
        }else if(gm != null) {
            gm.clear();
            checkDraw();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(view != null) {
            // Detaches the kept view from its old parent so onCreateView can return it again. A
            // view that still has a parent cannot be added to another one.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    /**
     * Stores the list and draws at once if the map is already ready. Otherwise the draw waits for
     * the first camera change.
     */
    public void setActivities(ArrayList<ActivityModel> activities) {
        this.activities = activities;

        areActivitiesSet = true;

        checkDraw();
    }

    /**
     * Adds to the map, for each activity with latitude and longitude: a hidden circle marker, a
     * polyline of its track, and a triangle marker at each 1000 of total distance. It then fits
     * the camera to all plotted points.
     */
    private void drawMap() {
        int size = activities.size();
        markers.clear();
        validActivities.clear();

        // Clears the text left by a previous tap, because the old markers are dropped from the
        // list.
        if(view != null) {
            LinearLayout holder = (LinearLayout) view.findViewById(R.id.vals_ll);
            holder.removeAllViews();
        }

        LatLngBounds.Builder bounds = LatLngBounds.builder();
        ActivityModel am;
        int okActivities = 0;

        // One paint is shared by all activities; its color is reset for each activity before its
        // bitmaps are drawn.
        Paint lapPaint = new Paint();
        lapPaint.setAntiAlias(true);
        lapPaint.setTextSize(20);

        // triangle used as the kilometre direction marker
        Path p = new Path();
        p.moveTo(2, 22);
        p.lineTo(22, 22);
        p.lineTo(12, 2);
        p.lineTo(2, 22);

        for(int i = 0; i < size; i++) {
            am = activities.get(i);

            // Activities without position data get no marker or polyline, so validActivities can
            // be shorter than activities.
            if(!am.track2.hasType(LineGraph.TYPE_LAT) || !am.track2.hasType(LineGraph.TYPE_LON)) continue;

            okActivities++;

            lapPaint.setColor(CompareLineGraph.COLORS[i % CompareLineGraph.COLORS.length]);

            // A 24 by 24 filled circle in the activity's color. It is anchored at its centre and
            // stays hidden at (0, 0) until showInfoWindow places it.
            Bitmap markerBmp = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            Canvas markerCan = new Canvas(markerBmp);
            markerCan.drawCircle(12, 12, 12, lapPaint);

            MarkerOptions mar = new MarkerOptions();
            mar.anchor(0.5f, 0.5f).position(new LatLng(0, 0)).icon(BitmapDescriptorFactory.fromBitmap(markerBmp));
            Marker mr = gm.addMarker(mar);
            mr.setVisible(false);
            markers.add(mr);

            // The triangle path drawn into its own bitmap, used as the icon for this activity's
            // distance markers.
            Bitmap bmp = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            Canvas can = new Canvas(bmp);
            can.drawPath(p, lapPaint);

            validActivities.add(am);

            double lastDist = 0;

            double lats[] = am.track2.getByType(LineGraph.TYPE_LAT);
            double lons[] = am.track2.getByType(LineGraph.TYPE_LON);
            double dists[] = am.track2.getByType(LineGraph.TYPE_TOTAL_DISTANCE);

            PolylineOptions po = new PolylineOptions();
            po.color(CompareLineGraph.COLORS[i % CompareLineGraph.COLORS.length]);
            po.width(4);

            int trackSize = am.track2.size();

            double lat, lon;

            for(int j = 0; j < trackSize; j++) {
                lat = lats[j];
                lon = lons[j];
                if(lat == 0 && lon == 0) continue;

                // lastDist is the next distance threshold. With distances 0, 400, 1100 and 1900,
                // the first marker is at 400 (lastDist becomes 1000), the next at 1100 (lastDist
                // becomes 2000), and 1900 gets none. A jump over several thousand advances
                // lastDist only once.
                if(dists[j] > lastDist) {
                    lastDist += 1000;

                    MarkerOptions mo = new MarkerOptions();
                    mo.anchor(0.5f, 0.5f);
                    mo.position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromBitmap(bmp));

                    // The last point has no following point to take a direction from, so no marker
                    // is added for it.
                    if(j + 1 < trackSize) {
                        // atan2 of the difference to the next point gives radians, which are
                        // converted to degrees. Adding 180 turns the triangle's tip from pointing
                        // back toward the next point. Flat markers rotate with the map, so the tip
                        // keeps the direction of travel.
                        mo.rotation((float)(Math.atan2(lon - lons[j + 1], lat - lats[j + 1]) * 57.29577951308232) + 180);
                        Marker marker = gm.addMarker(mo);
                        marker.setFlat(true);
                    }
                }

                LatLng ll = new LatLng(lat, lon);
                bounds.include(ll);

                points++;

                po.add(ll);
            }

            polylines.add(gm.addPolyline(po));
        }

        updateLayers();

        if(points != 0) {
            LatLngBounds bnds = bounds.build();

            if (okActivities != 0) {
                // Fits every plotted point with 40 pixels of padding. This needs a laid-out map,
                // which is why drawing waits for the first camera change.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bnds, 40);
                gm.moveCamera(cu);
            }
        }
    }
}
