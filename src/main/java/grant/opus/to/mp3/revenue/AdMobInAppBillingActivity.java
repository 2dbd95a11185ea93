package grant.opus.to.mp3.revenue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import billing.PlayBillingStandIn;
import grant.opus.to.mp3.utility.PreferenceUtility;

/**
 * Buys ad removal (Keys.IN_APP_PRODUCT_KEY) from Google Play, or records it when Play says it is
 * already owned. No layout: it finishes as soon as the store answers.
 */
public class AdMobInAppBillingActivity extends Activity {

    static final String PURCHASE_KEY = "REMOVE_ADS_PLAY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PlayBillingStandIn store = new PlayBillingStandIn(this);
        if (store.getOwnedProducts().contains(Keys.IN_APP_PRODUCT_KEY)) {
            PreferenceUtility.saveIntegerPreference(this, PURCHASE_KEY, 1);
            finish();
            return;
        }

        store.launchPurchase(Keys.IN_APP_PRODUCT_KEY, new PlayBillingStandIn.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean bought) {
                // Not bought (cancelled, store unavailable): the store shows its own message.
                if (bought)
                    PreferenceUtility.saveIntegerPreference(AdMobInAppBillingActivity.this, PURCHASE_KEY, 1);
                finish();
            }
        });
    }

    // Ads show until the purchase is recorded.
    public static boolean showAd(Context context) {
        return PreferenceUtility.getIntegerPreference(context, PURCHASE_KEY, 0) != 1;
    }
}
