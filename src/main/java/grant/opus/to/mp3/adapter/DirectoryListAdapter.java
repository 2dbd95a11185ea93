/*
 * Shows the files of one directory as cards with name, date and size. DeviceInfo.isLegacyDevice()
 * chooses how entries are read: on legacy devices they are plain paths split on "/", otherwise
 * they are content URIs resolved through DocumentFile. Tapping the file icon plays the file as
 * audio after a 50 ms hide. Tapping the card outside selection mode adds the file to FileList's
 * shared selection and starts a conversion through the fragment. When checking is enabled, each
 * row's checkbox mirrors and edits that selection through the fragment, and a trailing extra row
 * is bound invisible.
 */
package grant.opus.to.mp3.adapter;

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
import grant.opus.to.mp3.fragment.DirectoryFragment;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.FileUtility;
import grant.opus.to.mp3.utility.MenuOptions;

import java.util.ArrayList;

public class DirectoryListAdapter extends RecyclerView.Adapter<DirectoryListAdapter.ViewHolder>
{
    DirectoryFragment fragment = null;
    /**
     * Holds file paths on legacy devices and URI strings otherwise. Neither the constructor nor
     * setFiles stores null here.
     */
    ArrayList<String> files = new ArrayList<>();
    RecyclerView rv;
    /**
     * When false, checkboxes stay hidden and the selection changes only through card taps.
     */
    boolean enable_checking = true;

    public DirectoryListAdapter(final DirectoryFragment fragment, ArrayList<String> files, boolean enable_checking)
    {
        if(files != null)
        { this.files = files; }

        this.fragment = fragment;
        this.enable_checking = enable_checking;
        generateRingtoneAdLocation();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv)
    {
        super.onAttachedToRecyclerView(rv);
        this.rv = rv;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int i)
    {
        if(i < files.size())
        {
            holder.cv.setVisibility(View.VISIBLE);

            // Captured as final so the click listeners act on this row's entry even after the
            // holder is rebound.
            final String FILE_PATH = files.get(i);

            // Legacy devices treat the entry as a filesystem path; others parse it as a URI.
            if(DeviceInfo.isLegacyDevice())
            { getViewLegacy(holder, i); }

            else
            { getView(holder, i); }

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
                    // In selection mode the card tap does nothing, leaving the checkbox as the
                    // only way to change the selection.
                    if(fragment.getSelectionMode())
                    { return; }

                    v2.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v2.setVisibility(View.VISIBLE);
                            // The path is added to the shared selection before convert is called
                            // with CLICK, so the conversion runs on a selection that includes this
                            // file.
                            FileList.instance().selected_files.add(FILE_PATH);
                            fragment.convert(ConvertProcessor.FILE_SELECTION.CLICK);
                        }
                    }, 50);
                }
            });

            // Hidden first so a recycled holder never keeps a visible checkbox when checking is
            // disabled.
            holder.is_checked.setVisibility(View.GONE);

            if(enable_checking)
            {
                holder.is_checked.setVisibility(View.VISIBLE);
                // Detaching the old listener before setChecked stops the restored state from
                // calling addFile or removeFile.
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

        else
        { holder.cv.setVisibility(View.INVISIBLE); }
    }

    private void generateRingtoneAdLocation()
    {

    }

    /**
     * Resolves the entry as a content URI. The name and size come from the DocumentFile, and the
     * date comes from FileHelper.getDate using the fragment's activity.
     */
    public void getView(final DirectoryListAdapter.ViewHolder holder, int i)
    {
        Uri uri = Uri.parse(files.get(i));
        DocumentFile file = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
        String FILE_NAME = file.getName();

        // String concatenation turns a null name from getName into the text "null".
        holder.file_name.setText("" + FILE_NAME);
        holder.file_name.setTextColor(Color.BLACK);
        holder.file_length.setText("" + FileHelper.getDate(fragment.getActivity(), uri));
        holder.file_size.setText("" + FileHelper.getFileSize(file));
    }

    public void getViewLegacy(final DirectoryListAdapter.ViewHolder holder, int i)
    {
        String FILE_PATH = files.get(i);
        // Takes the text after the last '/'; for example, "/sdcard/Music/song.opus" gives
        // "song.opus". A path with no '/' gives lastIndexOf -1, so the substring starts at 0 and
        // keeps the whole string.
        String FILE_NAME = FILE_PATH.substring(FILE_PATH.lastIndexOf("/") + 1);

        holder.file_name.setText("" + FILE_NAME);
        holder.file_name.setTextColor(Color.BLACK);
        holder.file_length.setText("" + FileUtility.getFileDate(HomeActivityContext.instance().activity, FILE_PATH));
        holder.file_size.setText("" + FileHelper.getFileSize(FILE_PATH));
    }

    @Override
    public int getItemCount()
    {
        // A null list still yields one row, the trailing invisible slot.
        if(files == null)
        { return 1; }

        return files.size() + 1;
    }

    /**
     * Swaps the list without any notify call here, so the RecyclerView redraws only once the
     * adapter is notified elsewhere.
     */
    public void setFiles(ArrayList<String> files)
    {
        if(files != null)
        { this.files = files; }

        else
        { this.files = new ArrayList<>(); }
    }

    /**
     * Linear scan with a case-insensitive comparison; for example, "/a/B.opus" matches a selected
     * "/a/b.opus". file_path is the receiver of equalsIgnoreCase, so it must be non-null, while a
     * null element in the selection simply does not match.
     */
    public static boolean isSelected(String file_path)
    {
        ArrayList<String> selected_files = FileList.instance().selected_files;

        for(int i = 0; i < selected_files.size(); i++)
        {
            if(file_path.equalsIgnoreCase(selected_files.get(i)))
            { return true; }
        }

        return false;
    }

    /**
     * Caches the row's child views; file_path is looked up but never set by this adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        CardView cv = null;
        ImageView file_image = null;
        TextView file_name = null;
        TextView file_path = null;
        TextView file_size = null;
        TextView file_length = null;
        CheckBox is_checked = null;

        ViewHolder(View itemView)
        {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            file_image = itemView.findViewById(R.id.file_image);
            file_name = itemView.findViewById(R.id.file_name);
            file_size = itemView.findViewById(R.id.file_size);
            file_path = itemView.findViewById(R.id.file_path);
            file_length = itemView.findViewById(R.id.file_length);
            is_checked = itemView.findViewById(R.id.is_checked);
        }
    }
}
