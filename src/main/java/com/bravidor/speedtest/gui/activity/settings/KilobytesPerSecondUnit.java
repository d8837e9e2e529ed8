/*
 * Kilobytes-per-second display unit: persists code 1 under the "unit_status" preference, supplies
 * the meter icon and the kB/s speed formatter, and builds a new KbpsFormatter for traffic on each
 * call. UnitOptionFactory returns this class for code 1 and for unset or unknown values.
 */
package com.bravidor.speedtest.gui.activity.settings;

import com.bravidor.speedtest.R;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.KbpsFormatter;
import com.bravidor.util.KbpsSpeedFormatterFactory;
import com.bravidor.util.SpeedFormatter;
import com.bravidor.util.TrafficFormatter;

public class KilobytesPerSecondUnit extends UnitOption {
	@Override
	public int getCode() {
		return 1;
	}
	
	@Override
	public void apply(SettingsManager manager) {
		ApnProxyPrefs.putInt(manager.getContext(), "unit_status", 1);
	}
	
	@Override
	public int getIconResId() {
		return R.drawable.ts_meter_kb;
	}
	
	@Override
	public SpeedFormatter getSpeedFormatter() {
		return KbpsSpeedFormatterFactory.create();
	}
	
	@Override
	public TrafficFormatter createTrafficFormatter() {
		return new KbpsFormatter();
	}

	@Override
	public String toString() {
		return "kB/s";
	}
}
