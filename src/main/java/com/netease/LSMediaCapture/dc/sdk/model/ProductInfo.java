/*
 * Immutable product name, key and version; LocationReporter posts them under product, key and
 * version.
 */
package com.netease.LSMediaCapture.dc.sdk.model;

public class ProductInfo {
    public final String name;
    public final String key;
    public final String version;

    public ProductInfo(String name, String key, String version) {
        this.name = name;
        this.key = key;
        this.version = version;
    }
}
