// Stand-in for the analytics SDK's event log: each event is logged with the channel given to Init.
package com.jinke.events;

import android.util.Log;

class EventLog {
    private final String tag;
    private String channel;

    EventLog(String tag) {
        this.tag = tag;
    }

    void init(String channel) {
        this.channel = channel;
        log("Init");
    }

    void log(String event) {
        Log.i(tag, event + " channel=" + channel);
    }
}
