/*
 * Builds the set of ad adapters for the Mimo network and registers it. It starts from the adapters
 * O7Ads already returns for the context and adds a banner, an interstitial or a rewarded adapter
 * named "miad" for each format whose inherited flag is set. It then registers the whole set with
 * O7Ads and returns it.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiBannerAdapter;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiInterstitialAdapter;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiRewardAdapter;

import java.util.Set;

public class XiaomiAdProvider extends BaseProvider {
    
    private final String TAG = "LIBADS_" + XiaomiAdProvider.class.getName();

    @Override
    public Set<BaseAdapter> register(Context context) {
        Log.i(TAG, "Xiaomi AD provider start register adapter");
        // The returned set is changed in place, so any adapters already in it are passed to
        // registerProviders together with the ones added here.
        Set<BaseAdapter> adapters = O7Ads.getAdapters(context);
        if (hasBanner) {
            XiaomiBannerAdapter adapter = new XiaomiBannerAdapter(
                    context,
                    "miad",
                    O7AdType.BANNER);
            adapters.add(adapter);
        }
        if (hasInterstitial) {
            XiaomiInterstitialAdapter adapter = new XiaomiInterstitialAdapter(
                    context,
                    "miad",
                    O7AdType.INTERSTITIAL);
            adapters.add(adapter);
        }
        if (hasVideo) {
            XiaomiRewardAdapter adapter = new XiaomiRewardAdapter(
                    context,
                    "miad",
                    O7AdType.REWARDED);
            adapters.add(adapter);
        }
        O7Ads.registerProviders(adapters);
        Log.i(TAG, "Xiaomi AD provider all adapters registered");
        return adapters;
    }
}
