// Stand-in for the Google Play Billing service (BillingClient; not served): a StoreStandIn whose record
// of owned products is the SharedPreferences file "PlayBillingStandIn".
package billing;

import android.content.Context;

public class PlayBillingStandIn extends StoreStandIn {

    public static final String STORE = "PlayBillingStandIn";

    public PlayBillingStandIn(Context context) {
        super(context, STORE);
    }
}
