package com.ixtenix.talkingfriends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cybeto.backend.StandInBackend;
import com.cybeto.sdk.service.RewardingService;
import com.ixtenix.Kit;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, its host (README: mvn test -Dtest=AppStart): not a test, it
 * asserts nothing. It launches MainActivity with the stand-in backend running beside it and plays
 * Android's part for what the app starts (the service with its intent, TipsActivity with its
 * bundle), runs for start.seconds (default 15), then closes the activity. The log goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("Stand-in backend at " + StandInBackend.start());
        // no run reaches outside this machine: the Mi login verification (https) is answered 404
        Kit.routeVerify(404, "");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(RewardingService.class, started).create().startCommand(0, 1);
            }
            started = shadowOf(app).getNextStartedActivity();
            if (started != null && TipsActivity.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildActivity(TipsActivity.class, started).setup();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        main.pause().stop().destroy();
        StandInBackend.stop();
    }
}
