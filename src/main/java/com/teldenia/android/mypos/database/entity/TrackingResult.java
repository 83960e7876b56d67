/*
 * Holds one tracking status record. The static constants name the tracking_result table and its
 * columns, which SQLiteDBHelper uses to create and migrate that table. The fields mirror those
 * columns, plus two boolean flags that have no column constant and default to false. getDate turns
 * the stored status date text back into a Date.
 */
package com.teldenia.android.mypos.database.entity;

import com.teldenia.android.mypos.utils.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class TrackingResult implements Serializable {

    /**
     * A fixed value keeps serialized objects readable after the class changes, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 8804703669393423305L;
    public static final String TABLE_NAME = "tracking_result";
    public static final String COLUMN_NAME_ENTRY_ID = "_id";
    public static final String COLUMN_NAME_CODE = "code";
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_STATUS_DATE = "status_date";
    public static final String COLUMN_NAME_STATUS_TIME = "status_time";
    public static final String COLUMN_NAME_STATUS_LOC = "status_location";
    public static final String COLUMN_NAME_COUNT = "count";

    private Integer id;
    private String code;
    private String type;
    private String status;
    private String statusDate;
    private String statusTime;
    private String statusLocation;
    private Integer count;
    /**
     * No column constant matches this flag, so it is never set by the constructors and stays false
     * unless the setter is called.
     */
    private boolean isDateDivider;
    // Indicates data request returns no records
    private boolean recordNotFound;


    /**
     * Leaves every field null and both flags false, for filling in through the setters.
     */
    public TrackingResult() {
    }

    /**
     * Sets every column field but neither flag, so a record built here starts with both false.
     */
    public TrackingResult(Integer id, String code, String type, String status, String statusDate,
                          String statusTime, String statusLocation, Integer count) {
        this.id = id;
        this.code = code;
        this.type = type;
        this.status = status;
        this.statusDate = statusDate;
        this.statusTime = statusTime;
        this.statusLocation = statusLocation;
        this.count = count;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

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

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }



    public boolean isDateDivider() {
        return isDateDivider;
    }

    public void setDateDivider(boolean isDateDivider) {
        this.isDateDivider = isDateDivider;
    }

    public boolean isRecordNotFound() {
        return recordNotFound;
    }

    public void setRecordNotFound(boolean recordNotFound) {
        this.recordNotFound = recordNotFound;
    }

    /**
     * A new Date is parsed from statusDate on each call. Any exception from parseDBDate is printed
     * and turned into a null return, so callers must handle null when the text is missing or in
     * another format.
     */
    public Date getDate() {
        Date date;
        try {
            date = DateUtil.parseDBDate(statusDate);
        } catch (Exception pe) {
            pe.printStackTrace();
            date = null;
        }
        return date;
    }
}
