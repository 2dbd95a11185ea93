// Stand-in for top.oply.opuslib.OpusRecorder (Opus recorder library, not served): the microphone is a
// device, so this records silence. It runs the ffmpeg program, which writes a real Ogg Opus file at
// real-time speed for as long as the recording lasts.
package top.oply.opuslib;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class OpusRecorder {
    private static OpusRecorder instance;
    private Process process;

    public static synchronized OpusRecorder getInstance() {
        if (instance == null) instance = new OpusRecorder();
        return instance;
    }

    /** path is the full output file path, extension included. */
    public void startRecording(String path) {
        stopRecording();
        File discard = new File("/dev/null");
        try {
            process = new ProcessBuilder("ffmpeg", "-y", "-nostats", "-loglevel", "error", "-re",
                    "-f", "lavfi", "-i", "anullsrc=r=48000:cl=mono", "-c:a", "libopus", "-f", "ogg", path)
                    .redirectOutput(discard).redirectError(discard).start();
        } catch (IOException e) {
            e.printStackTrace();
            process = null;
        }
    }

    /** Asks ffmpeg to quit ("q" on its stdin) so it finalizes the file; kills it if it does not. */
    public void stopRecording() {
        if (process == null) return;
        try {
            OutputStream in = process.getOutputStream();
            in.write('q');
            in.flush();
            in.close();
        } catch (IOException ignored) {
            // already exited
        }
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroy();
        } catch (InterruptedException e) {
            process.destroy();
        }
        process = null;
    }

    public void release() {
        stopRecording();
    }

    public boolean isWorking() {
        return process != null && process.isAlive();
    }
}
