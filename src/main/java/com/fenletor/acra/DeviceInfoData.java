package com.fenletor.acra;

import java.util.EnumMap;

/**
 * Device information values keyed by DeviceInfoField.
 */
public class DeviceInfoData extends EnumMap<DeviceInfoField, String> {

    public DeviceInfoData() {
        super(DeviceInfoField.class);
    }
}
