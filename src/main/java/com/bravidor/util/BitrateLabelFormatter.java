/*
 * Maps a byte count to a coarse bandwidth label by converting it to bits and picking the first
 * bucket it exceeds.
 */
package com.bravidor.util;

import java.util.Map;

public class BitrateLabelFormatter implements TrafficFormatter {
    public String formatTraffic(int trafficValue) {
        // Example: 1,500,000 gives 12,000,000 bits, which is above 10*1024*1024 but not above
        // 20*1024*1024, so the label is 20M. Comparisons are strict, so exactly 1024*1024 bits
        // gives 1M.
        float bitrate = 8f * trafficValue;
        return bitrate > (100 * 1024 * 1024) ? "100M" : (bitrate > (50 * 1024
                * 1024) ? "80M" : (bitrate > (20 * 1024 * 1024) ? "50M"
                : (bitrate > (10 * 1024 * 1024) ? "20M" : (bitrate > (8 * 1024
                        * 1024) ? "10M" : (bitrate > (4 * 1024 * 1024) ? "8M"
                        : (bitrate > (2 * 1024 * 1024) ? "4M" : (bitrate > (1024 * 1024) ? "2M"
                                : "1M")))))));
    }

    public String formatBand(int trafficValue) {
        return formatTraffic(trafficValue);
    }

    public Map<String, String> formatTrafficForMap(int trafficValue) {
        throw new ClassCastException(toString()
                + " can't invoke formatTrafficForMap method.(Custom Exception)");
    }

    public int getSpeedLevel(int trafficValue) {
        return 0;
    }
}
