/*
 * Launches HomeActivity in Robolectric on a real folder of audio files and reports what it shows.
 * The regular files of the folder named by the start.dir system property are copied into emulated
 * external storage under the same folder name. The activity is then started with a launcher
 * intent, and the run waits until the file list has rows. It prints the toolbar title, the tab
 * labels and each file row's name, length and size. Finally the whole window is drawn into a
 * bitmap and written as a PNG to start.png, which defaults to a path under target.
 */
package grant.opus.to.mp3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: opens HomeActivity in its host (Robolectric) as a launcher would, on the audio folder given
 * by -Dstart.dir, prints what the screen shows and saves a PNG of the window (-Dstart.png).
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.dir=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        File source = new File(System.getProperty("start.dir", ""));
        File[] files = source.listFiles();
        // listFiles gives null when the path is not a readable directory, so a bad start.dir stops
        // the run here before anything is copied.
        if (files == null) throw new IllegalArgumentException("not a folder: " + source.getAbsolutePath());
        // The host: the device's storage holds the given folder.
        File onDevice = new File(Environment.getExternalStorageDirectory(), source.getName());
        // The copy keeps the source folder's own name, so the app finds it as a folder of that
        // name on the device's storage.
        onDevice.mkdirs();
        for (File f : files) {
            // Only regular files are copied and subfolders are skipped; REPLACE_EXISTING lets a
            // second run overwrite the earlier copies.
            if (f.isFile()) Files.copy(f.toPath(), new File(onDevice, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        TestHost.boot();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RecyclerView rv = home.findViewById(R.id.rv);
        // The result of the wait is not checked, so after 20000 ms the output is printed with
        // whatever has loaded by then; more than one child is required before any row is read.
        TestHost.waitFor(() -> rv.getAdapter() != null && rv.getChildCount() > 1, 20000);
        TestHost.startRequestedServices();

        System.out.println("Toolbar: " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        StringBuilder tabs = new StringBuilder();
        collectTexts(home.findViewById(R.id.tab), tabs);
        System.out.println("Tabs:" + tabs);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView name = row.findViewById(R.id.file_name);
            // Rows that are hidden, or that have no visible file_name view, are skipped so that
            // only file rows are printed.
            if (row.getVisibility() != View.VISIBLE || name == null || name.getVisibility() != View.VISIBLE) continue;
            System.out.println("Row: " + name.getText() + " | " + ((TextView) row.findViewById(R.id.file_length)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.file_size)).getText());
        }

        View root = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifiers on the class set
        // to a 360x640 dp screen at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        // The path is made absolute first so that getParentFile is not null when start.png is a
        // bare file name.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // This is a depth-first walk: each TextView's text is appended as " [text]", so two tabs
        // labelled A and B print as "Tabs: [A] [B]".
        if (view instanceof TextView) out.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
