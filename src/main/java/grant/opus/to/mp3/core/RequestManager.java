/*
 * Every operation reads the whole queue from StorageManager, changes the list in memory and writes
 * all of it back. Requests leave in the order they were added. Each entry is stored as an object
 * whose type, src and ext keys hold the enum names and the source string. The read and the rewrite
 * happen inside one synchronized method, so two threads cannot interleave them and lose an update.
 */
package grant.opus.to.mp3.core;

import android.content.Context;

import grant.opus.to.mp3.utility.ServiceUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The pending request queue, kept as one JSON string through StorageManager so it survives a restart.
 * Synchronized because RequestService takes requests from FFmpegKit's thread.
 */
public class RequestManager {
    private static final String USER_REQUESTS = "USER_REQUESTS";

    public static synchronized ArrayList<RequestInfo> getUserRequests(Context context) {
        ArrayList<RequestInfo> requests = new ArrayList<>();
        try {
            // When nothing is stored yet, the default "[]" parses to an empty queue.
            JSONArray array = new JSONArray(StorageManager.getRequest(context, USER_REQUESTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                requests.add(new RequestInfo(RequestInfo.TYPE.valueOf(o.getString("type")), o.getString("src"),
                        RequestInfo.EXTENSION.valueOf(o.getString("ext"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requests;
    }

    /**
     * Not synchronized itself; every caller is one of the synchronized methods, which already hold
     * the class lock.
     */
    private static void saveRequests(Context context, ArrayList<RequestInfo> requests) {
        JSONArray array = new JSONArray();
        try {
            for (RequestInfo r : requests) {
                array.put(new JSONObject().put("type", r.REQUEST_TYPE.name()).put("src", r.SRC_FILE_PATH).put("ext", r.EXTENSION_TYPE.name()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StorageManager.saveRequest(context, USER_REQUESTS, array.toString());
    }

    public static synchronized void addRequest(Context context, RequestInfo request) {
        ArrayList<RequestInfo> requests = getUserRequests(context);
        requests.add(request);
        saveRequests(context, requests);
    }

    /**
     * Removes and returns the oldest request, or null when the queue is empty.
     */
    public static synchronized RequestInfo getNextRequest(Context context) {
        ArrayList<RequestInfo> requests = getUserRequests(context);
        if (requests.isEmpty()) return null;
        // Index 0 is the earliest request, because addRequest appends.
        RequestInfo next = requests.remove(0);
        saveRequests(context, requests);
        return next;
    }

    /**
     * Removes the first request with the same type and source.
     */
    public static synchronized void deleteRequest(Context context, RequestInfo request) {
        ArrayList<RequestInfo> requests = getUserRequests(context);
        for (int i = 0; i < requests.size(); i++) {
            RequestInfo r = requests.get(i);
            // The extension takes no part in the match, and only the first of several equal
            // requests is removed.
            if (r.REQUEST_TYPE == request.REQUEST_TYPE && r.SRC_FILE_PATH.equals(request.SRC_FILE_PATH)) {
                requests.remove(i);
                break;
            }
        }
        saveRequests(context, requests);
    }

    public static synchronized void clearRequests(Context context) {
        saveRequests(context, new ArrayList<RequestInfo>());
    }

    /**
     * Starts RequestService unless it already runs; a running service takes new requests itself.
     */
    public static void startRequest(Context context) {
        if (!ServiceUtility.isServiceRunning(context, RequestService.class)) {
            ServiceUtility.startService(context, RequestService.class);
        }
    }
}
