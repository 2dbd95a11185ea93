// Stand-in for FFmpegKit's StatisticsCallback: receives the ffmpeg program's -progress reports.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
