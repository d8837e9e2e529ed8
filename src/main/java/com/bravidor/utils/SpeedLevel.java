/*
 * Picks one of five medal drawable IDs for a flow value using fixed threshold bands.
 */
package com.bravidor.utils;

import com.bravidor.speedtest.R;

public class SpeedLevel {
	public static int getMedal(float flow){
		// For example, 4.2 fails the first two bands and returns ic_pk_c.
		if(flow <= 1.0f) return R.drawable.ic_pk_e;
		else if(flow > 1.0f && flow <= 3.0f) return R.drawable.ic_pk_d;
		else if(flow > 3.0f && flow <= 5.0f) return R.drawable.ic_pk_c;
		else if(flow <= 10.0f && flow > 5.0f) return R.drawable.ic_pk_b;
		else return R.drawable.ic_pk_a;
	}
}
