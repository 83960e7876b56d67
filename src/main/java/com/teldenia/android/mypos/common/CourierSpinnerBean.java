package com.teldenia.android.mypos.common;

import com.teldenia.android.mypos.courier.Courier;

/**
 * A courier spinner row. The placeholder row has no service and is not selectable.
 */
public class CourierSpinnerBean {

    private final Courier service;
    private final boolean selectable;

    public CourierSpinnerBean(Courier service, boolean selectable) {
        this.service = service;
        this.selectable = selectable;
    }

    public Courier getService() {
        return service;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
