package com.cybeto.sdk.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cybeto.backend.StandInBackend;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Starts the stand-in backend and RewardingService as Android does, puts fake apps on top, waits.
public class ServiceTestSupport {

    static ServiceController<RewardingService> service;
    private static final List<Process> apps = new ArrayList<Process>();

    // enabled, polling every second, every process on top (any cgroup line matches)
    static JSONObject conf() throws Exception {
        return new JSONObject("{\"enabled\":true,\"pollingTimeout\":1,\"sessions\":{\"cgPattern\":\".*\"}}");
    }

    static RewardingService start(JSONObject configuration) throws Exception {
        StandInBackend.start();
        return startService(configuration);
    }

    // null: started without a configuration (like the alarm does)
    static RewardingService startService(JSONObject configuration) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardingService.class);
        if (configuration != null) {
            intent.putExtra(RewardingService.INTENT_EXTRA_KEY, configuration.toString());
        }
        service = Robolectric.buildService(RewardingService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    static void stopService() throws Exception {
        if (service != null) {
            Thread worker = get(service.get(), "worker");
            service.destroy();
            // interrupts again: an interrupt that lands in a preferences commit is swallowed there
            for (int i = 0; i < 100 && worker.isAlive(); i++) {
                worker.interrupt();
                worker.join(100);
            }
            service = null;
        }
    }

    static void tearDown() throws Exception {
        for (Process app : apps) {
            offTop(app);
        }
        apps.clear();
        stopService();
        StandInBackend.stop();
    }

    // a process named appId, on top while it runs
    static Process onTop(String appId) throws Exception {
        Process app = new ProcessBuilder("bash", "-c", "exec -a " + appId + " cat").start();
        apps.add(app);
        return app;
    }

    static void offTop(Process app) throws Exception {
        app.destroy();
        app.waitFor();
    }

    static Object worker() {
        return get(service.get(), "worker");
    }

    // a field of the object (private ones too), e.g. get(worker(), "currApp")
    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String field) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    // idles the main looper until the condition holds, fails after 15 s
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // waits until the worker finished n more passes (each pass ends saving its send time)
    static void awaitPasses(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long last = SharedPreferencesHelper.getClientServiceSendEventTimestamp(service.get());
            waitFor("a worker pass", () -> SharedPreferencesHelper.getClientServiceSendEventTimestamp(service.get()) != last);
        }
    }
}
