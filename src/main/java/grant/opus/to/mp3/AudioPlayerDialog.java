/*
 * Shows a dialog that plays one audio file, given as a plain path or a content URI string, through
 * a VideoView whose media controller stays on screen. play() builds the dialog and starts an ad
 * load when Revenue.showAds allows it, then asks StorageAccess for permission. Only on a grant
 * does it derive the file name and extension, show the dialog and attach the player. Once the
 * player is prepared, the controller is moved into the dialog's wrapper and playback starts. A
 * playback error opens cannotPlayMedia, which reuses the stored extension in its prompt and in the
 * store search built by downloadAudioPlayer.
 */
package grant.opus.to.mp3;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.startapp.sdk.ads.banner.Mrec;

import grant.opus.to.mp3.file.StorageAccess;
import grant.opus.to.mp3.revenue.Revenue;
import grant.opus.to.mp3.utility.DeviceInfo;

import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class AudioPlayerDialog {

    /**
     * Set only after storage access is granted; mc is created later, once the player reports it is
     * prepared.
     */
    VideoView audio_player;
    MediaController mc = null;

    // data
    String audio_file_path;
    /**
     * Taken from the path on legacy devices or from the document's display name otherwise; it
     * stays null if DocumentFile returns nothing.
     */
    String audio_file_name;
    // Stays empty when no name is found, so the cannot-play prompt still builds.
    String audio_extension = "";

    /**
     * Used to build the dialogs and ad loader, to resolve strings and to start the store intent;
     * it is checked for destruction before each dialog is shown.
     */
    Activity activity;

    /**
     * Only stores the inputs; nothing appears until play() is called.
     */
    public AudioPlayerDialog(Activity activity,String audio_file_path){
        this.activity = activity;
        this.audio_file_path = audio_file_path;
    }

    /**
     * The ad load and the permission request run independently of each other; the ad callbacks can
     * find their views because setContentView has already run on this dialog.
     */
    public void play(){

        // dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player);

        // native ad, falls back to the Mrec banner when loading fails
        if (Revenue.showAds(activity)) {
            // Exactly one of two views is revealed: the template with the loaded ad, or the Mrec
            // banner when loading fails.
            AdLoader adLoader = new AdLoader.Builder(activity, "ca-app-pub-0000000000000000/0000000000")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.WHITE)).build();
                            TemplateView template = dialog.findViewById(R.id.my_template);
                            template.setStyles(styles);
                            template.setNativeAd(nativeAd);
                            template.setVisibility(View.VISIBLE);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            Mrec mrec = dialog.findViewById(R.id.mrec);
                            mrec.setVisibility(View.VISIBLE);
                        }
                    })
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }

        StorageAccess.requestStorageAccess(activity, new StorageAccess.OnStorageAccessListener() {
            public void onStorageAccessResult(boolean was_granted) {
                if (was_granted) {
                    // A null activity or path ends the callback silently, so the dialog is never
                    // shown.
                    if (activity == null){
                        return;
                    }
                    if (audio_file_path == null){
                        return;
                    }

                    // Legacy devices pass a file path, so the last path segment is the name, while
                    // newer ones pass a URI string that DocumentFile resolves. For example,
                    // /sdcard/a/song.opus gives the name song.opus and the extension opus.
                    if (DeviceInfo.isLegacyDevice()) {
                        audio_file_name = FilenameUtils.getName(audio_file_path);
                    }else{
                        DocumentFile df = DocumentFile.fromSingleUri(activity,Uri.parse(audio_file_path));
                        if (df != null) {
                            audio_file_name = df.getName();
                        }
                    }
                    if (audio_file_name != null){
                        audio_extension = FilenameUtils.getExtension(audio_file_name);
                    }

                    // set layout
                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                    // Copying the current attributes keeps the other window settings; only the
                    // width and height are changed.
                    wmlp.copyFrom(dialog.getWindow().getAttributes());
                    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    // show it
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                        // isDestroyed exists only from API 17 on, so older versions fall back to
                        // isFinishing; showing a dialog on a gone activity would fail.
                        if (activity.isDestroyed()){
                            return;
                        }
                    }else{
                        if (activity.isFinishing()){
                            return;
                        }
                    }

                    dialog.show();
                    // Applied after show() so that the full-width layout reaches the window
                    // actually on screen.
                    dialog.getWindow().setAttributes(wmlp);

                    // add audio player
                    audio_player = dialog.findViewById(R.id.player);

                    // The same string is parsed as a URI on both device types, whether it is a
                    // path or a content URI.
                    audio_player.setVideoURI(Uri.parse(audio_file_path));
                    audio_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                // Preparation may finish after the user has left, so nothing is
                                // attached to a destroyed activity or a closed dialog.
                                if (DeviceInfo.isActivityDestroyed(activity)){
                                    return;
                                }
                                if (dialog == null || !dialog.isShowing()){
                                    return;
                                }

                                // prepare media controller, kept always visible
                                mc = new MediaController(activity) {
                                    @Override
                                    public void hide() {
                                        mc.show();
                                    }
                                };

                                // container
                                audio_player.setMediaController(mc);
                                mc.setAnchorView(audio_player);

                                // clear previous
                                ViewGroup parent = (ViewGroup) mc.getParent();
                                parent.removeView(mc);

                                // add mc
                                FrameLayout media_wrapper = dialog.findViewById(R.id.videoViewWrapper);
                                media_wrapper.addView(mc);

                                // options
                                mc.show();

                                // play
                                audio_player.start();
                            }catch (Exception ex){
                                // Any failure while wiring the controller is only logged, which
                                // leaves the dialog open without playback.
                                ex.printStackTrace();
                            }
                        }
                    });

                    audio_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            cannotPlayMedia();
                            // Returning true marks the error as handled, so VideoView neither
                            // shows its own error dialog nor calls a completion listener.
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Both inserted tokens are a dot plus the upper-cased extension, so opus reads as .OPUS. When
     * no name was found, the empty default leaves just the dot.
     */
    final void cannotPlayMedia(){

        // show it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            if (activity.isDestroyed()){
                return;
            }
        }else{
            if (activity.isFinishing()){
                return;
            }
        }

        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(activity.getString(R.string.app_name)
                        + " "
                        + activity.getString(R.string.prompt_can_not_play_file)
                        + " ."
                        + audio_extension.toUpperCase(Locale.getDefault())
                        + " "
                        + activity.getString(R.string.prompt_file_1)
                        + "\n\n"
                        + activity.getString(R.string.prompt_install_viewer)
                        + " ."
                        + audio_extension.toUpperCase(Locale.getDefault())
                        + " "
                        + activity.getString(R.string.prompt_file_2))
                .setNeutralButton(activity.getString(R.string.prompt_go_to_store), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The prompt is dismissed only while the activity is alive; the store
                        // search opens either way.
                        if (!DeviceInfo.isActivityDestroyed(activity)){
                            dialog.dismiss();
                        }
                        downloadAudioPlayer();
                    }
                })
                .setPositiveButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!DeviceInfo.isActivityDestroyed(activity)){
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!DeviceInfo.isActivityDestroyed(activity)){
                            dialog.dismiss();
                        }
                        downloadAudioPlayer();
                    }
                })
                .create()
                .show();
    }

    /**
     * Inserts the raw, not upper-cased, extension into a store search for apps, so opus searches
     * for .opus audio players, and opens it with a VIEW intent.
     */
    private void downloadAudioPlayer(){
        String url = "http://play.google.com/store/search?q=." + audio_extension + "+audio+player&c=apps";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }
}
