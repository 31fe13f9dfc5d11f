/*
 * Queues pending event data in private SharedPreferences files, one file per event kind, plus one
 * state file holding a sequence number and the last send time. Producers call an add method, and
 * consumers read the whole map with get and empty the file with clear once it has been processed.
 * The connect, white-list and re-enabled stores only offer get and clear here. Every write uses
 * commit, so each call returns only after its write.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

// pending events, each store a preferences file keyed by the time the event was added
public class SharedPreferencesHelper {

    private static final String PROC_FAIL = "cybetoProcFailEvents";
    private static final String PROC_EARN = "cybetoProcEarnEvents";
    private static final String PROC_NOTIFICATION = "cybetoProcNotificationEvents";
    private static final String PROC_SESSION = "cybetoProcSessionEvents";
    private static final String PROC_PUBLISHER_SESSION = "cybetoProcPublisherSessionEvents";
    private static final String PROC_CONNECT_FAIL = "cybetoProcConnectFailEvents";
    private static final String PROC_CONNECT_TRY = "cybetoProcConnectTryEvents";
    private static final String PROC_CONNECT_SUCCESS = "cybetoProcConnectSuccessEvents";
    private static final String PROC_CONNECT_SWITCH = "cybetoProcConnectSwitchEvents";
    private static final String PROC_WHITE_LIST = "cybetoProcWhiteListEvents";
    private static final String PROC_RE_ENABLED = "cybetoProcReEnabledEvents";
    /**
     * Not an event store: it holds the sequence counter and the send timestamp under the two keys
     * below, and none of the clear methods here touch it.
     */
    private static final String PROC_STATE = "cybetoProcState";
    private static final String SEQ_NUM_KEY = "seqNum";
    private static final String SEND_TS_KEY = "sendEventTs";

    /**
     * Synchronized on the class so two threads adding at once cannot pick the same key. The loop
     * bumps the key one millisecond at a time until it is free: three adds within millisecond 1000
     * get keys 1000, 1001 and 1002. Keys only have to be distinct within one store.
     */
    private static synchronized void add(Context context, String store, String data) {
        SharedPreferences prefs = context.getSharedPreferences(store, Context.MODE_PRIVATE);
        long ts = System.currentTimeMillis();
        while (prefs.contains(String.valueOf(ts))) {
            ts++;
        }
        // The key is the decimal string of the timestamp, and commit blocks until the write is
        // done.
        prefs.edit().putString(String.valueOf(ts), data).commit();
    }

    private static Map<String, ?> get(Context context, String store) {
        // Returns every entry of the store at once, each value being the String passed to add and
        // each key its timestamp.
        return context.getSharedPreferences(store, Context.MODE_PRIVATE).getAll();
    }

    private static void clear(Context context, String store) {
        // Empties the whole store, not just the entries a caller read earlier, so anything added
        // between the get and this call is removed too.
        context.getSharedPreferences(store, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void addProcFailEvent(Context context, String reason) {
        add(context, PROC_FAIL, reason);
    }

    public static Map<String, ?> getProcFailEventData(Context context) {
        return get(context, PROC_FAIL);
    }

    public static void clearProcFailEventData(Context context) {
        clear(context, PROC_FAIL);
    }

    public static void addProcEarnData(Context context, String data) {
        add(context, PROC_EARN, data);
    }

    public static Map<String, ?> getProcEarnEventData(Context context) {
        return get(context, PROC_EARN);
    }

    public static void clearProcEarnEventData(Context context) {
        clear(context, PROC_EARN);
    }

    public static void addProcNotificationEventData(Context context, String data) {
        add(context, PROC_NOTIFICATION, data);
    }

    public static Map<String, ?> getProcNotificationEventData(Context context) {
        return get(context, PROC_NOTIFICATION);
    }

    public static void clearProcNotificationEventData(Context context) {
        clear(context, PROC_NOTIFICATION);
    }

    public static void addProcSessionEventData(Context context, String data) {
        add(context, PROC_SESSION, data);
    }

    public static Map<String, ?> getProcSessionEventData(Context context) {
        return get(context, PROC_SESSION);
    }

    public static void clearProcSessionEventData(Context context) {
        clear(context, PROC_SESSION);
    }

    // "appId;startTs;endTs;svcFlag"
    public static void addProcPublisherSessionEventData(Context context, String data) {
        add(context, PROC_PUBLISHER_SESSION, data);
    }

    public static Map<String, ?> getProcPublisherSessionEventData(Context context) {
        return get(context, PROC_PUBLISHER_SESSION);
    }

    public static void clearProcPublisherSessionEventData(Context context) {
        clear(context, PROC_PUBLISHER_SESSION);
    }

    /**
     * Nothing in this class adds to the connect-fail, connect-try, connect-success,
     * connect-switch, white-list or re-enabled stores; here they are only read and cleared.
     */
    public static Map<String, ?> getProcConnectFailData(Context context) {
        return get(context, PROC_CONNECT_FAIL);
    }

    public static void clearProcConnectFailData(Context context) {
        clear(context, PROC_CONNECT_FAIL);
    }

    public static Map<String, ?> getProcConnectTryData(Context context) {
        return get(context, PROC_CONNECT_TRY);
    }

    public static void clearProcConnectTryData(Context context) {
        clear(context, PROC_CONNECT_TRY);
    }

    public static Map<String, ?> getProcConnectSuccessData(Context context) {
        return get(context, PROC_CONNECT_SUCCESS);
    }

    public static void clearProcConnectSuccessData(Context context) {
        clear(context, PROC_CONNECT_SUCCESS);
    }

    public static Map<String, ?> getProcConnectSwitchData(Context context) {
        return get(context, PROC_CONNECT_SWITCH);
    }

    public static void clearProcConnectSwitchData(Context context) {
        clear(context, PROC_CONNECT_SWITCH);
    }

    public static Map<String, ?> getProcWhiteListData(Context context) {
        return get(context, PROC_WHITE_LIST);
    }

    public static void clearProcWhiteListData(Context context) {
        clear(context, PROC_WHITE_LIST);
    }

    public static Map<String, ?> getProcReEnabledData(Context context) {
        return get(context, PROC_RE_ENABLED);
    }

    public static void clearProcReEnabledData(Context context) {
        clear(context, PROC_RE_ENABLED);
    }

    public static long getProcEventSeqNum(Context context) {
        // Returns 0 until a number has been saved.
        return context.getSharedPreferences(PROC_STATE, Context.MODE_PRIVATE).getLong(SEQ_NUM_KEY, 0);
    }

    public static void saveProcEventSeqNum(Context context, long seqNum) {
        // Overwrites the stored value, and the caller chooses the next number.
        context.getSharedPreferences(PROC_STATE, Context.MODE_PRIVATE).edit().putLong(SEQ_NUM_KEY, seqNum).commit();
    }

    public static long getClientServiceSendEventTimestamp(Context context) {
        // Returns 0 when no send time has been recorded yet.
        return context.getSharedPreferences(PROC_STATE, Context.MODE_PRIVATE).getLong(SEND_TS_KEY, 0);
    }

    public static void saveClientServiceSendEventTimestamp(Context context) {
        // Records the current time rather than a value from the caller.
        context.getSharedPreferences(PROC_STATE, Context.MODE_PRIVATE).edit()
                .putLong(SEND_TS_KEY, System.currentTimeMillis()).commit();
    }
}
