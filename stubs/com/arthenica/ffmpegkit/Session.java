// Stand-in for FFmpegKit's Session: one run of the ffmpeg program, with its logs, statistics and
// return code.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Session {
    private static final AtomicLong ids = new AtomicLong(1);

    private final long sessionId = ids.getAndIncrement();
    private final String[] arguments;
    private final ExecuteCallback callback;
    private volatile ReturnCode returnCode;
    private final Object callbackLock = new Object();
    private Process process;
    private volatile boolean cancelled;

    Session(String[] arguments, ExecuteCallback callback) {
        this.arguments = arguments;
        this.callback = callback;
    }

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }

    void run() {
        // Unlike FFmpegKit, which runs ffmpeg inside the app through its native library, this stub
        // starts a separate ffmpeg program and adds -progress pipe:1 -nostats so that it can build
        // the statistics from stdout itself.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-progress", "pipe:1", "-nostats"));
        Map<File, FFmpegKitConfig.SafParameter> temps = new HashMap<>();
        int code;
        try {
            for (String argument : arguments) {
                FFmpegKitConfig.SafParameter saf = FFmpegKitConfig.safParameters.remove(argument);
                if (saf == null) {
                    command.add(argument);
                    continue;
                }
                String suffix = argument.contains(".") ? argument.substring(argument.indexOf('.')) : null;
                // This stub swaps each SAF token for a temporary copy in the cache directory,
                // where FFmpegKit passes a file descriptor instead. Write targets get the copy
                // only after a successful, uncancelled run, so a failed run leaves the document
                // untouched.
                File temp = File.createTempFile("saf", suffix, saf.context.getCacheDir());
                temps.put(temp, saf);
                if (!saf.write) {
                    try (InputStream in = saf.context.getContentResolver().openInputStream(saf.uri)) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                command.add(temp.getAbsolutePath());
            }
            Process started;
            synchronized (this) {
                if (cancelled) throw new InterruptedException("cancelled");
                process = started = new ProcessBuilder(command).start();
            }
            Thread logs = new Thread(() -> readLogs(started.getErrorStream()));
            logs.start();
            readStatistics(started.getInputStream());
            logs.join();
            code = started.waitFor();
            if (code == ReturnCode.SUCCESS && !cancelled) {
                for (Map.Entry<File, FFmpegKitConfig.SafParameter> e : temps.entrySet()) {
                    if (!e.getValue().write) continue;
                    try (OutputStream out = e.getValue().context.getContentResolver().openOutputStream(e.getValue().uri)) {
                        Files.copy(e.getKey().toPath(), out);
                    }
                }
            }
        } catch (Exception e) {
            log(e + "\n");
            code = 1;
        }
        for (File temp : temps.keySet()) temp.delete();
        returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : code);
        FFmpegKitConfig.running.remove(sessionId);
        FFmpegKitConfig.lastCompletedSession = this;
        if (callback != null) callback.apply(this);
    }

    /** Each stderr line is one message, except that "Duration: 00:00:02.01, start: ..." comes in
     *  three pieces ("  Duration: ", the time, the rest), as ffmpeg logs it. */
    private void readLogs(InputStream stream) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int d = line.indexOf("Duration: ");
                int comma = line.indexOf(',', d);
                if (d >= 0 && comma > d) {
                    log(line.substring(0, d + 10));
                    log(line.substring(d + 10, comma));
                    log(line.substring(comma) + "\n");
                } else {
                    log(line + "\n");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Reads -progress key=value lines; each "progress=" line closes one report. */
    private void readStatistics(InputStream stream) throws Exception {
        long size = 0, time = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("total_size=")) size = number(line, size);
                else if (line.startsWith("out_time_us=")) time = number(line, time * 1000) / 1000;
                else if (line.startsWith("progress=")) statistics(new Statistics(time, size));
            }
        }
    }

    private static long number(String line, long fallback) {
        try {
            return Long.parseLong(line.substring(line.indexOf('=') + 1).trim());
        } catch (NumberFormatException e) {
            return fallback; // "N/A" before the first packet
        }
    }

    // Logs and statistics come from two readers; one lock keeps their callbacks apart.
    private void log(String message) {
        LogCallback callback = FFmpegKitConfig.logCallback;
        synchronized (callbackLock) {
            if (callback != null) callback.apply(new Log(message));
        }
    }

    private void statistics(Statistics statistics) {
        StatisticsCallback callback = FFmpegKitConfig.statisticsCallback;
        synchronized (callbackLock) {
            if (callback != null) callback.apply(statistics);
        }
    }
}
