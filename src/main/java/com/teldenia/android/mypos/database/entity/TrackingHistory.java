/*
 * Carries a tracking_history row together with the state the screens attach to it while they show
 * it. The first five fields come from the constructor in projection order. Code and name can
 * change later, while _id, type and date stay as they were constructed. The remaining fields start
 * as false or null and change only through their setters, so a row just read from the database has
 * no results until a caller sets them.
 */
package com.teldenia.android.mypos.database.entity;

import java.util.List;

/**
 * One row of tracking_history, plus the screen state kept with it: the selection flag, the latest
 * result, the result list and whether the courier could not be reached.
 */
public class TrackingHistory {

    private Integer _id;
    private String code;
    private String type;
    private String date;
    private String name;
    private boolean selected;
    /**
     * latestResult and resultList are separate fields, and setting one does not update the other.
     * A caller that changes the list must also set the latest result if the two should match.
     */
    private TrackingResult latestResult;
    private List<TrackingResult> resultList;
    private boolean serviceUnavailable;
    private boolean newTracking;

    /**
     * Arguments follow DatabaseUtil.TRACKING_HISTORY_PROJECTION.
     */
    public TrackingHistory(Integer _id, String code, String type, String date, String name) {
        this._id = _id;
        this.code = code;
        this.type = type;
        this.date = date;
        this.name = name;
    }

    public Integer get_id() {
        return _id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public TrackingResult getLatestResult() {
        return latestResult;
    }

    public void setLatestResult(TrackingResult latestResult) {
        this.latestResult = latestResult;
    }

    public List<TrackingResult> getResultList() {
        return resultList;
    }

    public void setResultList(List<TrackingResult> resultList) {
        this.resultList = resultList;
    }

    public boolean isServiceUnavailable() {
        return serviceUnavailable;
    }

    public void setServiceUnavailable(boolean serviceUnavailable) {
        this.serviceUnavailable = serviceUnavailable;
    }

    public void setNewTracking(boolean newTracking) {
        this.newTracking = newTracking;
    }
}
