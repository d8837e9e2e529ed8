package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the AMap marker icon (com.amap.api.maps.model.BitmapDescriptor).
 */
public class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
