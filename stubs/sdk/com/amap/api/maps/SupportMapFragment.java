package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the AMap map fragment (com.amap.api.maps.SupportMapFragment): a support Fragment
 * with a plain view and the stand-in AMap, whose location source it pauses and resumes with
 * itself.
 */
public class SupportMapFragment extends Fragment {

	private final AMap map = new AMap();

	public AMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		map.onResume();
	}

	@Override
	public void onPause() {
		map.onPause();
		super.onPause();
	}
}
