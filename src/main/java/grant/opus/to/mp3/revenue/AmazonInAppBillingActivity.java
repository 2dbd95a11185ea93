/*
 * Amazon Appstore variant of the ad-removal purchase: it gives InAppBillingActivity its store
 * object and its own preference key, and showAd checks only that key.
 */
package grant.opus.to.mp3.revenue;

import android.content.Context;

import billing.AmazonIapStandIn;
import billing.StoreStandIn;

/**
 * Buys ad removal from the Amazon Appstore.
 */
public class AmazonInAppBillingActivity extends InAppBillingActivity {

    static final String PURCHASE_KEY = "REMOVE_ADS_AMAZON";

    @Override
    StoreStandIn store() {
        return new AmazonIapStandIn(this);
    }

    @Override
    String purchaseKey() {
        return PURCHASE_KEY;
    }

    public static boolean showAd(Context context) {
        return showAd(context, PURCHASE_KEY);
    }
}
