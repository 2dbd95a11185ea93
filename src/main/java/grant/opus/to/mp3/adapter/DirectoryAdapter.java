/*
 * Binds directory names to RecyclerView cards, each showing how many files the directory holds and
 * a checkbox that is checked when every file in it is already in FileList's shared selection.
 * Tapping a card hides it for 50 ms and then asks the DirectoryFragment to open that directory's
 * file list. Toggling the checkbox adds or removes the whole directory's files through the
 * fragment, then refreshes its list mode. The row whose name matches the localized "all files"
 * string uses the full file list instead of a map lookup. One extra row after the last directory
 * is bound as an invisible card.
 */
package grant.opus.to.mp3.adapter;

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
import androidx.recyclerview.widget.RecyclerView;

import grant.opus.to.mp3.R;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.fragment.DirectoryFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ViewHolder>
{
    DirectoryFragment fragment = null;
    /**
     * Full file list, used in place of a map lookup when a row's name is the "all files" entry.
     */
    ArrayList<String> all_files = new ArrayList<>();
    /**
     * Maps a directory name to its file paths; a name missing from the map gives a null list,
     * which shows as an empty count and counts as selected.
     */
    HashMap<String,ArrayList<String>> directory_data = new HashMap<>();
    ArrayList<String> directory_names = new ArrayList<>();
    RecyclerView rv;

    public DirectoryAdapter(DirectoryFragment fragment, ArrayList<String> all_files, HashMap<String, ArrayList<String>> directory_data, ArrayList<String> directory_names)
    {
        this.directory_data = directory_data;
        this.directory_names = directory_names;
        this.fragment = fragment;
        this.all_files = all_files;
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int i)
    {
        // Positions at or past the number of names are the extra row added by getItemCount, so the
        // card is hidden instead of bound.
        if(i < directory_names.size())
        {
            holder.cv.setVisibility(View.VISIBLE);
            final String directory_name = "" + directory_names.get(i);
            ArrayList<String> all_files_i = null;

            // Matched case-insensitively against the localized string, so an entry with that name
            // always shows the full list rather than a map entry.
            if (directory_name.equalsIgnoreCase(HomeActivityContext.instance().activity.getString(R.string.all_files)))
            { all_files_i = all_files; }
            else
            { all_files_i = directory_data.get(directory_name); }

            String size = "";

            // With a null list the count text becomes just a space and the "items" string, with no
            // number.
            if(all_files_i != null)
            { size = "" + all_files_i.size(); }

            holder.directory_name.setText("" +  directory_name);
            holder.directory_image_count.setText(size + " " + HomeActivityContext.instance().activity.getString(R.string.items));

            // directory_name cannot be null after the "" + concatenation above, so only the
            // empty-name case applies, and it is displayed as "0".
            if(directory_name != null && directory_name.isEmpty())
            { holder.directory_name.setText("0"); }

            // Final copy so the click and checkbox listeners below can capture the list chosen for
            // this position.
            final ArrayList<String> directory_file_list = all_files_i;

            holder.cv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v2)
                {
                    // The card vanishes and reappears 50 ms later, just before the fragment opens
                    // the directory.
                    v2.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v2.setVisibility(View.VISIBLE);
                            fragment.openDirectoryFileList(directory_name, directory_file_list);
                        }
                    }, 50);
                }
            });

            holder.is_checked.setVisibility(View.VISIBLE);
            // Removing the listener before setChecked keeps a recycled holder's previous listener
            // from firing and adding or removing files while the state is only being restored.
            holder.is_checked.setOnCheckedChangeListener(null);
            // For example, files [a, b] with only a selected gives false, so the box shows
            // unchecked.
            holder.is_checked.setChecked(isDirectorySelected(all_files_i));

            holder.is_checked.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
                {
                    if(isChecked)
                    {
                        fragment.addFiles(directory_file_list);
                    }
                    else
                    {
                        fragment.removeFiles(directory_file_list);
                    }

                    fragment.updateListMode();
                    fragment.resume();
                }
            });
        }

        else
        { holder.cv.setVisibility(View.INVISIBLE); }
    }

    @Override
    public int getItemCount()
    {
        // One more than the number of names; the trailing slot is bound as an invisible card.
        return directory_names.size() + 1;
    }

    /**
     * Returns true only if every non-null path is in the selection, checked with contains (exact
     * match). Null entries are skipped, and a null or empty list returns true. For example, [a,
     * null] with selection {a} gives true, while [a, b] with selection {a} stops at b and gives
     * false.
     */
    public static boolean isDirectorySelected(ArrayList<String> all_files_i)
    {
        boolean found_none = true;

        if(all_files_i != null)
        {
            for (String s : all_files_i)
            {
                if (s != null && !FileList.instance().selected_files.contains(s))
                {
                    found_none = false;
                    break;
                }
            }
        }

        return found_none;
    }

    /**
     * Looks up the card's child views once per inflated row so binding reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        CardView cv = null;
        ImageView file_image = null;
        TextView directory_name = null;
        TextView directory_image_count = null;
        CheckBox is_checked = null;

        ViewHolder(View itemView)
        {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            file_image = itemView.findViewById(R.id.file_image);
            directory_name = itemView.findViewById(R.id.directory_name);
            directory_image_count = itemView.findViewById(R.id.directory_image_count);
            is_checked = itemView.findViewById(R.id.is_checked);
        }
    }
}
