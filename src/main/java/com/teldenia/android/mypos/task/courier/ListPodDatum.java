/*
 * Gson target for one GDEX scan event. Each field is filled from the JSON key named in its
 * SerializedName, and the getters return the strings unparsed.
 */
package com.teldenia.android.mypos.task.courier;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One scan event in GDEX's listPodData.
 */
class ListPodDatum {

    /**
     * "yyyy-MM-dd HH:mm"
     */
    @SerializedName("DT_SCAN")
    @Expose
    private String dtScan;
    /**
     * A key missing from the reply leaves its field null. Renaming a field keeps the mapping,
     * because the key comes from the annotation.
     */
    @SerializedName("originDefi")
    @Expose
    private String originDefi;
    @SerializedName("origin")
    @Expose
    private String origin;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("problemCode")
    @Expose
    private String problemCode;

    public String getDtScan() {
        return dtScan;
    }

    public String getOriginDefi() {
        return originDefi;
    }

    public String getOrigin() {
        return origin;
    }

    public String getType() {
        return type;
    }

    public String getProblemCode() {
        return problemCode;
    }

}
