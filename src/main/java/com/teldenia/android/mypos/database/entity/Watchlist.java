/*
 * Holds one watchlist row in projection order. It has an identity part (id, name, service) that is
 * fixed at construction, and a tracking part that setters can overwrite in place: the code, the
 * update date, the latest status with its date, time and location, and the last check. The setters
 * change only this object and touch no database.
 */
package com.teldenia.android.mypos.database.entity;

/**
 * One row of the watchlist table.
 */
public class Watchlist {

    private Integer id;
    private String name;
    private String code;
    private String service;
    private String updatedDate;
    private String status;
    private String statusDate;
    private String statusTime;
    private String statusLocation;
    private String lastCheckedOn;

    /**
     * Arguments follow DatabaseUtil.WATCHLIST_PROJECTION.
     */
    public Watchlist(Integer id, String name, String code, String service, String updatedDate,
                     String status, String statusDate, String statusTime, String statusLocation,
                     String lastCheckedOn) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.service = service;
        this.updatedDate = updatedDate;
        this.status = status;
        this.statusDate = statusDate;
        this.statusTime = statusTime;
        this.statusLocation = statusLocation;
        this.lastCheckedOn = lastCheckedOn;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getService() {
        return service;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Each of the four status fields has its own setter. Updating the status without its date,
     * time and location leaves a mix of old and new values.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public String getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(String statusTime) {
        this.statusTime = statusTime;
    }

    public String getStatusLocation() {
        return statusLocation;
    }

    public void setStatusLocation(String statusLocation) {
        this.statusLocation = statusLocation;
    }

    public String getLastCheckedOn() {
        return lastCheckedOn;
    }

    public void setLastCheckedOn(String lastCheckedOn) {
        this.lastCheckedOn = lastCheckedOn;
    }

    /**
     * Status date and time as "yyyy-MM-dd HH:mm:ss".
     */
    public String getStatusDatetime() {
        // Joins the two with one space and checks neither. A null date or time appears as the text
        // "null", so a row with only a status date yields that date followed by " null".
        return statusDate + " " + statusTime;
    }
}
