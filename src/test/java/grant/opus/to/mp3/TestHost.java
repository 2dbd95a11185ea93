package grant.opus.to.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import grant.opus.to.mp3.cache.Checks;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.core.RequestService;
import host.DocumentsStandIn;
import host.MediaStoreStandIn;

/** The host's part for tests and the start: permissions, system providers, started services, test audio. */
public class TestHost {

    /** Resets the app's process singletons and plays the host: grants what a user would allow, registers the providers. */
    public static Application boot() {
        FileList.instance().file_list.clear();
        FileList.instance().selected_files.clear();
        FileList.instance().file_list_data.clear();
        FileList.instance().directory_data.clear();
        FileList.instance().directory_names.clear();
        Checks.instance().openConversions = false;
        HomeActivityContext.instance().activity = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        return app;
    }

    /** Builds and starts each service the app asked the system to start. */
    public static void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (RequestService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(RequestService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Idles the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
    }

    /** Makes a real Ogg Opus file of a tone with Debian's ffmpeg. */
    public static File opus(File file, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-c:a", "libopus", file.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed for " + file);
        return file;
    }
}
