/*
 * Shows an activity's GPS track on a map and lets other screens drive it. onActivityCreated waits
 * for the map asynchronously. It then applies the base map style and the lap info window adapter,
 * and takes the display type from the fragment's tag JSON. setActivity must come after that,
 * because drawMap draws through gm. drawMap adds the path, lap badges and start and end markers,
 * and stores the latitude and longitude arrays that setSelectedPoint and map taps rely on.
 * setMapOverlay swaps the plain path for a coloured tile overlay of one track value, limited by
 * setLimits, and changeMapType cycles base map styles.
 */
package sk.fenlevel.gcviewer.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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

import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.LapWindowAdapter;
import sk.fenlevel.gcviewer.components.MapTileProvider;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.RangeModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.transformers.BaseTransformer;
import sk.fenlevel.gcviewer.views.LineGraph;

public class ActivityMapFragment extends BaseSherlockFragment {

  public interface IMapPointListener {
    void showPoint(int point);
  }

  /**
   * TYPE_FULL adds numbered lap badges to the path; TYPE_BASIC draws only the path and the start
   * and end markers.
   */
  public static final int TYPE_BASIC = 0;
  public static final int TYPE_FULL = 1;

  public static final int MAP_TYPE_OSM = 1000;
  public static final int MAP_TYPE_OSM_BIKE = 1001;
  /**
   * mapType indexes this array; the two custom values are not map constants but select a URL tile
   * layer drawn over an empty base map.
   */
  public static final int MAP_TYPES[] = new int[]{
      GoogleMap.MAP_TYPE_NORMAL,
      GoogleMap.MAP_TYPE_SATELLITE,
      GoogleMap.MAP_TYPE_TERRAIN,
      MAP_TYPE_OSM,
      MAP_TYPE_OSM_BIKE
  };

  private int type = TYPE_FULL;
  private GoogleMap gm;
  private ActivityModel am;
  private double lats[], lons[];
  /**
   * Tile overlays keyed by overlay type; each setMapOverlay call puts a fresh one under its type.
   */
  private SparseArray<TileOverlay> overlays = new SparseArray<TileOverlay>();

  private TileOverlay lastTileOverlay;
  private Polyline lastPolyline;
  private TileOverlay currentOverlay;
  private Marker markerPoint;

  private int overlayType;
  /**
   * Double.MIN_VALUE and Integer.MIN_VALUE mark no selection for the value range and index range
   * passed to MapTileProvider.
   */
  private double minSelection = Double.MIN_VALUE, maxSelection = Double.MIN_VALUE;
  private int leftSelection = Integer.MIN_VALUE, rightSelection = Integer.MIN_VALUE;
  /**
   * Index into MAP_TYPES, kept across recreation through onSaveInstanceState.
   */
  private int mapType = 0;

  public ActivityMapFragment() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The fragment instance is kept across configuration changes instead of being rebuilt.
    setRetainInstance(true);
    mapType = prefs.mapType;
    if (savedInstanceState != null)
      mapType = savedInstanceState.getInt("mapType");
    SupportMapFragment mf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    mf.getMapAsync(new OnMapReadyCallback() {
                     @Override
                     public void onMapReady(GoogleMap googleMap) {
                       gm = googleMap;
                       // Anything left on the map is removed before the style and the adapter are
                       // applied.
                       gm.clear();
                       getMapType();
                       gm.setInfoWindowAdapter(new LapWindowAdapter(getActivity(), prefs.metric));

                       // Load JSON
                       if (getTag() != null) {
                         try {
                           JSONObject jo = new JSONObject(getTag());
                           if (jo.has("type"))
                             type = jo.getInt("type");
                         } catch (JSONException e) {
                           e.printStackTrace();
                         }
                       }

                     }
                   }
    );
  }

  /**
   * Sets map tile provider
   */
  private void getMapType() {
    // Only one base tile layer exists at a time, so the previous one is removed even when
    // switching back to a built-in style.
    if (lastTileOverlay != null) {
      lastTileOverlay.remove();
      lastTileOverlay = null;
    }

    if ((MAP_TYPES[mapType] != MAP_TYPE_OSM) && (MAP_TYPES[mapType] != MAP_TYPE_OSM_BIKE)) {
      gm.setMapType(MAP_TYPES[mapType]);
    } else {
      // Built-in tiles are switched off so only the URL tiles show.
      gm.setMapType(GoogleMap.MAP_TYPE_NONE);

      // Creating own tile provider
      UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
          String s = String.format(Locale.US,
              (MAP_TYPES[mapType] == MAP_TYPE_OSM) ? "http://tile.openstreetmap.org/%d/%d/%d.png" : "http://tile.opencyclemap.org/cycle/%d/%d/%d.png",
              zoom, x, y);

          URL url = null;
          try {
            url = new URL(s);
          } catch (MalformedURLException e) {
            // getTileUrl cannot declare the checked MalformedURLException, so it is rethrown as an
            // unchecked AssertionError.
            throw new AssertionError(e);
          }
          return url;
        }
      };

      // Adding layer
      lastTileOverlay = gm.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
      updateLayers();
    }
  }

  /**
   * Updates layers position
   */
  private void updateLayers() {
    // Indexes go in order only to layers that exist, so base tiles sit under the path and the path
    // under the data overlay; with no polyline, the tiles get 0 and the overlay 1.
    int currIndex = 0;

    if (lastTileOverlay != null)
      lastTileOverlay.setZIndex(currIndex++);

    if (lastPolyline != null)
      lastPolyline.setZIndex(currIndex++);

    if (currentOverlay != null)
      currentOverlay.setZIndex(currIndex++);
  }

  /**
   * Updates layers position
   */
  private void updateLayers2() {
    // Same ordering for tiles and path; the data overlay's z-index is not touched here.
    int currIndex = 0;

    if (lastTileOverlay != null)
      lastTileOverlay.setZIndex(currIndex++);
    if (lastPolyline != null)
      lastPolyline.setZIndex(currIndex++);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("mapType", mapType);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_activity_map, container, false);
  }

  /**
   * Do the map drawing.
   */
  private void drawMap() {
    // Laps are loaded from the database only when the model has none yet.
    if (am.laps.size() == 0) {
      DB db = DB.initialize(getActivity().getApplicationContext());
      db.fillLaps(am);
    }

    if (am.hasTrack) {
      // lats and lons are kept in fields for setSelectedPoint; a coordinate of 0 marks a point
      // without a position.
      lats = am.track2.getByType(LineGraph.TYPE_LAT);
      lons = am.track2.getByType(LineGraph.TYPE_LON);
      int size = lats.length;
      PolylineOptions po = new PolylineOptions();
      po.color(prefs.mapPathColor);
      po.width(4.0f);

      Paint paint = new Paint();
      paint.setColor(Color.WHITE);
      paint.setTextSize(10);
      paint.setAntiAlias(true);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.DEFAULT_BOLD);

      Paint circlePaint = new Paint();
      circlePaint.setAntiAlias(true);
      circlePaint.setColor(Color.RED);

      // darkPaint copies the white, bold, centred text settings but in black, and lapPaint copies
      // the circle paint in yellow; these two draw the lap badges.
      Paint darkPaint = new Paint(paint);
      darkPaint.setColor(Color.BLACK);

      Paint lapPaint = new Paint(circlePaint);
      lapPaint.setAntiAlias(true);
      lapPaint.setColor(Color.YELLOW);

      // Bounds
      LatLngBounds.Builder b = LatLngBounds.builder();

      // Laps
      double[] dists = am.track2.getByType(LineGraph.TYPE_TOTAL_DISTANCE);
      // Same lap choice as the lap list, so badge numbers match list positions.
      ArrayList<LapModel> laps = LapModel.getCustomLaps(prefs.lapDistance, am.track2);
      if (laps == null)
        laps = am.laps;

      int curr = 0;
      // totalDist is the cumulative distance at which the current lap ends; lap positions are
      // searched only when the track has a distance series and at least one lap.
      double totalDist = 0f;
      LapModel currentLap = null;
      if ((dists != null) && (laps.size() != 0)) {
        currentLap = laps.get(0);
        totalDist += currentLap.distance;
      }

      // Build the path and find lap positions
      for (int i = 0; i < size; i++) {
        double lat = lats[i];
        double lon = lons[i];
        // Only points with both coordinates zero are left out of the bounds and the path.
        if ((lat != 0) || lon != 0) {
          LatLng ll = new LatLng(lat, lon);
          b.include(ll);

          po.add(ll);
          if (currentLap != null) {
            // The first point whose cumulative distance reaches the lap's end gets that lap's
            // position. With two laps of 1000 each, the first point at 1000 or more marks lap 1
            // and totalDist becomes 2000 for lap 2; after the last lap, currentLap becomes null
            // and the search stops.
            if (totalDist <= dists[i]) {
              // This is when we meet new lap
              currentLap.lat = lats[i];
              currentLap.lon = lons[i];
              if (curr < (laps.size() - 1)) {
                curr++;
                currentLap = laps.get(curr);
                totalDist += currentLap.distance;
              } else {
                currentLap = null;
              }
            }
          }
        }
      }

      // Draw laps circles
      if ((type == TYPE_FULL) && (dists != null)) {
        for (int i = 0; i < laps.size(); i++) {
          LapModel lm = laps.get(i);
          // Laps whose position is still Double.MIN_VALUE get no badge.
          if ((lm.lat != Double.MIN_VALUE) && (lm.lon != Double.MIN_VALUE)) {
            // Each badge is a 16 by 16 bitmap: a yellow circle of radius 8 centred at 8,8, with
            // the one-based lap number at baseline 11 and the marker anchored at its centre. The
            // lap's JSON goes into the snippet for the info window.
            Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            Canvas can = new Canvas(bmp);
            can.drawCircle(8, 8, 8, lapPaint);
            can.drawText(Integer.toString(i + 1), 8, 11, darkPaint);
            MarkerOptions mo = new MarkerOptions();
            mo.position(new LatLng(lm.lat, lm.lon)).icon(BitmapDescriptorFactory.fromBitmap(bmp)).anchor(0.5f, 0.5f)
                .snippet(lm.toJson().toString());
            gm.addMarker(mo);
          }
        }
      }
      // updateLayers then lifts the path above the base tiles.
      lastPolyline = gm.addPolyline(po);
      updateLayers();

      MarkerOptions mo = new MarkerOptions();
      mo.position(new LatLng(am.beginLat, am.beginLon)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
      gm.addMarker(mo);

      MarkerOptions mo2 = new MarkerOptions();
      mo2.position(new LatLng(am.endLat, am.endLon)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
      gm.addMarker(mo2);

      // The camera fits all included points with 40 pixels of padding; build() throws
      // IllegalStateException when no point was included.
      CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 40);
      gm.moveCamera(cu);

      gm.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
          // A tap picks the nearest track point within range; -1 hides the selection marker.
          int minIndex = getTouchIndex(point, am.track2);

          if (minIndex != -1)
            ActivityMapFragment.this.setSelectedPoint(minIndex, false);
          else
            ActivityMapFragment.this.setSelectedPoint(-1, false);
        }
      });
    }
  }

  /**
   * Get touched track point based on selected point on map
   */
  public static final int getTouchIndex(LatLng point, TrackModel track) {
    int size = track.size();
    double[] lats = track.getByType(LineGraph.TYPE_LAT);
    double[] lons = track.getByType(LineGraph.TYPE_LON);
    float[] results = new float[10];

    // Compute distances from track, take nearest point if in range
    final float limit = 200;
    float min = Float.MAX_VALUE;
    int minIndex = -1;
    for (int i = 0; i < size; i++) {
      double lat = lats[i];
      double lon = lons[i];

      if ((lat != 0) && (lon != 0)) {
        // Compute distance
        Location.distanceBetween(point.latitude, point.longitude, lat, lon, results);
        // Location.distanceBetween writes the distance in metres to results[0].
        float dist = results[0];

        // Check if get into limit and is less than minimum distance
        if ((dist < limit) && (dist < min)) {
          min = dist;
          minIndex = i;
        }
      }
    }
    return minIndex;
  }

  /**
   * Sets activity and updates map
   */
  public void setActivity(ActivityModel activity) {
    am = activity;
    // drawMap draws onto gm, so this needs the map to be ready.
    drawMap();
  }

  /**
   * Clears selection
   */
  public void clearSelection() {
    // Only the fields are reset; the change reaches the map on the next setMapOverlay call.
    minSelection = Double.MIN_VALUE;
    maxSelection = Double.MIN_VALUE;
    leftSelection = Integer.MIN_VALUE;
    rightSelection = Integer.MIN_VALUE;
  }

  /**
   * Sets overlay
   */
  public void setMapOverlay(int overlayType) {
    this.overlayType = overlayType;

    // Only one data overlay is on the map at a time; the old one is removed and the selection
    // marker hidden first.
    if (currentOverlay != null) {
      currentOverlay.setVisible(false);
      currentOverlay.remove();
      currentOverlay = null;
    }

    if (markerPoint != null)
      markerPoint.setVisible(false);

    // Integer.MIN_VALUE means no overlay, so the plain path is shown again.
    if (overlayType == Integer.MIN_VALUE) {
      lastPolyline.setVisible(true);
    } else {
      lastPolyline.setVisible(false);
      DB db = DB.initialize(getActivity().getApplicationContext());
      // The colour range is read for the current account and overlay type; the host must implement
      // IAccountProvider.
      ArrayList<RangeModel> rms = db.getRange(((IAccountProvider) getActivity()).getAccountId(), overlayType);
      RangeModel range = RangeModel.toModel(rms);

      BaseTransformer transformer = BaseTransformer.getTransformer(overlayType);
      // Elevation grade is computed into the track only the first time it is needed.
      if (overlayType == LineGraph.TYPE_ELEVATION_GRADE && (am.track2.getByType(LineGraph.TYPE_ELEVATION_GRADE) == null))
        am.track2.computeElevationGrade();
      // A new tile provider gets the current selection limits, so every limit change redraws the
      // whole overlay.
      MapTileProvider tp = new MapTileProvider(am, overlayType, 0, minSelection, maxSelection, leftSelection, rightSelection, range, transformer);

      overlays.put(overlayType, gm.addTileOverlay(new TileOverlayOptions().tileProvider(tp)));
      currentOverlay = overlays.get(overlayType);
      updateLayers2();
    }
  }

  /**
   * Sets visible limits
   */
  public void setLimits(double minSelection, double maxSelection, int leftSelection, int rightSelection) {
    this.minSelection = minSelection;
    this.maxSelection = maxSelection;
    this.leftSelection = leftSelection;
    this.rightSelection = rightSelection;
    // Re-applies the current overlay type with the new limits.
    setMapOverlay(overlayType);
  }

  /**
   * Changes map type
   */
  public void changeMapType() {
    mapType++;
    // Wraps after the last style: from 4, the value 5 equals the array length and resets to 0.
    if (mapType == MAP_TYPES.length)
      mapType = 0;
    getMapType();
  }

  /**
   * Display marker in selected point position
   */
  public void setSelectedPoint(int position, boolean updateCamera) {
    // Create marker
    if (markerPoint == null) {
      // The marker is created once at 0,0, then moved and shown on demand.
      MarkerOptions mo = new MarkerOptions();
      mo.position(new LatLng(0, 0)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
      markerPoint = gm.addMarker(mo);
    }

    // Set position
    if ((position == -1) || (lats[position] == 0 || lons[position] == 0)) {
      markerPoint.setVisible(false);
    } else {
      // The point's track data goes into the snippet as JSON, and its info window is opened.
      JSONObject obj = am.track2.getJSONSnippet(position);
      markerPoint.setSnippet(obj.toString());
      markerPoint.setVisible(true);
      markerPoint.setPosition(new LatLng(lats[position], lons[position]));
      markerPoint.showInfoWindow();

      // The camera moves only when asked; map taps pass false, so the view stays put.
      if (updateCamera) {
        CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(lats[position], lons[position]));
        gm.moveCamera(cu);
      }
    }
  }
}
