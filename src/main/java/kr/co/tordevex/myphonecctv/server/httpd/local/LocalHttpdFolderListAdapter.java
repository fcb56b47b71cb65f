/*
 * Shows the entries of a local folder as RecyclerView rows: name, date, and either a file's size
 * or a folder's count, plus an icon chosen by type. Row buttons turn user actions into integer
 * codes with a Bundle, sent through the SeverMuxingResultReceiver: 100 opens a folder, 101
 * deletes, 102 renames, 104 runs a file, 500 zips and 601 unzips. Transfer (103) goes through
 * Utils.SendMessage instead. Click handlers change three shared index fields and then call
 * notifyDataSetChanged, and onBindViewHolder reads those fields back to set the highlight, the
 * pop-up controls and the checkboxes. Each row's classExplorer is stored in its views' tags during
 * binding, and the handlers read it from there.
 */
package kr.co.tordevex.myphonecctv.server.httpd.local;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.classExplorer;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.server.httpd.MyHttpdActivity;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class LocalHttpdFolderListAdapter extends ParentAdapter {
    private final SeverMuxingResultReceiver m_resultReceiver;
    /**
     * Position of the highlighted row, compared with each position in onBindViewHolder; starting
     * at 0 highlights the first row until a click or reset moves it.
     */
    private int m_rowindex_click = 0;
    // -1000 marks a long click on the first (header) row
    private int m_rowindex_longclick = -1;
    // 1000 means multi-select delete mode is active
    private int m_rowindex_delete = 0;

    /**
     * The receiver may be null; every handler checks it before sending, so the matching actions
     * then do nothing, except transfer, which does not use it.
     */
    public <T> LocalHttpdFolderListAdapter(T obj, SeverMuxingResultReceiver resultReceiver) {
        super(obj);
        m_resultReceiver = resultReceiver;
    }

    @Override
    public int getItemCount() {
        // The row count is the content size held by ParentAdapter, so rows map one-to-one onto
        // contentItem(position).
        return contentSize();
    }

    /**
     * -1 matches no position, so no row is highlighted or shows controls, and delete mode ends
     * because only 1000 turns it on.
     */
    public void resetRowIndex() {
        m_rowindex_click = -1;
        m_rowindex_longclick = -1;
        m_rowindex_delete = -1;
    }

    /**
     * Leaves m_rowindex_delete untouched, so multi-select mode survives while the highlight and
     * pop-up controls are cleared.
     */
    public void resetRowIndexDel() {
        m_rowindex_click = -1;
        m_rowindex_longclick = -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on every bind; they read the item from the
        // view tag and the position from the holder at click time, so they stay correct after the
        // holder is recycled.
        ViewHolder holder = new ViewHolder(createContentView(parent, viewType, R.layout.server_httpd_local_item));

        holder.btn_delete.setOnClickListener(v -> {
            classExplorer explorer = (classExplorer) v.getTag();

            // A tag is only present after onBindViewHolder has run for this holder; a null tag
            // makes the click a no-op.
            if (explorer != null)
                alertDelete(explorer.isDirectory, explorer.name);
        });
        holder.btn_modify.setOnClickListener(v -> {
            classExplorer explorer = (classExplorer) v.getTag();

            if (explorer != null)
                alertRename(explorer.isDirectory, explorer.name);
        });

        holder.btn_transfer.setOnClickListener(v -> {
            classExplorer explorer = (classExplorer) v.getTag();

            // The file name travels as the message object with code 103, so this works even when
            // the result receiver is null.
            if (explorer != null)
                Utils.SendMessage(103, 0, 0, explorer.name);
        });

        holder.btn_exec.setOnClickListener(v -> {
            classExplorer explorer = (classExplorer) v.getTag();

            // Repeats the file-only rule that binding enforces by hiding this button for folders
            // and archives.
            if (explorer != null && !explorer.isDirectory && m_resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("name", explorer.name);
                m_resultReceiver.send(104, bundle);
            }
        });

        // Zip is offered for files and folders alike; the "type" flag carries isDirectory so the
        // receiver can tell them apart.
        holder.btn_menu_zip.setOnClickListener(v -> {
            classExplorer explorer = (classExplorer) v.getTag();

            if (explorer != null && m_resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("type", explorer.isDirectory);
                bundle.putString("name", explorer.name);
                m_resultReceiver.send(500, bundle);
            }
        });

        holder.btn_menu_unzip.setOnClickListener(v -> {
            classExplorer explorer = (classExplorer) v.getTag();

            if (explorer != null && m_resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("type", explorer.isDirectory);
                bundle.putString("name", explorer.name);
                m_resultReceiver.send(601, bundle);
            }
        });

        // This button sits in ll_controls_del, which is shown only on row 0 after a long click on
        // it. Entering mode 1000 and clearing the long-click index hides that panel again, and the
        // redraw shows checkboxes on every row after the first.
        holder.btn_delete_select.setOnClickListener(v -> {
            m_rowindex_delete = 1000;
            m_rowindex_longclick = -1;

            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity != null && activity instanceof MyHttpdActivity) {
                ((MyHttpdActivity) activity).setVisibilityLocalDelete();
            }

            notifyDataSetChanged();
        });

        holder.ll_folder.setOnClickListener(v -> {
            // getBindingAdapterPosition returns RecyclerView.NO_POSITION (-1) for a holder that is
            // not bound, which matches no row when highlighting.
            m_rowindex_click = holder.getBindingAdapterPosition();
            m_rowindex_longclick = -1;

            classExplorer explorer = (classExplorer) v.getTag();

            if (explorer != null) {
                // In delete mode, a click on any row after the first toggles its selection. A
                // click on row 0 instead ends the mode and asks MyHttpdActivity to reset its
                // selection, without redrawing the list here.
                if (m_rowindex_delete == 1000) {
                    if (m_rowindex_click > 0) {
                        explorer.isSelected = !explorer.isSelected;
                        notifyDataSetChanged();
                    } else {
                        m_rowindex_delete = -1;

                        ParentActivity activity = AppApplication.getCurrentActivity();
                        if (activity != null && activity instanceof MyHttpdActivity) {
                            ((MyHttpdActivity) activity).requestSelectReset();
                        }
                    }
                } else {
                    // The redraw moves the highlight and closes any open menu, since the
                    // long-click index was just cleared; files are only highlighted, while folders
                    // also send code 100 with their name.
                    notifyDataSetChanged();

                    if (explorer.isDirectory) {
                        if (m_resultReceiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("name", explorer.name);
                            m_resultReceiver.send(100, bundle);
                        }
                    }
                }
            }
        });

        // Row 0 is stored as -1000 rather than 0 so that onBindViewHolder gives it the
        // delete-select controls instead of the item menu. This handler never stores 0. In delete
        // mode the highlight index still moves, but nothing is redrawn, and the click that
        // follows toggles the row. Otherwise the long click is consumed, so no click follows the
        // release to close the menu again or open the folder.
        holder.ll_folder.setOnLongClickListener(v -> {
            // The highlight follows the long-pressed row even in delete mode, but it only becomes
            // visible on the next redraw.
            int index = holder.getBindingAdapterPosition();

            m_rowindex_click = index;
            if (m_rowindex_delete != 1000) {
                if (index == 0)
                    m_rowindex_longclick = -1000;
                else
                    m_rowindex_longclick = index;

                notifyDataSetChanged();
                return true;
            }

            return false;
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder view = null;

        if (holder instanceof ViewHolder) {
            view = (ViewHolder) holder;
        }

        if (view != null) {
            try {
                // Any exception while binding is swallowed by the catch below, so a failing item
                // leaves the recycled row showing whatever it held before.
                classExplorer explorer = (classExplorer) contentItem(position);
                if (explorer != null) {
                    view.tv_name.setText(explorer.name);
                    view.tv_date.setText(MyFtpUtils.getDateTimeToString(explorer.date));

                    // Every button gets the same item so its handler can find the row without a
                    // position; this must run on each bind because holders are reused for other
                    // items.
                    view.btn_delete.setTag(explorer);
                    view.btn_modify.setTag(explorer);
                    view.btn_transfer.setTag(explorer);
                    view.btn_exec.setTag(explorer);
                    view.btn_menu_zip.setTag(explorer);
                    view.btn_menu_unzip.setTag(explorer);
                    view.btn_delete_select.setTag(explorer);
                    view.ll_folder.setTag(explorer);

                    // The whole type-specific block depends on iv_thumb existing; without it,
                    // size, count and the exec and unzip buttons keep their previous state.
                    if (view.iv_thumb != null) {
                        if (!explorer.isDirectory) {
                            view.tv_count.setText("");

                            view.tv_size.setText(Utils.getFileSize(explorer.fileSize));
                            view.tv_size.setVisibility(View.VISIBLE);

                            // A file counts as an archive when its extension equals an entry of
                            // MIME_ARCHIVE ignoring case, so "ZIP" and "zip" match the same entry.
                            String extension = Utils.getFileExtension(explorer.name);
                            boolean b_archive = false;

                            for (String string : MyFtpUtils.MIME_ARCHIVE) {
                                if (string.equalsIgnoreCase(extension)) {
                                    b_archive = true;
                                    break;
                                }
                            }

                            // Archives swap the exec button for unzip and get the zip icon; other
                            // files keep exec and the plain file icon.
                            if (b_archive) {
                                view.btn_exec.setVisibility(View.GONE);
                                view.btn_menu_unzip.setVisibility(View.VISIBLE);
                                view.iv_thumb.setBackgroundResource(R.drawable.vector_zip);
                            } else {
                                view.btn_exec.setVisibility(View.VISIBLE);
                                view.btn_menu_unzip.setVisibility(View.GONE);
                                view.iv_thumb.setBackgroundResource(R.drawable.vector_file);
                            }

                            // Clearing the bitmap lets the background drawable show and removes
                            // any image left by a previous item in this recycled view.
                            view.iv_thumb.setImageBitmap(null);
                        } else {
                            // Folders show their count, hide the size, and hide exec and unzip;
                            // the zip button stays available.
                            view.tv_count.setText(MyFtpUtils.getLongToString(explorer.count));

                            view.tv_size.setText("");
                            view.tv_size.setVisibility(View.GONE);

                            view.iv_thumb.setBackgroundResource(R.drawable.vector_folder);
                            view.iv_thumb.setImageBitmap(null);

                            view.btn_exec.setVisibility(View.GONE);
                            view.btn_menu_unzip.setVisibility(View.GONE);
                        }
                    }

                    // Both branches set a colour, because a recycled row could otherwise keep the
                    // highlight from an earlier position.
                    if (m_rowindex_click == position) {
                        view.ll_folder.setBackgroundColor(0xfffff0f5);
                    } else {
                        view.ll_folder.setBackgroundColor(Color.WHITE);
                    }

                    // For example, a long click on row 3 stores 3, so only row 3 shows
                    // ll_controls_menu. A long click on row 0 stores -1000, so row 0 shows
                    // ll_controls_del. With -1, every row hides both panels.
                    if (m_rowindex_longclick == position) {
                        view.ll_controls_del.setVisibility(View.GONE);
                        view.ll_controls_menu.setVisibility(View.VISIBLE);
                    } else if (position == 0) {
                        if (m_rowindex_longclick == -1000) {
                            view.ll_controls_del.setVisibility(View.VISIBLE);
                            view.ll_controls_menu.setVisibility(View.GONE);
                        } else {
                            view.ll_controls_del.setVisibility(View.GONE);
                            view.ll_controls_menu.setVisibility(View.GONE);
                        }
                    } else {
                        view.ll_controls_del.setVisibility(View.GONE);
                        view.ll_controls_menu.setVisibility(View.GONE);
                    }

                    // Row 0 never gets a checkbox, matching the click handler, where row 0 ends
                    // delete mode instead of toggling.
                    if (m_rowindex_delete == 1000) {
                        if (position > 0) {
                            // The checked state comes from explorer.isSelected on every bind, so a
                            // recycled checkbox never shows another item's selection.
                            view.cb_delete_select.setChecked(explorer.isSelected);
                            view.cb_delete_select.setVisibility(View.VISIBLE);
                        } else {
                            view.cb_delete_select.setVisibility(View.GONE);
                        }
                    } else {
                        view.cb_delete_select.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the rename dialog on the current activity with the old name prefilled. OK sends code
     * 102 with "name" and "name_new" only when the new text is non-empty and different; for
     * example, keeping "a.txt" unchanged sends nothing. The rename itself happens wherever the
     * receiver handles the code.
     */
    private void alertRename(boolean isDirectory, String name) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        EditText editText = null;
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.server_ftp_rename_dialog, null);

            editText = view.findViewById(R.id.et_ftp_name);
            if (editText != null) {
                editText.setText(name);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Done, next, previous and unspecified actions hide the keyboard and consume the
                // event; this never submits the rename, and other actions return false so default
                // handling runs.
                editText.setOnEditorActionListener((v, actionId, event) -> {
                    boolean bCloseKeyboard = false;

                    switch (actionId) {
                        case EditorInfo.IME_ACTION_UNSPECIFIED:
                        case EditorInfo.IME_ACTION_DONE:
                        case EditorInfo.IME_ACTION_PREVIOUS:
                        case EditorInfo.IME_ACTION_NEXT:
                            bCloseKeyboard = true;
                            Utils.HideKeyboard(v);
                            break;
                    }

                    return bCloseKeyboard;
                });
            }

            // A lambda may only capture effectively final locals, and editText is reassigned
            // above, hence this copy.
            EditText finalEditText = editText;
            builder.setPositiveButton(R.string.str_btn_ftp_rename, (dialog, which) -> {
                if (finalEditText != null) {
                    String newName = finalEditText.getText().toString();

                    if (!newName.isEmpty() && !newName.equals(name)) {
                        if (m_resultReceiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            bundle.putString("name_new", newName);
                            m_resultReceiver.send(102, bundle);
                        }
                    }
                }
                dialog.dismiss();
            });
        }

        // The view and the Cancel button are added only when inflation happened, so a missing
        // inflater leaves a dialog with just a title.
        if (view != null) {
            builder.setView(view);
            builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
        }

        // Back presses and outside touches do not close the dialog, so it ends only through its
        // buttons.
        builder.setCancelable(false);

        if (isDirectory) {
            builder.setTitle(R.string.str_title_ftp_rename_folder);
        } else {
            builder.setTitle(R.string.str_title_ftp_rename_file);
        }

        builder.show();
    }

    /**
     * Asks for confirmation with the prompt on the first line and the item name on the second.
     * Only OK sends code 101 with "type" (isDirectory) and "name"; nothing is deleted in this
     * class.
     */
    private void alertDelete(boolean isDirectory, String name) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Set message
        if (isDirectory) {
            builder.setMessage(String.format("%s\n%s",
                    activity.getString(R.string.str_title_ftp_delete_contents_folder), name));
        } else {
            builder.setMessage(String.format("%s\n%s",
                    activity.getString(R.string.str_title_ftp_delete_contents), name));
        }

        // Set button
        builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
        // Cancel and OK both dismiss explicitly because the dialog was made non-cancelable.
        builder.setPositiveButton(R.string.str_btn_ftp_delete, (dialog, which) -> {
            // result
            if (m_resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("type", isDirectory);
                bundle.putString("name", name);
                m_resultReceiver.send(101, bundle);
            }

            dialog.dismiss();
        });

        builder.setCancelable(false);

        if (isDirectory) {
            builder.setTitle(R.string.str_title_ftp_delete_folder);
        } else {
            builder.setTitle(R.string.str_title_ftp_delete_file);
        }

        builder.show();
    }

    /**
     * Looks up the row views once per holder, so binding avoids repeated findViewById calls. An id
     * missing from server_httpd_local_item yields null, and only iv_thumb is checked for that
     * before use.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumb;
        TextView tv_count;
        TextView tv_size;
        TextView tv_name;
        TextView tv_date;
        ConstraintLayout ll_folder;
        HorizontalScrollView ll_controls_menu;
        LinearLayout ll_controls_del;

        Button btn_delete;
        Button btn_modify;
        Button btn_transfer;
        Button btn_exec;
        Button btn_menu_zip;
        Button btn_menu_unzip;
        Button btn_delete_select;
        CheckBox cb_delete_select;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            iv_thumb = itemView.findViewById(R.id.iv_thumb);
            tv_count = itemView.findViewById(R.id.tv_count);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_size = itemView.findViewById(R.id.tv_size);
            tv_date = itemView.findViewById(R.id.tv_date);
            ll_folder = itemView.findViewById(R.id.ll_folder);
            ll_controls_menu = itemView.findViewById(R.id.ll_controls_menu);
            ll_controls_del = itemView.findViewById(R.id.ll_controls_del);

            btn_menu_zip = itemView.findViewById(R.id.btn_menu_zip);
            btn_menu_unzip = itemView.findViewById(R.id.btn_menu_unzip);

            btn_delete = itemView.findViewById(R.id.btn_delete);
            btn_modify = itemView.findViewById(R.id.btn_modify);
            btn_transfer = itemView.findViewById(R.id.btn_transfer);
            btn_exec = itemView.findViewById(R.id.btn_exec);
            btn_delete_select = itemView.findViewById(R.id.btn_delete_select);
            cb_delete_select = itemView.findViewById(R.id.cb_delete_select);
        }
    }
}
