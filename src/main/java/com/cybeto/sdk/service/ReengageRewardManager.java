/*
 * Uses SessionsTracker's settings and preferences to count publisher sessions, to test whether an
 * app is a configured candidate, and to build the random reengage reward. getReengageReward resets
 * the session counter whenever it passes its checks, so updatePublisherSessionCnt has to be called
 * once per publisher session for the threshold to be reached again.
 */
package com.cybeto.sdk.service;

import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

// reengagement candidates, publisher sessions and the reengage reward
public class ReengageRewardManager {

    /**
     * Plain result holder; valid is false when no engaged app could be picked.
     */
    public static class Reward {
        public boolean valid;
        public String appId;
        public long amount;
        public boolean hidden, notifyAmount, userActive, random;
    }

    private final SessionsTracker tracker;

    ReengageRewardManager(SessionsTracker tracker) {
        this.tracker = tracker;
    }

    public void updatePublisherSessionCnt() {
        SharedPreferences p = tracker.prefs(SessionsTracker.PREF_SESSIONS);
        // Adds one to the counter kept in the shared sessions preferences file, starting from 0.
        p.edit().putInt("publisherSessionCnt", p.getInt("publisherSessionCnt", 0) + 1).commit();
    }

    // a configured candidate; with engaged false only one not engaged yet
    public boolean isAppCandidate(String appId, boolean engaged) {
        return candidates().contains(appId) && (engaged || tracker.getEngagedApp(appId) == null);
    }

    // due at a new user session, after the delay, once the publisher had the configured number of sessions
    public Reward getReengageReward(boolean sessionStarted, boolean userActive, long sessionStartTs, double exchangeRate) {
        SharedPreferences p = tracker.prefs(SessionsTracker.PREF_SESSIONS);
        int sessions = tracker.settings.optInt("svcReengageRewardSessions");
        // Returns null when no session started, when the threshold setting is missing or 0, when
        // fewer sessions were counted, or when the delay since sessionStartTs has not passed. With
        // a threshold of 3 and a count of 2 it returns null.
        if (!sessionStarted || sessions <= 0 || p.getInt("publisherSessionCnt", 0) < sessions ||
                !tracker.isDue(sessionStartTs)) {
            return null;
        }
        // The counter is reset before the reward is built, so it resets even when no app is
        // engaged and the reward ends up invalid.
        p.edit().putInt("publisherSessionCnt", 0).commit();

        Reward reward = new Reward();
        StringBuffer appId = new StringBuffer();
        // getRandomReward appends the chosen app to appId and returns 0 when no app is engaged.
        // Passing random as true makes the random-improved setting decide.
        reward.amount = checkReengageRandomImprovedReward(tracker.getRandomReward(appId), true, exchangeRate);
        reward.appId = appId.toString();
        reward.valid = !reward.appId.isEmpty();
        reward.hidden = true;
        reward.notifyAmount = true;
        reward.userActive = userActive;
        reward.random = true;
        return reward;
    }

    // raises a reward to the improved value (converted with the exchange rate) when improved rewarding is on
    public int checkReengageRandomImprovedReward(int points, boolean random, double exchangeRate) {
        boolean improved = tracker.isSvcRandomAnyRewardingEnabled() || (random ?
                tracker.isSvcRandomImprovedRewardingEnabled() : tracker.isSvcReengageRandomImprovedEnabled());
        // Zero or negative points, or improved rewarding off, return the points unchanged.
        if (points <= 0 || !improved) {
            return points;
        }
        // Never lowers the amount: 50 points with an improved value of 100 and a rate of 0.8
        // become max(50, 80) = 80.
        return Math.max(points, (int) Math.round(tracker.settings.optInt("svcImprovedRewardValue") * exchangeRate));
    }

    /**
     * Candidates from the settings array, in order and with duplicates kept. The list is empty
     * when the array is missing.
     */
    List<String> candidates() {
        List<String> res = new ArrayList<String>();
        JSONArray apps = tracker.settings.optJSONArray("candidates");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            res.add(apps.optString(i));
        }
        return res;
    }
}
