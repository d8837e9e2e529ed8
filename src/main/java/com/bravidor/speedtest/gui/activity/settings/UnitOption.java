/*
 * Contract for a speed unit: its persisted code, how it saves that code, meter icon, speed and
 * traffic formatters.
 */
package com.bravidor.speedtest.gui.activity.settings;

import com.bravidor.util.SpeedFormatter;
import com.bravidor.util.TrafficFormatter;

public abstract class UnitOption {
	
	public abstract int getCode();
	public abstract void apply(SettingsManager manager);
	public abstract int getIconResId();
	public abstract SpeedFormatter getSpeedFormatter();
	public abstract TrafficFormatter createTrafficFormatter();
}
