// Stand-in for FFmpegKit: runs the ffmpeg program (Debian's package) in a background thread per session.
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    /** Starts ffmpeg with the given arguments and returns at once; the callback runs when it ends. */
    public static Session executeAsync(String[] arguments, ExecuteCallback callback) {
        Session session = new Session(arguments, callback);
        FFmpegKitConfig.running.put(session.getSessionId(), session);
        FFmpegKitConfig.lastSession = session;
        Thread thread = new Thread(session::run, "ffmpeg-session-" + session.getSessionId());
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    /** Stops a running session; it then ends with the cancel return code. */
    public static void cancel(long sessionId) {
        Session session = FFmpegKitConfig.running.get(sessionId);
        if (session != null) session.cancel();
    }
}
