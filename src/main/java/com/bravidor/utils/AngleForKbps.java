/*
 * Maps a speed in kbps to a gauge angle from 0 to 240 degrees through a lazily created singleton.
 * Eight bands each add 30 degrees, with breakpoints at 100, 200, 300, 500, 1000, 2000, 3000 and
 * 5000 kbps.
 */
package com.bravidor.utils;

/**
 * Calculate the angle for given speed in kbps.
 */
public class AngleForKbps implements Angle {
	private static AngleForKbps mInstance;

	private AngleForKbps() {
	}

	public static AngleForKbps getInstance() {
		if (mInstance == null) {
			mInstance = new AngleForKbps();
		}
		return mInstance;
	}

	/**
	 * Example: 750 kbps gives 120 + 250 × 0.06 = 135; NaN matches no branch and gives 0.
	 */
	public float angle(float kbps) {
		float angle = 0;
		if (kbps <= 100) {
			angle += kbps * 0.3f;
		} else if (kbps > 100 && kbps <= 200) {
			angle += 30 + (kbps - 100) * 0.3f;
		} else if (kbps > 200 && kbps <= 300) {
			angle += 60 + (kbps - 200) * 0.3f;
		} else if (kbps > 300 && kbps <= 500) {
			angle += 90 + (kbps - 300) * 0.15f;
		} else if (kbps > 500 && kbps <= 1000) {
			angle += 120 + (kbps - 500) * 0.06f;
		} else if (kbps > 1000 && kbps <= 2000) {
			angle += 150 + (kbps - 1000) * 0.03f;
		} else if (kbps > 2000 && kbps <= 3000) {
			angle += 180 + (kbps - 2000) * 0.03f;
		} else if (kbps > 3000 && kbps <= 5000) {
			angle += 210 + (kbps - 3000) * 0.015f;
		} else if (kbps > 5000) {
			angle = 240;
		}
		return angle;
	}
}
