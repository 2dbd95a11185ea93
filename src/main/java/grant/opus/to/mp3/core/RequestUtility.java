/*
 * Static helpers that turn duration strings into milliseconds and back, and that format byte
 * counts as KB or MB text for display.
 */
package grant.opus.to.mp3.core;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RequestUtility {

    /**
     * The value is parsed in GMT, so the epoch millis equal the duration. The two digits after
     * the dot are hundredths: "00:01:30.50" gives 90500. Any parse error returns 0.
     */
    public static long convertTimeToMillisecond(String time) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Adding "0" turns the two hundredths digits into the three digits that SSS expects,
            // so ".50" becomes ".500".
            Date timeInDate = dateFormat.parse(time + "0");
            return timeInDate.getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Hours are not wrapped at 24, so 90000000 ms prints "25:00:00". 3723000 ms prints "01:02:03".
     */
    public static String millisecondToTime(long millisecond) {
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisecond),
                TimeUnit.MILLISECONDS.toMinutes(millisecond) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millisecond) % TimeUnit.MINUTES.toSeconds(1));
    }

    public static String millisecondToTimeWithHundredths(long millis) {
        // The last field is hundredths of a second, so 1500 ms prints "00:00:01.50".
        return String.format("%02d:%02d:%02d.%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1), millis % TimeUnit.SECONDS.toMillis(1) / 10);
    }

    /**
     * Returns "" for zero or negative sizes. KB is floored by integer division, so 5000 B gives
     * "4KB".
     */
    public static String getSize(long fileSizeInB) {
        String size = "";
        if (fileSizeInB > 0) {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            long fileSizeInKb = fileSizeInB / 1024;

            // Example: 1572864 B is 1536 KB, which is at least 1024, so 1536 / 1024.0 prints
            // "1.5MB".
            if (fileSizeInKb >= 1024) {
                double fileSizeInMb = fileSizeInKb / 1024.0;
                size = df.format(fileSizeInMb) + "MB";
            } else {
                size = df.format(fileSizeInKb) + "KB";
            }
        }
        return size;
    }
}
