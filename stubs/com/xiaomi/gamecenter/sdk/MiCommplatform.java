// Stand-in for the Xiaomi game center SDK (sign-in, payment, exit). All answers are synchronous.
// Login answers 0 with a stand-in account; pay answers -18004 (cancelled, unpaid) unless a test
// set the next answer with setPayResult; exit answers 10001.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static MiCommplatform instance;
    private Integer payResult;

    public static MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    /** Test hook: the code the next miUniPay answers (one shot). */
    public void setPayResult(int code) {
        payResult = code;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        MiAccountInfo account = new MiAccountInfo("10000001", UUID.randomUUID().toString());
        Log.i(TAG, "miLogin uid=" + account.getUid() + " session=" + account.getSessionId());
        listener.finishLoginProcess(0, account);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        int code = payResult == null ? -18004 : payResult;
        payResult = null;
        Log.i(TAG, "miUniPay " + buyInfo + " -> " + code);
        listener.finishPayProcess(code);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        Log.i(TAG, "miAppExit");
        listener.onExit(10001);
    }

    public void onMainActivityDestory(Activity activity) {
        Log.i(TAG, "onMainActivityDestory");
    }
}
