/*
 * Runs a sticky Android background service whose single worker thread repeatedly checks which app
 * packages are on top by reading /proc. It times how long tracked advertiser, engaged or candidate
 * apps stay in front and turns those sessions into reward broadcasts to the publisher app, user
 * notifications and tracking events queued in shared preferences. The service's lifecycle methods
 * register screen and data receivers and schedule a repeating alarm that restarts it. They forward
 * configuration strings, pause and resume requests, new-session signals and engage data to the
 * worker. Each worker pass waits on syncToken, re-parses the configuration, runs the reward paths
 * through SessionsTracker, then flushes queued events to the backend. The worker's fields are
 * written both from the main thread (setPaused, markNewUserSession, setConfiguration) and from the
 * worker thread itself.
 */
package com.cybeto.sdk.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherBackendCommunication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service that cannot be bound. Both broadcast receivers are built with this service as
 * their argument, and the RewardingServiceController methods below (pause, resume, session start,
 * engage data) hand each request on to the single ServiceWorker.
 */
public class RewardingService extends Service implements RewardingServiceController, NonObfuscatable {

    private static final String TAG = RewardingService.class.getName();

    /**
     * Used both as the filter action for dataReceiver and as the action of the broadcasts built in
     * sendEngageData. Any receiver registered for this action, in this process or another, can
     * therefore get the engage data.
     */
    public static final String INTENT_ACTION_KEY = "com.cybeto.sdk.service.EngageDataAction";

    /**
     * Extra that carries the JSON configuration string in onStartCommand; an intent without it
     * only wakes the worker.
     */
    public static final String INTENT_EXTRA_KEY = "com.cybeto.sdk.service.RewardingConfiguration";

    /**
     * Created and started in onCreate and interrupted in onDestroy; every controller method checks
     * it for null before use.
     */
    private ServiceWorker worker;
    /**
     * Gets screen-on, screen-off and user-present broadcasts.
     */
    private RewardingServiceReceiver receiver;
    /**
     * Gets broadcasts with INTENT_ACTION_KEY.
     */
    private EngageDataReceiver dataReceiver;
    /**
     * Kept so that selfDisableService can cancel exactly the alarm scheduled in onCreate.
     */
    private PendingIntent mPendingIntent;

	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

    public void onCreate(){
    	super.onCreate();

		// Debug level also lowers the minimum session time used by calculateReward to at most 10
		// seconds, so debug builds reward shorter sessions.
		Logger.setLevel(Utils.isDevBackendEnabled(this) ? Logger.Level.DEBUG : Logger.Level.INFO);

		Logger.debug(TAG, "onCreate()");

        // The worker is constructed paused, so after start it blocks on syncToken.wait() until a
        // start command or controller call unpauses it.
        worker = new ServiceWorker(this);
        // start() fetches the system services that run() needs before the thread begins.
        worker.start();

        receiver = new RewardingServiceReceiver(this);
        dataReceiver = new EngageDataReceiver(this);

		// If any of the four registrations throws, the whole set is tried once more; a second
		// failure is only logged, and the service keeps running with whichever receivers did
		// register.
		boolean failed = false;
		try {
			// The same receiver is registered with three single-action filters, so it sees screen
			// on, screen off and unlock events.
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
			registerReceiver(dataReceiver, new IntentFilter(INTENT_ACTION_KEY));
		} catch (Exception ex) {
			Logger.debug(TAG, ex, "Failed to register receiver");
			failed = true;
		}
		if (failed) {
			try {
				registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
				registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
				registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
				registerReceiver(dataReceiver, new IntentFilter(INTENT_ACTION_KEY));
			} catch (Exception ex) {
				Logger.debug(TAG, ex, "Failed to register receiver");
			}
		}

		// Schedules a repeating wake-up alarm that starts this service again through startService,
		// so the worker is restarted or woken even after the process was killed.
		try {
			Calendar cal = Calendar.getInstance();
			// The explicit intent carries no extras, so when the alarm fires onStartCommand finds
			// neither the configuration nor the scheduledStart extra, and only unpauses the
			// worker.
			Intent intent = new Intent(this, RewardingService.class);
			// Request code 0 and flags 0 are reused in every onCreate, so the system returns a
			// matching PendingIntent for the same intent, and the same one can later be cancelled.
			mPendingIntent = PendingIntent.getService(this, 0,
					intent, 0);

			// First trigger is now, then every 60000 ms (one minute), using wall-clock RTC_WAKEUP
			// so the device wakes to deliver it.
			AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// fire every minute the intent in case the service is not active
			// it will start
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					60000L, mPendingIntent);
		} catch (Exception ex) {
			Logger.debug(TAG, ex, "Failed to register alarm schedule");
		}
    }

    /**
     * Called for each startService, including each alarm firing and a sticky restart, which passes
     * a null intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);

		Logger.debug(TAG, "onStartCommand()");

		if (intent == null){
			Logger.debug(TAG, "No intent provided for the service");
		} else {

			// be simple and just read the string from intent
			String data = intent.getStringExtra(INTENT_EXTRA_KEY);
			// A non-empty configuration is persisted by the worker and then the publisher session
			// is marked; an empty or missing extra leaves the previously stored configuration in
			// force.
			if (data != null && !data.isEmpty()){
				Logger.debug(TAG, "Provided configuration: {0}", data);

				worker.setConfiguration(data);
				worker.markPublisherSession(this);
			} else {
				// The scheduledStart extra changes nothing but the log; both branches end in the
				// same unpause below.
				data = intent.getStringExtra("scheduledStart");
				if (data != null && !data.isEmpty()) {
					Logger.debug(TAG, "Scheduled start");
				}
			}
		}

    	// unpause the service in case it was paused
    	worker.setPaused(false);

    	// START_STICKY makes the system recreate the service after it is killed and call this
    	// method again with a null intent, which still reaches the unpause.
    	return START_STICKY;
    }

    /**
     * Stops the worker and unregisters both receivers. The repeating alarm stays scheduled; only
     * selfDisableService cancels it.
     */
    public void onDestroy(){

		Logger.debug(TAG, "onDestroy()");

        try {
            if (worker != null) {
                // The worker blocks in wait or sleep, which throw InterruptedException on
                // interrupt; run() treats that as the signal to return.
                worker.interrupt();
            }
        } catch (Exception ignore) {
            Logger.debug(TAG, "Handled worker interrupt");
        }

        try {
            if (receiver != null) {
                // Each unregister has its own try so that a failure for one receiver does not skip
                // the other.
                unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to unregister receiver");
        }

        try {
            if (dataReceiver != null) {
                unregisterReceiver(dataReceiver);
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to unregister data receiver");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs: removing the app task does not stop the service or pause the worker.
        Logger.debug(TAG, "onTaskRemoved()");
    }

    @Override
    public void pauseService() {

		Logger.debug(TAG, "pauseService");

    	// simply pause the worker for now
    	if(worker != null){
    		// setPaused(true) also notifies, so the worker wakes once, runs one full pass, and
    		// then waits with no timeout until it is unpaused.
    		worker.setPaused(true);
    	}
    }

    @Override
    public void resumeService() {

		Logger.debug(TAG, "resumeService");

    	// start/resume the worker now
    	if(worker != null){
    		// Wakes the worker at once, so polling resumes without waiting for the current timeout
    		// to expire.
    		worker.setPaused(false);
    	}
    }

    @Override
    public void sessionStarted() {

        Logger.debug(TAG, "sessionStarted");

        // check if this is new user session
        if(worker != null){
            // Lets SessionsTracker decide from the last recorded session end time whether a new
            // user session begins, which arms the session-based reward paths.
            worker.markNewUserSession();
            // Unpausing after marking makes the next pass see the new sessionStarted value.
            worker.setPaused(false);
        }
    }

    @Override
    public void updateData(String sender, String data) {

        Logger.debug(TAG, "updateData {0} {1}", sender, data);

        // Empty or missing engage data is ignored.
        if (Utils.hasText(data) && worker != null) {
            worker.syncEngageData(sender, data);
        }
    }

    /**
     * Called from the worker thread when the configuration is disabled; cancels the restart alarm
     * first so the service is not started again within the minute, then stops itself, which leads
     * to onDestroy.
     */
    public void selfDisableService(){

        try {
            if (mPendingIntent != null) {
                AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarm.cancel(mPendingIntent);
            }
        } catch (Exception ex){
            Logger.debug(TAG, ex, "Failed to cancel alarm");
        }

        try {
            // stopSelf ends the service, so onDestroy runs and unregisters the receivers; the
            // worker has already returned from run() by then.
            stopSelf();
        } catch (Exception ex){
            Logger.debug(TAG, ex, "Failed to disable the service");
        }
    }

    // one worker thread which polls the top apps and handles rewarding
    private final class ServiceWorker extends Thread {

        /**
         * Shared preferences file and key that hold the last configuration string, written by
         * setConfiguration and read back by updateConfiguration when no string was given in this
         * process.
         */
        private static final String PREF_LAST_CONF = "bee7RewardingServiceConf";
        private static final String PREF_LAST_CONF_KEY = "rewardingConf";
        /**
         * Preferences whose keys are the app ids already reported as installed conversions; the
         * values are ignored.
         */
        private static final String PREF_TRACKING_CONF = "bee7TrackingServiceConf";
        /**
         * Preferences whose keys are the app ids already reported as started, so each start is
         * reported once.
         */
        private static final String PREF_STARTED_CONF = "bee7StartedServiceConf";
        private static final String PREF_GET_TASK_CONF = "bee7GetTaskConf";


        /**
         * The owning service, used as the Context for preferences, broadcasts and system services,
         * and for selfDisableService.
         */
        private RewardingService parent;
        /**
         * Created once and never reassigned, so it also serves as the lock shared by
         * setConfiguration and updateConfiguration.
         */
        private RewardingConfiguration configuration;
        /**
         * Latest configuration JSON from a start intent; null until one arrives in this process.
         */
        private String configurationStr;
        /**
         * Monitor for the wait in run() and the notify in setPaused.
         */
        final Object syncToken;
        /**
         * Set from the main thread by setPaused and from the worker when nothing is left to track;
         * while true the worker waits with no timeout.
         */
        private boolean paused;
        /**
         * Start time in ms of the session of currApp; -1 means no session is being timed.
         */
        private long ts = -1;
        /**
         * App whose session is being timed; empty when none.
         */
        private String currApp = "";
        /**
         * App ids seen on top, each mapped to the ms when it was first seen there; null until the
         * first poll.
         */
        private Map<String, Long> currTopApps = null;
        private ActivityManager am;
        private PowerManager pm;
        private TelephonyManager tm;
        private KeyguardManager km;
        /**
         * Owns the reward modes, engaged apps, reward manager and feature flags that gate every
         * step of the worker loop.
         */
        SessionsTracker sessionsTracker;
        /**
         * Time the user last became inactive; 0 while the current session is still open. It is set
         * at most once per session and cleared only by markNewUserSession.
         */
        private long sessionEndTs = 0;
        /**
         * Start time of the new user session that the session-based reward paths measure their
         * delays from; 0 when none.
         */
        private long sessionStartTs = 0;
        /**
         * True from markNewUserSession until one of the session-based reward paths fires, which
         * clears it so that at most one of them pays per session.
         */
        private boolean sessionStarted = false;

        /**
         * Whether SessionsTracker supplies its own cgroup line pattern; refreshed on each poll in
         * getRemovedTopApps.
         */
        private boolean hasCgPattern = false;
        private Pattern cgPattern = null;
        /**
         * Built-in cgroup patterns used by isTopAppInCgroup when no SessionsTracker pattern is
         * set; stay null if compiling fails.
         */
        private Pattern internalCgPatternPos = null;
        private Pattern internalCgPatternNeg = null;

        /**
         * App id mapped to the ms when a notification for it was posted; any entry makes
         * isNotificationVisible true, and RewardingNotification.cleanNotifications is given the
         * map on every pass.
         */
        private Map<String, Long> notifications = null;


        public ServiceWorker(RewardingService parent){

            this.parent = parent;
            // Starting paused makes the thread wait until the service's first start command.
            paused = true;
            syncToken = new Object();
            configuration = new RewardingConfiguration();
            sessionsTracker = new SessionsTracker(parent);
            // Hashtable gives synchronized access; the map is written by the worker and handed to
            // RewardingNotification.
            notifications = new Hashtable<String, Long>(3);

            try {
                // With matches() the whole line must fit. The positive pattern takes lines such as
                // "2:cpu:/" (digits, colon, ending in cpu:/) or any digit-prefixed line ending in
                // top_visible, ignoring case. The negative one takes digit-prefixed lines ending
                // in bg_non_interactive, such as "2:cpu:/bg_non_interactive".
                internalCgPatternPos = Pattern.compile("(^(\\d+:).*(cpu:\\/)$)|(^(\\d+:).*top_visible)", Pattern.CASE_INSENSITIVE);
                internalCgPatternNeg = Pattern.compile("(^(\\d+:).*bg_non_interactive)");
            } catch (Exception ex) {
                // On failure the fields stay null, and isTopAppInCgroup falls back to its plain
                // string checks on "2:" lines.
                Logger.debug(TAG, ex, "Failed to parse pattern");
            }
        }

        @Override
        public void run() {
            // Seconds between polls while unpaused; 5 by default, and replaced by any positive
            // configured value.
            int pollingTimeout = 5;
            // Kept across passes: a pass whose configuration has no advertiser map reuses the
            // previous one, and addConnectedApps grows it.
            Map<String, RewardingConfiguration.AdvertiserParameters> advertisers = Collections.emptyMap();
            while (true) {
                synchronized (syncToken) {
                    // Session end is checked before the wait, after it and at the end of each
                    // pass, so the end time falls within one step of the screen going off or
                    // locking.
                    if (sessionEndTs == 0 && !isUserActive()) {
                        Logger.debug(TAG, "Marking session end");
                        sessionEndTs = System.currentTimeMillis();
                    }

					try {
						// Paused means wait until notified; otherwise wake after pollingTimeout
						// seconds (5 gives 5000 ms) or sooner on notify.
						if (paused) {
							syncToken.wait();
						} else {
							syncToken.wait(pollingTimeout * 1000);
						}
					} catch (InterruptedException e) {
						Logger.debug(TAG, "Got interrupted exception, going out");
						return;
					}

					// Covers an interrupt that arrives while the worker is awake, so the thread
					// leaves at the next pass instead of starting another.
					if (isInterrupted()){
						Logger.debug(TAG, "Got interrupted exception, going out");
						return;
					}
                }

                if (sessionEndTs == 0 && !isUserActive()) {
                    Logger.debug(TAG, "Marking session end");
                    sessionEndTs = System.currentTimeMillis();
                }

                // Logs the flag without reading it under syncToken.
                Logger.debug(TAG, "Service paused: " + paused);
                try {

                    // for sure wait a bit
                    if (sessionStarted && (sessionsTracker.isSvcRandomImprovedRewardingEnabled() ||
                            sessionsTracker.isSvcRandomAnyRewardingEnabled() ||
                            sessionsTracker.isSvcReengageRandomImprovedEnabled())) {
                        // Extra delay of the configured seconds plus 1 ms (3 s gives 3001 ms)
                        // before a new session is processed in the random and improved modes, so
                        // those rewards are not handled the moment the session opens.
                        Thread.sleep(sessionsTracker.getSvcRandomNotificationImprovedDelaySecs() * 1000 + 1);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt during the delay ends the thread, like one during the wait.
                    Logger.debug(TAG, "Sleep interrupted, going out");
                    return;
                } catch (Exception ex) {
                    Logger.debug(TAG, "Sleep interrupted");
                }

                // Re-parsed on every pass, so a configuration set by onStartCommand or persisted
                // earlier takes effect at the next poll.
                updateConfiguration();

                if (!configuration.isEnabled()) {
                    Logger.debug(TAG, "Service disabled");
                    // Cancels the alarm and stops the service; returning ends the thread for good.
                    parent.selfDisableService();
                    return;
                }

                // update only if specified greater than 0
                if (configuration.getPollingTimeout() > 0){
                    // Takes effect at the next wait; zero or negative values keep the previous
                    // timeout.
                    pollingTimeout = configuration.getPollingTimeout();
                }

                try {
                    // A failure is stored as a process fail event, which sendEvents reports later;
                    // the pass continues with the old tracker settings.
                    sessionsTracker.refreshConfiguration(configuration);
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to refresh configuration");
                    SharedPreferencesHelper.addProcFailEvent(parent, "RS Failed to refresh configuration: " + ex.getMessage());
                }

                // send engage here
                String engageData = sessionsTracker.getEngageData();
                // Broadcasts whatever engage data the tracker has gathered; sendEngageData skips
                // empty data.
                sendEngageData(engageData);

                if (configuration.getAdvertisers() != null){
                    // A missing advertiser map keeps the previous one instead of clearing it.
                    advertisers = configuration.getAdvertisers();
                }

                // pause if there are no apps to track
                if (advertisers.isEmpty() && !sessionsTracker.isEnabled()) {
                    // Set without notify because this is the worker itself; its next wait has no
                    // timeout, and cleanup and sendEvents still run on this pass.
                    paused = true;
                    Logger.debug(TAG, "Worker paused because there are no advertisers");

                    // clear ts and app
                    ts = -1;
                    // Dropping the timed session means a later resume starts a fresh session
                    // instead of counting the paused time.
                    currApp = "";
                } else {

                    try {

                        // The tracker adds its connected apps to the map, and the result replaces
                        // advertisers for this and later passes.
                        advertisers = sessionsTracker.addConnectedApps(advertisers);

                        // Screen on and unlocked; this one value gates both the foreground scan
                        // and the session handling below.
                        boolean isScreenOn = isUserActive();
                        // Updates currTopApps and returns the apps that left the top, with the
                        // time each first appeared there, for trackSessions.
                        Map<String, Long> removedTopApps = getRemovedTopApps(isScreenOn);
                        Logger.debug(TAG, "Removed top: {0}: ", removedTopApps);

                        // Picks the tracked app now on top; see filterOutOtherApps for its order
                        // rules. Returns an empty string when none is found.
                        String topApp = filterOutOtherApps(currApp, advertisers, configuration.getPublisherId());
                        Logger.debug(TAG, "Top app: {0}", topApp);

                        // Read once per pass so every reward path below uses the same suspended
                        // and no-rewards state.
                        boolean isReSuspended = sessionsTracker.isReSuspended();
                        boolean isReForceNoRewards = sessionsTracker.isReForceNoRewards();

                        if (!topApp.equals(currApp) &&
                                topApp.equals(configuration.getPublisherId())) {
                            // Counts only the change to the publisher: with currApp "" and the
                            // publisher on top, the count grows once; later polls with the
                            // publisher still current do not count again.
                            sessionsTracker.getRewardManager().updatePublisherSessionCnt();
                        }

                        // check reengage reward
                        ReengageRewardManager.Reward reReward = sessionsTracker.getRewardManager().getReengageReward(sessionStarted,
                                isUserActive(),
                                sessionStartTs,
                                configuration.getExchangeRate());

                        // A non-null reward closes the session, so none of the other session-based
                        // paths below can fire on this pass.
                        if (reReward != null) {
                            sessionStarted = false;
                            sessionStartTs = 0;
                            // While any earlier notification is still tracked, the reengage reward
                            // is dropped with no broadcast and no event.
                            if (isNotificationVisible()) {
                                Logger.debug(TAG, "Canceled notification because previous is already pending");
                            } else {
                                processReReward(topApp, reReward, isReSuspended, isReForceNoRewards);
                            }
                        }

                        // check random rewarding
                        if (sessionsTracker.isSvcRandomRewardingEnabled() && sessionStarted && sessionsTracker.shouldSendRandomReward(sessionStartTs) && isUserActive()){
                            // Random rewarding fires only when enabled, a session is open, the
                            // tracker says its delay has passed and the user is still active.
                            Logger.debug(TAG, "Random rewarding, preparing reward for new session");

                            // Clearing these first makes this reward one per session, even if
                            // sending it fails later.
                            sessionStarted = false;
                            sessionStartTs = 0;

                            // pick the app and the reward amount
                            StringBuffer appId = new StringBuffer();
                            // The tracker writes the chosen app id into the buffer and returns the
                            // points; an empty id means nothing was picked.
                            int points = sessionsTracker.getRandomReward(appId);
                            String appIdS = appId.toString();

                            if (Utils.hasText(appIdS)) {

                                // send actual reward
                                if (!isReSuspended && !isReForceNoRewards) {
                                    // The reward broadcast is skipped while suspended or forced to
                                    // no rewards, but the earn event below is still recorded with
                                    // the points.
                                    sendBackgroundReward(appIdS, points, true);
                                }
                                addRewardEvent(appIdS, points, true);

                                // send notification
                                if (configuration.isNotificationsEnabled() &&
                                        !topApp.equals(configuration.getPublisherId()) &&
                                        tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && !isReSuspended) {

                                    // send notification
                                    RewardingNotification.sendMessage(parent,
                                            appIdS,
                                            configuration,
                                            !isReForceNoRewards);

                                    // store notification
                                    notifications.put(appIdS, System.currentTimeMillis());

                                    // Uses the six-argument overload to mark the notification
                                    // event as random and the user as active.
                                    addNotificationEvent(appIdS, points, true,
                                            true, true, "");
                                } else if (configuration.isNotificationsEnabled()){

                                    // The failure reason is chosen in order: suspended first, then
                                    // publisher on top, else phonecall. For example, not
                                    // suspended, another app on top and a ringing call gives
                                    // "phonecall".
                                    String failure = "phonecall";
                                    if (isReSuspended) {
                                        failure = "suspended";
                                    } else if (topApp.equals(configuration.getPublisherId())) {
                                        failure = "publisher";
                                    }

                                    addNotificationEvent(appIdS, points, true,
                                            true, true, failure);
                                }
                            }
                        }

                        //check re random rewarding
                        if (sessionsTracker.isSvcReRandomRewardingEnabled() && sessionStarted && sessionsTracker.shouldSendReRandomReward(sessionStartTs) && isUserActive()){
                            // Same steps as random rewarding, with the tracker's reengage random
                            // choice and delay check.
                            Logger.debug(TAG, "Reengage random rewarding, preparing reward for new session");

                            sessionStarted = false;
                            sessionStartTs = 0;

                            // pick the app and the reward amount
                            StringBuffer appId = new StringBuffer();
                            // Fills the buffer with the app id and returns the points.
                            int points = sessionsTracker.getReRandomReward(appId);
                            String appIdS = appId.toString();

                            if (Utils.hasText(appIdS)) {

                                // send actual reward
                                if (!isReSuspended && !isReForceNoRewards) {
                                    sendBackgroundReward(appIdS, points, true);
                                }
                                addRewardEvent(appIdS, points, true);

                                // send notification
                                if (configuration.isNotificationsEnabled() &&
                                        !topApp.equals(configuration.getPublisherId()) &&
                                        tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && !isReSuspended) {

                                    // send notification
                                    RewardingNotification.sendMessage(parent,
                                            appIdS,
                                            configuration,
                                            !isReForceNoRewards);

                                    // store notification
                                    notifications.put(appIdS, System.currentTimeMillis());

                                    addNotificationEvent(appIdS, points, true,
                                            true, true, "");
                                } else if (configuration.isNotificationsEnabled()){

                                    // Same reason order as above: suspended, publisher on top,
                                    // else phonecall.
                                    String failure = "phonecall";
                                    if (isReSuspended) {
                                        failure = "suspended";
                                    } else if (topApp.equals(configuration.getPublisherId())) {
                                        failure = "publisher";
                                    }

                                    addNotificationEvent(appIdS, points, true,
                                            true, true, failure);
                                }
                            }
                        }

                        // check delayed rewards for re
                        if (sessionsTracker.isSvcRewardingDelayed() && sessionStarted
                                && sessionsTracker.shouldSendDelayedReward(sessionStartTs)
                                && isUserActive()) {
                            // Pays a reward that was stored earlier by storeDelayedReward when a
                            // hidden app's session ended, once a new session's delay has passed.
                            Logger.debug(TAG, "Reengage delayed rewarding, preparing reward for new session");

                            sessionStarted = false;
                            sessionStartTs = 0;

                            // pick the stored delayed reward
                            StringBuffer appId = new StringBuffer();
                            // Fills the buffer with the stored app id and returns its points.
                            int points = sessionsTracker.getDelayedReward(appId);
                            String appIdS = appId.toString();

                            if (Utils.hasText(appIdS)) {

                                // send actual reward
                                if (!isReSuspended && !isReForceNoRewards) {
                                    sendBackgroundReward(appIdS, points, true);
                                }
                                addRewardEvent(appIdS, points, true);

                                // send notification
                                if (configuration.isNotificationsEnabled() &&
                                        !topApp.equals(configuration.getPublisherId()) &&
                                        tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && !isReSuspended) {

                                    // send notification
                                    RewardingNotification.sendMessage(parent, appIdS, configuration, !isReForceNoRewards);

                                    // store notification
                                    notifications.put(appIdS, System.currentTimeMillis());

                                    // The five-argument overload records the notification as not
                                    // random, unlike the paths above.
                                    addNotificationEvent(appIdS, points, true, true, "");
                                } else if (configuration.isNotificationsEnabled()){

                                    // Same reason order: suspended, publisher on top, else
                                    // phonecall.
                                    String failure = "phonecall";
                                    if (isReSuspended) {
                                        failure = "suspended";
                                    } else if (topApp.equals(configuration.getPublisherId())) {
                                        failure = "publisher";
                                    }

                                    addNotificationEvent(appIdS, points, true, true, failure);
                                }
                            }
                        }

                        // check scheduled rewarding
                        if (sessionsTracker.isSvcScheduledRewardingEnabled()){

                            // Runs on every pass without needing a session; the tracker returns an
                            // empty id when no scheduled reward is due.
                            StringBuffer appId = new StringBuffer();
                            // Fills the buffer with the app id of a reward stored by
                            // storeScheduledReward and returns its points.
                            int points = sessionsTracker.getScheduledReward(appId);
                            String appIdS = appId.toString();

                            if (Utils.hasText(appIdS)) {

                                // send actual reward
                                if (!isReSuspended && !isReForceNoRewards) {
                                    sendBackgroundReward(appIdS, points, true);
                                }
                                addRewardEvent(appIdS, points, true);

                                // send notification
                                if (configuration.isNotificationsEnabled() &&
                                        !topApp.equals(configuration.getPublisherId()) &&
                                        tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && !isReSuspended) {

                                    // send notification
                                    RewardingNotification.sendMessage(parent, appIdS, configuration, !isReForceNoRewards);

                                    // store notification
                                    if (isUserActive()) {
                                        // The notification is always sent here, but it is tracked
                                        // for isNotificationVisible only while the user is active.
                                        notifications.put(appIdS, System.currentTimeMillis());
                                    }

                                    // Records the user state at the time of the event, since a
                                    // scheduled reward can fire while the screen is off.
                                    addNotificationEvent(appIdS, points, true, isUserActive(), "");
                                } else if (configuration.isNotificationsEnabled()){

                                    // Same reason order: suspended, publisher on top, else
                                    // phonecall.
                                    String failure = "phonecall";
                                    if (isReSuspended) {
                                        failure = "suspended";
                                    } else if (topApp.equals(configuration.getPublisherId())) {
                                        failure = "publisher";
                                    }

                                    addNotificationEvent(appIdS, points, true, isUserActive(), failure);
                                }
                            }
                        }

                        // check re fallback rewarding
                        if (sessionsTracker.isSvcReFallbackRewardingEnabled() && sessionStarted && sessionsTracker.shouldSendReFallbackReward(sessionStartTs) && isUserActive()){
                            // Fallback rewarding for a new session, gated in the same way as the
                            // random paths.
                            Logger.debug(TAG, "Reengage fallback rewarding, preparing reward for new session");

                            sessionStarted = false;
                            sessionStartTs = 0;

                            // pick the app and the reward amount
                            StringBuffer appId = new StringBuffer();
                            // Fills the buffer with the app id and returns the points.
                            int points = sessionsTracker.getReFallbackReward(appId);
                            String appIdS = appId.toString();

                            if (Utils.hasText(appIdS)) {

                                // send actual reward
                                if (!isReSuspended && !isReForceNoRewards) {
                                    sendBackgroundReward(appIdS, points, true);
                                }
                                addRewardEvent(appIdS, points, true);

                                // send notification
                                if (configuration.isNotificationsEnabled() &&
                                        !topApp.equals(configuration.getPublisherId()) &&
                                        tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && !isReSuspended) {

                                    // send notification
                                    RewardingNotification.sendMessage(parent,
                                            appIdS,
                                            configuration,
                                            !isReForceNoRewards);

                                    // store notification
                                    notifications.put(appIdS, System.currentTimeMillis());

                                    addNotificationEvent(appIdS, points, true,
                                            true, true, "");
                                } else if (configuration.isNotificationsEnabled()){

                                    // Same reason order: suspended, publisher on top, else
                                    // phonecall.
                                    String failure = "phonecall";
                                    if (isReSuspended) {
                                        failure = "suspended";
                                    } else if (topApp.equals(configuration.getPublisherId())) {
                                        failure = "publisher";
                                    }

                                    addNotificationEvent(appIdS, points, true,
                                            true, true, failure);
                                }
                            }
                        }

                        // track session for currently used app
                        if (ts != -1){
                            // the session ends when the screen goes off or the top app changes
                            if (!isScreenOn || !topApp.equals(currApp)){

                                // Set when an engaged or candidate app is used while fallback
                                // rewarding is pending, so the fallback time is stamped after this
                                // reward.
                                boolean setNotificationTsForFallback = false;
                                // Holds elapsed milliseconds despite its name; it is divided by
                                // 1000 wherever seconds are needed.
                                long seconds = System.currentTimeMillis() - ts;

                                // The timed session of currApp ends when the user goes inactive or
                                // another app comes on top.
                                Logger.debug(TAG, currApp + " was used for " + (seconds / 1000L) + " s");

                                RewardingConfiguration.AdvertiserParameters advertiser;
                                if (advertisers.isEmpty()){
                                    advertiser = null;
                                } else {
                                    // An app missing from the map gives null here, the same as an
                                    // empty map.
                                    advertiser = advertisers.get(currApp);
                                }

                                // check engaged apps if there is something engaged
                                if (advertiser == null) {

                                    // try engaged app
                                    advertiser = sessionsTracker.getEngagedApp(currApp);

                                    // try candidate app
                                    if (advertiser == null &&
                                            !configuration.getPublisherId().equals(currApp) &&
                                            (configuration.getOtherAdvertisers() == null ||
                                            !configuration.getOtherAdvertisers().containsKey(currApp))) {
                                        // A candidate is tried only for apps that are neither the
                                        // publisher nor listed among other advertisers.
                                        advertiser = sessionsTracker.getEngageCandidate(currApp);
                                    }

                                    if (advertiser != null) {

                                        // if engage fallback is enabled pick it additionally
                                        if (sessionsTracker.isSvcReFallbackRewardingEnabled()) {
                                            // Once fallback is done, engaged and candidate apps
                                            // give neither a reward nor a notification for this
                                            // session.
                                            if (sessionsTracker.isReFallbackDone()){
                                                // reset advertiser to not send reward and notification
                                                advertiser = null;
                                                Logger.debug(TAG, "Not using engaged app for reward because of fallback");

                                            } else {
                                                setNotificationTsForFallback = true;
                                            }
                                        }

                                        if (advertiser != null) {
                                            Logger.debug(TAG, "Using engaged app for reward");
                                        }
                                    }
                                }

                                // For example, a 65 s session of an app with a 30 s minimum, 300 s
                                // maximum and values 10 to 100 yields (int)(90 * 35 / 300 + 10) =
                                // 20 points.
                                int points = calculateReward(advertiser, seconds / 1000L);
                                // Hidden apps in the improved or any-random modes are capped by
                                // the reward manager, or zeroed while an earlier notification is
                                // still tracked.
                                if (advertiser != null && advertiser.isHidden() &&
                                        (sessionsTracker.isSvcReengageRandomImprovedEnabled() ||
                                         sessionsTracker.isSvcRandomAnyRewardingEnabled())){

                                    // skip the reward while a previous notification is still pending
                                    if (isNotificationVisible()){
                                        points = 0;
                                        Logger.debug(TAG, "Canceled notification because previous random is already pending {0}", advertiser.getAppId());
                                    } else {

                                        // The reward manager may lower or zero the points
                                        // according to the exchange rate.
                                        points = sessionsTracker.getRewardManager().checkReengageRandomImprovedReward(points, false, configuration.getExchangeRate());
                                    }
                                }

                                // Reported in the session event; it stays true for the delayed and
                                // scheduled branches, which only store the reward.
                                boolean rewardedSession = false;

                                // Zero points means no reward, no stored reward and no
                                // notification; the session event below is still written.
                                if (advertiser != null && points > 0){

                                    // trigger rewarding
                                    rewardedSession = true;

                                    // check for delayed rewards
                                    if (advertiser.isHidden() &&
                                            sessionsTracker.isSvcRewardingDelayed()){

                                        // Hidden apps in delayed mode only store the reward; the
                                        // delayed path above pays it in a later session.
                                        Logger.debug(TAG, "Delayed RE rewarding and notification");

                                        // store reward event
                                        sessionsTracker.storeDelayedReward(currApp, points);


                                    }

                                    // scheduled rewarding for RE
                                    else if (advertiser.isHidden() &&
                                            sessionsTracker.isSvcScheduledRewardingEnabled()){
                                        // Hidden apps in scheduled mode only store the reward; the
                                        // scheduled path above pays it when due.
                                        Logger.debug(TAG, "Scheduled RE rewarding and notification");

                                        // store reward event
                                        sessionsTracker.storeScheduledReward(currApp, points);
                                    } else {

                                        // Becomes true only when points are recorded as earned,
                                        // which decides the amount shown in the notification
                                        // event.
                                        boolean rewarded = false;

                                        // send reward and provide info that it may need filtering
                                        boolean filterByMax = false;
                                        // Tells the publisher and the notification that the amount
                                        // may be limited by a maximum.
                                        if (advertiser.isHidden() &&
                                                (sessionsTracker.isSvcReengageRandomImprovedEnabled() ||
                                                sessionsTracker.isSvcRandomAnyRewardingEnabled())){
                                            // filter by max amount if enabled
                                            filterByMax = true;
                                        }

                                        // Hidden apps get a zero earn event and no broadcast when
                                        // reengage notifications are off or service rewarding is
                                        // disabled.
                                        if (advertiser.isHidden() && // for re
                                                (sessionsTracker.isSvcReengageNoNotifications() ||
                                                        !sessionsTracker.isSvcRewardingEnabled())) {
                                            addRewardEvent(currApp, 0L, advertiser.isHidden());
                                        } else {

                                            // send actual reward for all other reward events
                                            // or re rewards with enabled engagement
                                            if (!advertiser.isHidden() ||
                                                    (!isReSuspended && !isReForceNoRewards)) {
                                                // Visible advertisers always get the broadcast;
                                                // hidden ones only when not suspended and not forced
                                                // to no rewards.
                                                sendBackgroundReward(currApp, points, advertiser.isHidden(), filterByMax);
                                            }
                                            addRewardEvent(currApp, points, advertiser.isHidden());
                                            rewarded = true;
                                        }

                                        rewardedSession = rewarded;

                                        // send notification
                                        if (isScreenOn &&
                                                configuration.isNotificationsEnabled() &&
                                                !topApp.equals(configuration.getPublisherId()) &&
                                                tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && !(advertiser.isHidden() && isReSuspended)) {

                                            // An empty reason marks a notification that was sent.
                                            String failure = "";
                                            // With reengage notifications off, hidden apps are
                                            // logged as "noNotifications" and nothing is shown.
                                            if (advertiser.isHidden() && sessionsTracker.isSvcReengageNoNotifications()){
                                                failure = "noNotifications";
                                            } else {
                                                // The reward flag is false when nothing was earned
                                                // or rewards are forced off, so the message can show
                                                // the points only when they were paid.
                                                RewardingNotification.sendMessage(parent,
                                                    currApp,
                                                    configuration,
                                                    rewarded && !isReForceNoRewards,
                                                    filterByMax,
                                                    points);

                                                notifications.put(currApp, System.currentTimeMillis());
                                            }

                                            // Logs 0 points when nothing was earned, even though a
                                            // notification was sent.
                                            addNotificationEvent(currApp,
                                                    rewarded ? points : 0,
                                                    advertiser.isHidden(), true, failure);
                                        } else if (configuration.isNotificationsEnabled()){

                                            // Reason order: suspended (hidden apps only), then
                                            // screen off as "inactive", then publisher on top,
                                            // else phonecall. For example, a visible advertiser
                                            // with the screen off gives "inactive".
                                            String failure = "phonecall";
                                            if (advertiser.isHidden() && isReSuspended) {
                                                failure = "suspended";
                                            } else if (!isScreenOn) {
                                                failure = "inactive";
                                            } else if (topApp.equals(configuration.getPublisherId())) {
                                                failure = "publisher";
                                            }

                                            addNotificationEvent(currApp,
                                                    rewarded ? points : 0,
                                                    advertiser.isHidden(), isScreenOn, failure);
                                        }

                                        if (setNotificationTsForFallback){
                                            // Stamps the fallback time only after an engaged or
                                            // candidate reward has been handled.
                                            sessionsTracker.setNotificationTsForFallback(System.currentTimeMillis());
                                        }
                                    }
                                }

                                // log publisher session events for each advertiser app
                                if (!currApp.equals(configuration.getPublisherId()) &&
                                        advertiser != null) {
                                    // One session event per ended advertiser session; publisher
                                    // sessions and untracked apps are skipped.
                                    addSessionEventData(currApp, ts, advertiser.isHidden(), rewardedSession);
                                }

                                // uninitialize or initialize new
                                ts = -1;
                                // The old session is closed first; a new one starts at once only
                                // if the user is active and some tracked app is on top.
                                currApp = "";
                                if (isScreenOn && Utils.hasText(topApp)) {
                                    ts = System.currentTimeMillis();
                                    currApp = topApp;
                                }
                            }
                        } else {
                            // initialize data here
                            if (isScreenOn && Utils.hasText(topApp)) {
                                // With no session being timed, one starts when the user is active
                                // and a tracked app is on top.
                                ts = System.currentTimeMillis();
                                currApp = topApp;
                            }
                        }

                        if (sessionsTracker.isEnabled()) {
                            // Given the apps that left the top, so the tracker can time its own
                            // sessions.
                            sessionsTracker.trackSessions(configuration, removedTopApps, configuration.getPublisherId());
                        }

                    } catch (Exception ex) {
                        Logger.debug(TAG, ex, "Failed to process running tasks");
                        // Any error in this pass's tracking is stored as a fail event, and the
                        // loop goes on to the next steps.
                        SharedPreferencesHelper.addProcFailEvent(parent,
                                "RS Failed to process running tasks: " + ex.getMessage());
                    }

                    if (configuration.isEnableTracking()){
                        try {
                            // Uses currApp after the session update above, that is, the app now
                            // being timed.
                            processPendingAdvertisers(advertisers, currApp);
                        } catch (Exception ex) {
                            Logger.debug(TAG, ex, "Failed to process pending advertisers");
                            SharedPreferencesHelper.addProcFailEvent(parent,
                                    "RS Failed to process pending advertisers: " + ex.getMessage());
                        }
                    }
                }

                // clean notifications
                try {
                    // Runs on every pass, paused or not, so tracked notifications can expire.
                    RewardingNotification.cleanNotifications(parent, notifications, configuration);
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to clean notifications");
                }

                try {
                    // Runs on every pass; sendEvents itself skips when offline or when called too
                    // soon.
                    sendEvents();
                } catch(Exception ex){
                    Logger.debug(TAG, ex, "Failed to send events");
                }

                if (sessionEndTs == 0 && !isUserActive()) {
                    Logger.debug(TAG, "Marking session end");
                    sessionEndTs = System.currentTimeMillis();
                }
            }
        }

        /**
         * Overrides Thread.start so the manager fields are set before run() reads them; calling
         * run() directly would leave them null.
         */
        @Override
        public synchronized void start() {

			Logger.debug(TAG, "Starting worker thread");

            am = (ActivityManager) parent.getSystemService(Context.ACTIVITY_SERVICE);
            pm = (PowerManager) parent.getSystemService(Context.POWER_SERVICE);
            tm = (TelephonyManager) parent.getSystemService(Context.TELEPHONY_SERVICE);
            km = (KeyguardManager) parent.getSystemService(Context.KEYGUARD_SERVICE);

            // The thread starts only after all four services are fetched.
            super.start();
        }

        /**
         * Called from the main thread; locks the configuration so that updateConfiguration never
         * reads half an update.
         */
        public void setConfiguration(String configurationS) {
            // The string is stored in memory and in preferences; it is parsed on the worker's next
            // pass.
            synchronized (configuration){
                // replace old configuration
                configurationStr = configurationS;

                // store the configuration in preferences
                parent.getSharedPreferences(PREF_LAST_CONF, Context.MODE_PRIVATE)
                        .edit()
                        .putString(PREF_LAST_CONF_KEY, configurationStr)
                        .commit();
            }
        }

        /**
         * Delegates to the static SessionsTracker method, which needs only the context.
         */
        public void markPublisherSession(Context context) {
            SessionsTracker.markPublisherSession(context);
        }

        /**
         * Prefers the in-memory string; if it is null or empty, falls back to the persisted copy;
         * if both are empty, the configuration keeps its last parsed state.
         */
        private void updateConfiguration(){
            synchronized (configuration){

                try {
                    if (configurationStr == null || configurationStr.isEmpty()) {
                        String cStr = parent.getSharedPreferences(PREF_LAST_CONF, Context.MODE_PRIVATE)
                                .getString(PREF_LAST_CONF_KEY, "");
                        if (cStr != null && !cStr.isEmpty()) {
                            // A bad JSON string throws into the catch below, and the previous
                            // settings stay in force.
                            configuration.parse(new JSONObject(cStr));
                        }
                    } else {
                        // update configuration from the stored string
                        configuration.parse(new JSONObject(configurationStr));
                    }

                    // override notification texts with the ones from the sessions tracker
                    configuration.setNotificationsTextsRewardedWithAmount(sessionsTracker.getSvcRandomNotificationTexts());
                } catch (JSONException ex) {
                    // After a parse error the notification texts below are not overridden on this
                    // pass.
                    Logger.debug(TAG, ex, "Failed to parse polling configuration");
                }
            }
        }

        /**
         * The flag is written before notify, and the loop reads it just before each wait, so a
         * change made while the worker is busy takes effect at its next wait.
         */
        public void setPaused(boolean paused){

            Logger.debug(TAG, "setPaused: " + paused);

        	this.paused = paused;
			synchronized (syncToken){
				// notify, not notifyAll, is enough because only the worker waits on this monitor.
				syncToken.notify();
			}

        }

        /**
         * Called from the main thread when a session starts; opens a new user session only when
         * the tracker accepts the recorded end time.
         */
        public void markNewUserSession() {

            Logger.debug(TAG, "markNewUserSession");

            if (sessionsTracker != null) {
                sessionStarted = sessionsTracker.isNewUserSessionStarted(sessionEndTs);
                if (sessionStarted) {
                    // Resetting the end time lets the next spell of inactivity be recorded as a
                    // new end.
                    sessionEndTs = 0;
                    sessionStartTs = System.currentTimeMillis();
                } else {
                    // A rejected session clears the start time, so delay checks cannot use an old
                    // one.
                    sessionStartTs = 0;
                }
            }
        }

        /**
         * Overload with no max filtering, used by the random, delayed, scheduled and fallback
         * paths.
         */
        private void sendBackgroundReward(String advertiserId, long points, boolean hidden){
            sendBackgroundReward(advertiserId, points, hidden, false);
        }

        /**
         * Sends a signed, base64-encoded claim to the publisher app as a broadcast limited to the
         * publisher's package.
         */
        private void sendBackgroundReward(String advertiserId, long points, boolean hidden,
                                          boolean filterByMax) {

            Logger.debug(TAG, "Sending reward for: {0}", advertiserId);

            // Without a publisher id there is no package to deliver to, so nothing is sent or
            // recorded.
            if (configuration.getPublisherId() == null ||
                    configuration.getPublisherId().isEmpty()) {
                return;
            }

            Logger.debug(TAG, "sending background reward points: " + points);

            try {

                long timestamp = System.currentTimeMillis();
                // The signature input is the plain concatenation; for example, advertiser "a",
                // publisher "p", time 1000 and 5 points hash "ap10005".
                String signature = Utils.encodeToSha1(advertiserId + configuration.getPublisherId() + timestamp + points);

                JSONObject dataJ = new JSONObject();
                dataJ.put("source", advertiserId);
                dataJ.put("timestamp", timestamp);
                dataJ.put("amount", points);
                dataJ.put("signature", signature);
                dataJ.put("hidden", hidden);
                // These JSON fields are the whole claim payload; the publisher app reads them
                // after decoding.
                dataJ.put("filterByMax", filterByMax);

                String data = Utils.encodeToBase64(dataJ.toString());
                // The JSON is base64-encoded so it fits in one query parameter.
                String url = "?bee7claimdata=" + data;

                // A configured start URI wins; otherwise the URI is built from the publisher id as
                // its scheme.
                if (Utils.hasText(configuration.getPublisherStartUri())){
                    url = configuration.getPublisherStartUri() + url;
                } else {
                    url = configuration.getPublisherId() + "://publisher" + url;
                }

                Intent intent = new Intent();
                // Limiting the intent to the publisher package means only that app can receive the
                // claim.
                intent.setPackage(configuration.getPublisherId());
                intent.setAction("com.cybeto.action.REWARD");
                intent.putExtra("claimData", url);

                parent.sendBroadcast(intent);
            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed to send background reward");
                // A failure is stored as a fail event for later reporting; the earn event is
                // recorded by the caller either way.
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to send background reward: " + ex.getMessage());
            }
        }

        /**
         * Turns a session length in seconds into points by interpolating between the advertiser's
         * minimum and maximum values.
         */
        private int calculateReward(RewardingConfiguration.AdvertiserParameters advertiser, long ts) {

            // return no reward
            int res = 0;

            // Null advertisers and those not set to give rewards earn nothing.
            if (advertiser == null || !advertiser.isGiveReward()){
                return res;
            }

            // In debug logging the minimum is capped at 10 s, so a configured 30 s becomes 10 s.
            int minTime = advertiser.getSvcRewardMinTime();
            if (Logger.isDebugLevel()) {
                minTime = Math.min(10, advertiser.getSvcRewardMinTime());
            }

            // check ts and parameters
            if (ts <= 0 || advertiser.getSvcRewardMaxTime() <= 0 || ts < minTime) {
                // if the session hasn't lasted long enough, return 0
                return res;
            }

            // if it is longer return max reward
            if (ts > advertiser.getSvcRewardMaxTime()){
                // Longer than the maximum pays the full value; for example, a 301 s session with a
                // 300 s maximum gets the max value.
                return advertiser.getSvcRewardMaxValue();
            }

            // calculate the reward
            float factor  = 1.0f * (ts - minTime) / advertiser.getSvcRewardMaxTime();
            // Interpolates with factor (ts - min) / max. With min 30 s, max 300 s, values 10 to
            // 100 and ts 165: factor 0.45, 90 * 0.45 + 10 = 50.5, cast to 50. At exactly 300 s the
            // factor is 0.9, giving 91.
            res = (int)((advertiser.getSvcRewardMaxValue() - advertiser.getSvcRewardMinValue()) * factor + advertiser.getSvcRewardMinValue());

            Logger.debug(TAG, "Returning {0} points for rewarding click for {1}", res, advertiser.getAppId());

            return res;
        }

        /**
         * Reports installs and first starts of configured advertisers once, marking them in
         * preferences only after the backend send succeeds.
         */
        private void processPendingAdvertisers(Map<String, RewardingConfiguration.AdvertiserParameters> advertisers,
                                               String currApp) {

            // Only the key sets are used: an app id present as a key has been reported.
            Map<String, ?> trackedM = parent.getSharedPreferences(PREF_TRACKING_CONF, Context.MODE_PRIVATE).getAll();
            Map<String, ?> trackedStartedM = parent.getSharedPreferences(PREF_STARTED_CONF, Context.MODE_PRIVATE).getAll();

            Set<String> tracked = new HashSet<String>();
            if (trackedM != null && !trackedM.isEmpty()){
                // Uses the key view of the map getAll returned, which reflects the state at the
                // time of the read.
                tracked = trackedM.keySet();
            }

            Set<String> trackedStarted = new HashSet<String>();
            if (trackedStartedM != null && !trackedStartedM.isEmpty()){
                trackedStarted = trackedStartedM.keySet();
            }

            // process installed apps
            Set<String> appsToSend = new HashSet<String>(3);
            // Collects advertisers that the configuration does not mark installed, that have not
            // been reported yet and that are installed on the device now.
            Iterator<String> iterator = advertisers.keySet().iterator();
            while (iterator.hasNext()){
                String appId = iterator.next();
                RewardingConfiguration.AdvertiserParameters params = advertisers.get(appId);

                // check if installed and not tracked
                // tracked.contains(appId) should take care about already installed advertisers
                if (!params.isInstalled() &&
                        !tracked.contains(appId) &&
                        Utils.isAppInstalled(parent, appId)){
                    appsToSend.add(appId);
                }
            }

            // check active app since we will send this info once but only if it was not tracked before
            // and installed apps contains this item
            String startedApp = "";
            // currApp counts as started if it is a configured advertiser, installed (already
            // reported or reported now) and not yet reported as started.
            RewardingConfiguration.AdvertiserParameters params = advertisers.get(currApp);
            if (params != null &&
                    (tracked.contains(currApp) || appsToSend.contains(currApp)) &&
                    !trackedStarted.contains(currApp)) {
                Logger.debug(TAG, "Found new started app: {0}", currApp);
                startedApp = currApp;
            }

            // mark apps as tracked once the info was sent
            if (sendConversionInfo(appsToSend, startedApp)){

                // Reached only when sendConversionInfo returned true; after a failure nothing is
                // marked, so the same apps are tried again on the next pass.
                if (!appsToSend.isEmpty()){

                    // mark installed apps on proper list
                    iterator = appsToSend.iterator();
                    while (iterator.hasNext()){
                        String id = iterator.next();

                        // store data that it was tracked
                        parent.getSharedPreferences(PREF_TRACKING_CONF, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(id, true)
                                .commit();

                        // commit writes each mark at once, so a crash after this point does not
                        // report the app again.
                        Logger.debug(TAG, "Tracked conversion for: " + id);
                    }
                }

                if (Utils.hasText(startedApp)){
                    // Marks the started app so that its start is reported only once.
                    parent.getSharedPreferences(PREF_STARTED_CONF, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(startedApp, true)
                            .commit();
                }
            }
        }

        /**
         * Returns true only after a ping and the conversions request both complete without
         * exception.
         */
        private boolean sendConversionInfo(Set<String> apps, String startedApp) {
            boolean res = false;
            // Nothing to report counts as not sent, so the caller marks nothing.
            if (apps.isEmpty() && !Utils.hasText(startedApp)){
                return res;
            }

            // check networks
            if (!Utils.isOnline(parent)){
                // When offline, returns false without trying, and the data stays pending.
                return res;
            }

            try {
                // A new backend client is built on each call, from the current configuration.
                PublisherBackendCommunication pbc = new PublisherBackendCommunication(parent, configuration.getApiKey(),
                        configuration.getAdvertisingId(), configuration.getUserAgent(), false);
                pbc.setTestVendorId(configuration.getTestVendorId());
                pbc.setPlatform(configuration.getPlatform());
                pbc.setProxyEnabled(configuration.isProxyEnabled());
                // The ping runs first with the configured retry interval; an exception from it
                // skips the conversions request.
                pbc.sendPingRequest(configuration.getDefaultHttpRetryIntervalSecs());
                pbc.sendConversionsInfo(apps, startedApp, false, configuration.getStoreId());
                res = true;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to send conversions info: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to send conversions info: " + ex.getMessage());
            }

            // False after any exception; the failure is stored as a fail event.
            return res;
        }

        /**
         * Reconciles currTopApps with the apps on top now and returns the ones that left, each
         * with the time it first appeared. For example, current {A:t1, B:t2} and now {B, C} return
         * {A:t1} and leave {B:t2, C:now}.
         */
        private Map<String, Long> getRemovedTopApps(boolean isUserActive) {

            // A fresh map on every call; the caller owns it.
            HashMap<String, Long> appIds = new HashMap<String, Long>(1);

            long ts = System.currentTimeMillis();

            try {

                // Refreshed on each call, so a pattern from the tracker applies from the next
                // foreground scan.
                hasCgPattern = sessionsTracker.hasCgPattern();
                if (hasCgPattern){
                    cgPattern = sessionsTracker.getCgPattern();
                }

                // check new apps which were not  noted yet and
                // backgrounded apps
                Collection<String> newTopApps;

                if (isUserActive) {
                    newTopApps = getForegroundProcess();
                } else {
                    // While the user is inactive nothing counts as on top, so every tracked app is
                    // returned as removed and currTopApps empties.
                    newTopApps = new ArrayList<String>();
                }

                if (currTopApps != null) {
                    for (String aId : currTopApps.keySet()) {
                        if (!newTopApps.contains(aId)){
                            appIds.put(aId, currTopApps.get(aId));
                        }
                    }

                    // Removal is done in a separate loop because removing from currTopApps while
                    // iterating its key set would throw.
                    for (String aId : appIds.keySet()) {
                        // remove them
                        currTopApps.remove(aId);
                    }

                    for (String aId : newTopApps) {
                        // Apps already on top keep their first-seen time; only new ones get the
                        // current time.
                        if (!currTopApps.containsKey(aId)){
                            currTopApps.put(aId, ts);
                        }
                    }
                } else {
                    currTopApps = new HashMap<String, Long>();
                    for (String aId : newTopApps) {
                        currTopApps.put(aId, ts);
                    }
                }

                Logger.debug(TAG, "On top: {0}: ", currTopApps);

            } catch (Exception ex) {
                // On error, the apps collected so far are returned and currTopApps may be only
                // partly updated; the failure is stored as a fail event.
                Logger.debug(TAG, ex, "Failed to get foreground process");
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to get foreground process: " + ex.getMessage());
            }

            return appIds;
        }

        /**
         * Scans every process directory under /proc and returns the distinct package names whose
         * process is judged to be on top.
         */
        private Collection<String> getForegroundProcess() throws Exception {

            Collection<String> appIds = new HashSet<String>(10);

            File directory = new File("/proc");
            if (directory == null || !directory.exists()) {
                Logger.debug(TAG, "Missing proc dir");
                // Throwing makes getRemovedTopApps record a fail event instead of reporting that
                // no app is on top.
                throw new Exception("Missing proc dir");
            }

            File[] fList = directory.listFiles();
            if (fList == null || fList.length == 0) {
                Logger.debug(TAG, "Missing files in proc dir");
                throw new Exception("Missing files in proc dir");
            }

            for (File file : fList) {
                if (!file.isDirectory()) {
                    // Only directories are processes; plain files in /proc are skipped.
                    continue;
                }

                if ("self".equals(file.getName())) {
                    // skip the link to our own process
                    continue;
                }

                File cmdlineFile = new File(file.getAbsolutePath(), "cmdline");
                if (cmdlineFile == null || !cmdlineFile.exists()) {
                    continue;
                }

                // Returns an empty string for unreadable files and for process names with a colon
                // part, so secondary processes are skipped.
                String appId = getAppIdFromCmdline(cmdlineFile);
                if (appId.isEmpty()){
                    continue;
                }

                // avoid multiple checks of the same app
                if (appIds.contains(appId)){
                    continue;
                }

                // Uses cgroup on newer releases and oom_adj on older ones.
                if ( isTopApp(file)){
                    Logger.debug(TAG, "Top: " + appId);

                    appIds.add(appId);
                }
            }

            return appIds;
        }

        /**
         * Returns the first non-empty line of a cmdline file that has no colon after its first
         * character, or an empty string.
         */
        private String getAppIdFromCmdline(File file) {

            if (file.canRead()) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {

                    String line;
                    while ((line = br.readLine()) != null) {
                        // cmdline ends in NUL characters; trim removes every character at or below
                        // U+0020, so "com.example.app\0" becomes "com.example.app".
                        line = line.trim();
                        if (line.isEmpty()) {
                            continue;
                        }
                        // A name such as "com.example.app:remote" is a secondary process and is
                        // skipped; a colon at index 0 does not cause a skip.
                        if (line.indexOf(":") > 0) {
                            // skip
                            continue;
                        }
                        return line;
                    }
                } catch (IOException ex) {
                    Logger.debug(TAG, ex, "Failed to read cl");
                }
            }

            return "";
        }

        /**
         * Decides per process whether it is on top, from cgroup above API 22 (LOLLIPOP_MR1) and
         * from oom_adj otherwise.
         */
        private boolean isTopApp(File file) throws Exception {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
                File cgroupFile = new File(file.getAbsolutePath(), "cgroup");
                if (cgroupFile == null || !cgroupFile.exists()) {
                    // A process without a cgroup file is treated as not on top.
                    return false;
                }

                return isTopAppInCgroup(cgroupFile);
            }

            File oomFile = new File(file.getAbsolutePath(), "oom_adj");
            if (oomFile == null || !oomFile.exists()) {
                // A process without an oom_adj file is treated as not on top.
                return false;
            }

            return isTopAppInOom(oomFile);
        }

        /**
         * A process is on top when any non-empty trimmed line of its oom_adj file is exactly "0";
         * an unreadable file gives false.
         */
        private boolean isTopAppInOom(File file) throws Exception {

            boolean res = false;
            if (file.canRead()) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {

                    String line;
                    while ((line = br.readLine()) != null) {

                        line = line.trim();
                        if (line.isEmpty()) {
                            continue;
                        }

                        if (line.equals("0")) {
                            res = true;
                            break;
                        }
                    }
                } catch (IOException ex) {
                    Logger.debug(TAG, ex, "Failed to read oa");
                }
            } else {
                Logger.debug(TAG, "Failed to read oa, no access");
            }

            return res;
        }

        /**
         * Scans cgroup lines in one of three modes. A tracker pattern returns true on the first
         * full match. The built-in patterns return false on a negative match and true on a
         * positive one. Plain checks look only at "2:" lines. No decision gives false.
         */
        private boolean isTopAppInCgroup(File file) throws Exception {

            if (file.canRead()) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {

                    String line;
                    while ((line = br.readLine()) != null) {

                        line = line.trim();

                        if (line.isEmpty()) {
                            continue;
                        }

                        if (hasCgPattern){
                            // A tracker pattern has no negative form: lines that do not match are
                            // skipped and the scan goes on.
                            if (cgPattern.matcher(line).matches()){
                                return true;
                            }
                        } else if (internalCgPatternPos != null && internalCgPatternNeg != null){

                            // The negative pattern is tested first, so a line matching both
                            // patterns means not on top.
                            if (internalCgPatternNeg.matcher(line).matches()){
                                return false;
                            }
                            if (internalCgPatternPos.matcher(line).matches()){
                                return true;
                            }
                        } else if (line.startsWith("2:")){

                            // The plain check is used only when the built-in patterns failed to
                            // compile.
                            if (line.indexOf("bg_non_interactive") > 0){
                                return false;
                            }

                            // For example, "2:cpu:/" and "2:cpu:/top_visible" are on top;
                            // "2:cpu:/bg_non_interactive" is not.
                            if (line.endsWith("cpu:/") ||
                                    line.indexOf("top_visible") > 0) {
                                return true;
                            }

                            // stop at the first non matching cpu line
                            break;
                        }
                    }
                } catch (IOException ex) {
                    Logger.debug(TAG, ex, "Failed to read cg");
                }
            } else {
                Logger.debug(TAG, "Failed to read cg, no access");
            }

            return false;
        }

        /**
         * Picks the tracked app to time next: a different advertiser or publisher wins at once,
         * currApp is kept if still on top, and an engaged or candidate app returns at once even
         * when it equals currApp.
         */
        private String filterOutOtherApps(String currApp,
                Map<String, RewardingConfiguration.AdvertiserParameters> advertisers, String publisher) {

            String topApp = "";

            // Before the first scan no app is known, so an empty id is returned.
            if (currTopApps == null){
                return topApp;
            }

            // HashMap order is not defined, so when several qualifying apps are on top, which one
            // is returned depends on that order.
            Iterator<String> iterator = currTopApps.keySet().iterator();
            while (iterator.hasNext()) {
                String aId = iterator.next();

                if (advertisers != null && advertisers.containsKey(aId)) {
                    // A different advertiser on top replaces the current one at once.
                    if (!aId.equals(currApp)) {
                        return aId;
                    }

                    // assign
                    topApp = currApp;
                    // do not quit yet, there may be another advertiser app
                } else if (publisher.equals(aId)) {
                    // The publisher counts as a tracked app here, so its sessions are timed too.
                    if (!aId.equals(currApp)) {
                        return aId;
                    }

                    // assign
                    topApp = currApp;
                    // do not quit yet, there may be a started advertiser app
                } else {
                    // check engage then
                    if (sessionsTracker.getEngagedApp(aId) != null ||
                            sessionsTracker.getRewardManager().isAppCandidate(aId, false)) {
                        // An engaged or candidate app returns at once, without the currApp check
                        // the branches above make.
                        return aId;
                    }
                }
            }

            // no other tracked app found on top, keep the current one if still there
            return topApp;
        }

        /**
         * Builds backend events from stored process-failure messages, skipping entries that start
         * with the prefix of the last one kept; returns null when disabled, empty or on error.
         */
        private List<TrackingEvent> getRewardingFailEvent() {

            try {
                List<TrackingEvent> tes = null;

                // Gated by the notification event flag; when it is off, all stored fail messages
                // are discarded.
                if (!sessionsTracker.isSvcNotificationEventEnabled()) {
                    Logger.debug(TAG, "Svc proc failed events disabled, clear data");
                    SharedPreferencesHelper.clearProcFailEventData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcFailEventData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        // Network type is 1 by default and 2 on broadband.
                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        // Sequence numbers continue from the shared stored counter and are saved
                        // back below, so all event kinds share one running sequence.
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);

                        String lastPref = "null";
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            String reason = (String) data.getValue();

                            if (!Utils.hasText(reason)) {
                                continue;
                            }

                            // Skips a message whose text starts with the last kept prefix; for
                            // example, after "RS Failed to send engage data: x" the next "RS
                            // Failed to send engage data: y" is dropped.
                            if (reason.startsWith(lastPref)) {
                                continue;
                            }

                            // same reason pref - we would like to avoid sending multiple consecutive similar events
                            if (reason.contains(":")){
                                try {
                                    // The prefix is the text before the first colon; messages
                                    // without a colon leave the previous prefix in place.
                                    lastPref = reason.substring(0, reason.indexOf(":"));
                                } catch (Exception ignoreOutOfBounds) {
                                    continue;
                                }
                            }

                            Logger.debug(TAG, "Sending svc proc failed event {0}", reason);

                            // Keys are timestamp strings; a non-numeric key throws into the outer
                            // catch and loses the whole batch.
                            long timeStamp = Long.parseLong(ts);
                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.CLIENT_SERVICE.toString(),
                                    TrackingEventHelper.EventType.CLIENT_SERVICE_PROC_FAILED.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    "",
                                    "",
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    "",
                                    reason,
                                    0,
                                    0,
                                    "",
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");

                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            // The count grows after each add and the loop stops once it passes
                            // 100, so at most 101 events go into one batch.
                            if (++cnt > 100) {
                                break;
                            }
                        }

                        // Saved as soon as the batch is built, so the numbers are used up even if
                        // the later send fails.
                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service proc failed event: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service proc failed event: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Stores one ended advertiser session as "appId;start;end;hidden;rewarded" when session
         * events are enabled, to be read by getSessionEvent.
         */
        private void addSessionEventData(String appId, long startTime, boolean hidden, boolean rewarded) {
            if (sessionsTracker.isSvcPublisherSessionEventEnabled()) {
                long ts = System.currentTimeMillis();

                Logger.debug(TAG, "Adding session event data for {0}, {1}, {2}, {3}, {4}", appId, startTime, ts, hidden, rewarded);

                // Five fields separated by ";", matching the length check in getSessionEvent.
                String data = appId + ";" + startTime + ";" + ts + ";" + hidden + ";" + rewarded;
                SharedPreferencesHelper.addProcSessionEventData(parent, data);
            }
        }

        /**
         * Builds advertiser-session events from entries written by addSessionEventData. It has no
         * enable flag or count limit, so every valid entry is included.
         */
        private List<TrackingEvent> getSessionEvent() {

            try {
                Map<String, ?> eventData = SharedPreferencesHelper.getProcSessionEventData(parent);
                List<TrackingEvent> tes = null;

                if (eventData != null && !eventData.isEmpty()) {
                    tes = new ArrayList<TrackingEvent>();
                    long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                    String appV = "";

                    try {
                        appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                    } catch (Exception ex) {
                        Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                    }

                    int network = 1;
                    if (Utils.isBroadbandNetwork(parent)) {
                        network = 2;
                    }

                    for (Map.Entry<String, ?> data : eventData.entrySet()) {
                        String ts = data.getKey();
                        String evDataStr = (String) data.getValue();
                        String[] evData = evDataStr.split(";");

                        // Only entries with exactly five fields are used; an empty trailing field
                        // is dropped by split and shortens the array.
                        if (evData == null || evData.length != 5){
                            continue;
                        }

                        String appId = evData[0];
                        String startTs = evData[1];
                        String endTs = evData[2];
                        String hidden = evData[3];
                        String rewarded = evData[4];

                        if (!Utils.hasText(appId) || !Utils.hasText(startTs) ||
                                !Utils.hasText(endTs) || !Utils.hasText(hidden) ||
                                !Utils.hasText(rewarded)){
                            continue;
                        }
			
                        Logger.debug(TAG, "Send svc advertiser session {0}, {1}, {2}, {3}, {4}", appId, startTs, endTs, hidden, rewarded);

                        // The key is the time the entry was stored; the start and end fields are
                        // the session's own times.
                        long timeStamp = Long.parseLong(ts);
                        long startTime = Long.parseLong(startTs);
                        long endTime = Long.parseLong(endTs);

                        TrackingEvent te = new TrackingEvent(
                                network,
                                Utils.isRooted(),
                                timeStamp,
                                AbstractConfiguration.EventsGroup.PUBLISHER_SESSION.toString(),
                                TrackingEventHelper.EventType.CLIENT_ADVERTISER_SESSION.toString(),
                                Utils.getPlatform(),
                                configuration.getAdvertisingId(),
                                configuration.getPublisherId(),
                                appId,
                                "",
                                "",
                                sessionsTracker.getEventReportingId(),
                                configuration.getPublisherId(),
                                appV,
                                "2.11.8",
                                Build.VERSION.RELEASE,
                                Build.MODEL,
                                hidden,
                                rewarded,
                                startTime,
                                endTime,
                                "", "", 0,
                                -1, -1, -1, -1,
                                "");

                        seqNum++;
                        te.setSequenceNumber(seqNum);

                        tes.add(te);
                    }

                    SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare advertiser session event: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RN Failed to prepare advertiser session event: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Broadcasts the tracker's engage data, base64-encoded, with this app's package as the
         * sender; empty data is ignored.
         */
        private void sendEngageData(String data) {

            if (Utils.hasText(data)) {

                Logger.debug(TAG, "Sending engage data: {0}", data);

                try {
                    Intent intent = new Intent();
                    // Not limited to a package, so every receiver registered for this action gets
                    // the data, this service's own dataReceiver included.
                    intent.setAction(INTENT_ACTION_KEY);
                    intent.putExtra("sender", parent.getPackageName());
                    intent.putExtra("data", Utils.encodeToBase64(data));

                    parent.sendBroadcast(intent);
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to send engage data");
                    SharedPreferencesHelper.addProcFailEvent(parent,
                            "RS Failed to send engage data: " + ex.getMessage());
                }
            }
        }

        /**
         * Passes data from another sender on to the tracker; called from the main thread through
         * updateData.
         */
        public void syncEngageData(String sender, String data) {

            if (sessionsTracker != null) {
                sessionsTracker.syncEngageData(sender, data);
            }
        }

        /**
         * Stores an earn record "appId;points;hidden" when earn events for that kind of app are
         * enabled; getRewardingEarnEvent reads it later.
         */
        private void addRewardEvent(String advertiserId, long points, boolean hidden) {
            if (sessionsTracker.isSvcEarnEventEnabled(hidden)) {
                Logger.debug(TAG, "Adding client svc earn event for: {0}, {1}, {2}", advertiserId, points, hidden);

                String data = advertiserId + ";" + points + ";" + hidden;
                SharedPreferencesHelper.addProcEarnData(parent, data);
            }
        }

        /**
         * Builds earn events from stored "appId;points;hidden" records; returns null when
         * disabled, when there are none, when the store grew too large or on error.
         */
        private List<TrackingEvent> getRewardingEarnEvent() {

            try {
                List<TrackingEvent> tes = null;

                // This check uses the no-argument form of the flag, while addRewardEvent passes
                // hidden; when it is off, every stored earn record is discarded.
                if (!sessionsTracker.isSvcEarnEventEnabled()) {
                    Logger.debug(TAG, "Svc earn events disabled, clear");
                    SharedPreferencesHelper.clearProcEarnEventData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcEarnEventData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        // too many stored events, drop them
                        if (eventData.size() > 5000){
                            Logger.debug(TAG, "Svc earn events cleared");
                            SharedPreferencesHelper.clearProcEarnEventData(parent);
                            return tes;
                        }

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            String evDataStr = (String) data.getValue();
                            String[] evData = evDataStr.split(";");

                            // Exactly three fields are needed; anything else is skipped.
                            if (evData == null || evData.length != 3){
                                continue;
                            }

                            String appId = evData[0];
                            String points = evData[1];
                            String hidden = evData[2];

                            if (!Utils.hasText(appId) || !Utils.hasText(points) ||
                                    !Utils.hasText(hidden)){
                                continue;
                            }

                            Logger.debug(TAG, "Sending svc earn for: {0}, {1}, {2}", appId, points, hidden);

                            long timeStamp = Long.parseLong(ts);

                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.CLIENT_SERVICE.toString(),
                                    TrackingEventHelper.EventType.CLIENT_SERVICE_EARN.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    appId,
                                    "",
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    points,
                                    hidden,
                                    0,
                                    0,
                                    "",
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");

                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            // At most 101 events per batch, as in the other builders.
                            if (++cnt > 100) {
                                break;
                            }
                        }

                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service earn events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service earn events: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Builds connect-failure events from stored "connect;desc" records, both fields required.
         */
        private List<TrackingEvent> getConnectFailEvent() {

            try {
                List<TrackingEvent> tes = null;

                // The connect try, success and switch builders share this same flag; when it is
                // off, the stored records are cleared.
                if (!sessionsTracker.isSvcConnectFailEventEnabled()) {
                    Logger.debug(TAG, "Svc connect fail events disabled, clear");
                    SharedPreferencesHelper.clearProcConnectFailData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcConnectFailData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        // too many stored events, drop them
                        if (eventData.size() > 5000){
                            Logger.debug(TAG, "Svc connect fail events cleared");
                            SharedPreferencesHelper.clearProcConnectFailData(parent);
                            return tes;
                        }

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            String evDataStr = (String) data.getValue();
                            String[] evData = evDataStr.split(";");

                            // Exactly two fields; an empty description is dropped by split and the
                            // record is skipped.
                            if (evData == null || evData.length != 2){
                                continue;
                            }

                            String connect = evData[0];
                            String desc = evData[1];

                            if (!Utils.hasText(connect) || !Utils.hasText(desc)){
                                continue;
                            }

                            Logger.debug(TAG, "Sending svc connect fail for: {0}, {1}", connect, desc);

                            long timeStamp = Long.parseLong(ts);

                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.REENGAGEMENT.toString(),
                                    TrackingEventHelper.EventType.REENGAGEMENT_CONNECT_FAILED.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    "",
                                    "",
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    connect,
                                    desc,
                                    0,
                                    0,
                                    "",
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");

                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            if (++cnt > 100) {
                                break;
                            }
                        }

                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service connect fail events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service connect fail events: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Builds connect-try events from stored records that hold one connect value.
         */
        private List<TrackingEvent> getConnectTryEvent() {

            try {
                List<TrackingEvent> tes = null;

                if (!sessionsTracker.isSvcConnectFailEventEnabled()) {
                    Logger.debug(TAG, "Svc connect try events disabled, clear");
                    SharedPreferencesHelper.clearProcConnectTryData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcConnectTryData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        // too many stored events, drop them
                        if (eventData.size() > 5000){
                            Logger.debug(TAG, "Svc connect try events cleared");
                            SharedPreferencesHelper.clearProcConnectTryData(parent);
                            return tes;
                        }

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            String evDataStr = (String) data.getValue();
                            String[] evData = evDataStr.split(";");

                            // More than one field makes the record invalid here.
                            if (evData == null || evData.length != 1){
                                continue;
                            }

                            String connect = evData[0];

                            if (!Utils.hasText(connect)){
                                continue;
                            }

                            Logger.debug(TAG, "Sending svc connect try for: {0}", connect);

                            long timeStamp = Long.parseLong(ts);

                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.REENGAGEMENT.toString(),
                                    TrackingEventHelper.EventType.REENGAGEMENT_CONNECT_TRY.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    "",
                                    "",
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    connect,
                                    "",
                                    0,
                                    0,
                                    "",
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");


                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            if (++cnt > 100) {
                                break;
                            }
                        }

                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service connect try events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service connect try events: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Builds connect-success events from stored four-field records; only the first two fields
         * must be non-empty.
         */
        private List<TrackingEvent> getConnectSuccessEvent() {

            try {
                List<TrackingEvent> tes = null;

                if (!sessionsTracker.isSvcConnectFailEventEnabled()) {
                    Logger.debug(TAG, "Svc connect success events disabled, clear");
                    SharedPreferencesHelper.clearProcConnectSuccessData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcConnectSuccessData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        // too many stored events, drop them
                        if (eventData.size() > 5000){
                            Logger.debug(TAG, "Svc connect success events cleared");
                            SharedPreferencesHelper.clearProcConnectSuccessData(parent);
                            return tes;
                        }

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            String evDataStr = (String) data.getValue();
                            String[] evData = evDataStr.split(";");

                            // A record whose last fields are empty is shortened by split and then
                            // fails this length check.
                            if (evData == null || evData.length != 4){
                                continue;
                            }

                            String connect = evData[0];
                            String appId = evData[1];
                            String days = evData[2];
                            String daysAvailable = evData[3];

                            if (!Utils.hasText(connect) || !Utils.hasText(appId)){
                                continue;
                            }

                            Logger.debug(TAG, "Sending svc connect success for: {0}", connect);

                            long timeStamp = Long.parseLong(ts);

                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.REENGAGEMENT.toString(),
                                    TrackingEventHelper.EventType.REENGAGEMENT_CONNECT_SUCCEEDED.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    appId,
                                    "",
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    connect,
                                    days,
                                    0,
                                    0,
                                    daysAvailable,
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");

                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            if (++cnt > 100) {
                                break;
                            }
                        }

                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service connect success events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service connect success events: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Builds connect-switch events from records with a type and an optional switch code.
         */
        private List<TrackingEvent> getConnectSwitchEvent() {

            try {
                List<TrackingEvent> tes = null;

                if (!sessionsTracker.isSvcConnectFailEventEnabled()) {
                    Logger.debug(TAG, "Svc connect switch events disabled, clear");
                    SharedPreferencesHelper.clearProcConnectSwitchData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcConnectSwitchData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        // too many stored events, drop them
                        if (eventData.size() > 5000){
                            Logger.debug(TAG, "Svc connect switch events cleared");
                            SharedPreferencesHelper.clearProcConnectSwitchData(parent);
                            return tes;
                        }

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            String evDataStr = (String) data.getValue();
                            String[] evData = evDataStr.split(";");

                            if (evData == null || evData.length < 1){
                                continue;
                            }

                            String type = evData[0];
                            // A record without a second field sends an empty switch code.
                            String switchCode = evData.length > 1 ? evData[1] : "";

                            if (!Utils.hasText(type)){
                                continue;
                            }

                            Logger.debug(TAG, "Sending svc connect switch for: {0}, {1}", type, switchCode);

                            long timeStamp = Long.parseLong(ts);

                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.REENGAGEMENT.toString(),
                                    TrackingEventHelper.EventType.REENGAGEMENT_CONNECT_SWITCH.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    "",
                                    type,
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    "",
                                    "",
                                    0,
                                    0,
                                    switchCode,
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");

                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            if (++cnt > 100) {
                                break;
                            }
                        }

                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service connect switch events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service connect switch events: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Builds whitelist events from stored "type;listTs;listMd5" records, all three required,
         * gated by the extras event flag.
         */
        private List<TrackingEvent> getWhiteListEvent() {

            try {
                List<TrackingEvent> tes = null;

                if (!sessionsTracker.isSvcReExtrasEventEnabled()) {
                    Logger.debug(TAG, "Svc white list events disabled, clear");
                    SharedPreferencesHelper.clearProcWhiteListData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcWhiteListData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        // too many stored events, drop them
                        if (eventData.size() > 5000){
                            Logger.debug(TAG, "Svc white list events cleared");
                            SharedPreferencesHelper.clearProcWhiteListData(parent);
                            return tes;
                        }

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            String evDataStr = (String) data.getValue();
                            String[] evData = evDataStr.split(";");

                            // Exactly three fields are needed.
                            if (evData == null || evData.length != 3){
                                continue;
                            }

                            String type = evData[0];
                            String listTs = evData[1];
                            String listMd5 = evData[2];

                            if (!Utils.hasText(type) || !Utils.hasText(listTs) ||
                                    !Utils.hasText(listMd5)){
                                continue;
                            }

                            Logger.debug(TAG, "Sending svc white list for: {0}, {1}, {2}", type, listTs, listMd5);

                            long timeStamp = Long.parseLong(ts);

                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.REENGAGEMENT_EXTRAS.toString(),
                                    TrackingEventHelper.EventType.REENGAGEMENT_WHITELIST_FILE.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    "",
                                    type,
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    listTs,
                                    listMd5,
                                    0,
                                    0,
                                    "",
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");

                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            if (++cnt > 100) {
                                break;
                            }
                        }

                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service white list events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service white list events: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Builds enabled or disabled events from stored boolean values; each key is the time of
         * the change.
         */
        private List<TrackingEvent> getReEnabledEvent() {

            try {
                List<TrackingEvent> tes = null;

                if (!sessionsTracker.isSvcReExtrasEventEnabled()) {
                    Logger.debug(TAG, "Svc re enabled events disabled, clear");
                    SharedPreferencesHelper.clearProcReEnabledData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcReEnabledData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        // too many stored events, drop them
                        if (eventData.size() > 5000){
                            Logger.debug(TAG, "Svc re enabled events cleared");
                            SharedPreferencesHelper.clearProcReEnabledData(parent);
                            return tes;
                        }

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            // Values here are Booleans rather than strings; a value of another
                            // type throws into the outer catch.
                            boolean enabled = (Boolean) data.getValue();

                            Logger.debug(TAG, "Sending svc re enabled for: {0}", enabled);

                            long timeStamp = Long.parseLong(ts);

                            TrackingEventHelper.EventType type = TrackingEventHelper.EventType.REENGAGEMENT_ENABLED;
                            // False maps to the disabled event type and true to enabled.
                            if (!enabled){
                                type = TrackingEventHelper.EventType.REENGAGEMENT_DISABLED;
                            }

                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.REENGAGEMENT_EXTRAS.toString(),
                                    type.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    "",
                                    "",
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    "",
                                    "",
                                    0,
                                    0,
                                    "",
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");

                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            if (++cnt > 100) {
                                break;
                            }
                        }

                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service re enabled events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service re enabled events: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Overload that records the event as not random.
         */
        private void addNotificationEvent(String advertiserId, long points, boolean hidden, boolean userActive, String failure) {
            addNotificationEvent(advertiserId, points, hidden, userActive, false, failure);
        }

        /**
         * Stores "appId;points;hidden;userActive;random;failure" when notification events are
         * enabled; an empty failure means the notification was shown.
         */
        private void addNotificationEvent(String advertiserId, long points, boolean hidden, boolean userActive, boolean random, String failure) {
            if (sessionsTracker.isSvcNotificationEventEnabled()) {
                Logger.debug(TAG, "Adding client svc notification event for: {0}, {1}, {2}, {3}, {4}, {5}", advertiserId, points, hidden, userActive, random, failure);

                String data = advertiserId + ";" + points + ";" + hidden + ";" + userActive + ";" + random + ";" + failure;
                SharedPreferencesHelper.addProcNotificationEventData(parent, data);
            }
        }

        /**
         * Builds notification events from the six-field records of addNotificationEvent.
         */
        private List<TrackingEvent> getRewardingNotificationEvent() {

            try {
                List<TrackingEvent> tes = null;

                if (!sessionsTracker.isSvcNotificationEventEnabled()) {
                    Logger.debug(TAG, "Svc notification events disabled, clear");
                    SharedPreferencesHelper.clearProcNotificationEventData(parent);
                } else {

                    Map<String, ?> eventData = SharedPreferencesHelper.getProcNotificationEventData(parent);
                    if (eventData != null && !eventData.isEmpty()) {

                        // too many stored events, drop them
                        if (eventData.size() > 5000){
                            Logger.debug(TAG, "Svc notification events cleared");
                            SharedPreferencesHelper.clearProcNotificationEventData(parent);
                            return tes;
                        }

                        String appV = "";
                        try {
                            appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                        } catch (Exception ex) {
                            Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                        }

                        int network = 1;
                        if (Utils.isBroadbandNetwork(parent)) {
                            network = 2;
                        }

                        tes = new ArrayList<TrackingEvent>(100);

                        int cnt = 0;
                        long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);
                        for (Map.Entry<String, ?> data : eventData.entrySet()) {
                            String ts = data.getKey();
                            String evDataStr = (String) data.getValue();
                            String[] evData = evDataStr.split(";");

                            // Five fields are accepted because split drops an empty trailing
                            // failure: "a;5;true;true;true;" yields five parts, and the failure
                            // becomes "".
                            if (evData == null || evData.length < 5){
                                continue;
                            }

                            String appId = evData[0];
                            String points = evData[1];
                            String hidden = evData[2];
                            String userActive = evData[3];
                            String random = evData[4];
                            // Only a sixth field gives a failure reason; five fields mean success.
                            String failure = evData.length == 6 ? evData[5] : "";

                            if (!Utils.hasText(appId) || !Utils.hasText(points) ||
                                    !Utils.hasText(hidden) || !Utils.hasText(userActive) ||
                                    !Utils.hasText(random)){
                                continue;
                            }

                            Logger.debug(TAG, "Sending svc notification for: {0}, {1}, {2}, {3}, {4}, {5}", appId, points, hidden, userActive, random, failure);

                            long timeStamp = Long.parseLong(ts);

                            TrackingEvent te = new TrackingEvent(
                                    network,
                                    Utils.isRooted(),
                                    timeStamp,
                                    AbstractConfiguration.EventsGroup.CLIENT_SERVICE.toString(),
                                    TrackingEventHelper.EventType.CLIENT_SERVICE_NOTIFICATION.toString(),
                                    Utils.getPlatform(),
                                    configuration.getAdvertisingId(),
                                    configuration.getPublisherId(),
                                    appId,
                                    failure,
                                    "",
                                    sessionsTracker.getEventReportingId(),
                                    configuration.getPublisherId(),
                                    appV,
                                    "2.11.8",
                                    Build.VERSION.RELEASE,
                                    Build.MODEL,
                                    points,
                                    hidden,
                                    random.equals("true") ? 1 : 0,
                                    0,
                                    userActive,
                                    "",
                                    0,
                                    -1,
                                    -1,
                                    -1,
                                    -1,
                                    "");

                            seqNum++;
                            te.setSequenceNumber(seqNum);

                            tes.add(te);

                            if (++cnt > 100) {
                                break;
                            }
                        }

                        SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                    }
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service notification events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RS Failed to prepare service notification events: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Builds publisher-session events from stored "appId;start;end;flag" records; like
         * getSessionEvent it has no enable flag or count limit.
         */
        private List<TrackingEvent> getPublisherSessionEvent(){

            try {
                Map<String, ?> eventData = SharedPreferencesHelper.getProcPublisherSessionEventData(parent);
                List<TrackingEvent> tes = null;

                if (eventData != null && !eventData.isEmpty()) {
                    tes = new ArrayList<TrackingEvent>();
                    long seqNum = SharedPreferencesHelper.getProcEventSeqNum(parent);

                    String appV = "";
                    try {
                        appV = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
                    } catch (Exception ex) {
                        Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
                    }

                    int network = 1;
                    if (Utils.isBroadbandNetwork(parent)) {
                        network = 2;
                    }

                    for (Map.Entry<String, ?> data : eventData.entrySet()) {
                        String ts = data.getKey();
                        String evDataStr = (String) data.getValue();
                        String[] evData = evDataStr.split(";");

                        // Exactly four fields are needed.
                        if (evData == null || evData.length != 4){
                            continue;
                        }

                        String appId = evData[0];
                        String startTs = evData[1];
                        String endTs = evData[2];
                        String svcFlag = evData[3];

                        if (!Utils.hasText(appId) || !Utils.hasText(startTs) ||
                                !Utils.hasText(endTs) || !Utils.hasText(svcFlag)){
                            continue;
                        }

                        Logger.debug(TAG, "Sending publisher session event: {0}, {1}, {2}, {3}", appId, startTs, endTs, svcFlag);

                        long timeStamp = Long.parseLong(ts);
                        long startTime = Long.parseLong(startTs);
                        long endTime = Long.parseLong(endTs);

                        TrackingEvent te = new TrackingEvent(
                                network,
                                Utils.isRooted(),
                                timeStamp,
                                AbstractConfiguration.EventsGroup.PUBLISHER_SESSION.toString(),
                                TrackingEventHelper.EventType.CLIENT_PUBLISHER_SESSION.toString(),
                                Utils.getPlatform(),
                                configuration.getAdvertisingId(),
                                configuration.getPublisherId(),
                                "",
                                "",
                                "",
                                sessionsTracker.getEventReportingId(),
                                configuration.getPublisherId(),
                                appV,
                                "2.11.8",
                                Build.VERSION.RELEASE,
                                Build.MODEL,
                                svcFlag,
                                "",
                                startTime,
                                endTime,
                                "", "", 0,
                                -1, -1, -1, -1,
                                "");

                        seqNum++;
                        te.setSequenceNumber(seqNum);

                        tes.add(te);
                    }

                    SharedPreferencesHelper.saveProcEventSeqNum(parent, seqNum);
                }

                return tes;
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare publisher session event: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(parent,
                        "RN Failed to prepare publisher session event: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Sends all pending event kinds in one request, at most once per configured interval, and
         * clears only the kinds that were included once the request succeeds.
         */
        private void sendEvents() {

            // if no network quit
            if (!Utils.isOnline(parent)){
                // When offline it returns before the timestamp update, so sending is tried again
                // on the next pass.
                return;
            }

            long interval = configuration.getRewardingFailedEventRetryInterval();
            long lastTimestamp = SharedPreferencesHelper.getClientServiceSendEventTimestamp(parent);
            // For example, with a 60000 ms interval and a send 30 s ago, this pass sends nothing.
            if (System.currentTimeMillis() - lastTimestamp < interval) {
                return;
            }

            ArrayList<TrackingEvent> tes = new ArrayList<TrackingEvent>();

            boolean clearEarnEvents = false;
            // Each builder may clear its own store when its flag is off, even if nothing is sent
            // later.
            List<TrackingEvent> earnEvents = getRewardingEarnEvent();
            if (earnEvents != null && !earnEvents.isEmpty()){
                tes.addAll(earnEvents);
                clearEarnEvents = true;
            }

            boolean clearNotificationEvents = false;
            List<TrackingEvent> notificationEvents = getRewardingNotificationEvent();
            if (notificationEvents != null && !notificationEvents.isEmpty()){
                tes.addAll(notificationEvents);
                clearNotificationEvents = true;
            }

            boolean clearEarnFailEvents = false;
            List<TrackingEvent> earnFailEvents = getRewardingFailEvent();
            if (earnFailEvents != null && !earnFailEvents.isEmpty()){
                tes.addAll(earnFailEvents);
                clearEarnFailEvents = true;
            }

            boolean clearSessionEvents = false;
            List<TrackingEvent> sessionEvents = getSessionEvent();
            if (sessionEvents != null && !sessionEvents.isEmpty()){
                tes.addAll(sessionEvents);
                clearSessionEvents = true;
            }

            boolean clearConnectEvents = false;
            List<TrackingEvent> connectEvents = getConnectFailEvent();
            if (connectEvents != null && !connectEvents.isEmpty()) {
                tes.addAll(connectEvents);
                clearConnectEvents = true;
            }

            boolean clearConnectTryEvents = false;
            List<TrackingEvent> connectTryEvents = getConnectTryEvent();
            if (connectTryEvents != null && !connectTryEvents.isEmpty()) {
                tes.addAll(connectTryEvents);
                clearConnectTryEvents = true;
            }

            boolean clearConnectSuccessEvents = false;
            List<TrackingEvent> connectSuccessEvents = getConnectSuccessEvent();
            if (connectSuccessEvents != null && !connectSuccessEvents.isEmpty()) {
                tes.addAll(connectSuccessEvents);
                clearConnectSuccessEvents = true;
            }

            boolean clearConnectSwitchEvents = false;
            List<TrackingEvent> connectSwitchEvents = getConnectSwitchEvent();
            if (connectSwitchEvents != null && !connectSwitchEvents.isEmpty()) {
                tes.addAll(connectSwitchEvents);
                clearConnectSwitchEvents = true;
            }

            boolean clearWhiteListEvents = false;
            List<TrackingEvent> whiteListEvents = getWhiteListEvent();
            if (whiteListEvents != null && !whiteListEvents.isEmpty()) {
                tes.addAll(whiteListEvents);
                clearWhiteListEvents = true;
            }

            boolean clearReEnabledEvents = false;
            List<TrackingEvent> reEnabledEvents = getReEnabledEvent();
            if (reEnabledEvents != null && !reEnabledEvents.isEmpty()) {
                tes.addAll(reEnabledEvents);
                clearReEnabledEvents = true;
            }

            boolean clearPublisherSessionEvents = false;
            List<TrackingEvent> pubSessionEvents = getPublisherSessionEvent();
            if (pubSessionEvents != null && !pubSessionEvents.isEmpty()) {
                tes.addAll(pubSessionEvents);
                clearPublisherSessionEvents = true;
            }

            // With nothing to send no request is made, but the timestamp is still updated below.
            if (tes != null && !tes.isEmpty()) {
                try {
                    PublisherBackendCommunication pbc = new PublisherBackendCommunication(parent, configuration.getApiKey(),
                            configuration.getAdvertisingId(), configuration.getUserAgent(), false);
                    pbc.setTestVendorId(configuration.getTestVendorId());
                    pbc.setPlatform(configuration.getPlatform());
                    pbc.setProxyEnabled(configuration.isProxyEnabled());
                    // The ping runs first; an exception from it or from the send skips every clear
                    // below, so the records stay for the next try.
                    pbc.sendPingRequest(configuration.getDefaultHttpRetryIntervalSecs());
                    pbc.sendTrackingEvents(tes, configuration.getAdvertisingId(),
                            "PUBLISHER", false, configuration.getStoreId());

                    if (clearEarnEvents) {
                        SharedPreferencesHelper.clearProcEarnEventData(parent);
                    }

                    if (clearNotificationEvents) {
                        SharedPreferencesHelper.clearProcNotificationEventData(parent);
                    }

                    if (clearEarnFailEvents) {
                        SharedPreferencesHelper.clearProcFailEventData(parent);
                    }

                    if (clearSessionEvents) {
                        SharedPreferencesHelper.clearProcSessionEventData(parent);
                    }

                    if (clearConnectEvents) {
                        SharedPreferencesHelper.clearProcConnectFailData(parent);
                    }

                    if (clearConnectTryEvents) {
                        SharedPreferencesHelper.clearProcConnectTryData(parent);
                    }

                    if (clearConnectSuccessEvents) {
                        SharedPreferencesHelper.clearProcConnectSuccessData(parent);
                    }

                    if (clearConnectSwitchEvents) {
                        SharedPreferencesHelper.clearProcConnectSwitchData(parent);
                    }

                    if (clearReEnabledEvents) {
                        SharedPreferencesHelper.clearProcReEnabledData(parent);
                    }

                    if (clearWhiteListEvents) {
                        SharedPreferencesHelper.clearProcWhiteListData(parent);
                    }

                    if (clearPublisherSessionEvents) {
                        SharedPreferencesHelper.clearProcPublisherSessionEventData(parent);
                    }
                } catch (Exception ex) {
                    Logger.debug(TAG, "Failed to send service events: {0}", ex.getMessage());
                    SharedPreferencesHelper.addProcFailEvent(parent,
                            "RS Failed to send service events: " + ex.getMessage());
                }
            }

            // Updated after both success and failure, so a failed send waits a full interval
            // before the next try.
            SharedPreferencesHelper.saveClientServiceSendEventTimestamp(parent);
        }

        /**
         * Active means the screen is on and the keyguard is not restricting input; called several
         * times per pass, so calls can return different values.
         */
        private boolean isUserActive() {
            return pm.isScreenOn() && !km.inKeyguardRestrictedInputMode();
        }

        /**
         * Pays a reengage reward from the reward manager: broadcast, earn event, then notification
         * or a logged failure reason. Invalid rewards are ignored.
         */
        private void processReReward(String topApp, ReengageRewardManager.Reward reward,
                boolean isSuspended, boolean isNoRewards) {
            if (reward.valid) {

                // send reward
                if (!isSuspended && !isNoRewards && !sessionsTracker.isSvcReengageNoNotifications()) {
                    // The broadcast also needs notifications to be enabled for reengage, while the
                    // earn event below is recorded in any case; notifyAmount is passed as the
                    // max-filter flag.
                    sendBackgroundReward(reward.appId, reward.amount, reward.hidden, reward.notifyAmount);
                }
                addRewardEvent(reward.appId, reward.amount, reward.hidden);

                // send notification
                if (configuration.isNotificationsEnabled() &&
                        !topApp.equals(configuration.getPublisherId()) &&
                        tm.getCallState() == TelephonyManager.CALL_STATE_IDLE &&
                        !isSuspended &&
                        !sessionsTracker.isSvcReengageNoNotifications()) {

                    // send notification
                    RewardingNotification.sendMessage(parent,
                            reward.appId,
                            configuration,
                            !isNoRewards,
                            reward.notifyAmount,
                            reward.amount);

                    // store notification
                    notifications.put(reward.appId, System.currentTimeMillis());

                    addNotificationEvent(reward.appId, reward.amount, reward.hidden,
                            reward.userActive, reward.random, "");
                } else if (configuration.isNotificationsEnabled()){

                    // Reason order: suspended, publisher on top, reengage notifications off, else
                    // phonecall.
                    String failure = "phonecall";
                    if (isSuspended) {
                        failure = "suspended";
                    } else if (topApp.equals(configuration.getPublisherId())) {
                        failure = "publisher";
                    } else if (sessionsTracker.isSvcReengageNoNotifications()) {
                        failure = "noNotifications";
                    }

                    addNotificationEvent(reward.appId, reward.amount, reward.hidden,
                            reward.userActive, reward.random, failure);
                }
            }
        }

        /**
         * True while any posted notification is still in the map, that is, until
         * cleanNotifications removes it.
         */
        private boolean isNotificationVisible() {
            return !notifications.isEmpty();
        }
    }
}
