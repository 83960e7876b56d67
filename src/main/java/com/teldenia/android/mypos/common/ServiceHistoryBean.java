package com.teldenia.android.mypos.common;

import com.teldenia.android.mypos.courier.Courier;

/**
 * A courier with the number of tracking history records stored for it.
 */
public class ServiceHistoryBean {

    private final Courier service;
    private final int count;

    public ServiceHistoryBean(Courier service, int count) {
        this.service = service;
        this.count = count;
    }

    public Courier getService() {
        return service;
    }

    public int getCount() {
        return count;
    }
}
