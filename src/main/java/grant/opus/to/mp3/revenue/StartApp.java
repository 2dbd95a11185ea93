/*
 * Implements the ad handler with the StartApp SDK. initialize() does nothing when Revenue.showAds
 * is false. Otherwise it starts the SDK, records a consent value of false stamped with the current
 * time, disables the splash, puts a banner into the layout and preloads an interstitial. Banner
 * creation reads the Revenue set by setRevenue, so setRevenue must be called before initialize().
 * The lifecycle callbacks are empty, and both onShowInterstitial overloads only call
 * displayInterstitial.
 */
package grant.opus.to.mp3.revenue;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartApp implements Revenue.AdHandler {

    Activity context = null;
    LinearLayout adLayout = null;

    Revenue revenue = null;

    public StartApp(Activity context, LinearLayout adLayout) {

        this.context = context;
        this.adLayout = adLayout;

    }

    public Revenue.AdHandler initialize() {

        // Returns itself even when ads are off, so the caller still gets a usable handler; in that
        // case the banner and the interstitial are never created.
        if (!Revenue.showAds(context)) return this;

        StartAppSDK.init(context, Keys.START_APP_ID, false);
        // The consent flag passed here is false, and the timestamp is the moment initialize()
        // runs.
        StartAppSDK.setUserConsent(context,
                "pas",
                System.currentTimeMillis(),
                false);

        StartAppAd.disableSplash();

        createBannerAd();
        createInterstitialAds();

        return this;

    }

    public void setRevenue(Revenue revenue){

        this.revenue = revenue;

    }

    public void createBannerAd() {

        // Checks the Revenue flag first, then checks again whether ads are allowed at all.
        if (!revenue.getShowBannerAds()) return;

        if (!Revenue.showAds(context)) return;

        // Create the StartApp banner and load it into the ad layout
        Banner startAppBanner = new Banner(context, new BannerListener() {
            @Override
            public void onReceiveAd(View banner) {
                Log.d("StartApp", "banner - onReceiveAd");
            }

            @Override
            public void onFailedToReceiveAd(View banner) {
                Log.d("StartApp", "banner - onFailedToReceiveAd");
            }

            @Override
            public void onImpression(View banner) {
                Log.d("StartApp", "banner - onImpression");
            }

            @Override
            public void onClick(View banner) {
                Log.d("StartApp", "banner - onClick");
            }

        });

        // Clears the layout first so that repeated calls leave one banner; adLayout must be
        // non-null at this point.
        adLayout.removeAllViews();
        adLayout.addView(startAppBanner);
        startAppBanner.loadAd();

    }

    /**
     * Stays null until createInterstitialAds passes its showAds check.
     */
    private StartAppAd interstitialAd = null;

    public void createInterstitialAds() {

        boolean showAdMob = Revenue.showAds(context);
        AmazonInAppBillingActivity.showAd(context);

        if (!showAdMob) return;

        interstitialAd = new StartAppAd(context);

        interstitialAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                Log.d("StartApp", "interstitial - onReceiveAd");
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                Log.d("StartApp", "interstitial - onFailedToReceiveAd");
            }
        });

    }

    /**
     * showAds is checked again at display time, so a purchase made after the ad loaded stops it
     * from showing; interstitialAd was only created if ads were allowed when createInterstitialAds
     * ran.
     */
    public void displayInterstitial() {

        // Display an interstitial ad
        if (!Revenue.showAds(context)) return;

        interstitialAd.showAd();

    }

    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
    public void onBackPressed() { }
    /**
     * The isPlaying flag is ignored; both overloads behave the same.
     */
    public void onShowInterstitial(boolean isPlaying){

        displayInterstitial();

    }
    public void onShowInterstitial(){

        displayInterstitial();

    }

}
