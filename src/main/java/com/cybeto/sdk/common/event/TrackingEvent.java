/*
 * Builds one tracking event as a JSON object at construction time, storing each of the twenty-nine
 * constructor arguments under a key of the same name. A sequence number can be added afterwards,
 * and toJson hands out the same live object.
 */
package com.cybeto.sdk.common.event;

import org.json.JSONException;
import org.json.JSONObject;

// one event for the backend, kept in its JSON form
public class TrackingEvent {

    /**
     * Created once and never replaced, so changes made through the object returned by toJson show
     * in the event.
     */
    private final JSONObject json = new JSONObject();

    public TrackingEvent(int network, boolean rooted, long timestamp, String group, String type, String platform,
                         String advertisingId, String publisherId, String appId, String detail, String extra,
                         String reportingId, String sourceApp, String appVersion, String sdkVersion,
                         String osVersion, String deviceModel, String value1, String value2, long start, long end,
                         String value3, String value4, int count, int param1, int param2, int param3, int param4,
                         String data) throws JSONException {
        // With org.json, putting a null String removes the key instead of storing JSON null, so
        // null arguments leave their key out of the event.
        json.put("network", network).put("rooted", rooted).put("timestamp", timestamp).put("group", group)
                .put("type", type).put("platform", platform).put("advertisingId", advertisingId)
                .put("publisherId", publisherId).put("appId", appId).put("detail", detail).put("extra", extra)
                .put("reportingId", reportingId).put("sourceApp", sourceApp).put("appVersion", appVersion)
                .put("sdkVersion", sdkVersion).put("osVersion", osVersion).put("deviceModel", deviceModel)
                .put("value1", value1).put("value2", value2).put("start", start).put("end", end)
                .put("value3", value3).put("value4", value4).put("count", count).put("param1", param1)
                .put("param2", param2).put("param3", param3).put("param4", param4).put("data", data);
    }

    public void setSequenceNumber(long sequenceNumber) throws JSONException {
        // Calling this again overwrites the earlier number, because put replaces the value under
        // the same key.
        json.put("sequenceNumber", sequenceNumber);
    }

    public JSONObject toJson() {
        return json;
    }
}
