/*
 * Implements RankApi on top of HttpHelper.post: the constructor picks the server base URL, then
 * postRank builds a JSON body, posts it to that base URL plus /rank/, and parses the reply. A null
 * result means there was no HTTP 200 reply or the reply was not valid JSON.
 */
package com.bravidor.speedtest.network;

import android.text.TextUtils;

import com.bravidor.util.LogUtil;
import com.bravidor.speedtest.gui.activity.App;
import com.umeng.onlineconfig.OnlineConfigAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts speed test results to the rank API.
 */
public class RankApiClient extends HttpHelper implements RankApi {
    public String baseUrl = "http://rank-api.example";
    public RankApiClient(){
        // An empty or missing online config value named rank keeps the default base URL; any
        // nonempty value replaces it as is.
        String rankUrl = OnlineConfigAgent.getInstance().getConfigParams(App.getApp(), "rank");
        if(!TextUtils.isEmpty(rankUrl)){
            baseUrl = rankUrl;
        }
    }

    @Override
    public JSONObject postRank(int os_name, String os_version, String app_uuid,
            String imsi, int networking, float speed, float upload, double lat, double lon) {
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", 4);
            json.put("app_uuid", app_uuid);
            json.put("imsi", imsi);
            json.put("os_name", os_name);
            json.put("os_version", os_version);
            json.put("networking", networking);
            json.put("speed", speed);
            json.put("upload_speed", upload);
            // A value of -1 in either coordinate drops the location key entirely; for lat 31.2 and
            // lon 121.5 the body gets location [31.2, 121.5], latitude first.
            if (lat != -1 && lon != -1) {
                JSONArray location = new JSONArray();
                location.put(lat).put(lon);
                json.put("location", location);
            }
            LogUtil.log("post:");
            LogUtil.log(json + "");
            String res = post(baseUrl + "/rank/", json);
            LogUtil.log("resp:");
            LogUtil.log(res + "");
            if (res != null) {
                return new JSONObject(res);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
