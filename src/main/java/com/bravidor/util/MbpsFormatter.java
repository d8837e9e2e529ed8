/*
 * Formats a byte count as megabits per second (bits divided by 1024*1024) with one decimal,
 * reusing formatTraffic and getSpeedLevel from SpeedFormatterBase.
 */
package com.bravidor.util;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class MbpsFormatter extends SpeedFormatterBase implements
        TrafficFormatter {

    @Override
    public Map<String, String> formatTrafficForMap(int trafficValue) {
        double dataValue = 0;
        DecimalFormat decimalFormat = createDecimalFormat();
        Map<String, String> map = new HashMap<String, String>();
        if (trafficValue <= 0) {
            map.put("data", "0");
            map.put("unit", "Mbps");
        } else {
            // Example: 262,144 bytes give 2,097,152 bits, which is 2.0 Mbps; zero or negative
            // input yields 0 with no decimal.
            dataValue = trafficValue * 8.0 / (1024.0 * 1024);
            map.put("data", decimalFormat.format(dataValue));
            map.put("unit", "Mbps");
        }
        return map;
    }

}
