/*
 * Builds the speed formatter for the kB/s meter face on the shared kB/s angle curve.
 */
package com.bravidor.util;

import com.bravidor.utils.AngleForKbps;

public class KbpsSpeedFormatterFactory {

    /**
     * The kB/s face: 0, 100, 200, 300, 500, 1000, 2000, 3000, 5000 over 0 to 240 degrees.
     */
    public static SpeedFormatter create() {
        return new SpeedFormatter(AngleForKbps.getInstance());
    }

}
