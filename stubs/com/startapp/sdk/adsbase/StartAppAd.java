// Stand-in for com.startapp.sdk.adsbase.StartAppAd (StartApp interstitial, not served): there is no
// network, so a load answers that no ad is available and showAd() shows nothing.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        Log.d("StartAppAd", "splash disabled");
    }

    public void loadAd(AdEventListener listener) {
        Log.d("StartAppAd", "interstitial load: no network, no ad available");
        listener.onFailedToReceiveAd(new Ad());
    }

    // Nothing was loaded, so nothing is shown.
    public boolean showAd() {
        Log.d("StartAppAd", "interstitial asked for: no ad loaded, nothing shown");
        return false;
    }
}
