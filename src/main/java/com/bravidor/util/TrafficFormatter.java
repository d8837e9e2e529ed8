/*
 * Common contract for byte-count formatters: SpeedFormatterBase and its subclasses, plus
 * BitrateLabelFormatter, which returns only labels and throws from formatTrafficForMap.
 */
package com.bravidor.util;

import java.util.Map;

public interface TrafficFormatter {

    /**
     * 根据流量值的大小,返回格式化后的流量字符串.
     */
    String formatTraffic(int trafficValue);

    /**
     * 根据流量值的大小,返回格式化后的数据(data)和单位(unit)键值对.
     * map.put("data", "7.5"); map.put("unit", "KB");
     */
    Map<String, String> formatTrafficForMap(int trafficValue);

    /**
     * @return 速度级别(1-6),不支持时返回0
     */
    int getSpeedLevel(int trafficValue);
}
