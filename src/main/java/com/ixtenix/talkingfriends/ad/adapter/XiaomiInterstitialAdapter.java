/*
 * Adapts a Mimo interstitial worker to FullpageAdapter. setup initialises the SDK through
 * XiaomiInit with appId and, 1.5 s later, builds the worker over the activity's decor view if none
 * exists yet. fetch builds the worker when it is missing and reports a failure for that call;
 * otherwise it starts a load with interstitialId when nothing is cached. Worker callbacks drive
 * the base-class load, show, click and close hooks plus the InterstitialEvents counters, so load
 * success comes only from onAdLoaded. show asks the worker to display.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.jinke.events.InterstitialEvents;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.xiaomi.ad.common.pojo.AdType;

public class XiaomiInterstitialAdapter extends
        FullpageAdapter<XiaomiInterstitialAdapter.GridParams> {

    private final String TAG = "LIBADS_"
            + XiaomiInterstitialAdapter.class.getName();
    private IAdWorker mAdWorker;
    private Context context;

    public XiaomiInterstitialAdapter(Context context, String name,
            O7AdType adType) {
        super(context, name, adType);
        this.context = context;
        Log.i(TAG, "construct Miui interstitial adapter");
    }

    @Override
    public void setup(final Activity activity) {
        super.setup(activity);  
        // getPlacementId returns appId here, the SDK application id, while the interstitial slot
        // comes from getChannelId.
        XiaomiInit.initXiaomi(activity, getPlacementId());
        Log.i(TAG, "Setup Miui Intertsitial AD provider");
        InterstitialEvents.Init("xiaomi");
        // A Handler made with no arguments binds to the calling thread's Looper, so setup has to
        // run on a thread that has one, such as the main thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check skips building if fetch created a worker during the 1500 ms wait.
                if (mAdWorker == null) {
                    MiInterstitialAdInit(activity);
                }
            }
        }, 1500);
    }

    @Override
    public void fetch(Activity activity) {
        android.util.Log.i(TAG, "Start fetch Miui Intertstitial ");

        // Builds the worker on demand. This call reports a failure right away because the new
        // worker has no ad yet; a later fetch starts the load.
        if (mAdWorker == null) {
            android.util.Log.i(TAG, "Miui Intertstitial mAdWorker == null");
            MiInterstitialAdInit(activity);
            adLoadFailed();
        } else {
            try {
                Log.d(TAG, "fetch miui: " + mAdWorker.isReady());
                // When an ad is already cached, no load is issued, and this call triggers no
                // callback.
                if (!mAdWorker.isReady()) {
                    // 没有缓存则进行加载异步加载广告
                    mAdWorker.load(getChannelId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void show(Activity activity) {
        Log.i(TAG, "Let's show Miui Interstitial");
        try {
            // If no worker exists yet, the resulting exception is caught and printed, so nothing
            // is shown and no hook fires.
            mAdWorker.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getPlacementId() {
        return getGridParams().appId;
    }

    public String getChannelId() {
        return getGridParams().interstitialId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    private void adLoadFailed() {
        Log.d(TAG, "Miui interstitial SDK onAdFailed");
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    private void adShowSuccess() {
        Log.d(TAG, "Miui interstitial onAdShow");
        super.onAdShowSuccess();
        InterstitialEvents.ShowSuccessful();
    }

    private void adReady() {
        android.util.Log.d(TAG, "Miui interstitial SDK onAdReady");
        super.onAdLoadSuccess();
        InterstitialEvents.Request();
    }

    private void adClicked() {
        Log.d(TAG, "Miui interstitial SDK onAdClick");
        super.onAdClicked();
        InterstitialEvents.Click();
    }

    private void adClosed() {
        Log.d(TAG, "Miui interstitial SDK onAdClose");
        // Passes false to onAdClosed, the same value the banner's close hook uses.
        super.onAdClosed(false);
    }

    private void MiInterstitialAdInit(Activity activity) {
        try {
            // The decor view is the container, so the interstitial is laid over the whole window.
            mAdWorker = AdWorkerFactory.getAdWorker(
                    activity,
                    (ViewGroup) activity.getWindow().getDecorView(),
                    new MimoAdListener() {

                        @Override
                        public void onAdPresent() {
                            adShowSuccess();
                        }

                        @Override
                        public void onAdClick() {
                            adClicked();
                        }

                        @Override
                        public void onAdDismissed() {
                            adClosed();
                        }

                        @Override
                        public void onAdFailed(String message) {
                            android.util.Log.d(TAG, "onAdFailed : " + message);
                            adLoadFailed();
                        }

                        @Override
                        public void onAdLoaded(int size) {
                            // The only place load success is reported; the size argument is not
                            // used.
                            adReady();
                        }

                        @Override
                        public void onStimulateSuccess() {
                        }

                    }, AdType.AD_INTERSTITIAL);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static class GridParams extends BaseAdapter.GridParams
            implements NonObfuscatable {
        public String appId;
        public String interstitialId;

        @Override
        protected String getParams() {
            // The params string is built from appId, whereas the banner's uses its placement id.
            return "placement=" + appId;
        }
    }
}
