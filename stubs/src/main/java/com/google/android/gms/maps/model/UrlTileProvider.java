// Plain stand-in for Google Maps (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.maps.model;

import java.net.URL;
import java.nio.charset.StandardCharsets;

// downloads nothing: the tile holds the bytes of its URL
public abstract class UrlTileProvider implements TileProvider {
	private final int width;
	private final int height;

	public UrlTileProvider(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public abstract URL getTileUrl(int x, int y, int zoom);

	@Override
	public final Tile getTile(int x, int y, int zoom) {
		URL url = getTileUrl(x, y, zoom);
		if (url == null)
			return NO_TILE;
		return new Tile(width, height, url.toString().getBytes(StandardCharsets.UTF_8));
	}
}
