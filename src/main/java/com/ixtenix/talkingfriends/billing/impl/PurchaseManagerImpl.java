/*
 * Connects the app's purchase manager to a game-center SDK. It logs the user in, sends the login
 * session to a server through VerifySession, and runs payments whose results become purchase state
 * changes. Login starts 1.5 seconds after construction, again when LimitUtils asks for channel
 * verification, and again when buy is called while not logged in. The islogin flag, written by the
 * login callback, decides whether buy pays or logs in instead. Event -6 and the SDK's exit
 * callback end the process.
 */
package com.ixtenix.talkingfriends.billing.impl;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.LimitUtils;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.china.ChinaPurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class PurchaseManagerImpl extends ChinaPurchaseManager {

    private static final String TAG = PurchaseManagerImpl.class.getName();
    private boolean islogin;
    private Activity mActivity;

    public PurchaseManagerImpl(Activity activity, EventBus eventBus) {
        super(activity, eventBus);

        mActivity = activity;

        Log.d(TAG, "XiaomiPurchaseManager constructor");
        eventBus.addListener(-1, this);
        eventBus.addListener(-2, this);
        // LimitUtils' channel verification is answered by starting a new SDK login, which in turn
        // posts the session for verification.
        LimitUtils.getInstance().setChannelVerifyInterface(new LimitUtils.ChannelVerifyInterface() {
            @Override
            public void channelVerify(Activity activity) {
                loginMiSDK();
            }
        });

        initMiSDK();
        // Billing is marked initialized immediately, before the delayed login finishes, so buy can
        // run while islogin is still false and will then only trigger a login.
        ANALYTICS_BILLING_PARAM_KEY = "xiaomi";
        // set billing as initialized
        isBillingInitialized = true;

    }

    private void initMiSDK() {

        // A Handler built with no arguments posts to the constructing thread's looper, so this
        // manager must be created on a thread that has one.
        new  Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loginMiSDK();
            }
        }, 1500);
    }

    private void loginMiSDK() {
        MiCommplatform.getInstance().miLogin(mActivity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                switch (code) {
                    case 0://登陆成功
                        String uid = accountInfo.getUid();
                        String session = accountInfo.getSessionId();

                        StringBuffer sb = new StringBuffer();
                        sb.append("appId=").append(preferences.APP_ID);
                        sb.append("&session=").append(session);
                        sb.append("&uid=").append(uid);
                        Log.e("MiVerify", "-----------------LoginMiSDK");
                        // The session check is fire-and-forget: both callbacks are empty and
                        // islogin becomes true as soon as the SDK reports success, whatever the
                        // server answers. The verification result only reaches LimitUtils from
                        // inside VerifySession.
                        VerifySession.Init().doPost(sb.toString(), preferences.AppSecret, new VerifySession.VerifyState() {
                            @Override
                            public void Successful() {

                            }

                            @Override
                            public void Failure() {

                            }
                        });

                        islogin = true;
                        break;

                    case -102://登陆失败
                        islogin = false;
                        break;

                    case -12://取消登录
                        islogin = false;
                        break;

                    // -18006 is the only code that leaves islogin unchanged; every other non-zero
                    // code clears it.
                    case -18006://操作正在进行中
                        break;

                    default:
                        islogin = false;
                        break;
                }
            }
        });
    }


    @Override
    public boolean buy(String iapId) {
        return buy(iapId, null);
    }

    @Override
    public boolean buy(String iapId, String developerPayload) {
        // super.buy runs for every request. When charging is allowed but the user is not logged
        // in, only a login starts and the purchase is not resumed afterwards, so the caller must
        // buy again; the result is true in every case.
        super.buy(iapId, developerPayload);
        if (allowToCharge()) {
            if (islogin) {
                PayMiSdk(iapId);
            } else {
                loginMiSDK();
            }
        }
        return true;
    }

    private void PayMiSdk(final String iapId) {
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(getOrderID());
        // The SDK product code is the "miId" entry of the price-list row for iapId, and each call
        // buys one unit.
        miBuyInfo.setProductCode(priceList.get(iapId).get("miId"));
        miBuyInfo.setCount(1);
        MiCommplatform.getInstance().miUniPay(mActivity, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                // Traced through PayState: 0 becomes PURCHASED, -18003 becomes ERROR, -18004 and
                // any unlisted code become CANCELED, and -18006 reports no state change.
                switch (code) {
                    case 0: {
                        PayState(1);
                        break;
                    }
                    case -18004: {
                        PayState(0);
                        break;
                    }
                    case -18003: {
                        PayState(-1);
                        break;
                    }
                    case -18006: {
                        break;
                    }
                    default:
                        PayState(0);
                        break;
                }
            }
        });
    }

    @Override
    public boolean quitWithCustomAd() {
        // 应用退出时可通过此接口通知 SDK 处理其他环节
        MiCommplatform.getInstance().miAppExit(mActivity, new OnExitListner() {

            @Override
            public void onExit(int code) {
                // Only code 10001 finishes the activity and kills the process; with any other code
                // the app keeps running. The method returns true without waiting for this
                // callback.
                switch (code) {
                    case 10001:
                        activity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                }
            }
        });
        return true;
    }

    private void PayState(final int payResult){
        // The state change is posted to the UI thread and reported against lastTransaction_iapId,
        // not against the iapId passed to PayMiSdk.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if(payResult == 1){
            purchaseStateChange(PurchaseManager.PurchaseState.PURCHASED, lastTransaction_iapId);
        }else if(payResult == -1){
            purchaseStateChange(PurchaseManager.PurchaseState.ERROR, lastTransaction_iapId);
        }else{
            purchaseStateChange(PurchaseManager.PurchaseState.CANCELED, lastTransaction_iapId);
        }
            }
        });
    }

    @Override
    public void onEvent(int type, Object params) {
        // The superclass handles the event first. On -6 the SDK is then told the main activity is
        // going away and the process is killed, so nothing runs after this case.
        super.onEvent(type, params);

        switch (type) {
            case -6:
                MiCommplatform.getInstance().onMainActivityDestory(activity);
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
        }
    }
}
