package com.bravidor.util;

import com.bravidor.utils.Angle;
import com.bravidor.utils.AngleForKbps;

public class MbpsSpeedFormatterFactory {

    /**
     * The Mbps face: 0, 1, 2, 3, 5, 10, 20, 30, 50 over 0 to 240 degrees, the kB/s curve with its
     * marks divided by 100.
     */
    public static SpeedFormatter create() {
        return new SpeedFormatter(new Angle() {
            @Override
            public float angle(float mbps) {
                return AngleForKbps.getInstance().angle(mbps * 100);
            }
        });
    }

}
