/*
 * Coordinate system codes with their int values; getValue returns 1 for WGS84.
 */
package com.netease.LSMediaCapture.dc.sdk.model;

public enum NIMCoordinateType {
    WGS84(1);

    private final int value;

    NIMCoordinateType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
