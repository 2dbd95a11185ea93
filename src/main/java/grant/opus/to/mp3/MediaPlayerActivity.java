package grant.opus.to.mp3;

/**
 * Media kinds the player options accept.
 */
public class MediaPlayerActivity {

    public enum MediaType {AUDIO}
}
