package com.cybeto.sdk.service;

import static com.cybeto.sdk.service.ServiceTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.cybeto.backend.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// jobs of SessionsTracker / ReengageRewardManager through a started RewardingService
@RunWith(RobolectricTestRunner.class)
public class SessionsTrackerTest {

    /**
     * The tests treat APP as the rewarded candidate and use(PUB) as a publisher session, since PUB
     * is also the configured publisherId.
     */
    static final String APP = "com.example.reapp", PUB = "com.example.repub";
    final Application ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs after failing tests too, so no fake process, worker thread or backend survives into the
     * next test.
     */
    @After
    public void after() throws Exception {
        tearDown();
    }

    // a candidate APP rewarded 5 points for any session; more "sessions" keys (",key:value...") replace these
    static JSONObject conf(String sessions) throws Exception {
        // Unquoted keys and single-quoted strings are accepted by the JSON parser; with
        // svcRewardMinValue and svcRewardMaxValue both 5, every reward the tests expect is worth
        // exactly 5.
        return ServiceTestSupport.conf().put("publisherId", PUB).put("notificationsEnabled", true)
                .put("notificationsTimeoutSecs", 60).put("sessions", new JSONObject("{enabled:true,cgPattern:'.*',"
                        + "candidates:['" + APP + "'],svcRewardingEnabled:true,svcRewardMaxTime:1,svcRewardMinValue:5,"
                        + "svcRewardMaxValue:5,svcNotificationEventEnabled:true" + sessions + "}"));
    }

    // claim data of the reward broadcasts sent so far
    List<JSONObject> rewards() throws Exception {
        List<JSONObject> res = new ArrayList<JSONObject>();
        for (Intent i : new ArrayList<Intent>(shadowOf(ctx).getBroadcastIntents())) {
            if ("com.cybeto.action.REWARD".equals(i.getAction())) {
                String url = i.getStringExtra("claimData");
                // Only the text after the first '=' is decoded, with Base64 flags 0; a claimData
                // without '=' gives indexOf -1, so the whole string would be decoded.
                res.add(new JSONObject(new String(Base64.decode(url.substring(url.indexOf('=') + 1), 0))));
            }
        }
        return res;
    }

    NotificationManager nm() {
        // The shadow of this manager records what was posted; restart cancels all, so each phase
        // counts from zero.
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    int notifications() {
        return shadowOf(nm()).size();
    }

    int rewardCount() {
        // Wraps the checked exception so the count can be used inside the BooleanSupplier lambdas
        // given to waitFor.
        try { return rewards().size(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static boolean sent(String text) {
        // All bodies are joined and searched, so the text matching anywhere in any event counts as
        // sent.
        return String.join("", StandInBackend.received("/events")).contains(text);
    }

    static String currApp() {
        // Reads the worker's private field each call, so waitFor sees it change as the worker
        // runs.
        try { return get(worker(), "currApp"); } catch (Exception e) { throw new RuntimeException(e); }
    }

    // appId on top until the worker took it as the current app, then gone; waits for the pass after
    void use(String appId) throws Exception {
        Process app = onTop(appId);
        waitFor("on top", () -> appId.equals(currApp()));
        offTop(app);
        // Two passes: the pass running when the process dies may still have seen it on top, so
        // only the second surely ran without it.
        awaitPasses(2);
    }

    void userPresent() {
        // The tests use this broadcast to trigger the jobs that run at a new user session.
        ctx.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    }

    void engaged(String appId) {
        // commit writes synchronously, so the running service can read the engaged app at once.
        ctx.getSharedPreferences("sessionsEngaged", 0).edit().putLong(appId, 1).commit();
    }

    // a fresh worker with this configuration (stored state stays)
    void restart(JSONObject configuration) throws Exception {
        // The old worker is stopped first so it cannot post into the counts that were just
        // cleared.
        stopService();
        shadowOf(ctx).clearBroadcastIntents();
        nm().cancelAll();
        startService(configuration);
    }

    @Test
    public void candidateUsedIsEngagedAndRewardedHidden() throws Exception {
        start(conf(""));
        use(APP);
        SessionsTracker tracker = get(worker(), "sessionsTracker");
        assertNotNull(tracker.getEngagedApp(APP));
        JSONObject claim = rewards().get(0);
        assertEquals(APP, claim.getString("source"));
        assertEquals(5, claim.getInt("amount"));
        assertTrue(claim.getBoolean("hidden"));
        // One notification goes with the hidden reward.
        assertEquals(1, notifications());
    }

    @Test
    public void candidateSessionBranches() throws Exception {
        start(conf(",reSuspended:true"));
        use(APP);
        waitFor("suspended event", () -> sent("suspended"));
        // reSuspended: only the suspended event reaches the backend, with neither reward nor
        // notification.
        assertEquals(0, rewardCount() + notifications());

        restart(conf(",reForceNoRewards:true"));
        use(APP);
        assertEquals(0, rewardCount());
        // reForceNoRewards still notifies but sends no reward.
        assertEquals(1, notifications());

        restart(conf(",svcReengageNoNotifications:true"));
        use(APP);
        waitFor("noNotifications event", () -> sent("noNotifications"));
        assertEquals(0, rewardCount() + notifications());

        restart(conf(",svcRewardingDelayed:true"));
        use(APP);
        restart(conf(",svcScheduledRewardingEnabled:true,svcRewardDelaySecs:60"));
        use(APP);
        // Both the delayed and the scheduled phase only store their 5 points, paying nothing yet.
        assertEquals(0, rewardCount() + notifications());
        assertEquals("0;5", ctx.getSharedPreferences("sessionsDelayed", 0).getString(APP, ""));
        // The scheduled entry's text before ";5" is not checked, only the amount at its end.
        assertTrue(ctx.getSharedPreferences("sessionsScheduled", 0).getString(APP, "").endsWith(";5"));
    }

    @Test
    public void randomRewardsAtNewUserSession() throws Exception {
        start(conf(",svcReRandomRewardingEnabled:true,svcRewardDelaySecs:1"));
        userPresent();
        waitFor("re random reward", () -> rewardCount() == 1);

        // Written before the restart so the random reward has an engaged app to name as source, as
        // the assertion below checks.
        engaged("com.example.engaged");
        restart(conf(",svcRandomRewardingEnabled:true,svcRewardDelaySecs:1"));
        userPresent();
        waitFor("random reward", () -> rewardCount() == 1);
        assertEquals("com.example.engaged", rewards().get(0).getString("source"));
        waitFor("notification", () -> notifications() == 1);
    }

    @Test
    public void storedAndFallbackRewardsGivenOnce() throws Exception {
        start(conf(",svcRewardingDelayed:true,svcRewardDelaySecs:1"));
        use(APP);
        userPresent();
        // The delayed reward stored by use is paid at the next user present, not at the session
        // itself.
        waitFor("delayed reward", () -> rewardCount() == 1);

        restart(conf(",svcScheduledRewardingEnabled:true,svcRewardDelaySecs:1"));
        use(APP);
        // A scheduled reward is paid without a user present once its 1 s delay has passed.
        waitFor("scheduled reward", () -> rewardCount() == 1);

        restart(conf(",svcReFallbackRewardingEnabled:true,svcRewardDelaySecs:1"));
        userPresent();
        waitFor("fallback reward", () -> rewardCount() == 1);
        userPresent();
        use(APP);
        // The extra user present and session pay nothing more, and both reward stores end empty.
        assertEquals(1, rewardCount());
        assertEquals(0, ctx.getSharedPreferences("sessionsDelayed", 0).getAll().size()
                + ctx.getSharedPreferences("sessionsScheduled", 0).getAll().size());
    }

    @Test
    public void reengageRewardAfterPublisherSessions() throws Exception {
        // Engaged before start, so the reengage reward has an app to point at.
        engaged(APP);
        start(conf(",svcReengageRewardSessions:1,svcRewardDelaySecs:1"));
        use(PUB);
        // The publisher session alone pays nothing; the reward waits for the user present below.
        assertEquals(0, rewardCount());
        userPresent();
        waitFor("reengage reward", () -> rewardCount() == 1);
        assertTrue(rewards().get(0).getBoolean("filterByMax"));
        waitFor("notification", () -> notifications() == 1);
    }

    @Test
    public void publisherSessionReachesBackend() throws Exception {
        start(conf(",svcPublisherSessionEventEnabled:true"));
        use(PUB);
        waitFor("publisher session event", () -> sent("CLIENT_PUBLISHER_SESSION"));
    }

    List<Intent> engageData() {
        // Collects only the engage broadcasts, leaving reward broadcasts aside.
        List<Intent> res = new ArrayList<Intent>();
        for (Intent i : new ArrayList<Intent>(shadowOf(ctx).getBroadcastIntents())) {
            if (RewardingService.INTENT_ACTION_KEY.equals(i.getAction())) {
                res.add(i);
            }
        }
        return res;
    }

    @Test
    public void engageDataBetweenApps() throws Exception {
        start(conf(""));
        use(APP);
        waitFor("engage data", () -> engageData().size() == 1);
        // After one more pass there is still a single engage broadcast, so it is not sent again
        // each pass.
        awaitPasses(1);
        List<Intent> sent = engageData();
        assertEquals(1, sent.size());
        // The data extra is Base64 of a JSON array holding the candidate.
        assertEquals("[\"" + APP + "\"]", new String(Base64.decode(sent.get(0).getStringExtra("data"), 0)));

        // the other app: knows no candidate, learns APP from the broadcast
        ctx.getSharedPreferences("sessionsEngaged", 0).edit().clear().commit();
        // With no stored engaged app and no candidates, the broadcast is the only way this worker
        // can learn APP.
        restart(conf(",candidates:[]"));
        // Replays the recorded intent under another sender.
        ctx.sendBroadcast(new Intent(sent.get(0)).putExtra("sender", "com.example.other"));
        use(APP);
        assertEquals(APP, rewards().get(0).getString("source"));
    }

    @Test
    public void cgPatternDecidesTopApp() throws Exception {
        // "x^" can match no cgroup line, because ^ cannot match after a consumed x, so no process
        // is taken as on top.
        start(conf(",cgPattern:'x^'"));
        onTop(APP);
        awaitPasses(2);
        assertEquals("", currApp());
        restart(conf(""));
        // The process from onTop is still running, so the restarted worker with ".*" picks it up.
        waitFor("on top", () -> APP.equals(currApp()));
    }

    SessionsTracker tracker(String sessions) throws Exception {
        RewardingConfiguration configuration = new RewardingConfiguration();
        configuration.parse(conf(sessions));
        SessionsTracker tracker = new SessionsTracker(ctx);
        // A configuration must be parsed and given to the tracker before its rule methods are
        // used.
        tracker.refreshConfiguration(configuration);
        return tracker;
    }

    @Test
    public void sessionAndStoredRewardRules() throws Exception {
        SessionsTracker t = tracker(",svcNewUserSessionSecs:60,svcRewardDelaySecs:60");
        long ago = System.currentTimeMillis() - 61000, recent = ago + 2000;
        // With svcNewUserSessionSecs 60, a timestamp 59 s old does not start a new session and one
        // 61 s old does.
        assertFalse(t.isNewUserSessionStarted(recent));
        assertTrue(t.isNewUserSessionStarted(ago));

        t.storeDelayedReward(APP, 2);
        t.storeDelayedReward(APP, 3);
        assertFalse(t.shouldSendDelayedReward(recent));
        assertTrue(t.shouldSendDelayedReward(ago));
        StringBuffer appId = new StringBuffer();
        // The two stored amounts for the same app add up: 2 + 3 = 5, and paying clears the store,
        // as the next two assertions show.
        assertEquals(5, t.getDelayedReward(appId));
        assertEquals(APP, appId.toString());
        assertFalse(t.shouldSendDelayedReward(ago));
        assertEquals(0, t.getDelayedReward(appId));

        t.storeScheduledReward(APP, 4);
        // A scheduled reward with a 60 s delay is not due yet, returning 0, while still naming its
        // app.
        assertEquals(0, t.getScheduledReward(appId));
        assertEquals(APP, appId.toString());

        engaged(APP);
        assertTrue(t.shouldSendReFallbackReward(ago));
        t.setNotificationTsForFallback(recent);
        // A fallback notification time 59 s old blocks the fallback reward.
        assertFalse(t.shouldSendReFallbackReward(ago));
    }

    @Test
    public void reengageRewardRules() throws Exception {
        SessionsTracker t = tracker(",svcReengageRewardSessions:2,svcRandomImprovedRewardingEnabled:true,svcImprovedRewardValue:3");
        ReengageRewardManager m = t.getRewardManager();
        m.updatePublisherSessionCnt();
        assertNull(m.getReengageReward(true, true, 0, 4));
        m.updatePublisherSessionCnt();
        assertNull(m.getReengageReward(false, true, 0, 4));
        // After the second publisher session the first flag decides between no reward and an
        // invalid one, since no app is engaged yet.
        assertFalse(m.getReengageReward(true, true, 0, 4).valid);

        engaged(APP);
        m.updatePublisherSessionCnt();
        m.updatePublisherSessionCnt();
        ReengageRewardManager.Reward r = m.getReengageReward(true, false, 0, 4);
        assertEquals(APP, r.appId);
        // 12 is the expected amount with svcImprovedRewardValue 3 and a last argument of 4.
        assertEquals(12, r.amount);
        assertTrue(r.valid && r.hidden && r.random && !r.userActive);
        // Once given, the reward is not offered again right away.
        assertNull(m.getReengageReward(true, true, 0, 4));
        assertEquals(5, m.checkReengageRandomImprovedReward(5, false, 4));
        assertEquals(0, m.checkReengageRandomImprovedReward(0, true, 4));

        assertFalse(m.isAppCandidate(APP, false));
        assertTrue(m.isAppCandidate(APP, true));
        t = tracker(",enabled:false,svcEarnEventEnabled:true");
        assertTrue(t.isSvcEarnEventEnabled(false));
        // With sessions disabled, the earn event is reported enabled only when false is passed.
        assertFalse(t.isSvcEarnEventEnabled(true));
    }
}
