/*
 * Gson target for the lists of test endpoints: the JSON keys ping, download and upload fill the
 * three URL lists. @Keep keeps the class and its fields through code shrinking so reflection can
 * still find them. A key missing from the JSON leaves its list null.
 */
package com.bravidor.speedtest.bean;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Keep
public class TestUrlsConfig {

    @SerializedName("ping")
    private ArrayList<String> pingUrls;

    @SerializedName("download")
    private ArrayList<String> downloadUrls;

    @SerializedName("upload")
    private ArrayList<String> uploadUrls;

    public ArrayList<String> getDownloadUrls() {
        return downloadUrls;
    }

    public ArrayList<String> getPingUrls() {
        return pingUrls;
    }

    public ArrayList<String> getUploadUrls() {
        return uploadUrls;
    }
}
