/*
 * Plain holder for one user account, with no logic beyond getters and setters. Every field is a
 * boxed type, so any of them may be null. The constructors set nothing, only id, or every field at
 * once, and no value is checked or converted.
 */
package com.bravidor.speedtest.bean;

public class User {

    private Long id;
    private Integer token;
    private String nickname;
    private String openudid;
    private Short snsPf;
    private String snsUid;
    private String figure;
    private Short gender;

    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    /**
     * Takes the fields by position. snsPf and gender are both Short, and nickname, openudid,
     * snsUid and figure are all Strings, so swapping arguments within a type compiles silently.
     */
    public User(Long id, Integer token, String nickname, String openudid, Short snsPf, String snsUid, String figure, Short gender) {
        this.id = id;
        this.token = token;
        this.nickname = nickname;
        this.openudid = openudid;
        this.snsPf = snsPf;
        this.snsUid = snsUid;
        this.figure = figure;
        this.gender = gender;
    }

    public String getFigure() {
        return figure;
    }

    public Short getGender() {
        return gender;
    }

    public Long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenudid() {
        return openudid;
    }

    public Short getSnsPf() {
        return snsPf;
    }

    public String getSnsUid() {
        return snsUid;
    }

    public Integer getToken() {
        return token;
    }

    public void setFigure(String figure) {
        this.figure = figure;
    }

    public void setGender(Short gender) {
        this.gender = gender;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpenudid(String openudid) {
        this.openudid = openudid;
    }

    public void setSnsPf(Short snsPf) {
        this.snsPf = snsPf;
    }

    public void setSnsUid(String snsUid) {
        this.snsUid = snsUid;
    }

    public void setToken(Integer token) {
        this.token = token;
    }
}
