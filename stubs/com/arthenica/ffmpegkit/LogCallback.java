// Stand-in for FFmpegKit's LogCallback: receives the ffmpeg program's stderr output.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
