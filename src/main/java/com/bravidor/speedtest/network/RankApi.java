/*
 * Contract for posting one speed test result with device, network and location data, returning the
 * server's JSON reply.
 */
package com.bravidor.speedtest.network;

import org.json.JSONObject;

public interface RankApi {


    /**
     * 描述：POST请求.
     */
    public abstract JSONObject postRank(int os_name, String os_version,
            String app_uuid, String imsi, int networking, float speed, float upload, double lat,
            double lon);

}
