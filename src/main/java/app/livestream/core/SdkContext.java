/*
 * Holds one static Context, null until init runs; each later call replaces it.
 */
package app.livestream.core;

import android.content.Context;

/**
 * Keeps the application context for the library's parts.
 */
public class SdkContext {
    public static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }
}
