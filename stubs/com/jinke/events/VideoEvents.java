// Stand-in for the analytics SDK's video ad events: each event is logged with the channel given to Init.
package com.jinke.events;

public class VideoEvents {
    private static final EventLog log = new EventLog("VideoEvents");

    public static void Init(String channel) {
        log.init(channel);
    }

    public static void Request() {
        log.log("Request");
    }

    public static void Click() {
        log.log("Click");
    }

    public static void ShowSuccessful() {
        log.log("ShowSuccessful");
    }
}
