// Stand-in for the Google Play Billing service (BillingClient: query purchases, launch a purchase;
// not served). The store's record of the products this user owns is kept in the SharedPreferences
// file "PlayBillingStandIn" (key OWNED: a string set); only the store writes it, so here only test
// code does. There is no Play Store to reach, so a purchase never completes: it answers not bought.
package billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class PlayBillingStandIn {

    public static final String STORE = "PlayBillingStandIn";
    public static final String OWNED = "owned_products";

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean bought);
    }

    private final Context context;

    public PlayBillingStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    public Set<String> getOwnedProducts() {
        return new HashSet<>(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getStringSet(OWNED, new HashSet<String>()));
    }

    // The answer comes later on the main thread, as the store's would: service unavailable, not bought.
    public void launchPurchase(final String productId, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Log.d(STORE, "purchase of " + productId + ": store not available, not bought");
                listener.onPurchaseFinished(productId, false);
            }
        });
    }
}
