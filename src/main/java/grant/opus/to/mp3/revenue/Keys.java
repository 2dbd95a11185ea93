package grant.opus.to.mp3.revenue;

/**
 * Identifiers for the Google Play and Amazon billing paths and for the AdMob, StartApp and Amazon
 * ad networks.
 */
public class Keys {

    /**
     * Never assigned here, so it reads false until something sets it.
     */
    public static boolean DEBUG;

    // Google Play developer ID
    public static String PLAY_ID = "YOUR_PLAY_DEVELOPER_ID";

    // The In-App Product key for Google Play
    public static String IN_APP_PRODUCT_KEY = "remove_ads.2016";

    // The RSA Public Key for Google Play
    public static String PLAY_LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";

    /* Ad Keys */

    // Main AdMob app ID
    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    /**
     * The ad unit IDs below are final, unlike the Play values above, so they cannot be reassigned
     * at runtime.
     */
    public static final String ADMOB_BANNER_AD_ID = "YOUR_ADMOB_BANNER_AD_ID";

    public static final String ADMOB_FULLSCREEN_AD_ID = "YOUR_ADMOB_FULLSCREEN_AD_ID";

    public static final String ADMOB_NATIVE_AD_ID = "YOUR_ADMOB_NATIVE_AD_ID";

    /**
     * Both Revenue and StartApp pass this ID to StartAppSDK.init.
     */
    public static final String START_APP_ID = "YOUR_START_APP_ID";

    public static final String AMAZON_APP_ID = "YOUR_AMAZON_APP_ID";

    public static final String AMAZON_BANNER_AD_ID = "YOUR_AMAZON_BANNER_AD_ID";

    public static final String AMAZON_FULLSCREEN_AD_ID = "YOUR_AMAZON_FULLSCREEN_AD_ID";

}
