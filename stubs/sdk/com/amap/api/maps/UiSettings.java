package com.amap.api.maps;

/**
 * Stand-in for the AMap map's UI settings (com.amap.api.maps.UiSettings): the stand-in map draws
 * no logo and no zoom controls, so there is nothing to set.
 */
public class UiSettings {

	public void setLogoPosition(int position) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
