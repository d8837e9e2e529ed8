package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap location fix (com.amap.api.location.AMapLocation): a plain Location.
 */
public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
