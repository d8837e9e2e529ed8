package com.amap.api.maps;

import android.location.Location;

/**
 * Stand-in for the AMap map's location source (com.amap.api.maps.LocationSource): the map
 * activates it with a listener for my-location fixes.
 */
public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
