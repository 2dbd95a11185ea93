// Stand-in for com.startapp.sdk.adsbase.StartAppSDK (StartApp ad SDK, not served): logs the app id
// and the consent the app gives; there is no network, so nothing is sent anywhere.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
        Log.d("StartAppSDK", "init " + appId);
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        Log.d("StartAppSDK", "consent " + consentType + "=" + enabled + " at " + timestamp);
    }
}
