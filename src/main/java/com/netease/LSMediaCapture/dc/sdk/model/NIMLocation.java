/*
 * Immutable location fix; every field is set once in the constructor. LocationReporter writes each
 * field into its JSON body under the same name, so type and coordinateType go out as plain ints.
 */
package com.netease.LSMediaCapture.dc.sdk.model;

public class NIMLocation {
    public final int type;
    public final int coordinateType;
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final float accuracy;
    public final long time;

    public NIMLocation(int type, int coordinateType, double latitude, double longitude, double altitude, float accuracy, long time) {
        this.type = type;
        this.coordinateType = coordinateType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.time = time;
    }
}
