/*
 * Runs queued audio requests one at a time through FFmpegKit as a foreground service, and reports
 * each one through a notification and an app-wide broadcast. onStartCommand starts the service in
 * the foreground and calls handleRequest(). That method takes the next RequestInfo from
 * RequestManager, builds its command, installs log and statistics callbacks and starts the command
 * asynchronously. Those callbacks and the execute callback write the shared uppercase fields and
 * call broadcast(). For a terminal status, broadcast() records or deletes the output and then
 * calls handleRequest() again. The loop ends when the queue is empty. A cancel broadcast reaches
 * the running session through EXECUTION_ID.
 */
package grant.opus.to.mp3.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import grant.opus.to.mp3.HomeActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.db.MediaDB;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.model.Media;
import grant.opus.to.mp3.utility.DeviceInfo;

import java.io.File;

public class RequestService extends Service {
    public static final String SERVICE_TAG = "mobile-ffmpeg";
    public static final String REQUEST_BROADCAST = "opus.request.broadcast";
    public static final String BROADCAST_STATUS = "OPUS_WORKING";
    public static final String BROADCAST_FILE_NAME = "OPUS_BROADCAST_FILE_NAME";
    public static final String BROADCAST_CURRENT_DURATION = "OPUS_BROADCAST_DURATION";
    public static final String BROADCAST_SIZE = "OPUS_BROADCAST_SIZE";
    public static final String BROADCAST_PROGRESS = "OPUS_BROADCAST_PROGRESS";
    public static final String BROADCAST_REQUEST_TYPE = "OPUS_BROADCAST_REQUEST_TYPE";
    public static final String BROADCAST_EXECUTION_ID = "OPUS_BROADCAST_EXECUTION_ID";
    public static final String BROADCAST_CANCEL_CONVERSION = "OPUS_BROADCAST_CANCEL_CONVERSION";
    public static final String CHANNEL_ID = "RequestServiceChannel";
    public static final int NOTIFICATION_ID = 1;

    public enum STATUS {WORKING, FAILED, CANCELLED, FINISHED, UPDATE_LIST, END}

    /**
     * broadcast() branches on this value. Only WORKING updates the notification, and FINISHED,
     * CANCELLED and FAILED also advance the queue.
     */
    STATUS REQUEST_STATUS = STATUS.WORKING;
    private String SRC_FILE_PATH = "";
    private String DESTINATION_FILE_PATH = "";
    private String FILE_NAME = "";
    private String EXTENSION = "";
    private String REQUEST_TYPE = "";

    /**
     * Holds the FFmpegKit session id of the running command, and -1 while none has been started.
     * The cancel receiver skips the cancel call when it is -1.
     */
    long EXECUTION_ID = -1;
    String TAG_DURATION = "Duration:";
    String DURATION = null;
    /**
     * Set once a log message contains TAG_DURATION. The next message that contains ":" is then
     * parsed as the duration.
     */
    boolean duration_is_ready = false;
    /**
     * Sum in milliseconds of every parsed input duration. The statistics callback divides by it to
     * get PROGRESS.
     */
    long TOTAL_DURATION = 0;
    long CURRENT_DURATION = 0;
    long SIZE = 0;
    int PROGRESS = 0;

    /**
     * Recreated for each request in handleRequest(RequestInfo). broadcast() needs both of these
     * before it can show WORKING updates or cancel the notification.
     */
    NotificationManager notification_manager = null;
    NotificationCompat.Builder notification_builder = null;
    MediaDB db = null;
    /**
     * Output document of the current request, copied from AudioConvertCommandsUtil. On non-legacy
     * devices it gives the URI stored on success or deleted on cancel or failure.
     */
    DocumentFile generated_file = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26 and above, a channel must exist before the notification passed to
        // startForeground can be posted on it.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(getString(R.string.app_name)).setContentText("").setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent).build();
        startForeground(NOTIFICATION_ID, notification);
        db = new MediaDB(this);
        handleRequest();
        // START_NOT_STICKY: if the system kills the service, it is not recreated, and the queue is
        // not resumed by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // The receiver lives from onCreate to onDestroy, so a cancel broadcast can reach whichever
        // request is running. Android 14 needs the export flag; not exported, only this app reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(conversions_receiver, new IntentFilter(BROADCAST_CANCEL_CONVERSION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(conversions_receiver, new IntentFilter(BROADCAST_CANCEL_CONVERSION));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the cancel receiver lives exactly as long as
        // the service.
        unregisterReceiver(conversions_receiver);
    }

    public void endService() {
        // Passing true removes the foreground notification along with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Starts the next queued request. When the queue is empty it broadcasts END, clears the queue
     * and stops the service. broadcast() calls this after reporting FINISHED, CANCELLED or FAILED to
     * move to the next request.
     */
    public void handleRequest() {
        RequestInfo requestInfo = RequestManager.getNextRequest(this);
        if (requestInfo != null) {
            // Clears the previous request's fields first. Otherwise, a failure before getCommand
            // runs could delete or report the previous request's output file.
            resetParameters();
            handleRequest(requestInfo);
        } else {
            REQUEST_STATUS = STATUS.END;
            RequestManager.clearRequests(this);
            broadcast();
            endService();
        }
    }

    /**
     * Puts every per-request field back to its declared starting value, including generated_file
     * and EXECUTION_ID.
     */
    private void resetParameters() {
        REQUEST_STATUS = STATUS.WORKING;
        SRC_FILE_PATH = "";
        DESTINATION_FILE_PATH = "";
        FILE_NAME = "";
        EXTENSION = "";
        REQUEST_TYPE = "";
        generated_file = null;
        EXECUTION_ID = -1;
        DURATION = null;
        duration_is_ready = false;
        TOTAL_DURATION = 0;
        CURRENT_DURATION = 0;
        SIZE = 0;
        PROGRESS = 0;
    }

    /**
     * Only CONVERT requests produce a command. Any other type returns null, and the caller reports
     * that as FAILED. The paths, name, extension and generated_file are copied from
     * AudioConvertCommandsUtil so that broadcast() can later record or delete the output.
     */
    private String[] getCommand(RequestInfo info) {
        // handle conversion
        if (info.REQUEST_TYPE == RequestInfo.TYPE.CONVERT) {
            AudioConvertCommandsUtil cUtil = new AudioConvertCommandsUtil(this, info);
            String[] command = cUtil.getCommand();
            SRC_FILE_PATH = cUtil.SRC_FILE_PATH;
            DESTINATION_FILE_PATH = cUtil.DESTINATION_FILE_PATH;
            FILE_NAME = cUtil.FILE_NAME;
            EXTENSION = cUtil.OUTPUT_EXTENSION;
            generated_file = cUtil.generated_file;
            REQUEST_TYPE = info.REQUEST_TYPE.name();
            REQUEST_STATUS = STATUS.WORKING;
            return command;
        }
        return null;
    }

    private void handleRequest(RequestInfo info) {
        // init
        DURATION = null;
        duration_is_ready = false;
        EXECUTION_ID = -1;
        TOTAL_DURATION = 0;
        CURRENT_DURATION = 0;
        SIZE = 0;
        PROGRESS = 0;

        notification_manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fresh builder per request, so progress text from an earlier request is not carried
        // over.
        notification_builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // set refresh activity
        Intent mainIntent = new Intent(this, HomeActivity.class).putExtra(CHANNEL_ID, CHANNEL_ID).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Show progress - set contents
        notification_builder.setContentTitle(FILE_NAME).setContentText(PROGRESS + "%").setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(false).setOnlyAlertOnce(true).setContentIntent(pendingIntent);

        // Uses the same CHANNEL_ID as the channel created in onStartCommand, so the progress
        // notification replaces the foreground one under NOTIFICATION_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notification_manager.createNotificationChannel(channel);
        }
        notification_manager.notify(NOTIFICATION_ID, notification_builder.build());

        // set log callback
        FFmpegKitConfig.enableLogCallback(new LogCallback() {
            @Override
            public void apply(Log log) {
                String text = log.getMessage();

                // convert | cut = duration is ready after this line
                if (info.REQUEST_TYPE != RequestInfo.TYPE.JOIN) {
                    if (duration_is_ready && DURATION == null) {
                        getValidDuration(text);
                    }

                    // checks if duration tag is available
                    if (!duration_is_ready && text.contains(TAG_DURATION)) {
                        duration_is_ready = true;
                    }
                } else if (info.REQUEST_TYPE == RequestInfo.TYPE.JOIN) {
                    if (duration_is_ready && DURATION == null) {
                        getValidDuration(text);
                    }
                    // checks if duration tag is available
                    if (text.contains(TAG_DURATION)) {
                        duration_is_ready = true;
                        DURATION = null;
                    }
                }

                // broadcast request action
                if (REQUEST_STATUS == STATUS.WORKING) {
                    broadcast();
                }
                android.util.Log.d(SERVICE_TAG, log.getMessage());
            }
        });

        // set statistics callback
        FFmpegKitConfig.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                // The same global-callback rule applies as for the log callback.
                SIZE = statistics.getSize();                        // in bytes
                CURRENT_DURATION = statistics.getTime();            // in millisecond
                // Example: a CURRENT_DURATION of 45000 against a TOTAL_DURATION of 90000 gives 50.
                PROGRESS = (int) (((double) CURRENT_DURATION / TOTAL_DURATION) * 100);
                // broadcast current request
                if (REQUEST_STATUS == STATUS.WORKING) {
                    broadcast();
                }
            }
        });

        // get command
        String[] command = getCommand(info);
        // A FAILED broadcast without a command still advances the queue, because broadcast() calls
        // handleRequest() for FAILED.
        if (command == null) {
            REQUEST_STATUS = STATUS.FAILED;
            broadcast();
        } else {
            // execute the command
            EXECUTION_ID = FFmpegKit.executeAsync(command, new ExecuteCallback() {
                @Override
                public void apply(Session session) {
                    // Success forces PROGRESS to 100 before reporting, since the last statistics
                    // update may have been below it. A cancel return code maps to CANCELLED, and
                    // anything else to FAILED.
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        PROGRESS = 100;
                        REQUEST_STATUS = STATUS.FINISHED;
                        broadcast();
                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                        REQUEST_STATUS = STATUS.CANCELLED;
                        broadcast();
                    } else {
                        REQUEST_STATUS = STATUS.FAILED;
                        broadcast();
                    }
                }
            }).getSessionId();
        }
    }

    /**
     * Only a message containing ":" is accepted, so unrelated messages after the tag are skipped
     * until a time-like one arrives.
     */
    public void getValidDuration(String text) {
        if (text.contains(":")) {
            DURATION = text;
            // The += accumulates across join inputs. A parse error adds 0, because
            // convertTimeToMillisecond returns 0 on failure.
            TOTAL_DURATION += RequestUtility.convertTimeToMillisecond(DURATION);
        }
    }

    /**
     * Updates the notification or finishes the request according to REQUEST_STATUS. It then always
     * sends REQUEST_BROADCAST with the current fields. END matches no branch, so it only sends the
     * broadcast and does not advance.
     */
    public void broadcast() {
        if (REQUEST_STATUS == STATUS.WORKING) {
            notification_builder.setContentTitle(FILE_NAME);
            // A max and progress of 0 with indeterminate false shows no bar; progress appears only
            // as the percentage text.
            notification_builder.setProgress(0, 0, false);
            notification_builder.setContentText(PROGRESS + "%");
            notification_manager.notify(NOTIFICATION_ID, notification_builder.build());

        } else if (REQUEST_STATUS == STATUS.FINISHED) {
            // add file to user's gallery
            FileHelper.addFileToUserGallery(this, DESTINATION_FILE_PATH);
            // insert into DB
            Media media = new Media();
            // Legacy devices store the plain file path; others store the document URI string taken
            // from generated_file.
            if (DeviceInfo.isLegacyDevice()) {
                media.MEDIA_FILE_PATH = DESTINATION_FILE_PATH;
            } else {
                media.MEDIA_FILE_PATH = generated_file.getUri().toString();
            }
            db.insertMedia(media, this);
            notification_manager.cancel(NOTIFICATION_ID);
        } else if (REQUEST_STATUS == STATUS.CANCELLED) {
            // delete the file
            if (DeviceInfo.isLegacyDevice()) {
                // A cancelled run can leave a partial output, which is removed here by path or by
                // document URI.
                File tempFile = new File(DESTINATION_FILE_PATH);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            } else {

                if (generated_file != null) {
                    DocumentFile file = DocumentFile.fromSingleUri(this, generated_file.getUri());
                    // The document is deleted only when it exists and is both readable and
                    // writable.
                    if (file.exists() && file.canRead() && file.canWrite()) {
                        file.delete();
                    }
                }
            }

            notification_manager.cancel(NOTIFICATION_ID);

        } else if (REQUEST_STATUS == STATUS.FAILED) {
            // delete the file
            if (DeviceInfo.isLegacyDevice()) {
                File tempFile = new File(DESTINATION_FILE_PATH);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            } else {
                if (generated_file != null) {
                    DocumentFile file = DocumentFile.fromSingleUri(this, generated_file.getUri());
                    if (file.exists() && file.canRead() && file.canWrite()) {
                        file.delete();
                    }
                }
            }
            // Handles failure the same way as cancel: remove the partial output, then drop the
            // progress notification.
            notification_manager.cancel(NOTIFICATION_ID);
        }

        // setup broadcast parameters
        Intent broadcast = new Intent();
        broadcast.setAction(REQUEST_BROADCAST);
        // The status is sent as the enum name, for example "FINISHED", not the enum itself.
        broadcast.putExtra(BROADCAST_STATUS, REQUEST_STATUS.name());
        broadcast.putExtra(BROADCAST_FILE_NAME, FILE_NAME);
        broadcast.putExtra(BROADCAST_CURRENT_DURATION, CURRENT_DURATION);
        broadcast.putExtra(BROADCAST_SIZE, SIZE);
        broadcast.putExtra(BROADCAST_PROGRESS, PROGRESS);
        broadcast.putExtra(BROADCAST_REQUEST_TYPE, REQUEST_TYPE);
        broadcast.putExtra(BROADCAST_EXECUTION_ID, EXECUTION_ID);
        sendBroadcast(broadcast);

        // A finished, cancelled or failed request has been reported above; move on to the next one.
        if (REQUEST_STATUS == STATUS.FINISHED || REQUEST_STATUS == STATUS.CANCELLED || REQUEST_STATUS == STATUS.FAILED) {
            handleRequest();
        }
    }

    // --------------- BROADCAST RECEIVER
    private BroadcastReceiver conversions_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BROADCAST_CANCEL_CONVERSION)) {
                // The -1 check avoids a cancel call when no session has been started yet.
                if (EXECUTION_ID != -1) {
                    FFmpegKit.cancel(EXECUTION_ID);
                }
            }
        }
    };

}
