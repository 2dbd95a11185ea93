// Stand-in for FFmpegKit's FFmpegKitConfig: global callbacks, session history and SAF parameters
// for sessions that run the ffmpeg program.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FFmpegKitConfig {
    static volatile LogCallback logCallback;
    static volatile StatisticsCallback statisticsCallback;
    static volatile Session lastSession;
    static volatile Session lastCompletedSession;
    static final Map<Long, Session> running = new ConcurrentHashMap<>();
    static final Map<String, SafParameter> safParameters = new ConcurrentHashMap<>();
    private static final AtomicInteger safIds = new AtomicInteger();

    /** A content URI that a session reads from or writes to through a temporary file. */
    static class SafParameter {
        final Context context;
        final Uri uri;
        final boolean write;

        SafParameter(Context context, Uri uri, boolean write) {
            this.context = context;
            this.uri = uri;
            this.write = write;
        }
    }

    /** Used by every later session. */
    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static Session getLastSession() {
        return lastSession;
    }

    public static Session getLastCompletedSession() {
        return lastCompletedSession;
    }

    /** Returns a token like "saf:3.opus" that a session swaps for a temporary copy of the content. */
    public static String getSafParameterForRead(Context context, Uri uri) {
        return safParameter(context, uri, false);
    }

    /** Returns a token like "saf:4.mp3"; a successful session copies its output into the uri. */
    public static String getSafParameterForWrite(Context context, Uri uri) {
        return safParameter(context, uri, true);
    }

    private static String safParameter(Context context, Uri uri, boolean write) {
        // ffmpeg picks the output format from the extension, so the token keeps the document's.
        String name = DocumentFile.fromSingleUri(context, uri).getName();
        String extension = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        String token = "saf:" + safIds.incrementAndGet() + extension;
        safParameters.put(token, new SafParameter(context, uri, write));
        return token;
    }
}
