/*
 * Checks when the app shows StartApp ads and how the remove-ads purchase changes that, under
 * Robolectric. setUp calls TestHost.boot and clears ShadowLog, because interstitial requests are
 * counted from "StartAppAd" log lines and older lines would inflate the count. home builds
 * HomeActivity and drains the main looper. removeAds opens the billing activity from the toolbar
 * menu and runs it; that activity answers from the store's SharedPreferences record. The last test
 * writes that record first, so the product counts as owned.
 */
package grant.opus.to.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.startapp.sdk.ads.banner.Banner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;

import billing.AmazonIapStandIn;
import grant.opus.to.mp3.revenue.AmazonInAppBillingActivity;
import grant.opus.to.mp3.revenue.Keys;
import grant.opus.to.mp3.revenue.Revenue;
import grant.opus.to.mp3.utility.MenuOptions;

/** Ads (StartApp banner and interstitial, the player's native ad) and the remove-ads purchase. */
@RunWith(RobolectricTestRunner.class)
public class RevenueTest {

    @Before
    public void setUp() {
        TestHost.boot();
        ShadowLog.clear();
    }

    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drains the looper so that posted ad loading and menu setup have run before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static Menu menu(HomeActivity home) {
        // The items are read from the toolbar's menu, not from an options menu.
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    private static long interstitialsAsked() {
        // Each request for an interstitial logs one line with this prefix, so the count equals the
        // number of requests.
        return ShadowLog.getLogsForTag("StartAppAd").stream().filter(l -> l.msg.startsWith("interstitial asked for")).count();
    }

    // Taps "remove ads" and runs the billing activity it starts (Amazon: Play services are missing here).
    private AmazonInAppBillingActivity removeAds(HomeActivity home) {
        // Returns true only if the menu handled the remove-ads item.
        assertTrue(menu(home).performIdentifierAction(R.id.remove_ads, 0));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AmazonInAppBillingActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the billing activity
        // is built here from the recorded intent.
        AmazonInAppBillingActivity billing = Robolectric.buildActivity(AmazonInAppBillingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return billing;
    }

    @Test
    public void homeLoadsBannerAndAsksForInterstitialOnFirstConversionsVisit() {
        HomeActivity home = home();
        LinearLayout adLayout = home.findViewById(R.id.ad_layout);
        assertEquals(1, adLayout.getChildCount());
        assertTrue(adLayout.getChildAt(0) instanceof Banner);
        // No ad is delivered during the test, so the banner logs a failed load, yet it stays in
        // the layout.
        assertTrue(ShadowLog.getLogsForTag("StartApp").stream().anyMatch(l -> l.msg.equals("banner - onFailedToReceiveAd")));
        assertEquals(0, interstitialsAsked());

        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to page 2 triggers exactly one interstitial request.
        assertEquals(1, interstitialsAsked());
        // Only the first visit asks.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, interstitialsAsked());
    }

    @Test
    public void closingFilePickerAsksForInterstitial() {
        // An empty file list is enough to open the picker.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class)
                .putStringArrayListExtra(FilePickerActivity.FILES, new ArrayList<String>());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        assertTrue(((LinearLayout) picker.findViewById(R.id.ad_layout)).getChildAt(0) instanceof Banner);
        // Tapping Up finishes the picker, and this is the point where it asks for an interstitial.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        assertEquals(1, interstitialsAsked());
    }

    // Plays a file from the home screen and returns the player dialog.
    private static Dialog play(HomeActivity home) {
        MenuOptions.playMediaFile(home, "content://media/external/audio/media/1", MediaPlayerActivity.MediaType.AUDIO);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void playerNativeAdFailsAndMrecShows() {
        Dialog player = play(home());
        assertEquals(View.VISIBLE, player.findViewById(R.id.mrec).getVisibility());
        // The native template stays hidden after its ad fails, and the MREC takes its place.
        assertEquals(View.GONE, player.findViewById(R.id.my_template).getVisibility());
    }

    @Test
    public void removeAdsComesBackUnpaid() {
        HomeActivity home = home();
        assertTrue(menu(home).findItem(R.id.remove_ads).isVisible());
        AmazonInAppBillingActivity billing = removeAds(home);
        assertTrue(billing.isFinishing());
        // The store answers later on the main thread with "not bought", so the billing activity
        // finishes and ads stay on.
        assertTrue(ShadowLog.getLogsForTag(AmazonIapStandIn.STORE).stream().anyMatch(l -> l.msg.contains("not bought")));
        assertTrue(Revenue.showAds(home));
        // Rebuilding the menu shows that the unpaid result does not hide the item.
        home.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(home).findItem(R.id.remove_ads).isVisible());
    }

    @Test
    public void ownedPurchaseRemovesMenuItemBannerAndPlayerAd() {
        // Only the store writes its record; here the test plays the store.
        Context app = RuntimeEnvironment.getApplication();
        // Writes the OWNED string set holding the product key into the store's preferences file;
        // commit makes the write land before the activity reads it.
        app.getSharedPreferences(AmazonIapStandIn.STORE, Context.MODE_PRIVATE).edit()
                .putStringSet(AmazonIapStandIn.OWNED, Collections.singleton(Keys.IN_APP_PRODUCT_KEY)).commit();
        HomeActivity home = home();
        assertTrue(removeAds(home).isFinishing());
        assertFalse(Revenue.showAds(home));

        // A second boot resets the app singletons, while the SharedPreferences record of ownership
        // survives.
        TestHost.boot();
        HomeActivity again = home();
        assertEquals(0, ((LinearLayout) again.findViewById(R.id.ad_layout)).getChildCount());
        assertFalse(menu(again).findItem(R.id.remove_ads).isVisible());
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, interstitialsAsked());
        // With ads off, the player dialog hides the MREC as well.
        assertEquals(View.GONE, play(again).findViewById(R.id.mrec).getVisibility());
    }
}
