package grant.opus.to.mp3.cache;

import grant.opus.to.mp3.HomeActivity;

/**
 * Holds the running HomeActivity for the fragments, adapters and utilities that reach it statically.
 */
public class HomeActivityContext {

    private static final HomeActivityContext INSTANCE = new HomeActivityContext();

    public HomeActivity activity = null;

    public static HomeActivityContext instance() {
        return INSTANCE;
    }
}
