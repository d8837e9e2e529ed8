package com.bravidor.speedtest.core;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for averaging speed samples and turning speeds, ping and ratios into display
 * strings.
 */
public class SpeedUtil {
    /**
     * Number of decimals used by the most recent formatKbSpeed call (3, 2 or 1); shared across all
     * callers.
     */
    public static int suffixNum;

    /**
     * Plain mean. An empty list gives 0/0, which is NaN.
     */
    public static float getAvg(List<Float> floatList) {
        float sum = 0.0f;
        for (float ff : floatList) {
            sum += ff;
        }
        return sum / floatList.size();
    }

    /**
     * Mean of only the samples within 50% of the raw mean. Example: 10, 12, 30 have mean about
     * 17.3; only 12 lies within 50% of it, so the result is 12. An empty list, or one where
     * nothing passes the filter, returns NaN.
     */
    public static float getProcessedAvg(List<Float> floatList) {
        final float sum0 = 0.0f;
        float sum = sum0;
        for (float ff : floatList) {
            sum += ff;
        }
        sum = sum / floatList.size();

        List<Float> newFloatList = new ArrayList<Float>();

        // keep only values within 50% of the average
        for (float ff : floatList) {
            float tmp = Math.abs(ff - sum) / sum;
            if (tmp < 0.5) {
                newFloatList.add(ff);
            }
        }

        sum = sum0;
        for (float ff : newFloatList) {
            sum += ff;
        }

        return sum / newFloatList.size();
    }

    /**
     * Starts from 0, so an empty or all-negative list returns 0.
     */
    public static float getMax(List<Float> floatList) {
        float max = 0.0f;
        for (float ff : floatList) {
            if (ff > max) {
                max = ff;
            }
        }
        return max;
    }

    public static float speed(float avg) {
        // Whole-number offset from -10 to 10 added to the average.
        long rand = Math.round(Math.random() * 20 - 10);
        return avg + rand;
    }


    /**
     * get ping text from the min ping value.
     *
     * @param result the latency result
     * @return the ping string
     */
    public static String getPing(LatencyResult result) {
        // Throws NumberFormatException if the min ping text is not numeric. Example: "12.34" gives
        // "12.3ms".
        float dataMinPing = Float.parseFloat(result.getMinPing());
        DecimalFormat dataFormat = new DecimalFormat("#0.0");
        return String.format("%s%s", dataFormat.format(dataMinPing), "ms");
    }

    /**
     * format speed in kb
     *
     * @param kb the kb speed
     * @return the formatted speed, the number of decimals depends on the value of the speed
     */
    private static String formatKbSpeed(float kb) {
        String data;
        // Below 10 gives three decimals ("5.500"), 10 up to 100 gives two ("55.50"), and 100 or
        // more gives one ("150.0").
        if (kb < 10.0f) {
            suffixNum = 3;
            DecimalFormat dataFormat = new DecimalFormat("#0.000");
            data = dataFormat.format(kb);
        } else if (kb > 1.0f && kb < 100.0f) {
            suffixNum = 2;
            DecimalFormat dataFormat = new DecimalFormat("#0.00");
            data = dataFormat.format(kb);
        } else {
            suffixNum = 1;
            DecimalFormat dataFormat = new DecimalFormat("#0.0");
            data = dataFormat.format(kb);
        }

        return data;
    }


    /**
     * format speed given in kb as mb
     *
     * @param mb the kb speed
     * @return the speed in mb with three decimals
     */
    private static String formatMbSpeed(float mb) {
        // Example: 2048 gives "2.000".
        float data = mb / 1024;
        DecimalFormat dataFormat = new DecimalFormat("#0.000");
        return dataFormat.format(data);
    }
    

    public static String getPercentage(float num) {
        NumberFormat percentInstance = null;
        if (percentInstance == null) {
            // The percent format multiplies by 100. Example: 0.456 gives "46%" in an English
            // locale.
            percentInstance = NumberFormat.getPercentInstance();
        }
        // Values of 10 or more (1000% and up) lose their leading digits.
        percentInstance.setMaximumIntegerDigits(3);
        percentInstance.setMaximumFractionDigits(0);
        return percentInstance.format(num);
    }

}
