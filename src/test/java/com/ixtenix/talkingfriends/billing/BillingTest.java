/*
 * Exercises the xiaomi billing path of PurchaseManagerImpl together with LimitUtils' charge
 * limits. It uses the stubbed Mi platform, whose calls are read back from the MiCommplatform log
 * tag, and a routed login verification reply. setUp puts LimitUtils on the xiaomi channel and
 * keeps its preferences, which the tests seed with verify, age and month total before buying.
 * Purchase outcomes reach the game as events collected in Kit.events.
 */
package com.ixtenix.talkingfriends.billing;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.ixtenix.Kit;
import com.ixtenix.talkingfriends.LimitUtils;
import com.ixtenix.talkingfriends.TipsActivity;
import com.ixtenix.talkingfriends.billing.impl.HmacSHA1Encryption;
import com.ixtenix.talkingfriends.billing.impl.PurchaseManagerImpl;
import com.ixtenix.talkingfriends.billing.impl.R;
import com.ixtenix.talkingfriends.billing.impl.VerifySession;
import com.ixtenix.talkingfriends.event.EventBus;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Activity main;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        main = Kit.reset();
        LimitUtils.getInstance().init(main, "xiaomi");
        sp = LimitUtils.getInstance().getSP();
    }

    private PurchaseManagerImpl purchaseManager() {
        return new PurchaseManagerImpl(main, EventBus.getInstance());
    }

    private List<String> miLog() {
        // Order ids are removed from each line, so the expected text does not depend on the id
        // each order gets.
        return ShadowLog.getLogsForTag("MiCommplatform").stream().map(l -> l.msg.replaceAll("cpOrderId=\\S+ ", ""))
                .collect(Collectors.toList());
    }

    @Test
    public void buyLogsInThenPaysAndTellsTheGame() throws Exception {
        sp.edit().putBoolean("verify", true).putInt("age", 20).commit();
        Kit.routeVerify(200, "{\"errcode\":200,\"age\":30}");
        PurchaseManagerImpl pm = purchaseManager();
        pm.buy("coins_small");
        // The first buy starts the login rather than paying: the verified age 30 arrives and no
        // purchase event has been fired.
        Kit.await(() -> sp.getInt("age", 0) == 30);
        assertTrue(Kit.events.isEmpty());
        pm.buy("coins_small");
        // The pay result is set before each later buy: the first, before any is set, logged -18004
        // and CANCELED, 0 gives PURCHASED, and -18003 gives ERROR.
        MiCommplatform.getInstance().setPayResult(0);
        pm.buy("coins_large");
        MiCommplatform.getInstance().setPayResult(-18003);
        pm.buy("coins_medium");
        Kit.idle();
        assertEquals(asList("-11 [CANCELED, coins_small]", "-11 [PURCHASED, coins_large]", "-11 [ERROR, coins_medium]"), Kit.events);
        // Entry 0 of the Mi log comes before the three payments and is skipped.
        assertEquals(asList("miUniPay productCode=mi_coins_small count=1 -> -18004", "miUniPay productCode=mi_coins_large count=1 -> 0",
                "miUniPay productCode=mi_coins_medium count=1 -> -18003"), miLog().subList(1, 4));
        assertEquals(68, sp.getInt("mothTotalMoney", 0));
    }

    @Test
    public void unverifiedUserIsNotCharged() throws Exception {
        purchaseManager().buy("coins_small");
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("无法充值", ((TextView) tips.findViewById(R.id.title)).getText().toString());
        assertEquals(Kit.get(LimitUtils.class, "tips_charge_content_visitor"), ((TextView) tips.findViewById(R.id.content)).getText().toString());
        assertTrue(miLog().isEmpty());
    }

    @Test
    public void chargeBandsByAgeAndMonthTotal() throws Exception {
        // Cases are {age, month total so far, amount, prompt or null}. Under 8 any charge is
        // refused. From 8 to 15 one charge may be 50 and the month 200: 150 + 50 passes, while 0 +
        // 51 and 151 + 50 do not. Ages 16 and 17 allow 100 and 400 (300 + 100 passes), and 18
        // meets no cap here.
        Object[][] cases = {{7, 0, 1, "tips_charge_content_8"}, {8, 150, 50, null}, {8, 0, 51, "tips_charge_content_16"},
                {15, 151, 50, "tips_charge_content_16"}, {16, 300, 100, null}, {16, 0, 101, "tips_charge_content_18"},
                {17, 301, 100, "tips_charge_content_18"}, {18, 9000, 900, null}};
        for (Object[] c : cases) {
            sp.edit().putBoolean("verify", true).putInt("age", (int) c[0]).putInt("mothTotalMoney", (int) c[1]).commit();
            assertEquals(c[3] == null, LimitUtils.getInstance().allowToCharge((int) c[2]));
            // A refused charge shows its band's text; an allowed one shows nothing.
            assertEquals(c[3] == null ? null : Kit.get(LimitUtils.class, (String) c[3]), Kit.tips(main));
        }
    }

    @Test
    public void miLoginIsVerifiedWithSignedPost() throws Exception {
        // The reply carries no age but adult 408, which is stored as age 18.
        Kit.routeVerify(200, "{\"errcode\":200,\"adult\":408}");
        purchaseManager();
        // Idling the main looper 1.5 s lets the login the constructor starts run; the test then
        // polls until verify is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Kit.await(() -> sp.getBoolean("verify", false));
        assertEquals(18, sp.getInt("age", 0));
        Matcher m = Pattern.compile("https://mis.migc.xiaomi.com/api/biz/service/loginvalidate "
                + "(appId=mi-app-0001&session=[^&]+&uid=10000001)&signature=(\\w+)").matcher(System.getProperty("verify.posted"));
        assertTrue(m.matches());
        // The signature must be the HMAC-SHA1 of the parameters before it, keyed with the app
        // secret.
        assertEquals(HmacSHA1Encryption.HmacSHA1Encrypt(m.group(1), "mi-secret-0001"), m.group(2));
    }

    @Test
    public void verifyRepliesAndErrors() throws Exception {
        // Cases are {HTTP status, body, callbacks and stored age, -1 meaning none}. Age 12 is
        // stored as is, adult 0 becomes 16, errcode 4002 calls Successful then Failure, a 200
        // reply without age stores nothing, and status 500 only calls Failure.
        String[][] cases = {{"200", "{\"errcode\":200,\"age\":12}", "[S] 12"}, {"200", "{\"errcode\":200,\"adult\":0}", "[S] 16"},
                {"200", "{\"errcode\":4002}", "[S, F] -1"}, {"200", "{\"errcode\":200}", "[S] -1"}, {"500", "", "[F] -1"}};
        for (String[] c : cases) {
            sp.edit().clear().commit();
            Kit.routeVerify(Integer.parseInt(c[0]), c[1]);
            // The list is synchronized because the callbacks may be added on another thread while
            // Kit.await reads it.
            List<String> states = Collections.synchronizedList(new ArrayList<>());
            VerifySession.Init().doPost("appId=1", "k", new VerifySession.VerifyState() {
                public void Successful() { states.add("S"); }
                public void Failure() { states.add("F"); }
            });
            Kit.await(() -> (states + " " + sp.getInt("age", -1)).equals(c[2]));
        }
    }

    @Test
    public void hmacSha1KnownVector() {
        // RFC 2202, test case 2
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", HmacSHA1Encryption.HmacSHA1Encrypt("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void quitExitsThroughMiAndDestroyTellsMi() {
        PurchaseManagerImpl pm = purchaseManager();
        // Quitting goes through Mi's exit: it returns true, finishes the activity and kills the
        // process.
        assertTrue(pm.quitWithCustomAd());
        assertTrue(main.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        // Event -6 kills the process again; the Mi log then holds the exit and then the main
        // activity's destroy call.
        EventBus.getInstance().fireEvent(-6, null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(asList("miAppExit", "onMainActivityDestory"), miLog());
    }
}
