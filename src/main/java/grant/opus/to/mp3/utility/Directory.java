/*
 * Groups lists of audio files by the name of the folder that holds them and returns the folder
 * names in sorted order. The categorize methods each build a map from folder name to the entries
 * in that folder. One takes MyFile objects and stores their URIs, keyed by the folder of
 * FILE_PATH; the other takes plain paths. getDirectoryNames turns either map into a list of its
 * keys. Folders with the same name in different locations share one key, so their files are
 * merged.
 */
package grant.opus.to.mp3.utility;

import grant.opus.to.mp3.model.MyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class Directory {

    /**
     * A null or empty list gives an empty map.
     */
    public static HashMap<String,ArrayList<String>> categorizeFiles(ArrayList<MyFile> files) {

        HashMap<String,ArrayList<String>> dicrectory_structure = new HashMap<>();

        if (files == null) return dicrectory_structure;

        if (files.size() == 0) return dicrectory_structure;

        for (int i = 0; i < files.size(); i++) {

            if (i > files.size() - 1) continue;
            if (files.get(i) == null) continue;

            // opusto/mp3/files
            String path = "" + FilenameUtils.getPathNoEndSeparator(files.get(i).FILE_PATH);
            // Example: FILE_PATH "/storage/Music/Opus/a.opus" gives path "/storage/Music/Opus" and
            // folder "Opus". getBaseName also drops anything after the last dot, so a folder named
            // "Album.2020" becomes "Album".
            String folder = FilenameUtils.getBaseName(path);

            if (!dicrectory_structure.containsKey(folder)) {

                ArrayList<String> file_list = new ArrayList<>();
                // The list keeps the URI, not the path, in the order the files arrive.
                file_list.add("" + files.get(i).FILE_URI);

                dicrectory_structure.put(folder,file_list);

            } else {

                ArrayList<String> file_list = dicrectory_structure.get(folder);
                file_list.add("" + files.get(i).FILE_URI);

                dicrectory_structure.put(folder,file_list);

            }

        }

        return dicrectory_structure;

    }

    /**
     * Null entries are skipped. Every other entry must have a parent directory, because
     * getParentFile is dereferenced directly, e.g. "/music/a.opus" goes under "music".
     */
    public static HashMap<String,ArrayList<String>> categorizeFilesLegacy(ArrayList<String> files) {

        HashMap<String,ArrayList<String>> dicrectory_structure = new HashMap<>();

        for (int i = 0; i < files.size(); i++) {

            if (files.get(i) == null) continue;

            // opusto/mp3/files
            String folder = "" + new File("" + files.get(i)).getParentFile().getName();

            if (!dicrectory_structure.containsKey(folder)) {

                ArrayList<String> file_list = new ArrayList<>();
                file_list.add("" + files.get(i));

                dicrectory_structure.put(folder,file_list);

            } else {

                ArrayList<String> file_list = dicrectory_structure.get(folder);

                if (file_list != null) {

                    file_list.add("" + files.get(i));

                    dicrectory_structure.put(folder, file_list);

                }

            }

        }

        return dicrectory_structure;

    }

    /**
     * The list order comes from the sort below, not from the HashMap's iteration order.
     */
    public static ArrayList<String> getDirectoryNames(HashMap<String,ArrayList<String>> dicrectory_structure) {

        ArrayList<String> direcory_structure_array = new ArrayList<>();

        for (Map.Entry<String,ArrayList<String>> entry : dicrectory_structure.entrySet()) {

            direcory_structure_array.add(entry.getKey());

        }

        // Sort directory names case-insensitively
        Collections.sort(direcory_structure_array, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {

                if (s1 == null || s2 == null) {
                    return 1;
                } else {
                    // Compares trimmed, lowercased names in the default locale, e.g. "beta" and "
                    // Alpha" sort as " Alpha", "beta".
                    return (s1.toLowerCase(Locale.getDefault()).trim().compareTo(s2.toLowerCase(Locale.getDefault()).trim()));
                }

            }
        });

        return direcory_structure_array;

    }

}
