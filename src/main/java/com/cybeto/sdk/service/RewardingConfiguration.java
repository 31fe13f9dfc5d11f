/*
 * Holds the rewarding configuration as a JSON object and exposes its fields through getters that
 * read that object on each call, falling back to org.json defaults (false, 0 or an empty string)
 * for absent keys. parse pre-builds the two advertiser maps and the with-amount notification
 * texts, then swaps in the new JSON. The other text lists are rebuilt on each call. Before parse
 * runs, every getter sees an empty object.
 */
package com.cybeto.sdk.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RewardingConfiguration {

    /**
     * Starts as an empty object so the getters work before parse.
     */
    private JSONObject json = new JSONObject();
    private Map<String, AdvertiserParameters> advertisers = new HashMap<String, AdvertiserParameters>();
    private Map<String, AdvertiserParameters> otherAdvertisers = new HashMap<String, AdvertiserParameters>();
    private List<String> textsRewardedWithAmount = new ArrayList<String>();

    public void parse(JSONObject json) throws JSONException {
        // Fields are assigned in order and json last, so a JSONException while building either
        // advertiser map leaves the previous json in place.
        advertisers = parseAdvertisers(json.optJSONObject("advertisers"));
        otherAdvertisers = parseAdvertisers(json.optJSONObject("otherAdvertisers"));
        textsRewardedWithAmount = texts(json, "notificationsTextsRewardedWithAmount");
        this.json = json;
    }

    private static Map<String, AdvertiserParameters> parseAdvertisers(JSONObject advertisersJ) throws JSONException {
        Map<String, AdvertiserParameters> res = new HashMap<String, AdvertiserParameters>();
        if (advertisersJ != null) {
            // Each key is an app id whose value must be an object; getJSONObject throws otherwise,
            // which aborts the whole parse. Missing fields inside an entry default to false or 0.
            Iterator<String> keys = advertisersJ.keys();
            while (keys.hasNext()) {
                String appId = keys.next();
                JSONObject a = advertisersJ.getJSONObject(appId);
                res.put(appId, new AdvertiserParameters(appId, a.optBoolean("hidden"), a.optBoolean("giveReward"),
                        a.optBoolean("installed"), a.optInt("svcRewardMinTime"), a.optInt("svcRewardMaxTime"),
                        a.optInt("svcRewardMinValue"), a.optInt("svcRewardMaxValue")));
            }
        }
        return res;
    }

    /**
     * A missing key gives an empty list, and each element is converted to text by optString.
     */
    private static List<String> texts(JSONObject json, String key) {
        List<String> res = new ArrayList<String>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            res.add(array.optString(i));
        }
        return res;
    }

    public JSONObject getJson() {
        return json;
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled");
    }

    public int getPollingTimeout() {
        return json.optInt("pollingTimeout");
    }

    public String getPublisherId() {
        return json.optString("publisherId");
    }

    public String getPublisherStartUri() {
        return json.optString("publisherStartUri");
    }

    public double getExchangeRate() {
        // Defaults to 1 when absent, so conversion leaves amounts unchanged.
        return json.optDouble("exchangeRate", 1);
    }

    public boolean isNotificationsEnabled() {
        return json.optBoolean("notificationsEnabled");
    }

    public boolean isEnableTracking() {
        return json.optBoolean("enableTracking");
    }

    public String getApiKey() {
        return json.optString("apiKey");
    }

    public String getAdvertisingId() {
        return json.optString("advertisingId");
    }

    public String getUserAgent() {
        return json.optString("userAgent");
    }

    public String getTestVendorId() {
        return json.optString("testVendorId");
    }

    public String getPlatform() {
        return json.optString("platform");
    }

    public boolean isProxyEnabled() {
        return json.optBoolean("proxyEnabled");
    }

    public int getDefaultHttpRetryIntervalSecs() {
        // 0 when absent, which makes sendPingRequest rethrow at once instead of retrying.
        return json.optInt("defaultHttpRetryIntervalSecs");
    }

    public String getStoreId() {
        return json.optString("storeId");
    }

    public long getRewardingFailedEventRetryInterval() {
        return json.optLong("rewardingFailedEventRetryInterval");
    }

    public long getNotificationsTimeoutSecs() {
        // 0 when absent, and then cleanNotifications removes every entry posted before the current
        // time.
        return json.optLong("notificationsTimeoutSecs");
    }

    public List<String> getNotificationsTextsRewarded() {
        // Rebuilt from the JSON on each call, unlike the with-amount list.
        return texts(json, "notificationsTextsRewarded");
    }

    public List<String> getNotificationsTextsNotRewarded() {
        return texts(json, "notificationsTextsNotRewarded");
    }

    public List<String> getNotificationsTextsRewardedWithAmount() {
        // Returns the stored list itself, which a parse or the setter may have replaced.
        return textsRewardedWithAmount;
    }

    public void setNotificationsTextsRewardedWithAmount(List<String> texts) {
        // Null or empty input is ignored so the parsed list stays; a later parse replaces any list
        // set here.
        if (texts != null && !texts.isEmpty()) {
            textsRewardedWithAmount = texts;
        }
    }

    public Map<String, AdvertiserParameters> getAdvertisers() {
        // Returns the internal map itself, so changes made by callers show here.
        return advertisers;
    }

    public Map<String, AdvertiserParameters> getOtherAdvertisers() {
        return otherAdvertisers;
    }

    /**
     * Immutable reward parameters for one app. SessionsTracker also creates these for hidden apps
     * from its own settings.
     */
    public static class AdvertiserParameters {

        private final String appId;
        private final boolean hidden;
        private final boolean giveReward;
        private final boolean installed;
        /**
         * Stored as given; each is 0 when the JSON entry lacks the field.
         */
        private final int svcRewardMinTime;
        private final int svcRewardMaxTime;
        private final int svcRewardMinValue;
        private final int svcRewardMaxValue;

        public AdvertiserParameters(String appId, boolean hidden, boolean giveReward, boolean installed,
                                    int svcRewardMinTime, int svcRewardMaxTime, int svcRewardMinValue, int svcRewardMaxValue) {
            this.appId = appId;
            this.hidden = hidden;
            this.giveReward = giveReward;
            this.installed = installed;
            this.svcRewardMinTime = svcRewardMinTime;
            this.svcRewardMaxTime = svcRewardMaxTime;
            this.svcRewardMinValue = svcRewardMinValue;
            this.svcRewardMaxValue = svcRewardMaxValue;
        }

        public String getAppId() {
            return appId;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isGiveReward() {
            return giveReward;
        }

        public boolean isInstalled() {
            return installed;
        }

        public int getSvcRewardMinTime() {
            return svcRewardMinTime;
        }

        public int getSvcRewardMaxTime() {
            return svcRewardMaxTime;
        }

        public int getSvcRewardMinValue() {
            return svcRewardMinValue;
        }

        public int getSvcRewardMaxValue() {
            return svcRewardMaxValue;
        }
    }
}
