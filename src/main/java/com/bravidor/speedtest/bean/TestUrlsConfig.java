package com.bravidor.speedtest.bean;

import android.support.annotation.Keep;

import com.google.a.a.c_2;

import java.util.ArrayList;

@Keep
public class TestUrlsConfig {

    @c_2(a = "ping")
    private ArrayList<String> pingUrls;

    @c_2(a = "download")
    private ArrayList<String> downloadUrls;

    @c_2(a = "upload")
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
