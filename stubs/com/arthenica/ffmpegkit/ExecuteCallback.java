// Stand-in for FFmpegKit's ExecuteCallback: called once the ffmpeg program run of a session has ended.
package com.arthenica.ffmpegkit;

public interface ExecuteCallback {
    void apply(Session session);
}
