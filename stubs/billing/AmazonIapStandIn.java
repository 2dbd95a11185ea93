// Stand-in for the Amazon In-App Purchasing service (PurchasingService; not served): a StoreStandIn whose
// record of owned products is the SharedPreferences file "AmazonIapStandIn".
package billing;

import android.content.Context;

public class AmazonIapStandIn extends StoreStandIn {

    public static final String STORE = "AmazonIapStandIn";

    public AmazonIapStandIn(Context context) {
        super(context, STORE);
    }
}
