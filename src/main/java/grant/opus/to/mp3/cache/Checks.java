/*
 * One shared instance carries a public flag that callers set and read directly; nothing here
 * resets it.
 */
package grant.opus.to.mp3.cache;

/**
 * One-shot flags passed between activities.
 */
public class Checks {

    private static final Checks INSTANCE = new Checks();

    public boolean openConversions = false;

    public static Checks instance() {
        return INSTANCE;
    }
}
