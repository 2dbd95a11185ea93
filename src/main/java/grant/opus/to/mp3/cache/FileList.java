/*
 * One shared instance exposes mutable public collections that callers change in place. FileFinder
 * refills the lists and the directory grouping, and ConvertProcessor copies and clears the
 * selection.
 */
package grant.opus.to.mp3.cache;

import grant.opus.to.mp3.model.MyFile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide scan results and selection, shared by the tabs and the menus.
 */
public class FileList {

    private static final FileList INSTANCE = new FileList();

    public ArrayList<String> file_list = new ArrayList<>();
    public ArrayList<String> selected_files = new ArrayList<>();
    /**
     * FileFinder.fill builds this alongside file_list, so index i in both refers to the same file.
     */
    public ArrayList<MyFile> file_list_data = new ArrayList<>();
    public HashMap<String, ArrayList<String>> directory_data = new HashMap<>();
    public ArrayList<String> directory_names = new ArrayList<>();

    public static FileList instance() {
        return INSTANCE;
    }
}
