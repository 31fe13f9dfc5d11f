// Stand-in for the analytics SDK's interstitial ad events: each event is logged with the channel given to Init.
package com.jinke.events;

import android.util.Log;

public class InterstitialEvents {
    private static final String TAG = "InterstitialEvents";
    private static String channel;

    public static void Init(String channel) {
        InterstitialEvents.channel = channel;
        Log.i(TAG, "Init channel=" + channel);
    }

    public static void Request() {
        Log.i(TAG, "Request channel=" + channel);
    }

    public static void Click() {
        Log.i(TAG, "Click channel=" + channel);
    }

    public static void ShowSuccessful() {
        Log.i(TAG, "ShowSuccessful channel=" + channel);
    }
}
