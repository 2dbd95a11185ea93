/*
 * Backs a RecyclerView of converted audio files, one card per Media entry plus one trailing
 * invisible row, with play, share, delete and rename buttons on each card. Each card reads its
 * details either from a plain file path, on devices DeviceInfo reports as legacy, or from a
 * content URI through DocumentFile otherwise, and the same check picks which delete and rename
 * routine runs. Delete and rename confirm through an AlertDialog, change the file on storage, then
 * update MediaDB, the in-memory list and the owning fragment's view. All UI work goes through the
 * activity held by HomeActivityContext, and the toasts and dialogs built here are skipped once
 * that activity is destroyed or finishing.
 */
package grant.opus.to.mp3.adapter;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import grant.opus.to.mp3.MediaPlayerActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.db.MediaDB;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.fragment.ConversionsFragment;
import grant.opus.to.mp3.model.Media;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.DialogUtility;
import grant.opus.to.mp3.utility.FileManager;
import grant.opus.to.mp3.utility.MenuOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class ConversionsAdapter extends RecyclerView.Adapter<ConversionsAdapter.ViewHolder> {
	RecyclerView rv;

	/**
	 * Rows to show; position i binds medias.get(i). The delete routines remove from this same list
	 * object, so the list passed in by the caller changes too unless setMedias has swapped the
	 * reference.
	 */
	List<Media> medias = new ArrayList<>();

	/**
	 * Font loaded once from assets in the constructor and applied only to the size and date text
	 * views of each row.
	 */
	Typeface tf = null;

	/**
	 * Media database opened on the home activity; delete removes the entry and rename writes back
	 * the new MEDIA_FILE_PATH.
	 */
	MediaDB db = null;

	/**
	 * Owning fragment; its refreshList is called after each successful delete or rename so the
	 * list is redrawn.
	 */
	ConversionsFragment fragment;

	Handler uiHandler = new Handler();

	public ConversionsAdapter(ConversionsFragment fragment, List<Media> medias) {
		// HomeActivityContext must already hold the activity, since the font asset and the
		// database both come from it.
		tf = Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");
		this.medias = medias;
		this.fragment = fragment;   
		
		// db access
		db = new MediaDB(HomeActivityContext.instance().activity);
	}

	/**
	 * Replaces the list reference only; no change notification is sent to the RecyclerView here.
	 */
	public void setMedias(List<Media> medias) {
		this.medias = medias; 
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView rv) {
		super.onAttachedToRecyclerView(rv);
		this.rv = rv;
	}
	
	/**
	 * Caches the views of one item_conversions card so binding does not search the layout again.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		CardView cv;  
		ImageView file_image = null;
		TextView file_name = null;
		TextView file_path = null;
		TextView file_size = null;
		TextView file_length = null; 
		FloatingActionButton play = null;
		FloatingActionButton delete = null;
		FloatingActionButton share = null;
		FloatingActionButton rename = null;
		RelativeLayout control_holder = null;

		ViewHolder(View itemView) {
			super(itemView);
			cv = itemView.findViewById(R.id.cv);
			file_image = itemView.findViewById(R.id.file_image);
			file_name = itemView.findViewById(R.id.file_name);
			file_size = itemView.findViewById(R.id.file_size);
			file_length = itemView.findViewById(R.id.file_length);
			file_path = itemView.findViewById(R.id.file_path); 
			control_holder = itemView.findViewById(R.id.control_holder);
			play = itemView.findViewById(R.id.play); 
			delete = itemView.findViewById(R.id.delete);
			share = itemView.findViewById(R.id.share);
			rename = itemView.findViewById(R.id.rename);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated without attaching; the RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_conversions, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// The font is set on every bind, including the invisible trailing row.
		holder.file_size.setTypeface(tf);
		holder.file_length.setTypeface(tf);
		
		// getItemCount reports one more row than medias holds, so the last position equals
		// medias.size() and falls to the else branch. With 3 entries, positions 0 to 2 bind cards
		// and position 3 is hidden.
		if(position < medias.size()){
			holder.cv.setVisibility(View.VISIBLE);

			// m and position are captured by the click listeners below, so each button acts on the
			// entry bound here.
			final Media m = medias.get(position);
			
			if(DeviceInfo.isLegacyDevice()){
				getViewLegacy(holder, position);
			}else{
				getView(holder, position);
			}

			// Each button hides itself, then after 50 ms shows itself again and runs its action,
			// giving a short blink before playback, sharing or a dialog starts.
			holder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.INVISIBLE); 
					new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setVisibility(View.VISIBLE);
								MenuOptions.playMediaFile(HomeActivityContext.instance().activity, m.MEDIA_FILE_PATH, MediaPlayerActivity.MediaType.AUDIO); 
							}
						}, 50L);   
				}
			});
			holder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.INVISIBLE); 
					new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setVisibility(View.VISIBLE);
								MenuOptions.shareFile(HomeActivityContext.instance().activity, m.MEDIA_FILE_PATH); 
							}
						}, 50L);  
				} 
			}); 
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					v.setVisibility(View.INVISIBLE); 
					new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setVisibility(View.VISIBLE);
								deleteFileDialog(m, position);		
							}
						}, 50L);   
				} 
			});
			holder.rename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					v.setVisibility(View.INVISIBLE); 
					new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setVisibility(View.VISIBLE);
								renameFileOptions(m, position); 
							}
						}, 50L);
				} 
			});
		}else{
			// make this row view invisible
			holder.cv.setVisibility(View.INVISIBLE); 
		} 
	} 

    /**
     * On non-legacy devices MEDIA_FILE_PATH holds a content URI string, so name, last-modified
     * date and size are read through DocumentFile. The date goes into the file_length view, and
     * the path view is hidden.
     */
    private void getView(ConversionsAdapter.ViewHolder holder, int position) {
        Uri uri = Uri.parse(medias.get(position).MEDIA_FILE_PATH); 
        DocumentFile  file = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
        holder.file_name.setText(file.getName());  
        holder.file_length.setText(FileHelper.getFormattedDate(HomeActivityContext.instance().activity, file.lastModified()) + "");
        holder.file_size.setText(FileHelper.getFileSize(file));
        holder.file_path.setVisibility(View.GONE); 
    }
	
	/**
	 * On legacy devices MEDIA_FILE_PATH is a plain path: the shown name is its last segment, so
	 * "/sdcard/Music/a.mp3" gives "a.mp3", and the full path is shown below it. file_length is not
	 * set here.
	 */
	private void getViewLegacy(ConversionsAdapter.ViewHolder holder, int position) {
        String media_path = medias.get(position).MEDIA_FILE_PATH;
        String file_name = FilenameUtils.getName(media_path);
        holder.file_name.setText(file_name);
        holder.file_path.setText(media_path);
		holder.file_size.setText(FileHelper.getFileSize(media_path)); 
    }
	
	@Override
    public int getItemCount() { 
		// one extra trailing row, shown invisible
		return medias.size() + 1;
	}

    /**
     * Deletes through DocumentFile on the content URI. Only a successful delete changes the
     * database row, the list entry and the view; on failure all three stay as they were and only a
     * failure toast appears.
     */
    private void deleteFile(Media media, int position){
		Uri uri = Uri.parse(media.MEDIA_FILE_PATH); 
	    //Use DocumentFile
        DocumentFile  file = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
		final String file_name = file.getName();
        if(file.delete()){ 
			// delete file from media db
			db.deleteMedia(media);	 	
			// delete file from list 
			medias.remove(position);
			
			// refresh the list view
			fragment.refreshList(); 
			
			// Activity.isDestroyed exists from API 17; older releases fall back to isFinishing.
			// The toast is skipped for a closed activity, but the delete has already happened by
			// then.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (HomeActivityContext.instance().activity.isDestroyed()) { return;
				}
			}else{
				if (HomeActivityContext.instance().activity.isFinishing()) { return;}
			}
			
			String msg = "''" + file_name + "'' " + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
			Toast.makeText(HomeActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show(); 
		}else{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
			}else{
				if (HomeActivityContext.instance().activity.isFinishing()) { return;}
			}

			String msg = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail) + " ''" + file_name + "''";
			
			Toast.makeText(HomeActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show(); 
		}
    }
	
	/**
	 * Shows a yes/no confirmation naming the file, then on yes runs the path-based or the
	 * DocumentFile delete, chosen by the same legacy check used for binding. The delete removes
	 * medias.get(position), so position must still point at m when yes is pressed.
	 */
	public void deleteFileDialog(final Media m, final int position){
		String file_path = null;
		String file_name = null;
		// The name comes from the path's last segment on legacy devices, otherwise from
		// DocumentFile for the URI.
		if(DeviceInfo.isLegacyDevice()){ 
			file_path = m.MEDIA_FILE_PATH;
			file_name = FilenameUtils.getName(file_path); 
		}else{
			Uri uri = Uri.parse(m.MEDIA_FILE_PATH); 
			//Use DocumentFile
			DocumentFile  file = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
			file_name = file.getName();
		}
			
		// Message layout: prompt, the name in bold between doubled single quotes, two line breaks,
		// then the permanence warning in bold. String.valueOf turns a null name into the text
		// "null", so escaping always gets a string.
		String msg = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_file) + " <b>''" + Html.escapeHtml(String.valueOf(file_name)) + "''</b> ?" + "<br>" + "<br>" + "<b>" + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_action_permanent) + "</b>";
		Spanned spanned = null;
		// FROM_HTML_MODE_LEGACY needs API 24; older versions use the one-argument form. The file
		// name is escaped before it goes into the markup.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			spanned = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);
		}else{
			spanned = Html.fromHtml(msg);
		}
		// No dialog is built once the activity is missing, destroyed or finishing.
		if(HomeActivityContext.instance().activity == null){return;}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
		}else{
			if (HomeActivityContext.instance().activity.isFinishing()) { return;}
		}
		
        new AlertDialog.Builder(HomeActivityContext.instance().activity)
				.setCancelable(false) // back button press 
				.setMessage(spanned)
				.setNegativeButton(HomeActivityContext.instance().activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
				.setPositiveButton(HomeActivityContext.instance().activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    // Dismisses first, then deletes; the delete routine refreshes the fragment and
                    // shows the result toast.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
						if(DeviceInfo.isLegacyDevice()){
							deleteFileLegacy(m, position);
						}else{ 
							deleteFile(m, position);
						}
                    }
                })
				.create()
				.show();
	}
	
	/**
	 * Path-based delete for legacy devices through FileManager. The toast name is the text after
	 * the last slash; with no slash, lastIndexOf gives -1, so the whole path is used. Success and
	 * failure follow the same steps as deleteFile.
	 */
	public void deleteFileLegacy(Media media, int position){
		String file_path = media.MEDIA_FILE_PATH;
		String file_name = file_path.substring(file_path.lastIndexOf("/") + 1);

		// FileManager.deleteFile decides success; a false result leaves the database and list as
		// they were.
		if(FileManager.deleteFile(file_path)){
			// delete file from media db
			db.deleteMedia(media);
			// delete file from list 
			medias.remove(position);

			// refresh the list view
			fragment.refreshList();

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (HomeActivityContext.instance().activity.isDestroyed()) { return;
				}
			}else{
				if (HomeActivityContext.instance().activity.isFinishing()) { return;}
			}

			String msg = "''" + file_name + "'' " + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
			Toast.makeText(HomeActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
		}else{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
			}else{
				if (HomeActivityContext.instance().activity.isFinishing()) { return;}
			}

			String msg = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail) + " ''" + file_name + "''";

			Toast.makeText(HomeActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Picks the path-based or DocumentFile rename by the same legacy check used elsewhere; both
	 * change the Media object in place rather than removing it from the list.
	 */
	public void renameFileOptions(final Media media, final int position){
		if(DeviceInfo.isLegacyDevice()){
			renameFileLegacy(media);
		}else{
			renameFile(media);
		}
	}

    /**
     * Builds a rename dialog for a content-URI entry. The field shows the current name without its
     * extension; the extension is kept aside and appended again on rename, so the user cannot
     * change it.
     */
    private void renameFile(final Media  m){
        final Uri uri = Uri.parse(m.MEDIA_FILE_PATH); 
        //Use DocumentFile
        final DocumentFile  file = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
        String file_name_str = file.getName(); 
		// With no name to edit, the failure toast is shown and no dialog opens.
		if(file_name_str == null){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
			}else{
				if (HomeActivityContext.instance().activity.isFinishing()) { return;}
			}
			Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_file_rename_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Example: "song.mp3" gives extension "mp3", stored as ".mp3". A name with no dot gives an
		// empty extension, so the stored suffix is a lone ".".
		String extension = FilenameUtils.getExtension(file_name_str);
		final String the_file_extension = !extension.startsWith(".") ? "." + extension : extension;
		
		// Cuts at the last dot only, so "a.b.mp3" shows as "a.b".
		if(file_name_str.contains(".")){
			file_name_str = file_name_str.substring(0, file_name_str.lastIndexOf("."));
		}
		
		LinearLayout parent = new LinearLayout(HomeActivityContext.instance().activity);
		parent.setOrientation(LinearLayout.VERTICAL);

		final TextInputEditText file_name = new TextInputEditText(HomeActivityContext.instance().activity);

		LinearLayout.LayoutParams parent_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		parent_params.setMargins(40, 20, 40, 0);

		LinearLayout.LayoutParams file_name_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		file_name_params.setMargins(50, 10, 40, 10); // in pixels

		if(file_name_str != null){
			file_name.setText(file_name_str);
		}

		TextInputLayout inputLayout = new TextInputLayout(HomeActivityContext.instance().activity);
		// The edit text sits inside a TextInputLayout so the hint floats above it in an outlined
		// white box.
		inputLayout.addView(file_name,file_name_params);
		inputLayout.setHint(HomeActivityContext.instance().activity.getString(R.string.name));
		inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(Color.parseColor("#CDCDCD")));
		inputLayout.setBoxBackgroundColor(ContextCompat.getColor(HomeActivityContext.instance().activity, android.R.color.white));
		inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

		parent.addView(inputLayout,parent_params);

		if(HomeActivityContext.instance().activity == null){return;}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
		}else{
			if (HomeActivityContext.instance().activity.isFinishing()) { return;}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityContext.instance().activity);
		builder.setTitle(HomeActivityContext.instance().activity.getString(R.string.rename_file))
				.setCancelable(false)
				.setView(parent)
				.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() { 
					// A positive button closes the dialog once this handler runs, so empty or
					// invalid input opens a fresh rename dialog with the original name and shows
					// the reason on top of it.
					public void onClick(DialogInterface dialog, int id) { 
						String new_file_name = file_name.getText().toString();
						if(new_file_name.isEmpty()){
							renameFile(m); 
							DialogUtility.showDialog(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_enter_name));
							return; 
						}
						
						// Accepts one or more characters that are word characters, whitespace or
						// punctuation from the quoted list; slash and backslash are not in the
						// list. Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters,
						// digits and underscore, so "my song (live)" matches while "a/b" and
						// "café" do not.
						Pattern pattern = Pattern.compile("^[\\w\\s\\Q!\"#$%&'()*+,-.:;<=>?@[]^_`{|}~\\E]+$");
						Matcher matcher = pattern.matcher(new_file_name);
						if (!matcher.matches()){
							renameFile(m); 
							DialogUtility.showDialog(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_enter_valid_name));
							return; 
						}

						Uri renamed_uri = null;
						try {
							// DocumentsContract.renameDocument needs API 21; below that
							// renamed_uri stays null and the failure toast is shown.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
								// The trimmed name plus the saved extension becomes the new
								// display name: " live take " with ".mp3" gives "live take.mp3".
								renamed_uri = DocumentsContract.renameDocument(HomeActivityContext.instance().activity.getContentResolver(), file.getUri(), new_file_name.trim() + the_file_extension);
							}
							if(renamed_uri != null){
								// The provider returns the URI of the renamed document, and that
								// value replaces the stored path before the list and database are
								// updated.
								m.MEDIA_FILE_PATH = renamed_uri.toString();

								// refresh the list view
								fragment.refreshList();

								// update the media db
								db.updateMedia(m);

								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
									if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
								}else{
									if (HomeActivityContext.instance().activity.isFinishing()) { return;}
								}

								Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_file_renamed), Toast.LENGTH_SHORT).show();
							}else{ 
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
									if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
								}else{
									if (HomeActivityContext.instance().activity.isFinishing()) { return;}
								}
								Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_file_rename_fail), Toast.LENGTH_SHORT).show();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
								if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
							}else{
								if (HomeActivityContext.instance().activity.isFinishing()) { return;}
							}
							Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_file_rename_fail), Toast.LENGTH_SHORT).show();
						}

					}

				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Path-based rename for legacy devices; same dialog layout and input checks as renameFile, but
     * the file is renamed with java.io.File.
     */
    private void renameFileLegacy(final Media media){
        String file_name_str = FilenameUtils.getName(media.MEDIA_FILE_PATH); 
		if(file_name_str.contains(".")){
			file_name_str = file_name_str.substring(0, file_name_str.lastIndexOf("."));	
		}
		
		LinearLayout parent = new LinearLayout(HomeActivityContext.instance().activity);
		parent.setOrientation(LinearLayout.VERTICAL);
		
		TextInputLayout inputLayout = new TextInputLayout(HomeActivityContext.instance().activity);
		// Single-line EditText, so a line break cannot enter the name.
		final EditText file_name = new EditText(HomeActivityContext.instance().activity);
		file_name.setSingleLine(true);

		LinearLayout.LayoutParams parent_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		parent_params.setMargins(40, 20, 40, 0);

		LinearLayout.LayoutParams file_name_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		file_name_params.setMargins(50, 10, 40, 10); // in pixels

		file_name.setText(file_name_str);
			
		inputLayout.addView(file_name, file_name_params);
		inputLayout.setHint(HomeActivityContext.instance().activity.getString(R.string.name));
		inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(Color.parseColor("#CDCDCD")));
		inputLayout.setBoxBackgroundColor(ContextCompat.getColor(HomeActivityContext.instance().activity, android.R.color.white));
		inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

		parent.addView(inputLayout, parent_params);

		if(HomeActivityContext.instance().activity == null){return;}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
		}else{
			if (HomeActivityContext.instance().activity.isFinishing()) { return;}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityContext.instance().activity);
		builder.setTitle(HomeActivityContext.instance().activity.getString(R.string.rename_file))
				.setCancelable(false)
				.setView(parent)
				.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int id) { 
						String new_file_name = file_name.getText().toString();
						if(new_file_name.isEmpty()){
							renameFileLegacy(media); 
							DialogUtility.showDialog(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_enter_name));
							return; // exit method
						}
						
						Pattern pattern = Pattern.compile("^[\\w\\s\\Q!\"#$%&'()*+,-.:;<=>?@[]^_`{|}~\\E]+$");
						Matcher matcher = pattern.matcher(new_file_name);
						if (!matcher.matches()){
							renameFileLegacy(media); 
							DialogUtility.showDialog(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_enter_valid_name));
							return; // exit method
						}
							
						/**
						 * to rename file:
						 * provide name and extension
						 *
						 */
						String parent_path = media.MEDIA_FILE_PATH.substring(0, media.MEDIA_FILE_PATH.lastIndexOf("/") + 1);
						// "/sdcard/Music/a.mp3" splits into parent "/sdcard/Music/" and extension
						// ".mp3"; the new path is parent, typed name, extension. Unlike
						// renameFile, the typed name is not trimmed here.
						String file_extension = media.MEDIA_FILE_PATH.substring(media.MEDIA_FILE_PATH.lastIndexOf("."));
						File old_file = new File(media.MEDIA_FILE_PATH);
						old_file.setWritable(true);
						File new_file =  new File(parent_path + new_file_name + file_extension);
						// When the old file no longer exists, nothing is renamed and no message is
						// shown. A name that another file already has fails, so that file is kept.
						if (old_file.exists()) {
							 //rename file
							 if(FileManager.isFreeName(old_file, new_file) && old_file.renameTo(new_file)){
								 // Stores the same path the file was renamed to, so the Media
								 // entry and the database match storage.
								 media.MEDIA_FILE_PATH = parent_path + new_file_name + file_extension;
								 // refresh the list view
								 fragment.refreshList();

								 // update the media db
								 db.updateMedia(media);

								 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
									 if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
								 }else{
									 if (HomeActivityContext.instance().activity.isFinishing()) { return;}
								 }
								 Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_file_renamed), Toast.LENGTH_SHORT).show();
							 }else{
								 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
									 if (HomeActivityContext.instance().activity.isDestroyed()) { return;}
								 }else{
									 if (HomeActivityContext.instance().activity.isFinishing()) { return;}
								 }
								 Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_file_rename_fail), Toast.LENGTH_SHORT).show();
							 }
						 }
    
					}

				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show(); 
	}
}
