// Stand-in for the Xiaomi ad SDK's banner / interstitial worker.
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
    void loadAndShow(String positionId);

    void load(String positionId);

    boolean isReady();

    void show();
}
