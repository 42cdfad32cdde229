/*
 * Wraps a Context and reads device identity, network, operator and location facts from system
 * services on each call. The only thing stored is the fallback device id, kept in the app's
 * private preferences.
 */
package com.netease.LSMediaCapture.util.sys;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device facts read from Android's system services.
 */
public class AndroidDeviceUtil {
    public final Context context;

    public AndroidDeviceUtil(Context context) {
        this.context = context;
    }

    /** ANDROID_ID, or an id made once and kept in this app's preferences where there is none. */
    public String getDeviceID() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is present, the preferences are never touched.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("livestream_device", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (id == null) {
                // The dashes are stripped, leaving 32 hex characters, unlike the 36 characters of
                // getSessionID.
                id = UUID.randomUUID().toString().replace("-", "");
                // apply writes in the background, but the id is returned at once, and later calls
                // read it back from the same preferences.
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    /** "WIFI", "2G", "3G", "4G", or the network's own name ("NONE" without one). */
    public String getNetWorkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing manager, no active network and a network that is not connected all give NONE.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Any network that is neither Wi-Fi nor mobile returns the framework's type name.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info.getTypeName();
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            // Unlisted subtypes return their own name, so callers can get values beyond the four
            // above.
            default:
                return info.getSubtypeName();
        }
    }

    /** The network operator's name; the text "null" when there is no telephony. */
    public String getOperators() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // String.valueOf also turns a null operator name into the text null, so this never returns
        // null.
        return tm == null ? "null" : String.valueOf(tm.getNetworkOperatorName());
    }

    /** A new id on every call. */
    public String getSessionID() {
        return UUID.randomUUID().toString();
    }

    /** The newest last known location of any provider; null without one or without permission. */
    public Location getCurrentLocation() {
        // Either fine or coarse permission is enough to continue.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            // getProviders(true) lists only enabled providers. Their last fixes may be arbitrarily
            // old, since only their times are compared.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // The strict > keeps the earlier provider when two times are equal.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }
}
