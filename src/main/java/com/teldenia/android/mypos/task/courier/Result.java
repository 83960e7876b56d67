/*
 * Gson-bound holder with three fields: cn, customerRef and a list of ListPodDatum. Each field maps
 * to the JSON key given in @SerializedName, and @Expose keeps it when Gson is set to skip fields
 * that are not exposed.
 */
package com.teldenia.android.mypos.task.courier;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class Result{

    @SerializedName("cn")
    @Expose
    private String cn;
    @SerializedName("customerRef")
    @Expose
    private String customerRef;
    @SerializedName("listPodData")
    @Expose
    private List<ListPodDatum> listPodData = null;

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getCustomerRef() {
        return customerRef;
    }

    public void setCustomerRef(String customerRef) {
        this.customerRef = customerRef;
    }

    public List<ListPodDatum> getListPodData() {
        return listPodData;
    }

    public void setListPodData(List<ListPodDatum> listPodData) {
        this.listPodData = listPodData;
    }

}
