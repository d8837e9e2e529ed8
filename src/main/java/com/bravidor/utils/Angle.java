package com.bravidor.utils;

/**
 * Maps a speed in the unit of a meter face to the needle angle in degrees.
 */
public interface Angle {
	float angle(float speed);
}
