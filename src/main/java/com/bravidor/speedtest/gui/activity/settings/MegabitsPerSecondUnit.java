/*
 * Megabits-per-second display unit: persists code 2 under the "unit_status" preference, which
 * UnitOptionFactory maps back to this class. It supplies the Mbps meter icon and speed formatter,
 * and builds a new MbpsFormatter for traffic on each call.
 */
package com.bravidor.speedtest.gui.activity.settings;

import com.bravidor.speedtest.R;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.MbpsFormatter;
import com.bravidor.util.MbpsSpeedFormatterFactory;
import com.bravidor.util.SpeedFormatter;
import com.bravidor.util.TrafficFormatter;

public class MegabitsPerSecondUnit extends UnitOption {
	@Override
	public int getCode() {
		return 2;
	}
	
	@Override
	public void apply(SettingsManager manager) {
		// Must stay equal to getCode(), or the factory rebuilds kB/s instead.
		ApnProxyPrefs.putInt(manager.getContext(), "unit_status", 2);
	}
	
	@Override
	public int getIconResId() {
		return R.drawable.ts_meter_mb;
	}
	
	@Override
	public SpeedFormatter getSpeedFormatter() {
		return MbpsSpeedFormatterFactory.create();
	}
	
	@Override
	public TrafficFormatter createTrafficFormatter() {
		return new MbpsFormatter();
	}

	@Override
	public String toString() {
		return "Mbps";
	}
}
