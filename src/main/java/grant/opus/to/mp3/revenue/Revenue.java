/*
 * Decides whether ads show and which store handles the ad-removal purchase, and forwards activity
 * lifecycle events to one ad handler. Every store decision uses the same test: Google Play
 * Services reporting SUCCESS selects the AdMobInAppBillingActivity path, and anything else selects
 * AmazonInAppBillingActivity. initialize() creates a StartApp handler on the stored layout, gives
 * it a reference back to this object, and keeps the handler it returns. The lifecycle and
 * interstitial methods call that handler, so initialize() or setAdHandler() must run before any of
 * them. Only the two-argument constructor clears the layout and starts the StartApp SDK with its
 * splash disabled.
 */
package grant.opus.to.mp3.revenue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import grant.opus.to.mp3.R;

public class Revenue {

    /**
     * Used for the Play Services check and as the base for the billing activity intents.
     */
    Activity context = null;
    LinearLayout adLayout = null;
    LinearLayout adSpace = null;

    /**
     * Starts as ADMOB, and initialize() sets ADMOB again; this class only stores and returns it.
     */
    AdAgent adAgent = AdAgent.ADMOB;
    AdHandler adHandler = null;

    /**
     * The StartApp handler created in initialize(); it is the same object that ends up in
     * adHandler.
     */
    StartApp adMob = null;

    /**
     * StartApp.createBannerAd reads this during initialize(), so it must be set before
     * initialize() to take effect.
     */
    boolean showBannerAds = true;
    /**
     * This class only stores and returns this flag.
     */
    boolean initializeAdMobSDK = true;

    public Revenue(Activity context) {

        this.context = context;

    }

    /**
     * adLayout may be null here; StartApp.createBannerAd adds views to it, so a null layout is
     * only usable when no banner is created.
     */
    public Revenue(Activity context, LinearLayout adLayout) {

        this.context = context;
        this.adLayout = adLayout;

        if (adLayout != null) adLayout.removeAllViews();

        StartAppSDK.init(context, Keys.START_APP_ID, false);
        StartAppAd.disableSplash();

    }

    public void setAdSpace(LinearLayout adSpace) {
        this.adSpace = adSpace;
    }

    public LinearLayout getAdSpace() {
        return adSpace;
    }

    public void showBannerAds(boolean showAds) {
        this.showBannerAds = showAds;
    }

    public boolean getShowBannerAds() {

        return showBannerAds;

    }

    public void initializeAdMobSDK(boolean initializeAdMobSDK) {
        this.initializeAdMobSDK = initializeAdMobSDK;
    }

    public boolean getShouldInitializeAdMobSDK() {

        return initializeAdMobSDK;

    }

    /**
     * setRevenue must come before initialize() because createBannerAd calls
     * revenue.getShowBannerAds(); with the order reversed, revenue would still be null.
     */
    public void initialize() {

        // AdMob Setup

        this.adMob = new StartApp(context, adLayout);

        adMob.setRevenue(this);
        // StartApp.initialize returns itself even when ads are off, so adHandler is non-null after
        // this call.
        adHandler = adMob.initialize();
        adAgent = AdAgent.ADMOB;

    }

    public void setAdHandler(AdHandler adHandler) {
        this.adHandler = adHandler;
    }

    public AdHandler getAdHandler() {
        return adHandler;
    }

    public void setAdAgent(AdAgent adAgent) {
        this.adAgent = adAgent;
    }

    public AdAgent getAdAgent() {
        return adAgent;
    }

    /**
     * The item stays visible unless the chosen store's showAd returns false, which means the
     * purchase is already recorded.
     */
    public static void manageMenuList(Context context, Menu menu) {

        // Hide the "Remove Ads" menu item if the user has already purchased ad removal

        if (Revenue.isGooglePlayServicesAvailable(context)) {
            if (!AdMobInAppBillingActivity.showAd(context)) {
                menu.findItem(R.id.remove_ads).setVisible(false);
            }
        } else {
            if (!AmazonInAppBillingActivity.showAd(context)) {
                menu.findItem(R.id.remove_ads).setVisible(false);
            }
        }
    }

    public void manageMenuList(Menu menu) {

        // Hide the "Remove Ads" menu item if the user has already purchased ad removal

        if (Revenue.isGooglePlayServicesAvailable(context)) {
            if (!AdMobInAppBillingActivity.showAd(context)) {
                menu.findItem(R.id.remove_ads).setVisible(false);
            }
        } else {
            if (!AmazonInAppBillingActivity.showAd(context)) {
                menu.findItem(R.id.remove_ads).setVisible(false);
            }
        }
    }

    /**
     * Returns false only when the store chosen by isGooglePlayServicesAvailable reports that ads
     * should not show; otherwise returns true.
     */
    public static boolean showAds(Context context){

        if (Revenue.isGooglePlayServicesAvailable(context)) {
            if (!AdMobInAppBillingActivity.showAd(context)) {
                return false;
            }
        } else {
            if (!AmazonInAppBillingActivity.showAd(context)) {
                return false;
            }
        }

        return true;

    }

    /**
     * Opens the billing activity of the chosen store; that activity handles the purchase itself.
     */
    public void removeAds() {

        // Start the billing activity to process payment if necessary
        if (Revenue.isGooglePlayServicesAvailable(context)) {
            context.startActivity(new Intent(context, AdMobInAppBillingActivity.class));
        } else {
            context.startActivity(new Intent(context, AmazonInAppBillingActivity.class));
        }

    }

    public static void removeAds(Context context) {

        // Start the billing activity to process payment if necessary
        if (Revenue.isGooglePlayServicesAvailable(context)) {
            context.startActivity(new Intent(context, AdMobInAppBillingActivity.class));
        } else {
            context.startActivity(new Intent(context, AmazonInAppBillingActivity.class));
        }

    }

    /**
     * Any status other than SUCCESS, such as missing, disabled or needing an update, counts as
     * unavailable and sends callers to the Amazon path.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Each lifecycle method forwards to adHandler and throws NullPointerException if it has not
     * been set yet.
     */
    public void onStart(){
        adHandler.onStart();
    }

    public void onResume(){
        adHandler.onResume();
    }

    public void onPause(){
        adHandler.onPause();
    }

    public void onStop(){
        adHandler.onStop();
    }

    public void onDestroy() {
        adHandler.onDestroy();
    }

    public void onBackPressed() {
        adHandler.onBackPressed();
    }

    public void onShowInterstitial(){
        adHandler.onShowInterstitial();
    }

    public void onShowInterstitial(boolean isPlaying){
        adHandler.onShowInterstitial(isPlaying);
    }

    public enum AdAgent {

        ADMOB,
        AMAZON

    }

    /**
     * The boolean passed to onShowInterstitial is named isPlaying in Revenue and StartApp.
     */
    public interface AdHandler {

        void onStart();
        void onResume();
        void onPause();
        void onStop();
        void onDestroy();
        void onBackPressed();
        void onShowInterstitial();
        void onShowInterstitial(boolean stopInterstitialIfShowing);

    }

}
