package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap map (com.amap.api.maps.AMap). Nothing is drawn: it keeps the camera
 * position, the markers added and the last my-location fix, so what the screen would show can be
 * read. With my-location enabled it runs the location source, as the map does, from
 * setMyLocationEnabled(true) and again when its fragment resumes.
 */
public class AMap {

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean sourceActive;
	private Location myLocation;

	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			activateSource();
		} else {
			deactivateSource();
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(update.target, update.zoom);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public Location getMyLocation() {
		return myLocation;
	}

	void onResume() {
		if (myLocationEnabled) {
			activateSource();
		}
	}

	void onPause() {
		deactivateSource();
	}

	private void activateSource() {
		if (locationSource != null && !sourceActive) {
			sourceActive = true;
			locationSource.activate(myLocationListener);
		}
	}

	private void deactivateSource() {
		if (locationSource != null && sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}
}
