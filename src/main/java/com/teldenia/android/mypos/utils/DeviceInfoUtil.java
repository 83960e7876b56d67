package com.teldenia.android.mypos.utils;

import android.os.Build;

import java.util.Locale;
import java.util.UUID;

public class DeviceInfoUtil {

    /**
     * Manufacturer and model, e.g. "samsung SM-G950F". A model that already starts with the
     * manufacturer is returned alone.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * A new random UUID on every call; TrackingUtil.getDeviceId stores the first one.
     */
    public static String getUniqueId() {
        return UUID.randomUUID().toString();
    }
}
