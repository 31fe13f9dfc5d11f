/*
 * Wraps a reward-video SDK worker as a full-page ad adapter. It turns the worker's listener
 * callbacks into the base adapter's load, show, click and close notifications, and also records
 * them as VideoEvents counters. fetch builds a fresh worker and starts a load, and show plays
 * whatever that load produced, so fetch must run before show. The worker field and the
 * shouldReward flag are shared between the listener, show and the -6 event handler, and the close
 * callback uses the flag to report whether the viewer earned a reward.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.jinke.events.VideoEvents;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.xiaomi.ad.common.pojo.AdType;

public class XiaomiRewardAdapter extends FullpageAdapter<XiaomiRewardAdapter.GridParams> implements EventListener {
    private final String TAG =   "LIBADS_" +    XiaomiRewardAdapter.class.getName();
    private Context context;

    private EventBus eventBus;
    private IRewardVideoAdWorker mVideoAdWorker;
    private String adslot_id;
    /**
     * Set only when the video completes and cleared by adClosed, so a close reports a reward only
     * if playback finished during that showing.
     */
    private boolean shouldReward = false;

    public XiaomiRewardAdapter(Context context, String gridName, O7AdType o7AdType) {
        super(context, gridName, o7AdType);

        this.context = context;

        eventBus = EventBus.getInstance();
        // The adapter subscribes to events -2, -6 and -1 on the shared bus, but onEvent acts only
        // on -6.
        eventBus.addListener(-2, this);
        eventBus.addListener(-6, this);
        eventBus.addListener(-1, this);

        Log.i(TAG, "construct Xiaomi video reward adapter");
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);

        Log.i(TAG, "Setup Reward AD adapter");
        VideoEvents.Init("xiaomi");
    }

    /**
     * Start fetch ad
     */
    @Override
    public void fetch(Activity activity) {
        Log.d(TAG, "Start fetch Xiaomi Reward");
        loadVideo(activity);
    }

    /**
     * The slot id comes from the "miRewardPosId" preference when that entry is non-empty; a
     * missing or empty entry falls back to the grid's rewardedId, so a stored preference overrides
     * the grid configuration.
     */
    private String getRewardPosId(Activity activity) {
        String miRewardPosId = "";
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("XiaomiJinke", Context.MODE_PRIVATE);
        miRewardPosId = sharedPref.getString("miRewardPosId", "");
        if (TextUtils.isEmpty(miRewardPosId)) {
            miRewardPosId = getRewardedId();
        }
        Log.d(TAG, "getRewardPosId --> " + miRewardPosId);
        return  miRewardPosId;
    }

    private void loadVideo(Activity activity) {
        try {
            // The previous worker is recycled before the field is overwritten, so repeated fetches
            // do not leave older workers alive in this adapter.
            if (mVideoAdWorker != null) {
                mVideoAdWorker.recycle();
            }
            mVideoAdWorker = AdWorkerFactory.getRewardVideoAdWorker(activity, getRewardPosId(activity), AdType.AD_REWARDED_VIDEO);
            mVideoAdWorker.setListener(new MimoRewardVideoListener() {
                @Override
                public void onVideoStart() {
                    Log.d(TAG, "mi video onVideoStart:" + mVideoAdWorker.getVideoStatus());

                }

                @Override
                public void onVideoPause() {
                    Log.d(TAG, "mi video onVideoPause:" + mVideoAdWorker.getVideoStatus());
                }

                @Override
                public void onVideoComplete() {
                    Log.d(TAG, "mi video onVideoComplete:" + mVideoAdWorker.getVideoStatus());
                    // Show success is reported at completion rather than at onAdPresent, together
                    // with the reward flag; a video dismissed before completing reports neither.
                    adShowSuccess();
                    shouldReward = true;
                }

                @Override
                public void onAdPresent() {
                    Log.d(TAG, "mi video onAdPresent:" + mVideoAdWorker.isReady());
                }

                @Override
                public void onAdClick() {
                    Log.d(TAG, "mi video onAdClick");
                    adClicked();

                }

                @Override
                public void onAdDismissed() {
                    Log.d(TAG, "mi video onAdDismissed");
                    adClosed();
                }

                @Override
                public void onAdFailed(String msg) {
                    Log.e(TAG, "mi video onAdFailed: " + msg);
                    // Every SDK load failure maps to the generic OTHER status; the SDK message is
                    // only logged.
                    adLoadFailed();
                }

                @Override
                public void onAdLoaded(int size) {
                    Log.d(TAG, "mi video onAdLoaded");

                    adLoadSuccess();
                }

                @Override
                public void onStimulateSuccess() {
                    Log.d(TAG, "mi video onStimulateSuccess");
                }
            });
            if (!mVideoAdWorker.isReady()) {
                mVideoAdWorker.load();
            }
        } catch (Exception e) {
            Log.e(TAG, "fetch mi video catch exception: " + e);
            e.printStackTrace();

            adLoadFailed();
        }
    }

    /**
     * Show AD
     */
    @Override
    public void show(Activity activity) {
        Log.d(TAG, "mi video show");
        // If show runs before any fetch, mVideoAdWorker is null and the NullPointerException is
        // caught below as a show failure. VideoEvents.ShowSuccessful counts as soon as show
        // returns, while the base adapter's show success waits for completion.
        try {
            mVideoAdWorker.show();
            VideoEvents.ShowSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "show mi video catch exception: " + e);
            e.printStackTrace();

            adShowFail();

        }
    }

    /**
     * Received event handle
     *
     * @param type   Event type
     * @param params Parameters pass with event handle
     */
    @Override
    public void onEvent(int type, Object params) {
        switch (type) {
            case -6:
                // Event -6 only releases the worker and keeps the reference, so the next fetch
                // calls recycle on it again before replacing it.
                if (mVideoAdWorker != null) {
                    try {
                        mVideoAdWorker.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().appId;
    }

    public String getRewardedId() {
        return getGridParams().rewardedId;
    }

    private void adLoadFailed() {
        Log.i(TAG, "Xiaomi Reward SDK onAdFailed");
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    private void adLoadSuccess() {
        Log.i(TAG, "Xiaomi Reward SDK onAdReady");
        super.onAdLoadSuccess();
        VideoEvents.Request();
    }

    private void adClicked() {
        Log.i(TAG, "Xiaomi Reward SDK onAdClick");
        super.onAdClicked();
        VideoEvents.Click();
    }

    private void adClosed() {
        // Worked case: onVideoComplete sets the flag, so the following dismiss calls
        // onAdClosed(true) and clears it; a later dismiss without a new completion calls
        // onAdClosed(false).
        if (shouldReward) {
            super.onAdClosed(true);
            shouldReward = false;
            Log.i(TAG, "Xiaomi Reward SDK onAdClose, rewarded ");
        } else {
            super.onAdClosed(false);
            Log.i(TAG, "Xiaomi Reward SDK onAdClose, will not reward ");
        }
    }

    private void adShowSuccess() {
        Log.i(TAG, "Xiaomi Reward onAdShow");
        super.onAdShowSuccess();
    }

    private void adShowFail() {
        Log.i(TAG, "Xiaomi Reward onAdShowFail");
        super.onAdShowFail();
    }

    /**
     * appId serves as the placement id, both in getPlacementId and in the "placement=" string from
     * getParams; rewardedId is the fallback reward slot id.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String appId;

        public String rewardedId;

        @Override
        protected String getParams() {
            return "placement=" + appId;
        }
    }
}
