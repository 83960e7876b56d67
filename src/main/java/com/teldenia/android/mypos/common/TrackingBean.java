package com.teldenia.android.mypos.common;

import com.teldenia.android.mypos.courier.Courier;

/**
 * One tracking request: the courier, the code to look up, the broadcast action the result is sent
 * under and the index that travels back with it.
 */
public class TrackingBean {

    private final Courier serviceType;
    private final String trackingCode;
    private final String action;
    private final Integer index;

    public TrackingBean(Courier serviceType, String trackingCode, String action, Integer index) {
        this.serviceType = serviceType;
        this.trackingCode = trackingCode;
        this.action = action;
        this.index = index;
    }

    public Courier getServiceType() {
        return serviceType;
    }

    public String getTrackingCode() {
        return trackingCode;
    }

    public String getAction() {
        return action;
    }

    public Integer getIndex() {
        return index;
    }
}
