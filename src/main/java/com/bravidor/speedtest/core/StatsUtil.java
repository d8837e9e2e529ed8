/*
 * Number helpers for speed samples: two averages that damp spikes, and parsers that turn bad input
 * into 0.
 */
package com.bravidor.speedtest.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatsUtil {
	
	/**
	 * Keeps values within 50% of the plain mean and averages those. For [10, 12, 30] the mean is
	 * 17.33, so 30 is dropped and the result is 11. An empty list, or one where every value is
	 * dropped, gives NaN.
	 */
	public static float averageWithoutOutliers(List<Float> values){
		float total = 0;
		for (Float value : values) {
			total += value;
		}
		final float avg = total / values.size();
		List<Float> removedOutliers = new ArrayList<Float>();
		for (Float value : values) {
			if(Math.abs(value - avg) / avg < .5){
				removedOutliers.add(value);
			}
		}
		float removedTotal = 0;
		for (Float value : removedOutliers) {
			removedTotal += value;
		}
		return (removedTotal/removedOutliers.size());
	}
	
	
	public static int parseIntOrZero(String val){
		int result = 0;
		try {
			result = Integer.parseInt(val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static float parseFloatOrZero(String val){
		float result = 0;
		try {
			result = Float.parseFloat(val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sorts the caller's list in place. Above five values it averages the top five, skipping the
	 * maximum when it is over twice the fifth-highest. For [1..7, 20], 20/4 > 2, so it averages 7,
	 * 6, 5 and 4 to get 5.5.
	 */
	public static float trimmedAverage(List<Float> vals){
		float trimmedAvg = 0f;
        Collections.sort(vals);
        
        int size = vals.size();
        if(size > 5){
            int i = size-1;
            // if the top value looks like a spike, drop it
            if((vals.get(i) / vals.get(size-5)) > 2){
                i--;
            }
            int n = 0;
            float total = 0;
            for(; i > size-5 - 1; i--,n++){
                total += vals.get(i);
            }
            trimmedAvg = total / n;
        } else {
            trimmedAvg = StatsUtil.averageWithoutOutliers(vals);
        }
        return trimmedAvg;
	}
	

}
