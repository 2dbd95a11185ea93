/*
 * Lists pending conversion requests from ConversionsFragment. Each card shows a 1-based number and
 * the source file's name, taken from a path on legacy devices and from a document URI otherwise.
 * The info button shows a dialog with the file name, request type and output format. The delete
 * button confirms, removes the request through RequestManager and asks the fragment to reload its
 * list. URI lookups and dialogs use the activity held by HomeActivityContext, while labels mostly
 * come from the fragment's getString. getItemCount adds one trailing position, which is bound to
 * an invisible card.
 */
package grant.opus.to.mp3.adapter;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import grant.opus.to.mp3.R;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.core.RequestInfo;
import grant.opus.to.mp3.core.RequestManager;
import grant.opus.to.mp3.fragment.ConversionsFragment;
import grant.opus.to.mp3.utility.DeviceInfo;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class RequestListAdapter extends RecyclerView.Adapter<RequestListAdapter.ViewHolder> {

    ConversionsFragment fragment = null;

    /**
     * Set on attach. The delete confirmation uses its layout manager to scroll, so the adapter
     * must be attached before a deletion completes.
     */
    RecyclerView rv;

    /**
     * Holds the caller's list reference as given by the constructor or setRequests. Names and
     * positions are read from it whenever a card is bound or a button handler runs.
     */
    ArrayList<RequestInfo> requests = new ArrayList<>();

    public RequestListAdapter(ConversionsFragment fragment, ArrayList<RequestInfo> requests) {
        this.requests = requests;
        this.fragment = fragment;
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
                        .inflate(R.layout.item_request_list, parent, false);

        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {

        // Positions below requests.size() show a request; the one extra position from getItemCount
        // gets a hidden card. With 2 requests, position 2 is hidden.
        if (i < requests.size()) {

            holder.cv.setVisibility(View.VISIBLE);
            // Because view holders are reused across positions, the background is set to white on
            // every bind so each visible card starts from the same colour.
            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.WHITE));

            if (DeviceInfo.isLegacyDevice()) {
                getLegacyView(holder, i);
            } else {
                getView(holder, i);
            }

            /** remove request */
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // requests.get(i) is evaluated when the delayed runnable runs, not at
                            // bind time, so it reads index i of whatever list the field holds 50
                            // ms after the tap.
                            deleteRequestDialog(requests.get(i), i);
                        }
                    }, 50);
                }
            });

            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            infoDialog(requests.get(i));
                        }
                    }, 50);
                }
            });
        } else {
            holder.cv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Treats SRC_FILE_PATH as a filesystem path and labels the card with its 1-based position.
     * Position 0 with path /music/a.opus shows "1.  a.opus".
     */
    private void getLegacyView(ViewHolder holder, final int i) {

        final String FILE_PATH = requests.get(i).SRC_FILE_PATH;

        String name = FilenameUtils.getName(FILE_PATH);
        holder.file_name.setText((i + 1) + ".  " + name);

    }

    /**
     * Treats SRC_FILE_PATH as a content URI and resolves the display name through DocumentFile,
     * using the activity from HomeActivityContext as the context. The label uses the same 1-based
     * numbering as getLegacyView.
     */
    private void getView(ViewHolder holder, final int i) {

        final String URI = requests.get(i).SRC_FILE_PATH;

        Uri uri = Uri.parse(URI);
        DocumentFile df = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
        String name = df.getName();
        holder.file_name.setText((i + 1) + ".  " + name);
    }

    @Override
    public int getItemCount() {
        return requests.size() + 1;  // +1 for a trailing invisible item
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cv = null;

        TextView file_name = null;

        FloatingActionButton delete, info;

        ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);

            file_name = itemView.findViewById(R.id.file_name);

            delete = itemView.findViewById(R.id.delete);
            info = itemView.findViewById(R.id.info);
        }
    }

    /**
     * Only swaps the list reference and does not notify the adapter, so the caller must trigger a
     * refresh afterwards.
     */
    public void setRequests(ArrayList<RequestInfo> requests) {
        this.requests = requests;
    }

    /**
     * Builds an HTML message with bold labels for file, action and format. Only the file name is
     * HTML-escaped; the request type and extension type are enum constant names inserted as they
     * are.
     */
    private void infoDialog(RequestInfo ri) {

        String name;
        if (DeviceInfo.isLegacyDevice()) {
            name = FilenameUtils.getName(ri.SRC_FILE_PATH);
        } else {
            Uri uri = Uri.parse(ri.SRC_FILE_PATH);
            DocumentFile df = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
            name = df.getName();
        }

        String message = "<b>" + fragment.getString(R.string.file) + " : " + "</b><br>" +
                Html.escapeHtml(String.valueOf(name)) +
                "<br><br><b>" +
                fragment.getString(R.string.action) + " : " + "</b><br>" + ri.REQUEST_TYPE.name() +
                "<br><br><b>" +
                fragment.getString(R.string.format) + " : " + "</b><br>" + ri.EXTENSION_TYPE.name();

        Spanned result;
        // From API 24 the fromHtml overload taking FROM_HTML_MODE_LEGACY is used; earlier versions
        // only provide the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(message);
        }

        // The dialog is attached to the HomeActivityContext activity, so nothing is shown if that
        // activity is destroyed (API 17 and above) or finishing (earlier versions).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (HomeActivityContext.instance().activity.isDestroyed())
                return;
        } else
            if (HomeActivityContext.instance().activity.isFinishing())
                return;

        new AlertDialog.Builder(HomeActivityContext.instance().activity)
                .setCancelable(false)
                .setMessage(result)
                .setPositiveButton(fragment.getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Unlike infoDialog, the message is plain text passed straight to setMessage, so the name is
     * neither escaped nor rendered as HTML. Only "yes" changes anything; "no" just dismisses the
     * dialog.
     */
    public void deleteRequestDialog(final RequestInfo ri, final int position) {

        /** get file name depending on android os version */
        final String name;
        if (DeviceInfo.isLegacyDevice()) {
            name = FilenameUtils.getName(ri.SRC_FILE_PATH);
        } else {
            Uri uri = Uri.parse(ri.SRC_FILE_PATH);
            DocumentFile df = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, uri);
            name = df.getName();
        }

        String message = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_file) + " ''" + name + "''" + " ?";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (HomeActivityContext.instance().activity.isDestroyed())
                return;
        } else
            if (HomeActivityContext.instance().activity.isFinishing())
                return;

        new AlertDialog.Builder(HomeActivityContext.instance().activity)
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton(HomeActivityContext.instance().activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(HomeActivityContext.instance().activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        /** remove this request from the request list */
                        RequestManager.deleteRequest(HomeActivityContext.instance().activity, ri);
                        // The request is deleted through RequestManager first; then the fragment
                        // reloads its list, and the view scrolls to the entry before the removed
                        // position, for example to 1 after deleting position 2.
                        fragment.updateRequestList();

                        rv.getLayoutManager().scrollToPosition(position - 1);

                        String msg = "''" + name + "'' " + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);

                        // The fragment's activity may have been destroyed or finished while the
                        // dialog was open, so the success toast is shown only if it is still
                        // alive: isDestroyed on API 17 and above, isFinishing before.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (fragment.getActivity().isDestroyed())
                                return;
                        } else
                        if (fragment.getActivity().isFinishing())
                            return;

                        Toast.makeText(HomeActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .create()
                .show();
    }
}
