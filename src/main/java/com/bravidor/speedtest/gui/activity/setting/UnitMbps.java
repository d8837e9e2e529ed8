/*
 * Speed unit setting that prints as "Mbps". saveState writes 2 under "unit_status" and getState
 * returns the same 2. It selects the matching meter drawable and this unit's shared angle
 * instance, and creates a new speed formatter on each call.
 */
package com.bravidor.speedtest.gui.activity.setting;

import com.bravidor.speedtest.R;
import com.bravidor.utils.Angle;
import com.bravidor.utils.AngleForMbps;
import com.bravidor.utils.SharedPreferenceUtil;
import com.bravidor.utils.SpeedFormatter;
import com.bravidor.utils.SpeedFormatterForMbps;

public class UnitMbps extends UnitState {
	
	@Override
	public void saveState(SettingContext context) {
		SharedPreferenceUtil.saveIntParam(context.getAppContext(), "unit_status", 2);		
	}

	@Override
	public int getState() {		
		return 2;
	}

	@Override
	public int getDrawable() {
		return R.drawable.ts_meter_mb;
	}

	@Override
	public Angle getAngle() {
		return AngleForMbps.getInstance();
	}
	
	@Override
	public SpeedFormatter getSpeedFormatter() {
		return new SpeedFormatterForMbps();
	}
	
	@Override
	public String toString() {
		return "Mbps";
	}
}
