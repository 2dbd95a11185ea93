package grant.opus.to.mp3.revenue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import billing.StoreStandIn;
import grant.opus.to.mp3.utility.PreferenceUtility;

/**
 * Buys ad removal (Keys.IN_APP_PRODUCT_KEY) from one store, or records it when the store says it is
 * already owned. No layout: it finishes as soon as the store answers.
 */
abstract class InAppBillingActivity extends Activity {

    abstract StoreStandIn store();

    /** The preference that records this store's purchase. */
    abstract String purchaseKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StoreStandIn store = store();
        if (store.getOwnedProducts().contains(Keys.IN_APP_PRODUCT_KEY)) {
            PreferenceUtility.saveIntegerPreference(this, purchaseKey(), 1);
            finish();
            return;
        }

        store.launchPurchase(Keys.IN_APP_PRODUCT_KEY, new StoreStandIn.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean bought) {
                // Not bought (cancelled, store unavailable): the store shows its own message.
                if (bought)
                    PreferenceUtility.saveIntegerPreference(InAppBillingActivity.this, purchaseKey(), 1);
                finish();
            }
        });
    }

    // Ads show until the purchase is recorded.
    static boolean showAd(Context context, String purchaseKey) {
        return PreferenceUtility.getIntegerPreference(context, purchaseKey, 0) != 1;
    }
}
