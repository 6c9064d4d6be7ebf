package com.fenletor.acra;

public enum DeviceInfoField {
    ip(), panelName(), status(), detail(),
    /**
     * build and display are the only constants that report key=value content. Every other field
     * reports false.
     */
    androidID, appVersionCode, appVersionName, packageName, build {
        @Override
        public boolean containsKeyValuePairs() {
            return true;
        }
    }, serial, product, display {
        @Override
        public boolean containsKeyValuePairs() {
            return true;
        }
    }, deviceID;


    /**
     * Can this field contain multiple values ?
     *
     * @return True if this field contains multiple values in a key=value format.
     */
    public boolean containsKeyValuePairs() {
        return false;
    }
}
