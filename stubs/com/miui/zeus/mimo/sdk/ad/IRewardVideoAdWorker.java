// Stand-in for the Xiaomi ad SDK's rewarded video worker.
package com.miui.zeus.mimo.sdk.ad;

import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;

public interface IRewardVideoAdWorker {
    void setListener(MimoRewardVideoListener listener);

    int getVideoStatus();

    boolean isReady();

    void recycle();

    void load();

    void show();
}
