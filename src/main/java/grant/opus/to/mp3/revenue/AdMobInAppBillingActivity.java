/*
 * Play store variant of the ad-removal purchase: it gives InAppBillingActivity its store object
 * and its own preference key, and showAd checks only that key.
 */
package grant.opus.to.mp3.revenue;

import android.content.Context;

import billing.PlayBillingStandIn;
import billing.StoreStandIn;

/**
 * Buys ad removal from Google Play.
 */
public class AdMobInAppBillingActivity extends InAppBillingActivity {

    static final String PURCHASE_KEY = "REMOVE_ADS_PLAY";

    @Override
    StoreStandIn store() {
        return new PlayBillingStandIn(this);
    }

    @Override
    String purchaseKey() {
        return PURCHASE_KEY;
    }

    public static boolean showAd(Context context) {
        return showAd(context, PURCHASE_KEY);
    }
}
