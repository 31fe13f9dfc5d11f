// Stand-in for the Xiaomi ad SDK's ad workers. A load answers onAdLoaded at once; the ad shown is
// one solid block with the word AD in the container; show() plays it and it closes by itself.
// recycle() releases the worker: it loads nothing after that.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;

class AdWorker implements IAdWorker, IRewardVideoAdWorker {
    // Video status: nothing loaded, loaded, playing, played.
    private static final int NONE = 0, LOADED = 1, PLAYING = 2, PLAYED = 3;

    private final Context context;
    private final ViewGroup container;
    private final String positionId;
    private MimoAdListener listener;
    private int status = NONE;
    private boolean recycled;

    AdWorker(Context context, ViewGroup container, MimoAdListener listener, String positionId) {
        this.context = context;
        this.container = container;
        this.listener = listener;
        this.positionId = positionId;
    }

    @Override
    public void setListener(MimoRewardVideoListener listener) {
        this.listener = listener;
    }

    @Override
    public int getVideoStatus() {
        return status;
    }

    @Override
    public boolean isReady() {
        return status == LOADED;
    }

    @Override
    public void recycle() {
        status = NONE;
        recycled = true;
    }

    @Override
    public void load() {
        load(positionId);
    }

    @Override
    public void load(String positionId) {
        if (recycled) {
            throw new IllegalStateException("worker recycled");
        }
        status = LOADED;
        // The load succeeds within the call, reporting one ad with no fetch, unlike a real ad SDK,
        // which has to fetch the ad before it can report it loaded.
        listener.onAdLoaded(1);
    }

    @Override
    public void loadAndShow(String positionId) {
        load(positionId);
        present();
    }

    @Override
    public void show() {
        if (status != LOADED) {
            throw new IllegalStateException("no ad loaded");
        }
        View ad = present();
        if (listener instanceof MimoRewardVideoListener) {
            status = PLAYING;
            ((MimoRewardVideoListener) listener).onVideoStart();
            status = PLAYED;
            ((MimoRewardVideoListener) listener).onVideoComplete();
        }
        if (ad != null) {
            container.removeView(ad);
        }
        status = NONE;
        listener.onAdDismissed();
    }

    private View present() {
        TextView ad = null;
        if (container != null) {
            ad = new TextView(context);
            ad.setText("AD");
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.WHITE);
            ad.setBackgroundColor(Color.DKGRAY);
            container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        listener.onAdPresent();
        return ad;
    }
}
