/*
 * Confirms and carries out deletion and renaming of listed audio files, keeping the shared
 * FileList lists in step and refreshing HomeActivity when one is set. On non-legacy devices, as
 * DeviceInfo.isLegacyDevice decides, list entries are content URI strings; on legacy devices they
 * are filesystem paths. deleteFileDialog builds an HTML confirmation and, on Yes, calls
 * deleteFiles. That method deletes each entry, nulls its slot, compacts the list, clears the
 * selection and shows a toast. renameFile asks for a new name, validates it, renames the file on
 * disk and replaces the old path in both lists.
 */
package grant.opus.to.mp3.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import grant.opus.to.mp3.FilePickerActivity;
import grant.opus.to.mp3.HomeActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.file.FileFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class DeleteUtility {

    Activity context = null;
    /**
     * Optional; when it is null, changes still reach FileList but no screen refresh is requested.
     */
    HomeActivity homeActivity = null;
    FilePickerActivity filePickerActivity = null;

    public DeleteUtility(Activity context) {
        this.context = context;
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public void deleteFileDialog(final ArrayList<String> files) {

        // An empty list shows no dialog at all.
        if (files.size() == 0) return;

        // Change prompt if there are multiple files
        final String action_title;

        // One file is shown by name in doubled single quotes, e.g. "/music/a.opus" gives
        // ''a.opus''; the name comes from the path on legacy devices and from a URI lookup
        // otherwise. Several files are shown as the count followed by the files string, e.g. "3
        // files".
        if (files.size() == 1) {
            action_title = "''" + (DeviceInfo.isLegacyDevice() ? FilenameUtils.getName(files.get(0))
                    : FileFinder.getMyFileName(context, Uri.parse(files.get(0))).FILE_NAME) + "''";
        } else {
            action_title = files.size() + " " + context.getString(R.string.files);
        }

        // The title is escaped because the whole message is parsed as HTML; the permanence warning
        // follows in bold after two line breaks.
        String messageText = context.getResources().getString(R.string.prompt_delete_file) + " " + Html.escapeHtml(action_title) + " ?" + "<br><br><b>" + context.getString(R.string.prompt_action_permanent) + "</b>";

        // Display Alert dialog asking the user to confirm the action
        final Spanned textSpanned;

        // The flagged fromHtml only exists from API 24; older releases use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textSpanned = Html.fromHtml(messageText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            textSpanned = Html.fromHtml(messageText);
        }

        // Check to make sure the context still exists
        if (context == null) return;

        // isDestroyed exists only from API 17, so older releases fall back to isFinishing; either
        // way no dialog is shown on an activity that is going away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (context.isDestroyed()) return;
        } else {
            if (context.isFinishing()) return;
        }

        // Not cancelable, so back or an outside touch does not dismiss it; only No or Yes closes
        // it.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(textSpanned)
                .setNegativeButton(context.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(context.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // delete file
                                dialog.dismiss();
                                // action_title is passed on so the toast names the same file or
                                // count as the prompt.
                                deleteFiles(files, action_title);
                            }
                        }).create().show();

    }


    public void deleteFiles(ArrayList<String> files, String action_title) {

        // A file that could not be deleted stays listed and turns the toast into a failure.
        boolean all_deleted = true;

        // Deleted entries are set to null instead of removed, so indexOf results for the remaining
        // paths stay valid while the loop runs.
        for (String file_path : files) {

            // Scoped storage lists content URIs: delete through the content resolver.
            if (!DeviceInfo.isLegacyDevice()) {
                // delete returns the number of rows removed; 0 means the item was not deleted and
                // stays in the list.
                if (context.getContentResolver().delete(Uri.parse(file_path), null, null) > 0) {
                    int pos = FileList.instance().file_list.indexOf(file_path);
                    if (pos >= 0) FileList.instance().file_list.set(pos, null);
                } else {
                    all_deleted = false;
                }
                continue;
            }

            File file = new File(file_path);

            // A path that no longer exists is skipped: it stays in the list and does not turn the
            // toast into a failure.
            if (file.exists()) {

                if (!file.delete()) {
                    all_deleted = false;
                    continue;
                }

                int pos = FileList.instance().file_list.indexOf(file_path);

                if (pos < FileList.instance().file_list.size() && pos >= 0) {
                    FileList.instance().file_list.set(pos, null);
                }

            }

        }

        // Compacts out the nulled slots, e.g. [a, null, c] becomes [a, c].
        ArrayList<String> new_file_list = new ArrayList<>();

        for (String path : FileList.instance().file_list) {
            if (path != null) new_file_list.add(path);
        }

        // Clearing and refilling keeps the same list object, so anything holding a reference to
        // file_list sees the change.
        FileList.instance().file_list.clear();
        FileList.instance().file_list.addAll(new_file_list);

        // The selection is cleared even when some deletions failed.
        FileList.instance().selected_files.clear();

        if (homeActivity != null) homeActivity.refreshFileList();

        // Again do some more checking to make sure the context still exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The activity may have closed while files were being deleted, so it is checked again
            // before the toast.
            if (context.isDestroyed()) return;
        } else {
            if (context.isFinishing()) return;
        }

        // Pop up toast here
        Toast.makeText(context, all_deleted ? action_title + " " + context.getString(R.string.prompt_delete_success)
                : context.getString(R.string.prompt_delete_fail) + " " + action_title, Toast.LENGTH_SHORT).show();

    }


    /**
     * Prefills the name without its last extension, e.g. "song.v2.opus" gives "song.v2". file_path
     * is used as a filesystem path here.
     */
    public void renameFile(final String file_path) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextInputLayout dialog_text_box_layout = new TextInputLayout(context);

        String name = FilenameUtils.getName(file_path);

        if (name.contains(".")) {
            int pos = name.lastIndexOf(".");
            name = name.substring(0, pos);
        }

        final EditText file_name = new EditText(context);

        // One params object is shared by the text field and its wrapper; the margins are raw
        // pixels.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // Left Top Right Bottom
        lp.setMargins(40, 5, 40, 5);

        // Show New Name
        file_name.setLayoutParams(lp);
        file_name.setText(name);

        dialog_text_box_layout.setLayoutParams(lp);
        dialog_text_box_layout.addView(file_name);

        dialog_text_box_layout.setHint(context.getString(R.string.name));
        dialog_text_box_layout.setDefaultHintTextColor(ColorStateList.valueOf(Color.parseColor("#CDCDCD")));

        layout.addView(dialog_text_box_layout);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Not cancelable, so the dialog closes only through a button.
        alertDialogBuilder.setTitle(context.getString(R.string.rename_file)).setCancelable(false).setView(layout)

        .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String new_name = file_name.getText().toString();

                // The positive button already closes this dialog, so on invalid input a fresh
                // rename dialog is opened for the same file and the message is shown on top of it.
                if (new_name.isEmpty()) {

                    renameFile(file_path);
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_enter_name));
                    return;

                }

                // The name must be one or more word characters, whitespace, or the punctuation
                // quoted between \Q and \E. Slash and backslash are not allowed, so the name
                // cannot point into another folder. \w matches only ASCII letters, digits and
                // underscore here, so for example "café" is rejected.
                Pattern pattern = Pattern.compile("^[\\w\\s\\Q!\"#$%&'()*+,-.:;<=>?@[]^_`{|}~\\E]+$");
                Matcher matcher = pattern.matcher(new_name);

                if (!matcher.matches()) {

                    renameFile(file_path);
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_enter_valid_name));
                    return;

                }

                // The directory keeps its trailing slash and the extension keeps its dot, e.g.
                // "/music/" and ".opus"; a name without a dot has no extension.
                String path = file_path.substring(0, file_path.lastIndexOf("/") + 1);
                // The extension is whatever removeExtension strips, e.g. "/music/a.opus" leaves
                // "/music/a" of length 8, so the suffix is ".opus".
                String file_extension = file_path.substring(FilenameUtils.removeExtension(file_path).length());

                File file = new File(file_path);
                file.setWritable(true);

                File new_file = new File(path + new_name + file_extension);

                // A name that another file already has is not taken, so that file is kept.
                if (file.exists() && FileManager.isFreeName(file, new_file)) {

                    // If renameTo fails, nothing else happens and no message is shown.
                    if (file.renameTo(new_file)) {

                        // file name changed, update it in the file lists
                        String new_path = path + new_name + file_extension;

                        // The new path replaces the old one in place, so the list order and the
                        // positions of other files stay the same.
                        int pos = FileList.instance().file_list.indexOf(file_path);
                        FileList.instance().file_list.set(pos, new_path);

                        // A selected file stays selected under its new path.
                        if (FileList.instance().selected_files.contains(file_path)) {

                            pos = FileList.instance().selected_files.indexOf(file_path);
                            FileList.instance().selected_files.set(pos, new_path);

                        }

                        if (homeActivity != null) homeActivity.refreshFileList();

                        // Again do some more checking to make sure the context still exists
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            // Same check as before the delete toast: the activity may have gone
                            // while the rename ran.
                            if (context.isDestroyed()) return;
                        } else {
                            if (context.isFinishing()) return;
                        }

                        Toast.makeText(context, context.getString(R.string.prompt_file_renamed), Toast.LENGTH_SHORT).show();

                    }

                }

            }

        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }

}
