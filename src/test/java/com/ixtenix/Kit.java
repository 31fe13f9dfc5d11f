package com.ixtenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.talkingfriends.LimitBean;
import com.ixtenix.talkingfriends.LimitUtils;
import com.ixtenix.talkingfriends.TipsActivity;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiInit;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.litepal.LitePal;
import org.robolectric.Robolectric;

/** Test support: singleton reset, the game's view of events, the verify server, the local hour. */
public class Kit {
    /** Events -10 and -11 as the game hears them, e.g. "-11 [PURCHASED, coins_small]". */
    public static final List<String> events = new ArrayList<>();

    public static Activity reset() throws Exception {
        for (Class<?> c : new Class<?>[]{LimitUtils.class, EventBus.class}) set(c, "instance", null);
        set(O7Ads.class, "adapters", null);
        set(O7Ads.class, "settings", null);
        XiaomiInit.isInited = false;
        set(XiaomiInit.class, "isInitOver", true);
        TipsActivity.mTitle = "";
        events.clear();
        EventListener game = (type, params) -> events.add(type + " " + Arrays.toString((Object[]) params));
        EventBus.getInstance().addListener(-10, game);
        EventBus.getInstance().addListener(-11, game);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        LitePal.initialize(main);
        return main;
    }

    /** Sets a field of o, or a static field when o is a Class. */
    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /** The content text of the TipsActivity the activity started last, or null. */
    public static String tips(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getBundleExtra("bundle").getString("contentText");
    }

    public static void row(String date, int seconds) {
        LimitBean b = new LimitBean();
        b.setDate(date);
        b.setGameTime(seconds);
        b.save();
    }

    /** Sets the default time zone so that local time is now hour:30 (restore with setDefault(null)). */
    public static void atHour(int hour) {
        long day = 86400000L, offset = ((hour * 3600000L + 1800000L - System.currentTimeMillis()) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    /**
     * Routes https to this handler (once per JVM; state in system properties so every class loader
     * sees it): it answers HTTP code and reply, and keeps "url body" in property verify.posted.
     */
    public static void routeVerify(int code, String reply) {
        System.setProperty("verify.code", "" + code);
        System.setProperty("verify.reply", reply);
        System.clearProperty("verify.posted");
        if (System.getProperty("verify.routed") != null) return;
        System.setProperty("verify.routed", "1");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new HttpURLConnection(u) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    public void connect() {}
                    public void disconnect() {}
                    public boolean usingProxy() { return false; }
                    public OutputStream getOutputStream() { return out; }
                    public InputStream getInputStream() { return new ByteArrayInputStream(System.getProperty("verify.reply").getBytes()); }
                    public int getResponseCode() {
                        System.setProperty("verify.posted", u + " " + out);
                        return Integer.parseInt(System.getProperty("verify.code"));
                    }
                };
            }
        });
    }
}
