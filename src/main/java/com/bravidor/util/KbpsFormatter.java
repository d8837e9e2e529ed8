/*
 * Formats a byte count as kilobytes per second using decimal thousands and the base class's
 * one-decimal pattern; speed levels come from SpeedFormatterBase.
 */
package com.bravidor.util;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class KbpsFormatter extends SpeedFormatterBase implements
        TrafficFormatter {
    @Override
    public Map<String, String> formatTrafficForMap(int trafficValue) {
        double dataValue = 0;
        DecimalFormat decimalFormat = createDecimalFormat();
        Map<String, String> map = new HashMap<String, String>();
        if (trafficValue <= 0) {
            map.put("data", "0");
            map.put("unit", "kB/s");
        } else {
            // Example: 2500 gives 2.5, so formatTraffic returns 2.5kB/s.
            dataValue = trafficValue / 1000.0;
            map.put("data", decimalFormat.format(dataValue));
            map.put("unit", "kB/s");
        }
        return map;
    }

}
