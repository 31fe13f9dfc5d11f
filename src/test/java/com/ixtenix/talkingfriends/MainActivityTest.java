/*
 * Starts MainActivity once under Robolectric and checks what its start wires up. LimitUtils holds
 * this activity and a channel verify interface, three ad adapters are registered, and
 * RewardingService is started with a JSON extra whose enabled flag is true; back then finishes the
 * activity.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cybeto.sdk.service.RewardingService;
import com.ixtenix.Kit;
import com.ixtenix.ads.O7Ads;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesAndJoinsTheParts() throws Exception {
        // Kit.reset comes first so no state from an earlier test reaches the activity's start.
        Kit.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(main, LimitUtils.getInstance().getActivity());
        assertNotNull(LimitUtils.getInstance().getChannelVerifyInterface());
        assertEquals(3, O7Ads.getAdapters(main).size());
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(RewardingService.class.getName(), service.getComponent().getClassName());
        assertTrue(new JSONObject(service.getStringExtra(RewardingService.INTENT_EXTRA_KEY)).getBoolean("enabled"));

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
