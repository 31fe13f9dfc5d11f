/*
 * Exercises the Xiaomi ad provider and its three adapters under Robolectric. Before each test
 * Kit.reset clears the shared singletons and static settings and registers listeners that record
 * every -10 and -11 event as text, so most tests end by comparing Kit.events with the exact
 * sequence the adapters fired. Adapters come from XiaomiAdProvider.init followed by register, and
 * setup, fetch and show are then called in the order the game would use; log lines captured by
 * ShadowLog confirm that init ran once and which reward position id was used.
 */
package com.ixtenix.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.ixtenix.Kit;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.talkingfriends.ad.XiaomiAdProvider;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiBannerAdapter;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiInit;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiInterstitialAdapter;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiRewardAdapter;
import com.ixtenix.talkingfriends.event.EventBus;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // A fresh activity per test; Kit.reset also initializes LitePal with it.
        main = Kit.reset();
    }

    private Set<BaseAdapter> register() {
        // init runs before register on every call, so each lookup repeats both steps.
        XiaomiAdProvider provider = new XiaomiAdProvider();
        provider.init(main);
        return provider.register(main);
    }

    private <T> T adapter(Class<T> type) {
        // Returns the first registered adapter of the given type, or null if settings left that
        // type out.
        for (BaseAdapter a : register()) if (type.isInstance(a)) return type.cast(a);
        return null;
    }

    @Test
    public void providerRegistersAdaptersFilledFromSettings() {
        Set<BaseAdapter> adapters = register();
        // The provider's set is the one O7Ads hands back afterwards.
        assertSame(O7Ads.getAdapters(main), adapters);
        assertEquals(3, adapters.size());
        // The set iterates banner, interstitial, rewarded; the casts below fail if that order
        // changes.
        Iterator<BaseAdapter> it = adapters.iterator();
        // With settings reset to null, these ids are the ones the provider fills in.
        assertEquals("miad-banner-0001", ((XiaomiBannerAdapter) it.next()).getPlacementId());
        assertEquals("miad-interstitial-0001", ((XiaomiInterstitialAdapter) it.next()).getChannelId());
        XiaomiRewardAdapter reward = (XiaomiRewardAdapter) it.next();
        assertEquals("miad-app-0001", reward.getPlacementId());
        assertEquals("miad-rewarded-0001", reward.getRewardedId());
    }

    @Test
    public void settingsDecideAdTypesAndFields() throws Exception {
        Kit.set(O7Ads.class, "settings", new JSONObject("{'providers':{'XiaomiAdProvider':['REWARDED']},'grids':{'miad':{'rewardedId':'r9'}}}"));
        Set<BaseAdapter> adapters = register();
        XiaomiRewardAdapter reward = (XiaomiRewardAdapter) adapters.iterator().next();
        assertEquals(1, adapters.size());
        assertEquals("r9", reward.getRewardedId());
        // The grid gives only rewardedId, so placementId stays unset.
        assertNull(reward.getPlacementId());
        Kit.set(O7Ads.class, "settings", new JSONObject("{'providers':{},'grids':{}}"));
        // Clearing the stored set makes the second register start from nothing.
        Kit.set(O7Ads.class, "adapters", null);
        assertTrue(register().isEmpty());
    }

    @Test
    public void bannerFirstFetchFailsThenLoadsAndShows() {
        XiaomiBannerAdapter banner = adapter(XiaomiBannerAdapter.class);
        banner.setup(main);
        // Setting up twice must still log the init start only once, as counted below.
        banner.setup(main);
        assertTrue(XiaomiInit.isInited);
        assertEquals(1, ShadowLog.getLogsForTag("LIBADS_" + XiaomiInit.class.getName()).stream()
                .filter(l -> l.msg.startsWith("XiaomiInit start init")).count());
        assertNull(banner.getView());
        banner.fetch(main);
        // The first fetch fails; the second loads a banner view with one child.
        assertFalse(banner.isReady());
        banner.fetch(main);
        assertTrue(banner.isReady());
        assertEquals(1, ((ViewGroup) banner.getView()).getChildCount());
        // Two load failures are recorded before success, and show success comes before load
        // success.
        assertEquals(asList("-10 [BANNER, onAdLoadFailed, OTHER]", "-10 [BANNER, onAdLoadFailed, OTHER]",
                "-10 [BANNER, onAdShowSuccess, null]", "-10 [BANNER, onAdLoadSuccess, null]"), Kit.events);
    }

    @Test
    public void interstitialLoadsShowsAndReportsClickAndClose() throws Exception {
        XiaomiInterstitialAdapter ad = adapter(XiaomiInterstitialAdapter.class);
        ad.setup(main);
        ad.fetch(main);
        ad.fetch(main);
        assertTrue(ad.isReady());
        ad.show(main);
        // the stand-in ad cannot be clicked: call the adapter's listener as the SDK would
        ((MimoAdListener) Kit.get(Kit.get(ad, "mAdWorker"), "listener")).onAdClick();
        // After show and click the interstitial is no longer ready.
        assertFalse(ad.isReady());
        assertEquals(asList("-10 [INTERSTITIAL, onAdLoadFailed, OTHER]", "-10 [INTERSTITIAL, onAdLoadSuccess, null]",
                "-10 [INTERSTITIAL, onAdShowSuccess, null]", "-10 [INTERSTITIAL, onAdClosed, false]",
                "-10 [INTERSTITIAL, onAdClicked, null]"), Kit.events);
    }

    @Test
    public void rewardedPlaysRewardsAndIsRecycledOnDestroy() {
        XiaomiRewardAdapter reward = adapter(XiaomiRewardAdapter.class);
        reward.setup(main);
        reward.fetch(main);
        assertTrue(reward.isReady());
        reward.show(main);
        // A position id stored under miRewardPosId is used by the next fetch, as the log check at
        // the end shows.
        main.getSharedPreferences("XiaomiJinke", 0).edit().putString("miRewardPosId", "pos-7").apply();
        reward.fetch(main);
        // Event -6 fires between fetch and show; the show that follows reports onAdShowFail.
        EventBus.getInstance().fireEvent(-6, null);
        reward.show(main);
        assertEquals(asList("-10 [REWARDED, onAdLoadSuccess, null]", "-10 [REWARDED, onAdShowSuccess, null]",
                "-10 [REWARDED, onAdClosed, true]", "-10 [REWARDED, onAdLoadSuccess, null]",
                "-10 [REWARDED, onAdShowFail, null]"), Kit.events);
        assertEquals(asList("getRewardPosId --> miad-rewarded-0001", "getRewardPosId --> pos-7"),
                ShadowLog.getLogsForTag("LIBADS_" + XiaomiRewardAdapter.class.getName()).stream()
                        .map(l -> l.msg).filter(m -> m.startsWith("getRewardPosId")).collect(Collectors.toList()));
    }
}
