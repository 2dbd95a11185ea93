/*
 * Formats a count of seconds as zero-padded hours, minutes and seconds.
 */
package grant.opus.to.mp3.utility;

public class Utility {

    /**
     * 3725 gives "01:02:05".
     */
    public static String formatSeconds(int seconds) {
        // Hours do not wrap at 24, so 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
