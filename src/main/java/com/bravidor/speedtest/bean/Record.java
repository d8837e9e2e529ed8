/*
 * Holds the result of one speed-test run and moves it between Android components as a Parcelable.
 * The result covers latency, upload and download speed, location, address, network type, traffic
 * used and server and local addresses. writeToParcel writes all fifteen fields with writeValue in
 * a fixed order, and CREATOR reads them back in that same order into a no-argument Record. The two
 * lists must therefore change together. All fields are boxed types, so any of them may be null,
 * and writeValue and readValue carry null through.
 */
package com.bravidor.speedtest.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Record implements Parcelable{

    private Long id;
    private Long uid;
    private Integer rank;
    private Date time;
    private Float latency;
    private Float uploadSpeed;
    private Float downloadSpeed;
    private Double latitude;
    private Double longitude;
    private String address;
    private Short netType;
    private Integer useFlowByte;
    private String serverIp;
    private String internalIp;
    private String externalIp;


    /**
     * Uses -1 to mark rank, latency and both speeds as not yet measured, and stamps time with the
     * moment of construction. id, uid, location, address, netType, useFlowByte and the IPs stay
     * null.
     */
    public Record() {
        rank = -1;
        time = new Date();
        latency = -1f;
        uploadSpeed = -1f;
        downloadSpeed = -1f;
    }

    /**
     * Sets only id. Unlike the no-argument constructor, it leaves rank, time, latency and the
     * speeds null rather than -1 or the current time.
     */
    public Record(Long id) {
        this.id = id;
    }

    /**
     * Assigns every field by position and applies none of the -1 or current-time defaults.
     * latency, uploadSpeed and downloadSpeed are adjacent Floats, so swapping them still compiles.
     */
    public Record(Long id, Long uid, Integer rank, Date time,
                  Float latency, Float uploadSpeed, Float downloadSpeed,
                  Double latitude, Double longitude, String address, Short netType, Integer useFlowByte,
                  String serverIp, String internalIp, String externalIp) {
        this.id = id;
        this.uid = uid;
        this.rank = rank;
        this.time = time;
        this.latency = latency;
        this.uploadSpeed = uploadSpeed;
        this.downloadSpeed = downloadSpeed;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.netType = netType;
        this.useFlowByte = useFlowByte;
        this.serverIp = serverIp;
        this.internalIp = internalIp;
        this.externalIp = externalIp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return address;
    }

    public Float getDownloadSpeed() {
        return downloadSpeed;
    }

    public String getExternalIp() {
        return externalIp;
    }

    public Long getId() {
        return id;
    }

    public String getInternalIp() {
        return internalIp;
    }

    public Float getLatency() {
        return latency;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Short getNetType() {
        return netType;
    }

    public Integer getRank() {
        return rank;
    }

    public String getServerIp() {
        return serverIp;
    }

    public Date getTime() {
        return time;
    }

    public Long getUid() {
        return uid;
    }

    public Float getUploadSpeed() {
        return uploadSpeed;
    }

    public Integer getUseFlowByte() {
        return useFlowByte;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDownloadSpeed(Float downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public void setExternalIp(String externalIp) {
        this.externalIp = externalIp;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInternalIp(String internalIp) {
        this.internalIp = internalIp;
    }

    public void setLatency(Float latency) {
        this.latency = latency;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setNetType(Short netType) {
        this.netType = netType;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public void setUploadSpeed(Float uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public void setUseFlowByte(Integer useFlowByte) {
        this.useFlowByte = useFlowByte;
    }

    @Override
    public String toString() {
        return "Record{" +
                "id=" + id +
                ", uid=" + uid +
                ", rank=" + rank +
                ", time=" + time +
                ", latency=" + latency +
                ", uploadSpeed=" + uploadSpeed +
                ", downloadSpeed=" + downloadSpeed +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", address=" + address +
                ", netType=" + netType +
                ", useFlowByte=" + useFlowByte +
                ", serverIp='" + serverIp + '\'' +
                ", internalIp='" + internalIp + '\'' +
                ", externalIp='" + externalIp + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(id);
        parcel.writeValue(uid);
        parcel.writeValue(rank);
        // Date is not a Parcel primitive, so writeValue stores it through Java serialization.
        parcel.writeValue(time);
        parcel.writeValue(latency);
        parcel.writeValue(uploadSpeed);
        parcel.writeValue(downloadSpeed);
        parcel.writeValue(latitude);
        parcel.writeValue(longitude);
        parcel.writeValue(address);
        parcel.writeValue(netType);
        parcel.writeValue(useFlowByte);
        parcel.writeValue(serverIp);
        parcel.writeValue(internalIp);
        parcel.writeValue(externalIp);
    }

    /**
     * Rebuilds a Record by reading values in exactly the writeToParcel order. Each cast must match
     * the type written at that position, or a ClassCastException follows. The -1 defaults from new
     * Record() do not survive, because every field is overwritten, nulls included.
     */
    public static final Parcelable.Creator<Record> CREATOR  = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel parcel) {
            Record record = new Record();
            record.setId((Long) parcel.readValue(null));
            record.setUid((Long) parcel.readValue(null));
            record.setRank((Integer) parcel.readValue(null));
            record.setTime((Date) parcel.readValue(Date.class.getClassLoader()));
            record.setLatency((Float) parcel.readValue(null));
            record.setUploadSpeed((Float) parcel.readValue(null));
            record.setDownloadSpeed((Float) parcel.readValue(null));
            record.setLatitude((Double) parcel.readValue(null));
            record.setLongitude((Double) parcel.readValue(null));
            record.setAddress((String) parcel.readValue(null));
            record.setNetType((Short) parcel.readValue(null));
            record.setUseFlowByte((Integer) parcel.readValue(null));
            record.setServerIp((String) parcel.readValue(null));
            record.setInternalIp((String) parcel.readValue(null));
            record.setExternalIp((String) parcel.readValue(null));
            return record;
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

}
