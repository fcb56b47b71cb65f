/*
 * Shows remote folder entries as RecyclerView rows and turns taps on them into numbered requests
 * sent through the SeverMuxingResultReceiver, each with a Bundle. The codes are 100 to open a
 * folder, 101 to delete, 102 to rename and 103 to transfer. Two row indexes are the shared state.
 * The click listeners change them and call notifyDataSetChanged, and onBindViewHolder reads them
 * back to set each row's highlight and to show or hide its control strip. Delete and rename first
 * ask for confirmation in a dialog on the current activity.
 */
package kr.co.tordevex.myphonecctv.server.ftp.remote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.classExplorer;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class RemoteFolderListAdapter extends ParentAdapter {
    /**
     * Row whose background is highlighted, and row whose control strip is open. Both start at 0,
     * so row 0 is highlighted and its strip is shown until resetRowIndex sets them to -1, a value
     * no position matches.
     */
    private int m_rowindex_click = 0;
    private int m_rowindex_longclick = 0;
    private final SeverMuxingResultReceiver m_resultReceiver;

    /**
     * The list is passed straight to ParentAdapter, which supplies contentSize and contentItem;
     * this class only keeps the receiver, which may be null, and every send checks for that.
     */
    public <T> RemoteFolderListAdapter(T list, SeverMuxingResultReceiver resultReceiver) {
        super(list);
        m_resultReceiver = resultReceiver;
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    public void resetRowIndex() {
        m_rowindex_click = -1;
        m_rowindex_longclick = -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read the item from the view's tag at click
        // time, so a recycled holder always acts on the row it is bound to now.
        ViewHolder holder = new ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_remote_item));
        holder.btn_delete.setOnClickListener((View v) -> {
            classExplorer item = (classExplorer) v.getTag();
            if (item == null) return;
            alertDelete(item.isDirectory, item.name);
        });
        holder.btn_modify.setOnClickListener((View v) -> {
            classExplorer item = (classExplorer) v.getTag();
            if (item == null) return;
            alertRename(item.isDirectory, item.name);
        });
        holder.btn_transfer.setOnClickListener((View v) -> {
            classExplorer item = (classExplorer) v.getTag();
            // Transfer sends the entry's type and name at once, with no dialog in between.
            if (item == null || m_resultReceiver == null) return;
            Bundle b = new Bundle();
            b.putBoolean("type", item.isDirectory);
            b.putString("name", item.name);
            m_resultReceiver.send(103, b);
        });
        holder.ll_folder.setOnClickListener((View v) -> {
            // A plain click moves the highlight and closes any open strip; only a directory goes
            // on to send code 100, so tapping a file just highlights it.
            m_rowindex_click = holder.getBindingAdapterPosition();
            m_rowindex_longclick = -1;
            notifyDataSetChanged();
            classExplorer item = (classExplorer) v.getTag();
            if (item == null) return;
            if (item.isDirectory) {
                if (m_resultReceiver == null) return;
                Bundle b = new Bundle();
                b.putString("name", item.name);
                m_resultReceiver.send(100, b);
            }
        });
        holder.ll_folder.setOnLongClickListener((View v) -> {
            m_rowindex_click = holder.getBindingAdapterPosition();
            // Row 0 is highlighted but never gets a strip. For example, a long press on row 3 sets
            // both indexes to 3, while a long press on row 0 sets the strip index to -1 and closes
            // any other strip.
            if (m_rowindex_click == 0) {
                m_rowindex_longclick = -1;
            } else {
                m_rowindex_longclick = m_rowindex_click;
            }
            notifyDataSetChanged();
            // Consumed, so no click follows the release to close the strip again or open the
            // folder.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        // The cast guard skips holders of any other type, so rows built elsewhere are left
        // untouched.
        ViewHolder holder = (h instanceof ViewHolder) ? (ViewHolder) h : null;
        if (holder == null) return;
        try {
            classExplorer item = (classExplorer) contentItem(position);
            if (item == null) return;
            holder.tv_name.setText(item.name);
            holder.tv_date.setText(MyFtpUtils.getDateTimeToString(item.date));
            // Tags are refreshed on every bind, because the listeners from onCreateViewHolder rely
            // on them to find the current item.
            holder.btn_delete.setTag(item);
            holder.btn_modify.setTag(item);
            holder.btn_transfer.setTag(item);
            holder.ll_folder.setTag(item);

            // When the layout has no iv_thumb, the icon, size and count are all left as they were.
            if (holder.iv_thumb != null) {
                if (!item.isDirectory) {
                    holder.tv_count.setText("");
                    String size = Utils.getFileSize(item.fileSize);
                    holder.tv_size.setText(size);
                    holder.tv_size.setVisibility(View.VISIBLE);

                    // The extension is compared against each MyFtpUtils.MIME_ARCHIVE entry
                    // ignoring case, so a matching extension in upper case still gets the zip
                    // icon.
                    boolean isArchive = false;
                    String ext = Utils.getFileExtension(item.name);
                    for (String archive : MyFtpUtils.MIME_ARCHIVE) {
                        if (archive.equalsIgnoreCase(ext)) {
                            isArchive = true;
                            break;
                        }
                    }
                    if (isArchive) {
                        holder.iv_thumb.setBackgroundResource(R.drawable.vector_zip);
                    } else {
                        holder.iv_thumb.setBackgroundResource(R.drawable.vector_file);
                    }
                    // Clears any bitmap a recycled holder still shows, so only the background
                    // drawable is visible.
                    holder.iv_thumb.setImageBitmap(null);
                } else {
                    holder.tv_count.setText(MyFtpUtils.getLongToString(item.count));
                    holder.tv_size.setText("");
                    holder.tv_size.setVisibility(View.GONE);
                    holder.iv_thumb.setBackgroundResource(R.drawable.vector_folder);
                    holder.iv_thumb.setImageBitmap(null);
                }
            }

            // Both branches set a value, because a recycled holder would otherwise keep the color
            // or strip state of its last row.
            if (m_rowindex_click == position) {
                //일반클릭
                holder.ll_folder.setBackgroundColor(0xfffff0f5);
            } else {
                holder.ll_folder.setBackgroundColor(0xffffffff);
            }

            if (m_rowindex_longclick == position) {
                //롱클릭
                holder.ll_controls.setVisibility(View.VISIBLE);
            } else {
                holder.ll_controls.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Looks up every view once, so binds do not repeat the findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumb;
        TextView tv_count;
        TextView tv_name;
        TextView tv_size;
        TextView tv_date;
        LinearLayout ll_folder;
        LinearLayout ll_controls;
        Button btn_delete;
        Button btn_modify;
        Button btn_transfer;

        public ViewHolder(View view) {
            super(view);

            iv_thumb = view.findViewById(R.id.iv_thumb);
            tv_count = view.findViewById(R.id.tv_count);
            tv_name = view.findViewById(R.id.tv_name);
            tv_size = view.findViewById(R.id.tv_size);
            tv_date = view.findViewById(R.id.tv_date);
            ll_folder = view.findViewById(R.id.ll_folder);
            ll_controls = view.findViewById(R.id.ll_controls);
            btn_delete = view.findViewById(R.id.btn_delete);
            btn_modify = view.findViewById(R.id.btn_modify);
            btn_transfer = view.findViewById(R.id.btn_transfer);
        }
    }

    /**
     * Does nothing when there is no current activity. The dialog is built on that activity, not on
     * a context stored in the adapter.
     */
    private void alertRename(boolean isDir, final String name) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = (inflater != null) ? inflater.inflate(R.layout.server_ftp_rename_dialog, null) : null;
        EditText editText = null;

        if (v != null) {
            editText = v.findViewById(R.id.et_ftp_name);
            if (editText != null) {
                editText.setText(name);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // These IME actions only hide the keyboard and consume the event; the rename still
                // needs the positive button.
                editText.setOnEditorActionListener((tv, actionId, event) -> {
                    if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                            (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) ||
                            (actionId == EditorInfo.IME_ACTION_PREVIOUS) ||
                            (actionId == EditorInfo.IME_ACTION_NEXT)) {
                        Utils.HideKeyboard(tv);
                        return true;
                    }
                    return false;
                });
            }
            // Copied into a final local so the button lambda can capture it, since editText is
            // reassigned above.
            EditText finalEditText = editText;
            builder.setPositiveButton(R.string.str_btn_ftp_rename, (DialogInterface dialog, int which) -> {
                if (finalEditText != null) {
                    final String name_new = finalEditText.getText().toString();
                    // An empty or unchanged name sends nothing. For example, leaving "a.txt" as
                    // "a.txt" just dismisses the dialog. The old name goes along so the receiver
                    // knows which entry to rename.
                    if (!name_new.isEmpty() && !name_new.equals(name)) {
                        Bundle b = new Bundle();
                        b.putString("name", name);
                        b.putString("name_new", name_new);
                        if (m_resultReceiver != null) m_resultReceiver.send(102, b);
                    }
                }
                dialog.dismiss();
            });
        }

        if (v != null) {
            builder.setView(v);
            builder.setNegativeButton(R.string.str_popup_cancel, (DialogInterface dialog, int which) -> dialog.dismiss());
        }

        // Not cancelable, so the dialog closes only through its buttons, not through back or an
        // outside touch.
        builder.setCancelable(false);
        if (isDir) {
            builder.setTitle(R.string.str_title_ftp_rename_folder);
        } else {
            builder.setTitle(R.string.str_title_ftp_rename_file);
        }
        builder.show();
    }

    /**
     * Same activity check as alertRename. The message puts the label on one line and the name on
     * the next.
     */
    private void alertDelete(boolean isDir, final String name) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (isDir) {
            builder.setMessage(String.format("%s\n%s", activity.getString(R.string.str_title_ftp_delete_contents_folder), name));
        } else {
            builder.setMessage(String.format("%s\n%s", activity.getString(R.string.str_title_ftp_delete_contents), name));
        }
        builder.setNegativeButton(R.string.str_popup_cancel, (DialogInterface dialog, int which) -> dialog.dismiss());
        // Code 101 is sent only after confirmation, with the same type and name keys that transfer
        // uses.
        builder.setPositiveButton(R.string.str_btn_ftp_delete, (DialogInterface dialog, int which) -> {
            Bundle b = new Bundle();
            b.putBoolean("type", isDir);
            b.putString("name", name);
            if (m_resultReceiver != null) m_resultReceiver.send(101, b);
            dialog.dismiss();
        });

        builder.setCancelable(false);
        if (isDir) {
            builder.setTitle(R.string.str_title_ftp_delete_folder);
        } else {
            builder.setTitle(R.string.str_title_ftp_delete_file);
        }
        builder.show();
    }
}
