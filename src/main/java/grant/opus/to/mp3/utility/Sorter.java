/*
 * Orders file lists for display by name, modification time or size, in three forms: URI strings
 * looked up through FileFinder on every comparison, MyFile objects whose fields are already
 * filled, and plain paths read through java.io.File in the Legacy methods. Each sorts the given
 * list in place and returns it. A null list gives a new empty list. A null order returns the list
 * unchanged, except in the Legacy methods, which return a new empty list. Order picks the
 * direction and Sort names the three criteria.
 */
package grant.opus.to.mp3.utility;

import android.content.Context;
import android.net.Uri;

import grant.opus.to.mp3.file.FileFinder;
import grant.opus.to.mp3.model.MyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * Class For Sorting Files
 */

public class Sorter {

	// Sort Files By Name
	public static ArrayList<String> sortByName(final Context context, ArrayList<String> files, final Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return files;
		// Each comparison queries FileFinder twice, so sorting n URIs makes on the order of n log
		// n content lookups rather than n.
		Collections.sort(files, new Comparator<String>() {
			public int compare(String f1, String f2)
			{
				// A null entry compares equal to everything; the sort runs without failing, but
				// where that entry ends up is not defined.
				if(f1 == null || f2 == null) return 0;
				MyFile file1 = FileFinder.getMyFileName(context, Uri.parse(f1));
				MyFile file2 = FileFinder.getMyFileName(context, Uri.parse(f2));
				if(order == Order.ASCENDING){
					// Prefixing "" turns a null FILE_NAME into the text "null", so such entries
					// sort as if they had that name.
					return (""+file1.FILE_NAME).compareTo(""+file2.FILE_NAME);
				} else {
					return (""+file2.FILE_NAME).compareTo(""+file1.FILE_NAME);
				}
			}
		});
		return files;
	}

	// Sort Files By Time Modified
	public static ArrayList<String> sortByLastModified(final Context context, ArrayList<String> files, final Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return files;
		Collections.sort(files, new Comparator<String>() {
			public int compare(String f1, String f2)
			{
				if(f1 == null || f2 == null) return 0;
				MyFile file1 = FileFinder.getMyFileLastModified(context, Uri.parse(f1));
				MyFile file2 = FileFinder.getMyFileLastModified(context, Uri.parse(f2));
				if(order == Order.ASCENDING){
					// As with the path sorts, ASCENDING compares file2 to file1, putting the most
					// recently modified file first.
					return Long.valueOf(file2.FILE_LAST_MODIFIED).compareTo(file1.FILE_LAST_MODIFIED);
				} else {
					return Long.valueOf(file1.FILE_LAST_MODIFIED).compareTo(file2.FILE_LAST_MODIFIED);
				}
			}
		});
		return files;
	}

	// Sort Files By Size
	public static ArrayList<String> sortBySize(final Context context, ArrayList<String> files, final Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return files;
		Collections.sort(files, new Comparator<String>() {
			public int compare(String f1, String f2)
			{
				if(f1 == null || f2 == null) return 0;
				MyFile file1 = FileFinder.getMyFileSize(context, Uri.parse(f1));
				MyFile file2 = FileFinder.getMyFileSize(context, Uri.parse(f2));
				if(order == Order.ASCENDING){
					// Ascending returns -1 when file2 is larger, so smaller files come first;
					// DESCENDING puts the largest first.
					if(file2.FILE_SIZE > file1.FILE_SIZE){
						return -1;
					} else if (file2.FILE_SIZE < file1.FILE_SIZE){
						return 1;
					}
					return 0;
				} else {
					return Long.valueOf(file2.FILE_SIZE).compareTo(file1.FILE_SIZE);
				}
			}
		});
		return files;
	}

	// Sort Files By Name
	public static List<MyFile> sortByName(List<MyFile> files, final Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return files;
		// Uses the FILE_NAME already held by each MyFile, with no lookups during the sort.
		Collections.sort(files, new Comparator<MyFile>() {
			public int compare(MyFile f1, MyFile f2)
			{
				if(order == Order.ASCENDING){
					return (""+f1.FILE_NAME).compareTo(""+f2.FILE_NAME);
				} else {
					return (""+f2.FILE_NAME).compareTo(""+f1.FILE_NAME);
				}
			}
		});
		return files;
	}

	// Sort Files By Time Modified
	public static List<MyFile> sortByLastModified(List<MyFile> files, final Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return files;
		Collections.sort(files, new Comparator<MyFile>() {
			public int compare(MyFile f1, MyFile f2)
			{
				if(order == Order.ASCENDING){
					// ASCENDING here also means newest first.
					return Long.valueOf(f2.FILE_LAST_MODIFIED).compareTo(f1.FILE_LAST_MODIFIED);
				} else {
					return Long.valueOf(f1.FILE_LAST_MODIFIED).compareTo(f2.FILE_LAST_MODIFIED);
				}
			}
		});
		return files;
	}

	// Sort Files By Size
	public static List<MyFile> sortBySize(List<MyFile> files, final Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return files;
		Collections.sort(files, new Comparator<MyFile>() {
			public int compare(MyFile f1, MyFile f2)
			{
				if(order == Order.ASCENDING){
					if(f2.FILE_SIZE > f1.FILE_SIZE){
						return -1;
					} else if (f2.FILE_SIZE < f1.FILE_SIZE){
						return 1;
					}
					return 0;
				} else {
					return Long.valueOf(f2.FILE_SIZE).compareTo(f1.FILE_SIZE);
				}
			}
		});
		return files;
	}

	public enum Order {
		ASCENDING,
		DESCENDING
	}

	public enum Sort {
		NAME,
		DATE,
		SIZE
	}

	// Sort Files By Name
	public static ArrayList<String> sortFilesByNameLegacy(ArrayList<String> files, final Order order){
		// Same behavior as SortUtility.sortFilesByName; unlike the overloads above, a null order
		// yields a new empty list instead of the input.
		if(files == null) return new ArrayList<>();
		if(order == null) return new ArrayList<>();
		if(order == Order.ASCENDING) {
			Collections.sort(files);
		} else Collections.sort(files, Collections.reverseOrder());
		return files;
	}

	// Sort Files By Time Modified
	public static ArrayList<String> sortFilesByLastModifiedLegacy(ArrayList<String> files, final Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return new ArrayList<>();
		Collections.sort(files, new Comparator<String>() {
			public int compare(String f1, String f2)
			{
				if(order == Order.ASCENDING){
					return Long.valueOf((new File(f2)).lastModified()).compareTo((new File(f1)).lastModified());
				} else {
					return Long.valueOf(new File(f1).lastModified()).compareTo((new File(f2)).lastModified());
				}
			}
		});
		return files;
	}

	// Sort Files By Size
	public static ArrayList<String> sortFilesBySizeLegacy(ArrayList<String> files, final Order order){
		if(files == null) return new ArrayList<>();
		if(order == null) return new ArrayList<>();
		Collections.sort(files, new Comparator<String>() {
			public int compare(String f1, String f2)
			{
				if(order == Order.ASCENDING){
					// File.length returns 0 for a missing path, so such entries sort with empty
					// files.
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

}
