/*
 * Static helpers without state: text checks, SHA-1 hex and Base64 encoding, package and network
 * queries, and a check for a root binary at fixed paths.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Utils {

    // a dev backend, a system property of its own: "true" turns it on
    public static final String DEV_BACKEND_PROPERTY = "com.cybeto.sdk.devBackend";

    public static boolean isDevBackendEnabled(Context context) {
        // Reads the JVM system property and ignores context. It is true only when the value equals
        // "true", ignoring case.
        return Boolean.getBoolean(DEV_BACKEND_PROPERTY);
    }

    public static boolean hasText(String s) {
        // Whitespace-only strings count as empty, so "  " gives false.
        return s != null && !s.trim().isEmpty();
    }

    public static String encodeToSha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // Writes two lowercase hex digits per byte, keeping the leading zero, so the 20-byte
            // SHA-1 digest becomes a 40-character string.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String encodeToBase64(String s) {
        // NO_WRAP keeps the result on one line, with no line breaks.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static boolean isAppInstalled(Context context, String appId) {
        try {
            // Flags 0 only asks whether the package exists, and NameNotFoundException means it is
            // not installed.
            context.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isBroadbandNetwork(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only Wi-Fi or Ethernet count; mobile data or no network gives false.
        return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isRooted() {
        // Checks just these two fixed paths for an su binary.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    public static String getPlatform() {
        return "Android";
    }
}
