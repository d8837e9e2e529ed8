/*
 * Speed unit setting that prints as "kB/s". saveState writes 1 under "unit_status" and getState
 * returns the same 1. It selects the matching meter drawable and this unit's shared angle
 * instance, and creates a new speed formatter on each call.
 */
package com.bravidor.speedtest.gui.activity.setting;

import com.bravidor.speedtest.R;
import com.bravidor.utils.Angle;
import com.bravidor.utils.AngleForKbps;
import com.bravidor.utils.SharedPreferenceUtil;
import com.bravidor.utils.SpeedFormatter;
import com.bravidor.utils.SpeedFormatterForKbps;

public class UnitKbps extends UnitState {
	
	@Override
	public void saveState(SettingContext context) {
		SharedPreferenceUtil.saveIntParam(context.getAppContext(), "unit_status", 1);				
	}

	@Override
	public int getState() {		
		return 1;
	}

	@Override
	public int getDrawable() {
		return R.drawable.ts_meter_kb;
	}

	@Override
	public Angle getAngle() {
		return AngleForKbps.getInstance();
	}

	@Override
	public SpeedFormatter getSpeedFormatter() {
		return new SpeedFormatterForKbps();
	}
	
	@Override
	public String toString() {
		return "kB/s";
	}
}
