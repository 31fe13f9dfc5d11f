/*
 * Adapts a Mimo banner worker to the BannerAdapter contract. setup initialises the SDK once
 * through XiaomiInit and starts the banner event tracker. The first fetch only builds the worker
 * around a new FrameLayout and reports a load failure; later fetches call loadAndShow with
 * bannerId and report success at once. getView returns that FrameLayout, which the worker renders
 * into. SDK callbacks are forwarded to base-class hooks and BannerEvents.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.jinke.events.BannerEvents;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.xiaomi.ad.common.pojo.AdType;

public class XiaomiBannerAdapter extends
		BannerAdapter<XiaomiBannerAdapter.GridParams> {

	private final String TAG = "LIBADS_"
			+ XiaomiBannerAdapter.class.getName();
	/**
	 * Stays null until a fetch builds it. fetch and getView use it to tell whether a banner
	 * exists.
	 */
	private IAdWorker mBannerAd;
	private Context context;

	/**
	 * The container handed to the worker and returned by getView, so the ad appears wherever the
	 * caller attaches this view.
	 */
	private FrameLayout frameLayout;

	public XiaomiBannerAdapter(Context context, String name, O7AdType adType) {
		super(context, name, adType);
		this.context = context;
		Log.d(TAG, "construct miui Banner adapter");
	}

	@Override
	public View getView() {
		View bannerView = null;
		// The check is on the worker, not the frame. If getAdWorker throws, frameLayout is set but
		// the worker stays null, so null is returned.
		if (mBannerAd != null) {
			Log.d(TAG, "miui Banner getView return banner's view");
			bannerView = frameLayout;

		} else {
			Log.d(TAG, "miui Banner getView return null");
			// Asking for a view before a worker exists counts as a failed load for the base class.
			onAdBannerLoadFail();
		}

		return bannerView;
	}

	@Override
	public void setup(Activity activity) {
		super.setup(activity);
		Log.d(TAG, "Setup miui Banner AD provider");
		XiaomiInit.initXiaomi(activity, getChannelId());
		BannerEvents.Init("xiaomi");
	}

	@Override
	public void fetch(Activity activity) {

		try {
			Log.d(TAG, "Start fetch miui Banner");
			// For example, the first call builds the worker and reports a failure, and the second
			// calls loadAndShow and reports success. That success is reported right after the
			// request, before onAdPresent or onAdFailed arrive, so onAdFailed can still follow
			// with a failure.
			if (null == mBannerAd) {
				MiBannerInit(activity);
				onAdBannerLoadFail();
			} else {
				mBannerAd.loadAndShow(getPlacementId());
				onAdBannerLoadSuccess();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void show(Activity activity) {
		// Nothing is done here beyond logging; display happens through loadAndShow in fetch.
		Log.d(TAG, "Let's show miui Banner");

	}

	@Override
	public String getPlacementId() {
		return getGridParams().bannerId;
	}

	public String getChannelId() {
		return getGridParams().appId;
	}

	private void MiBannerInit(Activity activity) {
		try {
			frameLayout = new FrameLayout(activity);
			frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			mBannerAd = AdWorkerFactory.getAdWorker(activity, frameLayout,
					new MimoAdListener() {
						@Override
						public void onStimulateSuccess() {
							Log.d(TAG, "miui Banner onStimulateSuccess");
						}

						@Override
						public void onAdPresent() {
							Log.d(TAG, "miui Banner Banner Show");
							onAdBannerShow();
						}

						@Override
						public void onAdClick() {
							Log.d(TAG, "miui Banner onAdClick");
							onAdBannerClicked();

						}

						@Override
						public void onAdDismissed() {
							Log.e(TAG, "miui Banner onAdDismissed");
						}

						@Override
						public void onAdFailed(String message) {
							Log.d(TAG, "miui Banner onAdFailed :" + message);
							onAdBannerLoadFail();
						}

						@Override
						public void onAdLoaded(int size) {
							Log.d(TAG, "miui Banner onAdLoaded, size=" + size);
						}

					}, AdType.AD_BANNER);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void onAdBannerClicked() {
		super.onAdClicked();
		BannerEvents.Click();
	}

	@SuppressWarnings("unused")
	private void onAdBannerClose() {
		super.onAdClosed(false);

	}

	private void onAdBannerShow() {
		super.onAdShowSuccess();
		BannerEvents.ShowSuccessful();
	}

	private void onAdBannerLoadFail() {
		// Every failure maps to O7LoadStatus.OTHER; the SDK message is only logged.
		super.onAdLoadFailed(O7LoadStatus.OTHER);
	}

	private void onAdBannerLoadSuccess() {
		super.onAdLoadSuccess();
		BannerEvents.Request();
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public static class GridParams extends BaseAdapter.GridParams
			implements NonObfuscatable {
		public String appId;
		public String bannerId;

		@Override
		protected String getParams() {
			// The params string is built from bannerId.
			return "placement=" + bannerId;
		}
	}

}
