/*
 * Base formatter that turns a byte count into a value-and-unit pair, stepping units by 1000.
 * Subclasses override only formatTrafficForMap, and formatTraffic joins whatever map they return.
 * getSpeedLevel buckets the raw count regardless of unit.
 */
package com.bravidor.util;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeedFormatterBase implements TrafficFormatter {
    private static final String TAG = "SpeedFormatterBase";

    /**
     * Locale.US fixes the decimal separator as a dot on every device. The pattern #0.0 keeps one
     * fractional digit and at least one integer digit, so 0.25 gives 0.2 under the default
     * half-even rounding.
     */
    protected DecimalFormat createDecimalFormat() {
        DecimalFormat format = (DecimalFormat) NumberFormat
                .getNumberInstance(Locale.US);
        format.applyPattern("#0.0");
        return format;
    }

    public String formatTraffic(int trafficValue) {
        Map<String, String> values = this.formatTrafficForMap(trafficValue);
        // Joins data and unit with no space, for example 1.5MB, and relies on the map having both
        // keys.
        return values.get("data") + values.get("unit");
    }

    public Map<String, String> formatTrafficForMap(int trafficValue) {
        double dataValue = 0;
        String dataUnit = "B";
        DecimalFormat decimalFormat = createDecimalFormat();
        Map<String, String> map = new HashMap<String, String>();
        // Zero or negative input short-circuits to 0 with unit B and skips the decimal pattern.
        if (trafficValue <= 0) {
            map.put("data", "0");
            map.put("unit", dataUnit);
        } else {
            if (trafficValue < 1000) {
                dataValue = trafficValue;
                map.put("data", decimalFormat.format(dataValue));
                dataUnit = "B";
                map.put("unit", dataUnit);
            } else if (trafficValue < 1000 * 1000) {
                dataValue = trafficValue / 1000.0;
                map.put("data", decimalFormat.format(dataValue));
                dataUnit = "KB";
                map.put("unit", dataUnit);
            } else if (trafficValue < 1000 * 1000 * 1000) {
                dataValue = trafficValue / (1000.0 * 1000);
                map.put("data", decimalFormat.format(dataValue));
                dataUnit = "MB";
                map.put("unit", dataUnit);
            } else {
                // The long literal is needed because 1000 to the fourth power overflows int;
                // 2,000,000,000, for example, shows as 2.0 GB.
                if (trafficValue < 1000L * 1000 * 1000 * 1000) {
                    dataValue = trafficValue / (1000.0 * 1000 * 1000);
                    map.put("data", decimalFormat.format(dataValue));
                    dataUnit = "GB";
                    map.put("unit", dataUnit);
                } else {
                    if (map.size() < 1) {
                        dataValue = trafficValue / (1000.0 * 1000 * 1000 * 1000);
                        map.put("data", decimalFormat.format(dataValue));
                        dataUnit = "TB";
                        map.put("unit", dataUnit);
                    } else {
                        Log.i(TAG, "data\t" + map.get("data") + "\tunit\t"
                                + map.get("unit"));
                    }
                }
            }
        }
        return map;
    }

    /**
     * @return 1.20480以下,2.20480以上,3.51200以上,4.122880以上,5.256000以上,6.512000以上
     */
    public int getSpeedLevel(int trafficValue) {
        // Example: 100,000 exceeds 51200 but not 122880, giving level 3; a value exactly at a
        // threshold, such as 20480, stays in the lower level, 1.
        return trafficValue > 512000 ? 6 : (trafficValue > 256000 ? 5 : (trafficValue > 122880 ? 4 : (trafficValue > 51200 ? 3
                : (trafficValue > 20480 ? 2 : 1))));
    }

}
