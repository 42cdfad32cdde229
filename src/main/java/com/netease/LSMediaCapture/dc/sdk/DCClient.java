/*
 * Static state for the whole process, set by init. Each call replaces both fields, and until the
 * first call productInfo is null.
 */
package com.netease.LSMediaCapture.dc.sdk;

import android.content.Context;

import com.netease.LSMediaCapture.dc.sdk.model.ProductInfo;

/**
 * Keeps the product that data reports name.
 */
public class DCClient {
    public static Context context;
    public static ProductInfo productInfo;

    public static void init(Context appContext, ProductInfo info) {
        context = appContext;
        productInfo = info;
    }
}
