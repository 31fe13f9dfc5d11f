/*
 * Exercises LimitUtils' play-time and real-name rules under Robolectric. Each test seeds rows of
 * seconds played per day with Kit.row and the "limit" preferences, then sets the hour and the
 * stubbed SDK replies. It runs LimitUtils in its start order and reads back the prompt, the stop
 * flag, and the stored rows or preferences. The TipsActivity tests build the prompt screen from a
 * bundle and press its buttons, checking which login or verification each button starts and when
 * the screen, the game and the process end. LimitUtils is a singleton, so looping tests null its
 * instance and clear its rows between rounds.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.Kit;
import com.ixtenix.talkingfriends.billing.impl.PurchaseManagerImpl;
import com.ixtenix.talkingfriends.billing.impl.R;
import com.ixtenix.talkingfriends.event.EventBus;
import com.jkjoy.Initialization;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LimitTest {
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Kit.reset gives the main activity that each test passes to init and reads prompts from;
        // noon keeps the night-time rest rules out of tests that set no hour.
        main = Kit.reset();
        Kit.atHour(12);
    }

    @After
    public void tearDown() {
        // Restores the JVM's default zone, so a zone set during one test does not reach the next.
        TimeZone.setDefault(null);
    }

    private static String day(int offset) {
        // Gives the yyyyMMdd key of today plus offset days in the default zone; for example,
        // day(-1) is yesterday's key. The long literal keeps offset * 86400000 from overflowing
        // int once offset passes 24.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    private static String text(String name) throws Exception {
        // Reads the wording LimitUtils keeps under that name through Kit.get, so expectations
        // follow any change of text.
        return (String) Kit.get(LimitUtils.class, name);
    }

    /** The start's order: init, resume, then the check; the prompt shown and whether play must stop. */
    private String start(String channel) throws Exception {
        LimitUtils limit = LimitUtils.getInstance();
        limit.init(main, channel);
        limit.onResume();
        limit.checkIsVerify();
        // Lets answers posted to the main looper, such as the stubbed real-name SDK's, arrive
        // before the prompt is read.
        Kit.idle();
        // Kit.tips gives null when no prompt was shown, so "null false" means no prompt and play
        // may go on.
        return Kit.tips(main) + " " + limit.showIDCardView_unity();
    }

    private TipsActivity tips(boolean single, String button) {
        Bundle bundle = new Bundle();
        bundle.putString("titleText", "防沉迷提示");
        bundle.putString("contentText", "text");
        bundle.putBoolean("showSingleButton", single);
        bundle.putString("singleText", button);
        // The bundle travels under the extra key "bundle"; single picks the one-button layout with
        // the given label, otherwise the cancel and confirm pair is used.
        return Robolectric.buildActivity(TipsActivity.class, new Intent().putExtra("bundle", bundle)).setup().get();
    }

    @Test
    public void playTimeCheckTakesLimitsSumsDaysAndRecordsPlay() throws Exception {
        Kit.row(day(-1), 900);
        Kit.row(day(0), 1000);
        // An unverified reply with a 30 minute limit over 2 days: the seeded 900 + 1000 = 1900 s
        // pass the 1800 s, so the login prompt shows and play must stop.
        Initialization.setRealNameReply("{\"code\":0,\"verified\":false,\"total_minute_limit_array\":[{\"stat_period_day\":2,\"total_minute_limit\":30}]}");
        assertEquals(text("tips_login_content") + " true", start("xiaomi"));
        LimitUtils limit = LimitUtils.getInstance();
        // Backdating startTime by 100 s gives onPause a session to record; the count shows it
        // stored as a third row beside the two seeded ones.
        Kit.set(limit, "startTime", System.currentTimeMillis() - 100000);
        limit.onPause();
        Kit.idle();
        assertEquals(3, LitePal.count(LimitBean.class));
    }

    @Test
    public void visitorOverTheDaysCapIsBlockedWhenTheSessionEnds() throws Exception {
        // 1003 s today plus 300 s played: 1500 s yesterday stays under the 3600 s cap, 2400 s passes it
        for (int yesterday : new int[]{1500, 2400}) {
            // A fresh singleton and an emptied table each round, so the first round's rows and
            // flag do not carry into the second.
            Kit.set(LimitUtils.class, "instance", null);
            LitePal.deleteAllAsync(LimitBean.class).listen(rows -> { });
            Kit.row(day(-1), yesterday);
            Kit.row(day(0), 1003);
            // No real-name reply is set, so the stub answers unverified with no limits and the
            // start itself shows nothing.
            assertEquals("null false", start("xiaomi"));
            LimitUtils limit = LimitUtils.getInstance();
            Kit.set(limit, "startTime", System.currentTimeMillis() - 300000);
            limit.onPause();
            Kit.idle();
            assertEquals(yesterday > 2000, limit.getSP().getBoolean("visitorHasGameTime", false));
            assertEquals(yesterday > 2000, limit.showIDCardView_unity());
        }
    }

    @Test
    public void visitorAndMinorRulesByTimeAndHour() throws Exception {
        // {hour, age (0: unverified), seconds played today, prompt or null, play must stop}
        Object[][] cases = {{12, 0, 3599, null, false}, {12, 0, 3600, "tips_login_content", true},
                {12, 12, 5399, null, false}, {12, 12, 5400, "tips_login_content_finishgame", true},
                {22, 12, 0, "tips_login_content_rest", true}, {7, 17, 0, "tips_login_content_rest", true},
                {8, 17, 0, null, false}, {23, 18, 9000, null, false}};
        for (Object[] c : cases) {
            Kit.set(LimitUtils.class, "instance", null);
            LitePal.deleteAllAsync(LimitBean.class).listen(rows -> { });
            // Each round resets the singleton, the rows and the "limit" preferences, so only that
            // round's hour, age and seconds count.
            Kit.atHour((int) c[0]);
            Kit.row(day(0), (int) c[2]);
            SharedPreferences.Editor edit = main.getSharedPreferences("limit", 0).edit().clear();
            // Age 0 leaves the user unverified; otherwise verify and age are stored as a real-name
            // result would store them.
            if ((int) c[1] > 0) edit.putBoolean("verify", true).putInt("age", (int) c[1]);
            edit.commit();
            // Visitors stop at 3600 s and 12 year olds at 5400 s, with equality already stopping.
            // Minors get the rest prompt at 22:00 and 07:00 but not at 08:00, and an 18 year old
            // at 23:00 with 9000 s plays on.
            assertEquals((c[3] == null ? null : text((String) c[3])) + " " + c[4], start("xiaomi"));
        }
    }

    @Test
    public void realNameVerificationMarksUserOrMakesVisitor() throws Exception {
        LimitUtils limit = LimitUtils.getInstance();
        limit.init(main, "jinke");
        SharedPreferences sp = limit.getSP();
        sp.edit().putBoolean("visitorHasGameTime", true).commit();
        // A code 0 reply with age 20 stores verify, age and gender, clears visitorHasGameTime,
        // leaves isVisotor false and shows the success toast.
        Initialization.setVerifyReply("{\"code\":0,\"age\":20,\"gender\":1}");
        limit.showJinkeIDCardView();
        Kit.idle();
        assertEquals("true 20 1 false false", sp.getBoolean("verify", false) + " " + sp.getInt("age", 0) + " "
                + sp.getInt("gender", 0) + " " + sp.getBoolean("visitorHasGameTime", true) + " " + Kit.get(limit, "isVisotor"));
        assertEquals("实名认证成功", Kit.tips(main));
        sp.edit().putBoolean("verify", false).commit();
        TipsActivity.mTitle = "防沉迷提示";
        // No verify reply is set now, so the stub answers onFail and the user becomes a visitor
        // with the login prompt.
        limit.showJinkeIDCardView();
        Kit.idle();
        assertEquals(true, Kit.get(limit, "isVisotor"));
        assertEquals(text("tips_login_content"), Kit.tips(main));
        // a reply with a non-zero code is a failed verification too
        sp.edit().putBoolean("visitorHasGameTime", true).commit();
        Initialization.setVerifyReply("{\"code\":1,\"age\":30}");
        limit.showJinkeIDCardView();
        Kit.idle();
        // The failed code 1 reply keeps the age 20 of the earlier success rather than its own 30,
        // and leaves visitorHasGameTime true, unlike the success that cleared it.
        assertEquals("false 20 true true", sp.getBoolean("verify", false) + " " + sp.getInt("age", 0) + " "
                + sp.getBoolean("visitorHasGameTime", false) + " " + Kit.get(limit, "isVisotor"));
        assertEquals(text("tips_login_content"), Kit.tips(main));
    }

    @Test
    public void tipsShowsTextsAndButtonsStartTheChannelLogin() throws Exception {
        LimitUtils limit = LimitUtils.getInstance();
        limit.init(main, "xiaomi");
        new PurchaseManagerImpl(main, EventBus.getInstance());
        // The age in the routed login verification reply, 12 here and 15 later, is how the test
        // sees that a button started the xiaomi login.
        Kit.routeVerify(200, "{\"errcode\":200,\"age\":12}");
        TipsActivity tips = tips(true, "实名认证");
        assertEquals("防沉迷提示 text", ((TextView) tips.findViewById(R.id.title)).getText() + " " + ((TextView) tips.findViewById(R.id.content)).getText());
        assertEquals(View.GONE, tips.findViewById(R.id.ll_button).getVisibility());
        tips.findViewById(R.id.single).performClick();
        Kit.await(() -> limit.getSP().getInt("age", 0) == 12);
        // The single 实名认证 button starts the login but leaves the prompt open; cancel below only
        // closes it, and confirm both logs in and closes.
        assertFalse(tips.isFinishing());

        tips = tips(false, null);
        assertEquals(View.GONE, tips.findViewById(R.id.single).getVisibility());
        tips.findViewById(R.id.cancel).performClick();
        assertTrue(tips.isFinishing());

        Kit.routeVerify(200, "{\"errcode\":200,\"age\":15}");
        tips = tips(false, null);
        tips.findViewById(R.id.confirm).performClick();
        Kit.await(() -> limit.getSP().getInt("age", 0) == 15);
        assertTrue(tips.isFinishing());

        boolean[] huawei = {false};
        limit.setHuaweiVerifyInterface(() -> huawei[0] = true);
        // An OK result for request code 1000 is passed on to the Huawei verify interface set on
        // LimitUtils.
        shadowOf(tips).callOnActivityResult(1000, Activity.RESULT_OK, null);
        assertTrue(huawei[0]);

        tips = tips(true, "明天见");
        tips.findViewById(R.id.single).performClick();
        // A single button labelled 明天见 ends the game instead: it finishes the prompt and the main
        // activity and kills the process.
        assertTrue(tips.isFinishing() && main.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tipsOnOtherChannelsStartTheRealNameSdk() throws Exception {
        LimitUtils limit = LimitUtils.getInstance();
        limit.init(main, "jinke");
        for (String button : new String[]{"实名认证", null}) {
            // Each round starts unverified; the stub's code 0 reply with age 30 must then mark the
            // user verified whichever of single or confirm was pressed, and the prompt closes.
            limit.getSP().edit().clear().commit();
            Initialization.setVerifyReply("{\"code\":0,\"age\":30}");
            TipsActivity tips = tips(button != null, button);
            tips.findViewById(button != null ? R.id.single : R.id.confirm).performClick();
            Kit.idle();
            assertTrue(tips.isFinishing() && limit.getSP().getBoolean("verify", false));
        }
    }
}
