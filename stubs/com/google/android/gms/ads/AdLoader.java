// Stand-in for com.google.android.gms.ads.AdLoader (Google Mobile Ads SDK, not served): there is no
// network, so loadAd() answers the ad listener that no ad could be loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final String adUnitId;
    private final AdListener adListener;

    private AdLoader(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.d("AdLoader", "native ad load " + adUnitId + ": no network, no ad available");
        if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(2, "Network error: no ad available"));
    }

    public static class Builder {

        private final String adUnitId;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        // The loaded-ad listener is never called: no ad ever arrives.
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, adListener);
        }
    }
}
