/*
 * Guards Mimo SDK initialisation with two static flags: isInited marks success and isInitOver
 * marks that no init is pending. A call made while an init is pending only logs. After a failure,
 * both flags allow a retry on the next call.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.content.Context;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.ixtenix.funnetworks.util.Log;

public class XiaomiInit {
	private static String TAG = "LIBADS_" + XiaomiInit.class.getName();
	public static boolean isInited = false;
	private static boolean isInitOver = true;

	public static void initXiaomi(Context context, String APP_ID) {
		// States: inited returns at once, idle starts init, and pending logs an error. Only the
		// SDK callbacks move the state out of pending.
		if (isInited) {
			Log.i(TAG, "Xiaomi SDK already inited, return");
		} else if (isInitOver) {
			isInitOver = false;
			Log.i(TAG, "XiaomiInit start init Xiaomi SDK, id: " + APP_ID);
			MimoSdk.init(context, APP_ID, "fake_app_key", "fake_app_token", new IMimoSdkListener() {
				@Override
				public void onSdkInitSuccess() {
					Log.d(TAG, "Xiaomi SDK inited succ");
					isInited = true;
					isInitOver = true;
				}

				@Override
				public void onSdkInitFailed() {
					Log.d(TAG, "Xiaomi SDK inited failed");
					isInited = false;
					isInitOver = true;
				}
			});
		} else {
			Log.e(TAG, "Xiaomi SDK is initting, plz wait");
		}
	}
}
