/*
 * Shows finished conversions read from MediaDB, together with a status bar and a queue for the
 * conversion that is running. Progress arrives as "opus.request.broadcast" intents whose
 * "OPUS_WORKING" extra names a RequestService.STATUS. The receiver then updates the progress bar,
 * refreshes the conversions list through updateConversions and re-reads the queue through
 * updateRequestList. The receiver is registered in onResume and unregistered in onDestroy. It
 * keeps the running execution id in EXECUTION_ID so that the cancel button can send that id back
 * in a cancel broadcast, and resume() decides from the last FFmpegKit sessions whether the status
 * bar shows.
 */
package grant.opus.to.mp3.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import grant.opus.to.mp3.R;
import grant.opus.to.mp3.adapter.ConversionsAdapter;
import grant.opus.to.mp3.adapter.RequestListAdapter;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.core.RequestManager;
import grant.opus.to.mp3.core.RequestService;
import grant.opus.to.mp3.core.RequestUtility;
import grant.opus.to.mp3.db.MediaDB;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.model.Media;
import grant.opus.to.mp3.utility.DeviceInfo;

import java.util.ArrayList;

public class ConversionsFragment extends Fragment {

    /**
     * Action of the intent sent by broadcast() to ask that the conversion named by the
     * BROADCAST_EXECUTION_ID extra be cancelled.
     */
    public static final String BROADCAST_CANCEL_CONVERSION = "OPUS_BROADCAST_CANCEL_CONVERSION";
    /**
     * One key serves both directions: it is read from WORKING broadcasts and written into the
     * cancel broadcast.
     */
    public static final String BROADCAST_EXECUTION_ID = "OPUS_BROADCAST_EXECUTION_ID";
    public static final String RESUME = "resume";

    View view;
    MediaDB db = null;
    /**
     * Raw list last read from MediaDB; the adapter receives the result of reverseMediaList and
     * removeDuplicates applied to it, not this list itself.
     */
    ArrayList<Media> medias = null;
    private RecyclerView rv = null, request_list = null;
    RequestListAdapter requestListAdapter = null;
    ConversionsAdapter adapter = null;
    Typeface tf;
    /**
     * Execution id from the most recent WORKING broadcast, or -1 before any such broadcast or when
     * the extra is absent; broadcast() sends it unchanged.
     */
    long EXECUTION_ID = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The order matters: view, db, tf and rv must all be set before reloadConversions, which
        // reads each of them, and setRequestList needs view.
        view = inflater.inflate(R.layout.fragment_conversions, container, false);
        db = new MediaDB(HomeActivityContext.instance().activity);
        tf = Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");
        rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(HomeActivityContext.instance().activity));
        rv.setHasFixedSize(true);
        reloadConversions();
        setRequestList();
        ImageView cancel_request = view.findViewById(R.id.cancel_request);
        cancel_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden for 50 ms as tap feedback and shown again just before the
                // cancel broadcast goes out.
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        broadcast();
                    }
                }, 50);
            }
        });
        // Runs last so that a conversion still in progress when the screen is rebuilt shows the
        // bar at once, without waiting for the next broadcast.
        resume();
        return view;
    }

    /**
     * Sizes the queue list to 20% of screen height and fills it from RequestManager. batch_holder
     * shows only for a non-empty queue, so three requests give the label "<queue> (3)".
     */
    private void setRequestList() {
        request_list = view.findViewById(R.id.request_list);
        request_list.setLayoutManager(new LinearLayoutManager(HomeActivityContext.instance().activity));
        request_list.setHasFixedSize(true);
        // Must follow the assignment of request_list because setRequestListSize reads its layout
        // params.
        setRequestListSize(20);
        ArrayList requests = RequestManager.getUserRequests(HomeActivityContext.instance().activity);
        requestListAdapter = new RequestListAdapter(this, requests);
        request_list.setAdapter(requestListAdapter);
        if (requests.size() > 0) {
            view.findViewById(R.id.batch_holder).setVisibility(View.VISIBLE);
            TextView queue_info = view.findViewById(R.id.queue_info);
            queue_info.setText(HomeActivityContext.instance().activity.getString(R.string.queue) + " (" + requests.size() + ")");
        } else {
            view.findViewById(R.id.batch_holder).setVisibility(View.GONE);
        }
    }


    /**
     * Each status has its own if block, so a broadcast runs only the block matching its STATUS.
     */
    private BroadcastReceiver request_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("opus.request.broadcast")) {
                // The sender must put a STATUS constant name in "OPUS_WORKING". A broadcast with
                // any other name or none is ignored.
                RequestService.STATUS status;
                try {
                    status = RequestService.STATUS.valueOf(intent.getStringExtra("OPUS_WORKING"));
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                if (status == RequestService.STATUS.WORKING) {
                    if (view != null) {
                        view.findViewById(R.id.request_bar).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
                    }
                    String filename = intent.getStringExtra("OPUS_BROADCAST_FILE_NAME");
                    // Saved so that a later tap on the cancel button targets this execution; a
                    // broadcast without the extra resets it to -1.
                    EXECUTION_ID = intent.getLongExtra(BROADCAST_EXECUTION_ID, -1);
                    long duration = intent.getLongExtra("OPUS_BROADCAST_DURATION", 0);
                    int progress = intent.getIntExtra("OPUS_BROADCAST_PROGRESS", 0);
                    // Clamp progress to the 0..100 range
                    if (progress > 100) {
                        progress = 100;
                    }
                    if (progress < 0) {
                        progress = 0;
                    }
                    if (view != null) {
                        TextView request_info = view.findViewById(R.id.request_info);
                        // Three lines: the file name, the duration formatted by
                        // RequestUtility.millisecondToTime, and the converting prompt with the
                        // clamped percent, so a reported 130 shows as "(100%)".
                        request_info.setText(filename + "\n" + RequestUtility.millisecondToTime(duration) + "\n" + HomeActivityContext.instance().activity.getString(R.string.prompt_converting) + " (" + progress + "%)");
                        ProgressBar pb = view.findViewById(R.id.request_progress);
                        if (progress <= 100) {
                            pb.setProgress(progress);
                        }
                    }
                }
                // UPDATE_LIST only refreshes the conversions list and leaves the bar and the queue
                // untouched.
                if (status == RequestService.STATUS.UPDATE_LIST) {
                    if (adapter != null) {
                        updateConversions();
                    }
                }
                // FINISHED marks one file done. The toast is skipped once the activity is
                // destroyed, and the queue is re-read from RequestManager.
                if (status == RequestService.STATUS.FINISHED) {
                    if (!DeviceInfo.isActivityDestroyed(HomeActivityContext.instance().activity)) {
                        Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_conversion_complete), Toast.LENGTH_SHORT).show();
                    }
                    if (adapter != null) {
                        updateConversions();
                    }
                    if (view != null) {
                        updateRequestList();
                    }
                }
                // END hides the bar and refreshes the list without showing a toast.
                if (status == RequestService.STATUS.END) {
                    if (view != null) {
                        view.findViewById(R.id.request_bar).setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        updateConversions();
                    }
                    // The rating prompt appears once the refreshed list holds at least five
                    // conversions; the adapter counts one trailing row besides them.
                    if (adapter.getItemCount() - 1 >= 5) {
                        HomeActivityContext.instance().activity.showRating();
                    }
                }
                // FAILED, and CANCELLED below, hide the bar and refresh the list as END does, but
                // each shows its own toast and leaves the queue as it is.
                if (status == RequestService.STATUS.FAILED) {
                    if (!DeviceInfo.isActivityDestroyed(HomeActivityContext.instance().activity)) {
                        Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_conversion_failed), Toast.LENGTH_SHORT).show();
                    }
                    if (view != null) {
                        view.findViewById(R.id.request_bar).setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        updateConversions();
                    }
                }
                if (status == RequestService.STATUS.CANCELLED) {
                    if (!DeviceInfo.isActivityDestroyed(HomeActivityContext.instance().activity)) {
                        Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_conversion_cancelled), Toast.LENGTH_SHORT).show();
                    }
                    if (view != null) {
                        view.findViewById(R.id.request_bar).setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        updateConversions();
                    }
                }

            }
        }
    };


    /**
     * Pushes the freshly read requests into the existing adapter instead of creating a new one. It
     * needs view to be non-null because batch_holder is looked up without a check, which is why
     * the receiver tests view before calling it.
     */
    public void updateRequestList() {
        ArrayList requests = RequestManager.getUserRequests(HomeActivityContext.instance().activity);
        if (requestListAdapter != null) {
            requestListAdapter.setRequests(requests);
            requestListAdapter.notifyDataSetChanged();
        }
        if (requests.size() > 0) {
            view.findViewById(R.id.batch_holder).setVisibility(View.VISIBLE);
            TextView queue_info = view.findViewById(R.id.queue_info);
            queue_info.setText(HomeActivityContext.instance().activity.getString(R.string.queue) + " (" + requests.size() + ")");
        } else {
            view.findViewById(R.id.batch_holder).setVisibility(View.GONE);
        }

    }

    /**
     * Sends the cancel request, then after one second calls resume() so the bar reflects whether
     * FFmpegKit's last session has completed. If no WORKING broadcast has arrived, the id sent is
     * -1.
     */
    private void broadcast() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCEL_CONVERSION);
        intent.putExtra(BROADCAST_EXECUTION_ID, EXECUTION_ID);
        HomeActivityContext.instance().activity.sendBroadcast(intent);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Here view is the fragment's root view field, not the tapped button, which the
                // click handler has already made visible.
                view.setVisibility(View.VISIBLE);
                resume();
            }
        }, 1000);
    }

    /**
     * Needs reloadConversions to have run first, because adapter is null until then.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Follows the same data path as reloadConversions but keeps the existing adapter instance, so
     * it needs adapter to be non-null.
     */
    public void updateConversions() {
        medias = db.getMedias();
        ArrayList<Media> clone = FileHelper.reverseMediaList(HomeActivityContext.instance().activity, medias);
        clone = removeDuplicates(clone);
        adapter.setMedias(clone);
        adapter.notifyDataSetChanged();
        ((TextView) view.findViewById(R.id.no_media_prompt)).setTypeface(tf);
        // The empty prompt shows only when nothing remains after duplicates are removed.
        if (clone.size() < 1)
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);

    }

    /**
     * Builds a new ConversionsAdapter on every call; it runs from onCreateView and again from
     * every onResume.
     */
    public void reloadConversions() {
        medias = db.getMedias();
        ArrayList<Media> clone = FileHelper.reverseMediaList(HomeActivityContext.instance().activity, medias);
        clone = removeDuplicates(clone);
        adapter = new ConversionsAdapter(this, clone);
        rv.setAdapter(adapter);
        ((TextView) view.findViewById(R.id.no_media_prompt)).setTypeface(tf);
        if (clone.size() < 1)
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);


    }

    /**
     * Keeps the first Media for each MEDIA_FILE_PATH in list order, so paths [a, b, a] become [a,
     * b]. Because it runs after reverseMediaList, "first" means first in the reversed order. Each
     * contains check scans the paths list, so the time grows quadratically with list size.
     */
    private ArrayList<Media> removeDuplicates(ArrayList<Media> medias) {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Media> clean_list = new ArrayList<>();
        for (Media m : medias) {
            if (!paths.contains(m.MEDIA_FILE_PATH)) {
                clean_list.add(m);
                paths.add(m.MEDIA_FILE_PATH);
            }
        }
        return clean_list;
    }


    /**
     * The bar shows only when FFmpegKit's last session id differs from its last completed session
     * id, meaning a session started and has not completed; last 7 against completed 6 shows it. If
     * either session is null, the bar is hidden.
     */
    public void resume() {
        if (FFmpegKitConfig.getLastSession() == null || FFmpegKitConfig.getLastCompletedSession() == null) {
            view.findViewById(R.id.request_bar).setVisibility(View.GONE);
        } else {
            if (FFmpegKitConfig.getLastSession().getSessionId() != FFmpegKitConfig.getLastCompletedSession().getSessionId()) {
                view.findViewById(R.id.request_bar).setVisibility(View.VISIBLE);
                view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.request_bar).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes a percentage of full display height. Multiplying before dividing keeps integer
     * precision, so 2400 px at 20 gives 480 px, and the height is written into the list's current
     * LayoutParams object in place.
     */
    private void setRequestListSize(int percentage) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        HomeActivityContext.instance().activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int view_height = (height * percentage) / 100;
        ViewGroup.LayoutParams layout = request_list.getLayoutParams();
        layout.height = view_height;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onResume never ran; the catch absorbs that.
        try {
            HomeActivityContext.instance().activity.unregisterReceiver(request_receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list so that conversions finished while the fragment was away appear.
        reloadConversions();
        // Android 14 needs the export flag for this receiver; not exported, only this app reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            HomeActivityContext.instance().activity.registerReceiver(request_receiver, new IntentFilter("opus.request.broadcast"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            HomeActivityContext.instance().activity.registerReceiver(request_receiver, new IntentFilter("opus.request.broadcast"));
        }
    }
}
