package com.bravidor.friend;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One test server of the server list, with its attributes as the strings received (possibly null)
 * and the distance from the client that ServerListManager computes.
 */
public class Server implements Parcelable {

    private String url;
    private String lat;
    private String lon;
    private String name;
    private String country;
    private String countryCode;
    private String sponsor;
    private String id;
    private String host;
    private float distance;

    public Server() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    /** The name shown in the list. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The host attribute of the server element. */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /** Distance from the client in kilometres. */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these writes is the parcel format; CREATOR reads back in the same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(lat);
        parcel.writeString(lon);
        parcel.writeString(name);
        parcel.writeString(country);
        parcel.writeString(countryCode);
        parcel.writeString(sponsor);
        parcel.writeString(id);
        parcel.writeString(host);
        parcel.writeFloat(distance);
    }

    public static final Parcelable.Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel parcel) {
            Server server = new Server();
            server.url = parcel.readString();
            server.lat = parcel.readString();
            server.lon = parcel.readString();
            server.name = parcel.readString();
            server.country = parcel.readString();
            server.countryCode = parcel.readString();
            server.sponsor = parcel.readString();
            server.id = parcel.readString();
            server.host = parcel.readString();
            server.distance = parcel.readFloat();
            return server;
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };
}
