/*
 * Keeps a Context and hands out a new DeviceInfoData on each createDeviceInfoData call.
 */
package com.fenletor.acra;

import android.content.Context;

public class DeviceInfoDataFactory {
    private final Context context;

    public DeviceInfoDataFactory(Context context) {
        this.context = context;
    }

    public DeviceInfoData createDeviceInfoData() {
        return new DeviceInfoData();
    }
}
