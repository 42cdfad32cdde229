/*
 * Location source codes with their int values; getValue returns 1 for Google.
 */
package com.netease.LSMediaCapture.dc.sdk.model;

public enum NIMLocationType {
    Google(1);

    private final int value;

    NIMLocationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
