/*
 * Lists audio files as cards and reserves one slot for a ringtone promotion. When a list has five
 * or more entries and no null, a null is inserted at index 4, and any null entry is drawn as a
 * black promotion card instead of a file. DeviceInfo.isLegacyDevice() chooses between getView, for
 * content URIs resolved through DocumentFile, and getViewLegacy, for plain paths. Each file row
 * plays audio from its icon, converts that single file from a card tap outside selection mode,
 * and, when checking is enabled, syncs a checkbox with FileList's shared selection via the
 * fragment. The promotion card opens a ringtone action and is hidden when Revenue.showAds returns
 * false.
 */
package grant.opus.to.mp3.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import grant.opus.to.mp3.MediaPlayerActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.core.ConvertProcessor;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.fragment.FileListFragment;
import grant.opus.to.mp3.revenue.Revenue;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.FileUtility;
import grant.opus.to.mp3.utility.MenuOptions;

import java.util.ArrayList;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder>
{
    FileListFragment fragment = null;
    ArrayList<String> files = new ArrayList<>();
    RecyclerView rv;
    boolean enable_checking = true;

    public FileListAdapter(final FileListFragment fragment, ArrayList<String> files, boolean enable_checking)
    {
        // The passed list is stored and then edited in place, so any caller holding it sees the
        // inserted null. files.size() is called next, so a null list is not accepted here.
        this.files = files;
        this.fragment = fragment;
        this.enable_checking = enable_checking;

        // A null entry marks the ringtone promotion slot
        if(files.size() >= 5)
        {
            // Any existing null means a slot is already present, so passing the same list again
            // does not add a second one. For example, 6 paths become 7 entries with null at index
            // 4, and a later pass over that list finds the null and keeps 7.
            boolean found_null = false;

            for(String s : files)
            {
                if(s == null)
                { found_null = true; break; }
            }

            if(!found_null)
            { files.add(4, null); }
        }
    }

    /**
     * Returns the internal list itself, including any promotion null, so callers iterating it must
     * expect a null entry.
     */
    public ArrayList<String> getFiles() {
        return files;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        this.rv = rv;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int i)
    {
        // The extra row counted by getItemCount falls past the end of the list and is hidden.
        if(i < files.size())
        {
            holder.cv.setVisibility(View.VISIBLE);

            if(DeviceInfo.isLegacyDevice())
            { getViewLegacy(holder, i); }

            else
            { getView(holder, i); }
        }

        else
        { holder.cv.setVisibility(View.INVISIBLE); }
    }

    /**
     * Holders are recycled between promotion and file rows, so each branch sets the visibility of
     * every child view and the card colour, leaving nothing over from the previous binding.
     */
    public void getView(final FileListAdapter.ViewHolder holder, int i)
    {
        if(files.get(i) == null)
        {
            holder.ringtone_image.setVisibility(View.VISIBLE);
            holder.ringtone_image_1.setVisibility(View.VISIBLE);
            holder.get_best_ringtone.setVisibility(View.VISIBLE);

            holder.file_image.setVisibility(View.GONE);
            holder.file_name.setVisibility(View.GONE);
            holder.file_length.setVisibility(View.GONE);
            holder.file_size.setVisibility(View.GONE);
            holder.is_checked.setVisibility(View.GONE);

            // A black background sets the promotion card apart; the file branch sets white again.
            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.BLACK));

            holder.cv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // The promotion tap is ignored while the fragment is in selection mode.
                    if(fragment.getSelectionMode())
                    { return; }

                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.getRingtone(HomeActivityContext.instance().activity);
                        }
                    }, 50);
                }
            });

            // Decided last, this overrides the VISIBLE set in onBindViewHolder, so without ads the
            // slot collapses to GONE and takes no space.
            if(!Revenue.showAds(HomeActivityContext.instance().activity))
            { holder.cv.setVisibility(View.GONE); }

            else
            { holder.cv.setVisibility(View.VISIBLE); }
        }

        else
        {
            // Hides the promotion views that may be visible from a previous binding of this
            // holder.
            holder.ringtone_image.setVisibility(View.GONE);
            holder.ringtone_image_1.setVisibility(View.GONE);
            holder.get_best_ringtone.setVisibility(View.GONE);

            holder.file_image.setVisibility(View.VISIBLE);
            holder.file_name.setVisibility(View.VISIBLE);
            holder.file_length.setVisibility(View.VISIBLE);
            holder.file_size.setVisibility(View.VISIBLE);
            holder.is_checked.setVisibility(View.VISIBLE);

            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.WHITE));

            Uri uri = Uri.parse(files.get(i));
            DocumentFile file = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
            // The URI string becomes the key stored in, and compared against, FileList's
            // selection.
            final String FILE_PATH = uri.toString();
            final String FILE_NAME = file.getName();

            holder.file_name.setText("" + FILE_NAME);

            // Replaces the "null" text that concatenation would produce when DocumentFile cannot
            // supply a name.
            if(FILE_NAME == null)
            { holder.file_name.setText(""); }

            holder.file_name.setTextColor(Color.BLACK);
            holder.file_length.setText("" + FileHelper.getDate(HomeActivityContext.instance().activity, uri));
            holder.file_size.setText("" + FileHelper.getFileSize(file));

            holder.file_image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // A row whose name could not be resolved does not start playback.
                    if(FILE_NAME == null)
                    { return; }

                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.playMediaFile(HomeActivityContext.instance().activity, FILE_PATH, MediaPlayerActivity.MediaType.AUDIO);
                        }
                    }, 50);
                }
            });

            holder.cv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v2)
                {
                    // The same unresolved-name check keeps such a row from being added to the
                    // selection and converted.
                    if(FILE_NAME == null)
                    { return; }

                    if(fragment.getSelectionMode())
                    { return; }

                    v2.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v2.setVisibility(View.VISIBLE);
                            // Added before convert is called with CLICK, so the conversion sees a
                            // selection that includes this file.
                            FileList.instance().selected_files.add(FILE_PATH);
                            fragment.convert(ConvertProcessor.FILE_SELECTION.CLICK);
                        }
                    }, 50);
                }
            });

            // Overrides the VISIBLE set above; the box reappears only when checking is enabled.
            holder.is_checked.setVisibility(View.GONE);

            if(enable_checking)
            {
                holder.is_checked.setVisibility(View.VISIBLE);
                // Detaching the listener before setChecked stops the restored state from calling
                // addFile or removeFile on a recycled holder.
                holder.is_checked.setOnCheckedChangeListener(null);
                holder.is_checked.setChecked(isSelected(FILE_PATH));

                holder.is_checked.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            fragment.addFile(FILE_PATH);
                        }
                        else
                        {
                            fragment.removeFile(FILE_PATH);
                        }

                        fragment.updateListMode();
                    }
                });
            }
        }
    }

    /**
     * Follows the same layout switching as getView, but treats entries as filesystem paths.
     * Because the name is cut from the path, there is no unresolved-name guard on the click
     * handlers.
     */
    public void getViewLegacy(final FileListAdapter.ViewHolder holder, int i)
    {
        if(files.get(i) == null)
        {
            holder.ringtone_image.setVisibility(View.VISIBLE);
            holder.ringtone_image_1.setVisibility(View.VISIBLE);
            holder.get_best_ringtone.setVisibility(View.VISIBLE);

            holder.file_image.setVisibility(View.GONE);
            holder.file_name.setVisibility(View.GONE);
            holder.file_length.setVisibility(View.GONE);
            holder.file_size.setVisibility(View.GONE);
            holder.is_checked.setVisibility(View.GONE);

            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.BLACK));

            holder.cv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(fragment.getSelectionMode())
                    { return; }

                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.getRingtone(HomeActivityContext.instance().activity);
                        }
                    }, 50);
                }
            });

            if(!Revenue.showAds(HomeActivityContext.instance().activity))
            { holder.cv.setVisibility(View.GONE); }

            else
            { holder.cv.setVisibility(View.VISIBLE); }
        }

        else
        {
            holder.ringtone_image.setVisibility(View.GONE);
            holder.ringtone_image_1.setVisibility(View.GONE);
            holder.get_best_ringtone.setVisibility(View.GONE);

            holder.file_image.setVisibility(View.VISIBLE);
            holder.file_name.setVisibility(View.VISIBLE);
            holder.file_length.setVisibility(View.VISIBLE);
            holder.file_size.setVisibility(View.VISIBLE);
            holder.is_checked.setVisibility(View.VISIBLE);

            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.WHITE));

            final String FILE_PATH = files.get(i);
            // The name is the text after the last '/'; for example, "/sdcard/voice.opus" gives
            // "voice.opus". A path with no '/' is kept whole.
            String FILE_NAME = FILE_PATH.substring(FILE_PATH.lastIndexOf("/") + 1);

            holder.file_name.setText("" + FILE_NAME);
            holder.file_name.setTextColor(Color.BLACK);
            // The date comes from FileUtility and the size from FileHelper's path overload, unlike
            // the URI-based calls in getView.
            holder.file_length.setText("" + FileUtility.getFileDate(HomeActivityContext.instance().activity,FILE_PATH));
            holder.file_size.setText("" + FileHelper.getFileSize(FILE_PATH));

            holder.file_image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.playMediaFile(HomeActivityContext.instance().activity, FILE_PATH, MediaPlayerActivity.MediaType.AUDIO);
                        }
                    }, 50);
                }
            });

            holder.cv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v2)
                {
                    if(fragment.getSelectionMode())
                    { return; }

                    v2.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v2.setVisibility(View.VISIBLE);
                            FileList.instance().selected_files.add(FILE_PATH);
                            fragment.convert(ConvertProcessor.FILE_SELECTION.CLICK);
                        }
                    }, 50);
                }
            });

            holder.is_checked.setVisibility(View.GONE);

            if(enable_checking)
            {
                holder.is_checked.setVisibility(View.VISIBLE);
                holder.is_checked.setOnCheckedChangeListener(null);
                holder.is_checked.setChecked(isSelected(FILE_PATH));

                holder.is_checked.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            fragment.addFile(FILE_PATH);
                        }
                        else
                        {
                            fragment.removeFile(FILE_PATH);
                        }

                        fragment.updateListMode();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // The count includes the promotion null plus one trailing invisible row; for example, 5
        // paths become 6 entries and 7 rows.
        return files.size() + 1;
    }

    /**
     * Repeats the constructor's slot insertion on the passed list, and gives no change
     * notification here. A null argument is not accepted, because size() is called on it.
     */
    public void setFiles(ArrayList<String> files)
    {
        this.files = files;

        // A null entry marks the ringtone promotion slot
        if(files.size() >= 5)
        {
            boolean found_null = false;

            for(String s : files)
            {
                if(s == null)
                { found_null = true; break; }
            }

            if(!found_null)
            { files.add(4, null); }
        }
    }

    public static boolean isSelected(String file_path)
    {
        ArrayList<String> selected_files = FileList.instance().selected_files;

        for(int i = 0; i < selected_files.size(); i++)
        {
            String s = selected_files.get(i);

            if(file_path != null && s != null && file_path.equalsIgnoreCase(s))
            { return true; }
        }

        return false;
    }

    /**
     * One layout holds both the file views and the promotion views (ringtone_image,
     * ringtone_image_1, get_best_ringtone), and binding shows one set and hides the other.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        CardView cv = null;
        ImageView file_image, ringtone_image, ringtone_image_1;
        TextView file_name;
        TextView file_path = null;
        TextView file_size = null;
        TextView file_length = null;
        CheckBox is_checked = null;
        TextView get_best_ringtone;

        ViewHolder(View itemView)
        {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            file_image = itemView.findViewById(R.id.file_image);
            ringtone_image = itemView.findViewById(R.id.ringtone_image);
            ringtone_image_1 = itemView.findViewById(R.id.ringtone_image_1);
            file_name = itemView.findViewById(R.id.file_name);
            get_best_ringtone = itemView.findViewById(R.id.get_best_ringtone);
            file_size = itemView.findViewById(R.id.file_size);
            file_path = itemView.findViewById(R.id.file_path);
            file_length = itemView.findViewById(R.id.file_length);
            is_checked = itemView.findViewById(R.id.is_checked);
        }
    }
}
