/*
 * Renders an activity track as 256×256 PNG map tiles for a Google Maps tile overlay, colouring
 * each segment by one per-sample metric. The constructor copies that metric's series from
 * am.track2, raises it to a lower bound, optionally passes it through a BaseTransformer, and picks
 * a colour table. getTile then projects the latitude/longitude samples into the requested tile and
 * draws a line between each pair of consecutive located points. Without Config.PRO the drawn part
 * is a window of samples starting at the first located point, and selection bounds are ignored.
 */
package sk.fenlevel.gcviewer.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.RangeModel;
import sk.fenlevel.gcviewer.transformers.BaseTransformer;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.views.LineGraph;

public class MapTileProvider implements TileProvider {

	private final ActivityModel am;
	private final int type;
	/**
	 * Sideways shift of every segment, in multiples of the stroke width; 0 draws segments on the
	 * track itself.
	 */
	private final float offset;
	private double minValue = Double.MIN_VALUE;
	private double maxValue = Double.MAX_VALUE;
	private boolean selectionEnabled = false;
	/**
	 * Selection sample indices; they replace the drawn index range only when selectionEnabled is
	 * true.
	 */
	private int leftSelection = Integer.MIN_VALUE;
	private int rightSelection = Integer.MAX_VALUE;
	private RangeModel range;
	private BaseTransformer transformer;
	private boolean isPRO = Config.PRO;

	/**
	 * Metric series after clamping and transforming, indexed the same way as the latitude and
	 * longitude series.
	 */
	private final double[] values;
	private int size;
	private final float diff;
	private int[] colors;
	private int colorsSize;

	public static interface LimitsListener {
		public void selectLimits(double left, double right, int leftI, int rightI);
	}

	public MapTileProvider(ActivityModel am, int type, float offset, double leftS, double rightS, int leftI, int rightI, RangeModel range, BaseTransformer transformer) {
		this.am = am;
		this.leftSelection = leftI;
		this.rightSelection = rightI;
		this.type = type;
		this.offset = offset;
		this.range = range;
		this.transformer = transformer;
		minValue = am.track2.getMin(type);
		maxValue = am.track2.getMax(type);
		// A selection counts only when leftI is not Integer.MIN_VALUE; leftS and rightS then
		// replace the track's min and max, so the colour scale spans just the selected value
		// range.
		if (this.isPRO && leftI != Integer.MIN_VALUE) {
			this.minValue = leftS;
			this.maxValue = rightS;
			selectionEnabled = true;
		} else if (!this.isPRO) {
			this.leftSelection = Integer.MIN_VALUE;
			this.rightSelection = Integer.MAX_VALUE;
		}

		double[] trackValues = am.track2.getByType(type);
		this.values = new double[trackValues.length];
		this.size = trackValues.length;
		for (int i = 0; i < size; i++) {
			double val = trackValues[i];
			// Values below minValue are raised to it, while values above maxValue are kept; the
			// colour step clamps them later.
			values[i] = val < minValue ? minValue : val;
		}
		if (transformer != null) {
			// The bounds go through the transformer as well, so diff is measured on the same scale
			// as the transformed values.
			minValue = transformer.getMin(minValue);
			maxValue = transformer.getMax(maxValue);
			for (int i = 0; i < size; i++) {
				values[i] = transformer.getValue(values[i]);
			}
		}

		diff = (float) (maxValue - minValue);

		colors = hr_colors;
		if (type == LineGraph.TYPE_SPEED)
			colors = speed_colors;
		else if (type == LineGraph.TYPE_HEART_RATE_ZONE)
			colors = transformer.getColors();
		// Last valid index of the table, so a fraction of 1 picks the final colour.
		colorsSize = colors.length - 1;
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		byte[] image = getImage(x, y, zoom);
		return new Tile(256, 256, image);
	}

	private byte[] getImage(int x, int y, int zoom) {
		Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Stroke width grows with zoom, e.g. zoom 15 gives 5 px.
		float strokeWidth = zoom / 3f;
		paint.setStrokeWidth(strokeWidth);

		// Tile edges come from the Web Mercator tile scheme: at zoom 1, x = 1 gives longitudes 0
		// to 180. latitudeMin is the northern edge, because y grows southward.
		double n = Math.pow(2.0, zoom);
		double longitudeMin = x / n * 360.0 - 180.0;
		double lat_rad = Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n)));
		double latitudeMin = (180 * lat_rad / Math.PI);
		double longitudeMax = (x + 1) / n * 360.0 - 180.0;
		lat_rad = Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n)));
		double latitudeMax = (180 * lat_rad / Math.PI);

		double lons[] = am.track2.getByType(LineGraph.TYPE_LON);
		double lats[] = am.track2.getByType(LineGraph.TYPE_LAT);

		// Finds the first sample where both latitude and longitude are nonzero; if there is none,
		// start stays 0.
		int start = 0;
		double lat = lats[0];
		double lon = lons[0];
		for (int i = 0; i < size; i++) {
			lat = lats[i];
			lon = lons[i];
			if (lat != 0 && lon != 0) {
				start = i;
				break;
			}
		}

		int end = size;
		if (selectionEnabled) {
			start = leftSelection;
			end = rightSelection;
		}

		// Simplifies to 256·(lon − longitudeMin)/(longitudeMax − longitudeMin), a linear position
		// inside the tile; points outside the tile land outside 0..256 and are clipped by the
		// canvas.
		float prevXPos = (float) (1 - ((lon - longitudeMin) / (longitudeMin - longitudeMax))) * 256f - 256f;
		float prevYPos = (float) (1 - ((lat - latitudeMin) / (latitudeMin - latitudeMax))) * 256f - 256f;

		double distances[] = am.track2.getByType(24);
		double startDist = distances[start];
		// Without PRO, only samples whose type-24 value lies between the start sample's value and
		// that value plus 3000 are drawn.
		double endDist = startDist + 3000;

		if (isPRO) {
			startDist = -1;
			endDist = Double.MAX_VALUE;
		}

		for (int i = start; i < end; i++) {
			if (!isPRO) {
				double dist = distances[i];
				if (dist < startDist || dist > endDist)
					continue;
			}
			lat = lats[i];
			lon = lons[i];
			// Unlocated points are skipped without updating the previous position, so the next
			// segment bridges the gap.
			if (lat == 0 && lon == 0)
				continue;
			float xPos = (float) (1 - ((lon - longitudeMin) / (longitudeMin - longitudeMax))) * 256f - 256f;
			float yPos = (float) (1 - ((lat - latitudeMin) / (latitudeMin - latitudeMax))) * 256f - 256f;

			double value = values[i];
			if (range == null) {
				if (transformer == null) {
					// Example: minValue 100, maxValue 200, value 150 gives ps 0.5; with colorsSize
					// 15, floor(7.5) picks entry 7.
					float ps = (float) ((value - minValue) / diff);
					// Clamp the value between 0 and 1
					ps = Math.min(Math.max(ps, 0), 1);
					int val = (int) Math.floor((colorsSize * ps));
					paint.setColor(colors[val]);
				} else {
					paint.setColor(transformer.getColor(value));
				}
			} else {
				paint.setColor(range.getColor(value));
			}
			if (offset == 0) {
				// The start sample only seeds the previous position; drawing begins with the next
				// one.
				if (i != start)
					can.drawLine(xPos, yPos, prevXPos, prevYPos, paint);
			} else if (i != start) {
				// The unit direction (dx, dy) is rotated to (−dy, dx) and scaled by
				// offset·strokeWidth, shifting both ends of the segment sideways by the same
				// amount.
				float dx = xPos - prevXPos;
				float dy = yPos - prevYPos;
				float len = (float) Math.sqrt(dx * dx + dy * dy);
				dx = dx / len;
				dy = dy / len;
				can.drawLine(xPos - offset * dy * strokeWidth, yPos + offset * dx * strokeWidth, prevXPos - offset * dy * strokeWidth, prevYPos + offset * dx * strokeWidth, paint);
			}
			prevXPos = xPos;
			prevYPos = yPos;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect on the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	private static final int[] speed_colors = new int[] { 0xFFFF0000, 0xFFFF2200, 0xFFFF4400, 0xFFFF6600, 0xFFFF8800, 0xFFFFAA00, 0xFFFFCC00, 0xFFFFFF00, 0xFFCCFF00, 0xFFAAFF00, 0xFF88FF00,
			0xFF66FF00, 0xFF44FF00, 0xFF22FF00, 0xFF00FF00, 0xFF00FF00 };

	private static final int[] hr_colors = new int[] { 0xFF00FF00, 0xFF22FF00, 0xFF44FF00, 0xFF66FF00, 0xFF88FF00, 0xFFAAFF00, 0xFFCCFF00, 0xFFFFFF00, 0xFFFFCC00, 0xFFFFAA00, 0xFFFF8800,
			0xFFFF6600, 0xFFFF4400, 0xFFFF2200, 0xFFFF0000, 0xFFFF0000 };

	/**
	 * Returns the tile containing a coordinate; e.g. latitude 0, longitude 0 at zoom 1 gives
	 * noTiles 2, mercator 0, and tile (1, 1).
	 */
	public static Point fromLatLng(LatLng latlng, int zoom) {
		int noTiles = (1 << zoom);
		double longitudeSpan = 360.0 / noTiles;
		double mercator = MapTileProvider.fromLatitude(latlng.latitude);
		int y = (int) ((180 - mercator) / 360.0 * noTiles);
		int x = (int) ((latlng.longitude + 180) / longitudeSpan);
		return new Point(x, y);
	}

	/**
	 * Mercator y expressed in degrees, ln(tan(45° + latitude/2)) converted to degrees; it is 0 at
	 * the equator and 180 at about 85.05°.
	 */
	public static double fromLatitude(double latitude) {
		double radians = Math.toRadians(90 + latitude) / 2;
		return Math.toDegrees(Math.log(Math.tan(radians)));
	}
}
