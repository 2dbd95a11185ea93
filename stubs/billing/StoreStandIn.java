// Stand-in for an app store's billing service (query owned products, launch a purchase; not served).
// The store's record of the products this user owns is kept in a SharedPreferences file named after
// the store (key OWNED: a string set); only the store writes it, so here only test code does. There
// is no store to reach, so a purchase never completes: it answers not bought.
package billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class StoreStandIn {

    public static final String OWNED = "owned_products";

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean bought);
    }

    private final Context context;
    private final String store;

    protected StoreStandIn(Context context, String store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public Set<String> getOwnedProducts() {
        return new HashSet<>(context.getSharedPreferences(store, Context.MODE_PRIVATE).getStringSet(OWNED, new HashSet<String>()));
    }

    // The answer comes later on the main thread, as the store's would: service unavailable, not bought.
    public void launchPurchase(final String productId, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Log.d(store, "purchase of " + productId + ": store not available, not bought");
                listener.onPurchaseFinished(productId, false);
            }
        });
    }
}
