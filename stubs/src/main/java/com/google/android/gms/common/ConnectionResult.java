// Plain stand-in for Google Play services (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
