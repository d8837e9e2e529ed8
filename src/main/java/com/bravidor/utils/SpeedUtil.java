/*
 * Turns speed-test numbers into display values: an average, a randomly offset speed, a formatted
 * minimum ping and a percentage string; the formatters choose decimals by magnitude.
 */
package com.bravidor.utils;

import com.bravidor.speedtest.speedcore.LatencyResult;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class SpeedUtil {
	/**
	 * Decimal count chosen by the last formatKbSpeed call.
	 */
	public static int suffixNum;
	public static float getAvg(List<Float> speed){
		float data=0;
		for(float f : speed){
			data+=f;
		}
		// An empty list divides 0 by 0, giving NaN.
		return data/speed.size();
	}
	
	public static float speed(float f){
		// The offset is rounded to a whole number in -10..10; for example, -3.6 rounds to -4.
		double num = Math.random()*20-10;
		return f+Math.round(num);
	}
	
	public static String getPing(LatencyResult result){
			// A non-numeric ping string throws NumberFormatException.
			float i = Float.parseFloat(result.getMinPing());
			DecimalFormat dataFormat=new DecimalFormat("#0.0");
			return dataFormat.format(i)+"ms";
	}
	
    private static String formatKbSpeed(float speed) {
        // Three decimals below 10, two up to 100, and one otherwise; 42.5 gives 42.50.
        if (speed < 10) {
            suffixNum = 3;
            DecimalFormat dataFormat=new DecimalFormat("#0.000");
            return dataFormat.format(speed);
        } else if (speed > 1 && speed < 100) {
            suffixNum = 2;
            DecimalFormat dataFormat=new DecimalFormat("#0.00");
            return dataFormat.format(speed);
            
        } else {
            suffixNum = 1;
            DecimalFormat dataFormat=new DecimalFormat("#0.0");
            return dataFormat.format(speed);
        }
    }

	private static String formatMbSpeed(float speed) {

		// For example, 2048 becomes 2.000.
		float mBspeed = speed / 1024;

		DecimalFormat dataFormat=new DecimalFormat("#0.000");

		return dataFormat.format(mBspeed);
	}
	
	public static String getPercentage(float f){
	 	   NumberFormat percent = null;      
	 	   if(percent == null){        
	 	    percent = NumberFormat.getPercentInstance();      
	 	   }      
	 	   percent.setMaximumIntegerDigits(3);      //小数点前大保留几位      
	 	   percent.setMaximumFractionDigits(0);    //小数点后保留几位         
	 	   // The percent format multiplies by 100, so 0.256 prints as 26%.
	 	   return percent.format(f);
	 	}
	
}
