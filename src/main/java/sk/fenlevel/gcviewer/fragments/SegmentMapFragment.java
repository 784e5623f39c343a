/*
 * Draws an activity's track on a Google map with one segment of it highlighted, and shows details
 * for points tapped inside that segment. setData must run before onActivityCreated, which reads
 * the activity, segment and prefs to draw a faint full-track line and a thicker coloured segment
 * line, add green start and red end markers, and fit the camera to the segment. Map taps are
 * turned into a track index and shown as a magenta marker with an info window. getMapType and
 * updateLayers share the tile overlay and polyline list to keep any tile layer beneath both lines.
 */
package sk.fenlevel.gcviewer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.LapWindowAdapter;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.SegmentModel;
import sk.fenlevel.gcviewer.views.LineGraph;

public class SegmentMapFragment extends SupportMapFragment {
	/**
	 * Counts segment samples that have a fix; zero means there are no bounds to fit the camera to.
	 */
	private int points = 0;
	private GoogleMap gm;
	private Marker markerPoint;
	private ActivityModel am;
	private PrefsModel prefs;
	private SegmentModel sm;
	private Context context;
	/**
	 * Kept in draw order, because updateLayers derives each line's z-index from its position here.
	 */
	private ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	private TileOverlay lastTileOverlay;

	/**
	 * None of these fields are null-checked in onActivityCreated or showMarker, so this call must
	 * come first.
	 */
	public void setData(ActivityModel am, SegmentModel sm, PrefsModel prefs) {
		this.am = am;
		this.sm = sm;
		this.prefs = prefs;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.context = getActivity();

		gm = getMap();
		gm.setInfoWindowAdapter(new LapWindowAdapter(getActivity(), prefs.metric));

		getMapType();
		gm.getUiSettings().setZoomControlsEnabled(false);

		// Final so the camera listener can build the bounds later, after the loop has filled them.
		final LatLngBounds.Builder bounds = LatLngBounds.builder();

		final double[] lats = am.track2.getByType(LineGraph.TYPE_LAT);
		final double[] lons = am.track2.getByType(LineGraph.TYPE_LON);

		int size = lats.length;

		PolylineOptions po = new PolylineOptions();
		po.color(0x55000000);
		po.width(4);

		PolylineOptions seg = new PolylineOptions();
		seg.color(prefs.mapPathColor);
		seg.width(8);

		int start = sm.startIndex;
		int end = sm.endIndex;

		MarkerOptions startMo = new MarkerOptions();
		MarkerOptions endMo = new MarkerOptions();

		for(int i = 0; i < size ; i++) {

			double lat = lats[i];
			double lon = lons[i];

			// A sample with both coordinates zero counts as having no fix and is skipped entirely,
			// so no marker is placed if the start or end sample lacks a fix.
			if (lat != 0 || lon != 0) {
				final LatLng ll = new LatLng(lat, lon);

				if (i == start) {
					startMo.position(ll).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					gm.addMarker(startMo);
				}

				if (i == end) {
					endMo.position(ll).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					gm.addMarker(endMo);
				}

				// The range is inclusive: with start 10 and end 20, up to 11 samples go into the
				// segment line and the bounds.
				if (i>= start && i <= end) {
					points ++;
					bounds.include(ll);
					seg.add(ll);
				}

				po.add(ll);
			}
		}

		// The full track is added first, so the segment line gets the higher z-index and draws on
		// top.
		polylines.add(gm.addPolyline(po));
		polylines.add(gm.addPolyline(seg));

		updateLayers();

		// Fitting is deferred to the first camera change, and the listener removes itself so that
		// later panning or zooming is not overridden.
		gm.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				gm.setOnCameraChangeListener(null);
				if (points != 0) {
					// The 20 is padding in pixels around the segment bounds.
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 20);
					gm.moveCamera(cu);
				}
			}
		});

		gm.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// showMarker treats -1 as a tap that matched no track point.
				showMarker(ActivityMapFragment.getTouchIndex(point, am.track2));
			}
		});

	}

	/**
	 * Applies prefs.mapType. It first removes any earlier overlay. OSM types blank the base map
	 * and add a URL tile overlay, and any other value goes straight to setMapType.
	 */
	private void getMapType() {
		if (lastTileOverlay != null) {
			lastTileOverlay.remove();
			lastTileOverlay = null;
		}

		final int mapType = prefs.mapType;

		if (ActivityMapFragment.MAP_TYPES[mapType] == ActivityMapFragment.MAP_TYPE_OSM ||
				ActivityMapFragment.MAP_TYPES[mapType] == ActivityMapFragment.MAP_TYPE_OSM_BIKE) {
			gm.setMapType(GoogleMap.MAP_TYPE_NONE);
			// Tiles are 256 by 256 pixels, fetched by zoom, x and y from the chosen tile server.
			UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {

				@Override
				public synchronized URL getTileUrl(int x, int y, int zoom) {

					String s = String.format(Locale.US,
							ActivityMapFragment.MAP_TYPES[mapType]==ActivityMapFragment.MAP_TYPE_OSM?"http://tile.openstreetmap.org/%d/%d/%d.png":"http://tile.opencyclemap.org/cycle/%d/%d/%d.png",
							zoom, x, y);

					URL url = null;
					try {
						url = new URL(s);
					} catch (MalformedURLException e) {
						// Only integers are filled into a fixed pattern, so a malformed URL here
						// is unexpected and is raised as an error rather than returned as null.
						throw new AssertionError(e);
					}
					return url;
				}
			};

			lastTileOverlay = gm.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
			// The first call comes from onActivityCreated before any polylines exist, which is why
			// updateLayers runs again once they are added.
			updateLayers();
		} else {
			gm.setMapType(ActivityMapFragment.MAP_TYPES[mapType]);
		}
	}

	/**
	 * The overlay, if present, takes z-index 0 and the polylines follow from 1. Without one, the
	 * polylines start at 0.
	 */
	private void updateLayers() {
		int currIndex = 0;
		if (lastTileOverlay != null) {
			lastTileOverlay.setZIndex(currIndex);
			currIndex++;
		}

		for (int i=0;i<polylines.size();i++) {
			polylines.get(i).setZIndex(i + currIndex);
		}
	}

	private void showMarker(int position) {
		// Created lazily on the first tap and reused for every later tap.
		if (markerPoint == null) {
			MarkerOptions mo = new MarkerOptions();
			mo.position(new LatLng(0, 0)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
			markerPoint = gm.addMarker(mo);
		}

		final double[] lats = am.track2.getByType(LineGraph.TYPE_LAT);
		final double[] lons = am.track2.getByType(LineGraph.TYPE_LON);

		// The short-circuit checks keep -1 and out-of-segment indexes from indexing the arrays.
		// Here either coordinate being zero hides the marker.
		if (position == -1 || position < sm.startIndex || position > sm.endIndex || lats[position] == 0 || lons[position] == 0) {
			markerPoint.setVisible(false);
			return;
		}

		// The distance and duration at the segment start are passed as offsets, so the snippet
		// describes the point relative to the segment.
		final double minusDistance = this.am.track2.getByType(LineGraph.TYPE_TOTAL_DISTANCE)[sm.startIndex];
		final double minusDuration = this.am.track2.getByType(LineGraph.TYPE_TOTAL_DURATION)[sm.startIndex];

		JSONObject obj = this.am.track2.getJSONSnippet(position, minusDistance, minusDuration);

		// The snippet carries JSON text for the info window adapter set in onActivityCreated.
		markerPoint.setSnippet(obj.toString());
		markerPoint.setVisible(true);
		markerPoint.setPosition(new LatLng(lats[position], lons[position]));
		markerPoint.showInfoWindow();

	}
}
