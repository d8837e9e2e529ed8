package com.bravidor.util;

import com.bravidor.utils.Angle;

/**
 * Turns the speed shown on screen, in the unit of the meter face, into the needle angle.
 */
public class SpeedFormatter {

    private final Angle angle;

    public SpeedFormatter(Angle angle) {
        this.angle = angle;
    }

    public float toAngle(float shown) {
        return angle.angle(shown);
    }

}
