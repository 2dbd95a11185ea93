/*
 * Lets the user browse scanned files and pick which to convert, keeping the choice in the shared
 * FileList.selected_files list. The RecyclerView switches between a DirectoryAdapter over all
 * directories and a DirectoryListAdapter over one directory's files. current_directory_name
 * records which directory is open, and the back button returns to the directory view. Storage is
 * scanned only when FileList already holds files and StorageAccess grants access. Conversion,
 * selection mode and list-mode updates are passed to the home activity.
 */
package grant.opus.to.mp3.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import grant.opus.to.mp3.R;
import grant.opus.to.mp3.adapter.DirectoryAdapter;
import grant.opus.to.mp3.adapter.DirectoryListAdapter;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.core.ConvertProcessor;
import grant.opus.to.mp3.file.StorageAccess;

import java.util.ArrayList;

public class DirectoryFragment extends Fragment {

    View view;
    RecyclerView rv = null;
    /**
     * Name given to openDirectoryFileList, empty until a directory is opened. Going back does not
     * clear it, so isDirectoryMode and updateSelection also check the adapter type.
     */
    String current_directory_name = "";

    public DirectoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        view = inflater.inflate(R.layout.fragment_directory, container, false);
        rv = view.findViewById(R.id.rv);
        // With an empty file list no scan runs and the RecyclerView never gets an adapter.
        if (FileList.instance().file_list.size() != 0) {
            requestStorageAccessToScanStorage();
        }
        return view;
    }

    private void requestStorageAccessToScanStorage() {
        StorageAccess.requestStorageAccess(HomeActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted) {
                    scanStorage();
                }
            }
        });
    }


    public void resume() {
        updateSelection();
    }

    /**
     * Drops null and empty paths before building the directory adapter, and shows no_media when
     * none remain. Directory data and names are passed straight from FileList.
     */
    public void scanStorage() {
        ArrayList<String> clean_file_list = new ArrayList<>();
        for (String s : FileList.instance().file_list) {
            if (s != null && !s.isEmpty())
                clean_file_list.add(s);
        }
        rv.setLayoutManager(new LinearLayoutManager(HomeActivityContext.instance().activity));
        rv.setHasFixedSize(true);
        DirectoryAdapter adapter = new DirectoryAdapter(this, clean_file_list, FileList.instance().directory_data, FileList.instance().directory_names);
        rv.setAdapter(adapter);
        if (clean_file_list.size() > 0) {
            view.findViewById(R.id.no_media).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.no_media).setVisibility(View.VISIBLE);
        }
        updateListMode();
    }

    /**
     * Swaps in a file list for one directory and shows the toolbar with its name. A new back
     * listener replaces the old one on every call.
     */
    public void openDirectoryFileList(String directory_name, ArrayList<String> file_list) {
        current_directory_name = directory_name;
        rv.setLayoutManager(new LinearLayoutManager(HomeActivityContext.instance().activity));
        rv.setHasFixedSize(true);
        DirectoryListAdapter adapter = new DirectoryListAdapter(this, file_list, true);
        rv.setAdapter(adapter);
        view.findViewById(R.id.toolbar_holder).setVisibility(View.VISIBLE);
        TextView dir_name = view.findViewById(R.id.directory_name);
        dir_name.setText(directory_name);
        ImageView back_button = view.findViewById(R.id.back);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view_) {
                // view_ is the tapped back button, while view is still the fragment root that
                // holds toolbar_holder.
                view_.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view_.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.toolbar_holder).setVisibility(View.GONE);
                        scanStorage();
                    }
                }, 50);
            }
        });
        updateListMode();
    }

    /**
     * Selection behaves as a set: adding a path already present, or removing one that is absent,
     * changes nothing.
     */
    public void addFile(String file) {
        if (!FileList.instance().selected_files.contains(file)) {
            FileList.instance().selected_files.add(file);
        }
    }

    public void removeFile(String file) {
        if (FileList.instance().selected_files.contains(file)) {
            FileList.instance().selected_files.remove(file);
        }
    }

    /**
     * Skips a null list and null entries. Because contains is checked for each item, a path
     * repeated in file_list is added once.
     */
    public void addFiles(ArrayList<String> file_list) {
        if (file_list != null) {
            for (String file : file_list) {
                if (file != null && !FileList.instance().selected_files.contains(file)) {
                    FileList.instance().selected_files.add(file);
                }
            }
        }
    }

    public void removeFiles(ArrayList<String> file_list) {
        if (file_list != null) {
            for (String file : file_list) {
                if (file != null && FileList.instance().selected_files.contains(file)) {
                    FileList.instance().selected_files.remove(file);
                }
            }
        }
    }

    public void convert(ConvertProcessor.FILE_SELECTION select_state) {
        HomeActivityContext.instance().activity.convert(select_state);
    }

    /**
     * Returns false only when one directory's file list is open and the first selected file
     * belongs to that directory. Every other case returns true, including when there is no
     * adapter. For example, with "Music" open and selected_files[0] inside Music, the result is
     * false.
     */
    public boolean isDirectoryMode() {
        //adapter check
        if (rv != null && rv.getAdapter() != null && rv.getAdapter() instanceof DirectoryAdapter)
            return true;
        //Directory file list adapter check
        if (rv != null && rv.getAdapter() != null && rv.getAdapter() instanceof DirectoryListAdapter && !current_directory_name.isEmpty()) {
            ArrayList<String> files = new ArrayList<>();
            // The all_files entry is matched ignoring case and stands for the full scanned list
            // rather than a directory_data key.
            if (current_directory_name.equalsIgnoreCase(HomeActivityContext.instance().activity.getString(R.string.all_files))) {
                files = FileList.instance().file_list;
            } else {
                files = FileList.instance().directory_data.get(current_directory_name);
            }
            // Only the first selected file decides the result; later selections are not checked.
            if (FileList.instance().selected_files.size() > 0 && files != null && files.contains(FileList.instance().selected_files.get(0))) {
                return false;
            }
        }
        return true;
    }

    public void updateListMode() {
        HomeActivityContext.instance().activity.updateListMode();
    }

    /**
     * Notifies whichever adapter is set. For the single-directory view it also reloads the files:
     * the cleaned full list for the all_files name, otherwise the directory_data entry, which is
     * null when the name has no entry.
     */
    public void updateSelection() {
        if (rv != null) {
            if (rv.getAdapter() != null) {
                rv.getAdapter().notifyDataSetChanged();
            }
            if (rv.getAdapter() != null && rv.getAdapter() instanceof DirectoryListAdapter) {
                ArrayList<String> clean_file_list = new ArrayList<>();
                for (String s : FileList.instance().file_list) {
                    if (s != null && !s.isEmpty())
                        clean_file_list.add(s);
                }
                DirectoryListAdapter adapter = (DirectoryListAdapter) rv.getAdapter();
                ArrayList<String> directory_file_list = new ArrayList<>();
                if (current_directory_name.equalsIgnoreCase(HomeActivityContext.instance().activity.getString(R.string.all_files))) {
                    directory_file_list = clean_file_list;
                } else {
                    directory_file_list = FileList.instance().directory_data.get(current_directory_name);
                }
                adapter.setFiles(directory_file_list);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public boolean getSelectionMode() {
        return HomeActivityContext.instance().activity.getSelectionMode();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
