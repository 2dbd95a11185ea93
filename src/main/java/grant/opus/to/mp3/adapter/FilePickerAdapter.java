/*
 * Shows a list of audio files as cards with each file's name, date and size. Each entry is a
 * string: a filesystem path on legacy devices, otherwise a document URI. Tapping a card's image
 * plays the file as audio. Tapping its delete button opens a confirmation dialog; "yes" asks the
 * hosting FilePickerActivity to remove the entry, scrolls the list and shows a toast. The adapter
 * reports one more item than there are files, and that trailing position is bound as an invisible
 * card.
 */
package grant.opus.to.mp3.adapter;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import grant.opus.to.mp3.FilePickerActivity;
import grant.opus.to.mp3.MediaPlayerActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.FileUtility;
import grant.opus.to.mp3.utility.MenuOptions;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class FilePickerAdapter extends RecyclerView.Adapter<FilePickerAdapter.ViewHolder> {

    FilePickerActivity context = null;

    /**
     * Set in onAttachedToRecyclerView. The delete confirmation reads its layout manager to scroll,
     * so deletion relies on the adapter being attached to a RecyclerView first.
     */
    RecyclerView rv;

    /**
     * Each string is read as a path or as a URI depending on DeviceInfo.isLegacyDevice(). The
     * constructor and setFiles store the caller's list reference directly, so changes the caller
     * makes to that list are seen here.
     */
    ArrayList<String> files = new ArrayList<>();

    public FilePickerAdapter(FilePickerActivity context, ArrayList<String> files) {
        this.files = files;
        this.context = context;
        generateRingtoneAdLocation();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.rv = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_file_picker, parent, false);

        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {

        // Positions 0 to files.size()-1 show a file. Position files.size() is the extra item
        // counted by getItemCount and gets a hidden card; with 3 files, position 3 is hidden.
        if (i < files.size()) {

            holder.cv.setVisibility(View.VISIBLE);

            final String FILE_PATH = files.get(i);

            if (DeviceInfo.isLegacyDevice()) {
                String name = FilenameUtils.getName(FILE_PATH);
                holder.file_name.setText("" + name);
                // The file_length view is filled with the file's date, not a duration.
                holder.file_length.setText("" + FileUtility.getFileDate(context, FILE_PATH));
                holder.file_size.setText("" + FileHelper.getFileSize(FILE_PATH));
            } else {
                // On non-legacy devices the stored string is parsed as a document URI. Name,
                // modification time and size are then read through DocumentFile, not from the
                // filesystem.
                Uri uri = Uri.parse(FILE_PATH);
                DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                String name = file.getName();
                holder.file_name.setText("" + name);
                holder.file_length.setText("" + FileHelper.getFormattedDate(context, file.lastModified()));
                holder.file_size.setText("" + FileHelper.getFileSize(file));
            }

            /** play file audio */
            holder.file_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The button is hidden, then restored 50 ms later by a Handler on the main
                    // thread, giving a short blink as tap feedback before playback starts.
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.playMediaFile(context, FILE_PATH, MediaPlayerActivity.MediaType.AUDIO);
                        }
                    }, 50L);
                }
            });

            /** remove audio file */
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // The index is the bind-time position i captured by this listener;
                            // deleteFileDialog uses it both to look up the name and as the index
                            // for removal.
                            deleteFileDialog(i);
                        }
                    }, 50);
                }
            });

        } else {
            holder.cv.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return files.size() + 1;  // +1 for a trailing invisible item
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cv = null;

        ImageView file_image = null;
        TextView file_name = null;
        TextView file_path = null;
        TextView file_size = null;
        TextView file_length = null;

        FloatingActionButton delete = null;

        ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);

            file_image = itemView.findViewById(R.id.file_image);
            file_name = itemView.findViewById(R.id.file_name);
            file_size = itemView.findViewById(R.id.file_size);
            file_path = itemView.findViewById(R.id.file_path);
            file_length = itemView.findViewById(R.id.file_length);
            delete = itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Only replaces the list reference and does not notify the adapter, so the caller must trigger
     * a refresh for the change to show.
     */
    public void setFiles(ArrayList<String> files) {
        this.files = files;
    }

    /**
     * Resolves the file name the same way onBindViewHolder does. It then returns without a dialog
     * if the activity is gone: isDestroyed is checked on API 17 and above, isFinishing before
     * that.
     */
    public void deleteFileDialog(final int position) {

        /** get file name depending on android os version */
        final String name;
        if (DeviceInfo.isLegacyDevice()) {
            name = FilenameUtils.getName(files.get(position));
        } else {
            Uri uri = Uri.parse(files.get(position));
            DocumentFile df = DocumentFile.fromSingleUri(context, uri);
            name = df.getName();
        }

        if (context == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (context.isDestroyed())
                return;
        } else
        if (context.isFinishing())
            return;

        String message1 = context.getString(R.string.prompt_remove_1);
        String message2 = context.getString(R.string.prompt_remove_2);

        // The name is HTML-escaped because the message is rendered with Html.fromHtml. Characters
        // such as < or & in a file name therefore display literally, and the bold tags mark only
        // the name.
        String message = message1 + " <b>''" + Html.escapeHtml(String.valueOf(name)) + "''</b> " + message2 + " ?";

        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(Html.fromHtml(message))
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // Removal is left to the activity. The list then scrolls to the entry just
                        // before the deleted one; deleting position 4 scrolls to 3.
                        context.removeFile(position);

                        rv.getLayoutManager().scrollToPosition(position - 1);

                        String msg = "''" + name + "'' " + context.getString(R.string.prompt_delete_success);

                        // The activity is checked again because it may have been closed while the
                        // dialog was open; if so, the success toast is skipped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (context.isDestroyed())
                                return;
                        } else
                        if (context.isFinishing())
                            return;

                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .create()
                .show();
    }

    private void generateRingtoneAdLocation() {
    }
}
