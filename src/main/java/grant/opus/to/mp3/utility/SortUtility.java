/*
 * Path-based helpers for ordering, grouping and filtering audio file lists. The three sort methods
 * reorder the given list in place using java.io.File metadata and return that same list, or a new
 * empty list when the list or the order is null. categorizeFiles and getDirectoryNames turn a path
 * list into per-folder groups and a sorted list of folder names.
 */
package grant.opus.to.mp3.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * Class For Sorting Files
 */

public class SortUtility {

	// Sort Files By Name
	public static ArrayList<String> sortFilesByName(ArrayList<String> files, final Sorter.Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return new ArrayList<>();
		if(order == Sorter.Order.ASCENDING) {
			// Plain String ordering is case-sensitive: "B.opus" sorts before "a.opus".
			Collections.sort(files);
		} else Collections.sort(files, Collections.reverseOrder());
		return files;
	}

	// Sort Files By Time Modified
	public static ArrayList<String> sortFilesByLastModified(ArrayList<String> files, final Sorter.Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return new ArrayList<>();
		Collections.sort(files, new Comparator<String>() {
			public int compare(String f1, String f2)
			{
				if(order == Sorter.Order.ASCENDING){
					// Comparing f2 to f1 means ASCENDING puts the newest file first and DESCENDING
					// the oldest first.
					return Long.valueOf((new File(f2)).lastModified()).compareTo((new File(f1)).lastModified());
				} else {
					return Long.valueOf(new File(f1).lastModified()).compareTo((new File(f2)).lastModified());
				}
			}
		});
		return files;
	}

	// Sort Files By Size
	public static ArrayList<String> sortFilesBySize(ArrayList<String> files, final Sorter.Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return new ArrayList<>();
		Collections.sort(files, new Comparator<String>() {
			public int compare(String f1, String f2)
			{
				if(order == Sorter.Order.ASCENDING){
					// Smallest file first; DESCENDING below puts the largest first. A missing file
					// has length 0 and sorts with empty files.
					if((new File(f2)).length() > (new File(f1)).length()){
						return -1;
					} else if ((new File(f2)).length() < (new File(f1)).length()){
						return 1;
					}
					return 0;
				} else {
					return Long.valueOf((new File(f2)).length()).compareTo((new File(f1)).length());
				}
			}
		});
		return files;
	}

	// Categorize Files Into Directories
	public static HashMap<String, ArrayList<String>> categorizeFiles(ArrayList<String> files){
		HashMap<String, ArrayList<String>> directories = new HashMap<>();
		for(int i = 0; i < files.size(); i++){
			if(files.get(i) == null) continue;
			// Groups by the parent folder's name alone, so "/a/Music/x.opus" and "/b/Music/y.opus"
			// share one "Music" list, kept in input order.
			String directory_name = (new File(files.get(i))).getParentFile().getName();
			if(!directories.containsKey(directory_name)){
				ArrayList<String> new_dir = new ArrayList<>();
				new_dir.add(files.get(i));
				directories.put(directory_name, new_dir);
			} else {
				ArrayList<String> orig_dir = directories.get(directory_name);
				orig_dir.add(files.get(i));
				directories.put(directory_name, orig_dir);
			}
		}
		return directories;
	}

	// Get Directory Names
	public static ArrayList<String> getDirectoryNames(HashMap<String, ArrayList<String>> directories){
		ArrayList<String> directory_list = new ArrayList<>();
		for (Map.Entry<String, ArrayList<String>> entry : directories.entrySet()) {
			directory_list.add(entry.getKey());
		}
		Collections.sort(directory_list);
		return directory_list;
	}

	// Filter Files
	public static ArrayList<String> filterFiles(ArrayList<String> files){
		ArrayList<String> filtered_files = new ArrayList<>();
		for(int i = 0; i < files.size(); i++){
			String file = files.get(i);
			// Lower-cases before matching, so "/Android/data" paths and paths with a dot-prefixed
			// segment, such as "/sdcard/.cache/a.opus", are dropped.
			if(file.toLowerCase(Locale.getDefault()).contains("/android/data") || file.toLowerCase(Locale.getDefault()).contains("/.")) continue;
			filtered_files.add(file);
		}
		return filtered_files;
	}

}
