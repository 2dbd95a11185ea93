// Stand-in for FFmpegKit's Statistics: one -progress report of the ffmpeg program.
package com.arthenica.ffmpegkit;

public class Statistics {
    private final long time;
    private final long size;

    Statistics(long time, long size) {
        this.time = time;
        this.size = size;
    }

    /** Output bytes written so far. */
    public long getSize() {
        return size;
    }

    /** Output time reached so far, in milliseconds. */
    public long getTime() {
        return time;
    }
}
