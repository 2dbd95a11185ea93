// Stand-in for top.oply.opuslib.OpusPlayer (Opus player library, not served): the speaker is a device,
// so nothing is heard. play() reads the file's length from the ffmpeg program; the position then runs
// with wall-clock time while playing and stands still while paused.
package top.oply.opuslib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpusPlayer {
    private static OpusPlayer instance;
    private long duration;   // ms, 0 when nothing is loaded
    private long position;   // ms played before the current run
    private long runStart;   // wall-clock ms when the current run began, -1 while paused or stopped

    public static synchronized OpusPlayer getInstance() {
        if (instance == null) instance = new OpusPlayer();
        return instance;
    }

    public void play(String path) {
        duration = readDuration(path);
        position = 0;
        runStart = now();
    }

    public void pause() {
        if (runStart < 0) return;
        position += now() - runStart;
        runStart = -1;
    }

    public void resume() {
        if (runStart < 0 && duration > 0) runStart = now();
    }

    public void stop() {
        duration = 0;
        position = 0;
        runStart = -1;
    }

    public void release() {
        stop();
    }

    public boolean isWorking() {
        long at = position + (runStart < 0 ? 0 : now() - runStart);
        return at < duration;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** "Duration: HH:MM:SS.xx" from `ffmpeg -i path`, in ms; 0 if it cannot be read. */
    private static long readDuration(String path) {
        try {
            Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-i", path).redirectErrorStream(true).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            p.waitFor();
            Matcher m = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)").matcher(out.toString());
            if (!m.find()) return 0;
            return ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                    + Long.parseLong(m.group(4)) * 10;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
