/*
 * Shows a dialog to rename one audio file, given either a plain file path on legacy devices or a
 * content URI string otherwise. renameFile splits off the extension, pre-fills an input with the
 * base name and checks the text on confirm. Invalid input opens a fresh dialog plus a message.
 * Content URIs are renamed by updating their MediaStore display name. Plain paths are renamed on
 * disk, and the shared FileList caches are rewritten so list positions and selections point at the
 * new path. A HomeActivity set through setHomeActivity is refreshed after a successful rename.
 */
package grant.opus.to.mp3.utility;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import grant.opus.to.mp3.FilePickerActivity;
import grant.opus.to.mp3.HomeActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.file.FileFinder;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/*
 * Class For Renaming A File
 */

public class RenameUtility {

	Activity context = null;
	/**
	 * Optional; it stays null unless setHomeActivity is called, and only then do successful
	 * renames refresh its list.
	 */
	HomeActivity homeActivity = null;
	FilePickerActivity filePickerActivity = null;

	public RenameUtility(Activity context){
		this.context = context;
	}

	public void setHomeActivity(HomeActivity homeActivity){
		this.homeActivity = homeActivity;
	}

	public void renameFile(final String file_path){

		// A content URI (scoped storage) takes its name from the content resolver.
		final String full_name = DeviceInfo.isLegacyDevice() ? FilenameUtils.getName(file_path)
				: "" + FileFinder.getMyFileName(context, Uri.parse(file_path)).FILE_NAME;
		// Only the part before the last dot is editable: "song.live.opus" gives "song.live" and
		// the extension ".opus".
		String file_name = full_name;
		if(file_name.contains(".")) file_name = file_name.substring(0, file_name.lastIndexOf("."));
		final String extension = full_name.substring(file_name.length());

		// The input views are built on the activity held by HomeActivityContext, while the dialog
		// itself uses the constructor's context.
		LinearLayout layout = new LinearLayout(HomeActivityContext.instance().activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextInputLayout inputLayout = new TextInputLayout(HomeActivityContext.instance().activity);

		final EditText file_name_edit_text = new EditText(HomeActivityContext.instance().activity);
		file_name_edit_text.setSingleLine(true);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(40, 20, 40, 0);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.setMargins(50, 10, 40, 10);

		file_name_edit_text.setText(file_name);
		inputLayout.addView(file_name_edit_text, params2);
		inputLayout.setHint(HomeActivityContext.instance().activity.getString(R.string.name));
		inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(Color.parseColor("#CDCDCD")));
		inputLayout.setBoxBackgroundColor(ContextCompat.getColor(HomeActivityContext.instance().activity, android.R.color.white));
		inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

		layout.addView(inputLayout, params);

		// These checks run after the views are built, so an absent or finished activity drops them
		// without showing anything.
		if(context == null) return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			if(context.isDestroyed()) return;
		} else {
			if(context.isFinishing()) return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.rename_file)).setCancelable(false)
				.setView(layout).setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Get New File Name
				String new_file_name = file_name_edit_text.getText().toString();

				// An empty or rejected name calls renameFile again, which opens a new dialog reset
				// to the original base name, then shows the message above it.
				if(new_file_name.isEmpty()){
					renameFile(file_path);
					DialogUtility.showDialog(context, context.getString(R.string.prompt_enter_name));
					return;
				}

				// Accepts one or more of Java's default \w characters (ASCII letters, digits,
				// underscore), whitespace or the quoted punctuation; '/' and '\' are not in the
				// set, so a new name cannot add a path segment, and non-ASCII letters fail.
				Pattern file_name_pattern = Pattern.compile("^[\\w\\s\\Q!\"#$%&'()*+,-.:;<=>?@[]^_`{|}~\\E]+$");
				Matcher match = file_name_pattern.matcher(new_file_name);
				if(!match.matches()){
					renameFile(file_path);
					DialogUtility.showDialog(context, context.getString(R.string.prompt_enter_valid_name));
					return;
				}

				// A content URI keeps its uri; only the display name changes.
				if(!DeviceInfo.isLegacyDevice()){
					ContentValues values = new ContentValues();
					// The original extension is appended, so typing "tune" for "song.opus" stores
					// "tune.opus".
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, new_file_name + extension);
					// update returns the number of rows changed; when it is zero nothing is
					// refreshed and no toast appears, and URIs never reach the file path code
					// below.
					if(context.getContentResolver().update(Uri.parse(file_path), values, null, null) > 0){
						if(homeActivity != null) homeActivity.refreshFileList();
						if(!context.isDestroyed()) Toast.makeText(context, context.getString(R.string.prompt_file_renamed), Toast.LENGTH_SHORT).show();
					}
					return;
				}

				// The index is taken with the old path before renaming and is -1 when the path is
				// not cached; the bounds check below then skips the list update.
				int file_list_position = FileList.instance().file_list.indexOf(file_path);

				// Get File Path and Extension
				String file_path_without_name = file_path.substring(0, file_path.lastIndexOf("/") + 1);
				// For "/sdcard/a/song.opus" and the new name "tune", this yields "/sdcard/a/" +
				// "tune" + ".opus". A name without a dot has no extension.

				// Create File Objects
				File current_file = new File(file_path);
				current_file.setWritable(true);
				File renamed_file = new File(file_path_without_name + new_file_name + extension);
				// If the file is missing, another file has the new name or renameTo returns false,
				// no list is updated and no message is shown.
				if(current_file.exists() && FileManager.isFreeName(current_file, renamed_file) && current_file.renameTo(renamed_file)){

					// Same path as renamed_file; this string replaces the old one in both caches.
					String full_file_path = file_path_without_name + new_file_name + extension;

					if(FileList.instance().file_list != null &&
							file_list_position <= FileList.instance().file_list.size() - 1 && file_list_position >= 0) {
						FileList.instance().file_list.set(file_list_position, full_file_path);
					}

					// Update Selected File
					if(FileList.instance().selected_files.contains(file_path)){
						int selected_file_position = FileList.instance().selected_files.indexOf(file_path);
						FileList.instance().selected_files.set(selected_file_position, full_file_path);
					}

					if(homeActivity != null) {
						homeActivity.refreshFileList();
					}

					// The rename has already happened by now; this only avoids a toast on an
					// activity that is gone.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
						if(context.isDestroyed()) return;
					} else {
						if(context.isFinishing()) return;
					}

					Toast.makeText(context, context.getString(R.string.prompt_file_renamed), Toast.LENGTH_SHORT).show();

				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel leaves the file untouched.
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

}
