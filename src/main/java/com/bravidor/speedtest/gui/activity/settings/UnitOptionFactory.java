/*
 * Rebuilds the stored speed unit as a new UnitOption on each call.
 */
package com.bravidor.speedtest.gui.activity.settings;

import android.content.Context;
import android.util.Log;

import com.bravidor.util.ApnProxyPrefs;

public class UnitOptionFactory {

	public static UnitOption loadUnit(Context context) {
		// An unset preference reads as 1, so it and unknown values such as 3 all yield kB/s.
		int state = ApnProxyPrefs.getIntWithDefault(context, "unit_status", 1);
		Log.d("test", "state:" + state);
		
		UnitOption unitOption = null;
		switch (state) {
		case 1:
			unitOption = new KilobytesPerSecondUnit();
			break;
		case 2:
			unitOption = new MegabitsPerSecondUnit();
			break;
		default:
			unitOption = new KilobytesPerSecondUnit();
			break;
		}
		return unitOption;
	}
}
