/*
 * Plain holder for the client's IP, latitude, longitude and ISP as raw strings; only latitude and
 * longitude have getters, and they are read for distance sorting.
 */
package com.bravidor.friend;

public class ClientInfo {

    private String ip;
    private String lat;
    private String lon;
    private String isp;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

}
