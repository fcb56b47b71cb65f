/*
 * Binds a list of local files and folders (classExplorer items) to rows, and turns row taps, long
 * presses and per-row buttons into requests. Each request goes through a SeverMuxingResultReceiver
 * as an integer code plus a Bundle holding the item's name and, for most codes, its folder flag.
 * Listeners are attached once per holder in onCreateViewHolder and read the current item from the
 * view tag that onBindViewHolder sets, so binding must tag every button. Three int fields, shared
 * by the listeners and binding, hold the clicked row, the row showing its controls and whether
 * select-delete mode is on. Rename, delete and copy first ask for confirmation in a dialog on the
 * current activity.
 */
package kr.co.tordevex.myphonecctv.server.ftp.local;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.classExplorer;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpActivity;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Extends ParentAdapter, which keeps the list passed to the constructor; rows read it through
 * contentSize and contentItem.
 */
public class LocalFolderListAdapter extends ParentAdapter {
    /**
     * Position of the last tapped or long-pressed row, which binding highlights; -1 means none.
     */
    private int m_rowindex_click = 0;                    // 현재 터치 한 아이템
    /**
     * Row whose action menu is shown; -1 hides every menu, and -1000 marks a long press on row 0,
     * which shows the delete controls strip there instead of the menu.
     */
    private int m_rowindex_longclick = 0;                // 컨트롤이 보이는 아이템
    /**
     * 1000 while select-delete mode is on and -1 otherwise; both the checkboxes in binding and the
     * row click behaviour test for exactly 1000.
     */
    private int m_rowindex_delete = 0;                    // 삭제키를 누른 상태인지 유무

    /**
     * Gets each file operation request as a code plus Bundle; when null, the buttons send nothing,
     * though their dialogs still open and close.
     */
    private final SeverMuxingResultReceiver m_resultReceiver; // Local 파일,폴더 조작 요청 전달

    // constructor
    public <T> LocalFolderListAdapter(T list, SeverMuxingResultReceiver resultReceiver) {
        // The generic list goes to ParentAdapter as is; its element type is not checked here, but
        // binding casts each item to classExplorer.
        super(list);

        m_resultReceiver = resultReceiver;
    }
    // -----------------------------------------------------------
    @Override
    public int getItemCount() {
        // Row count comes from the list held by ParentAdapter.
        return contentSize();
    }
    // -----------------------------------------------------------
    public void resetRowIndex() {
        // Clears all three row states to -1, so select-delete mode ends as well.
        m_rowindex_click = -1;
        m_rowindex_longclick = -1;
        m_rowindex_delete = -1;
    }
    // -----------------------------------------------------------
    public void resetRowIndexDel() {                 // 선택 삭제 컨트롤 초기화
        // Unlike resetRowIndex, this keeps m_rowindex_delete, so select-delete mode stays on while
        // the highlight and the action menu are cleared.
        m_rowindex_click = -1;
        m_rowindex_longclick = -1;
    }
    // -----------------------------------------------------------
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached here once per holder rather than on each bind; each one reads its
        // item from the view tag, so a recycled holder acts on whichever row it is bound to now.
        View view = createContentView(parent, viewType, R.layout.server_ftp_local_item);
        ViewHolder mViewHolder = new ViewHolder(view);

        // Local 파일,폴더 삭제
        mViewHolder.btn_delete.setOnClickListener(v -> {
            // A null tag means the holder has not been bound yet, and the tap then does nothing.
            classExplorer item = (classExplorer) v.getTag();
            if (item != null) {
                alertDelete(item.isDirectory, item.name);
            }
        });

        // Local 파일,폴더 이름 변경
        mViewHolder.btn_modify.setOnClickListener(v -> {
            classExplorer item = (classExplorer) v.getTag();
            if (item != null) {
                // Rename goes through alertRename, which sends a request only when the user enters
                // a new, non-empty name.
                alertRename(item.isDirectory, item.name);
            }
        });

        // Local 파일 CCTV 전송
        mViewHolder.btn_transfer.setOnClickListener(v -> {
            classExplorer item = (classExplorer) v.getTag();
            // Transfer sends code 103 with the folder flag and name at once, without a
            // confirmation dialog.
            if (item != null && m_resultReceiver != null) {
                Bundle b = new Bundle();
                b.putBoolean("type", item.isDirectory);
                b.putString("name", item.name);
                m_resultReceiver.send(103, b);
            }
        });

        // Local 파일 실행
        mViewHolder.btn_exec.setOnClickListener(v -> {
            classExplorer item = (classExplorer) v.getTag();
            // Folders are ignored, and only files send code 104 with their name; binding also
            // hides this button for folders and archive files.
            if (item != null && !item.isDirectory) {
                if (m_resultReceiver != null) {
                    Bundle b = new Bundle();
                    b.putString("name", item.name);
                    m_resultReceiver.send(104, b);
                }
            }
        });

        // Local 파일,폴더를 Download 폴더로 복사
        mViewHolder.btn_menu_copy.setOnClickListener(v -> {
            classExplorer item = (classExplorer) v.getTag();
            if (item != null) {
                // Copy goes through alertCopy, which on older Android versions may ask for storage
                // permission instead of showing the dialog.
                alertCopy(item.isDirectory, item.name);
            }
        });

        // Local 파일,폴더 압축
        mViewHolder.btn_menu_zip.setOnClickListener(v -> {
            classExplorer item = (classExplorer) v.getTag();
            // Zip sends code 500 at once, for files and folders alike.
            if (item != null && m_resultReceiver != null) {
                Bundle b = new Bundle();
                b.putBoolean("type", item.isDirectory);
                b.putString("name", item.name);
                m_resultReceiver.send(500, b);
            }
        });

        // Local 파일 압축해제
        mViewHolder.btn_menu_unzip.setOnClickListener(v -> {
            classExplorer item = (classExplorer) v.getTag();
            // Unzip sends code 601; binding shows this button only on files whose extension
            // matches an archive entry.
            if (item != null && m_resultReceiver != null) {
                Bundle b = new Bundle();
                b.putBoolean("type", item.isDirectory);
                b.putString("name", item.name);
                m_resultReceiver.send(601, b);
            }
        });

        // Local 파일,폴더 선택 삭제
        mViewHolder.btn_delete_select.setOnClickListener(v -> {
            // 1000 is the exact value that binding and the row click listener compare against.
            m_rowindex_delete = 1000;       // 삭제키를 누른 상태로 변경
            m_rowindex_longclick = -1;      // 선택 조작 메뉴를 안 보이게
            // 선택 삭제 UI 표시
            ParentActivity mActivity = AppApplication.getCurrentActivity();
            // The activity is looked up at tap time, so the delete UI is shown only when a
            // MyFtpActivity is the current activity.
            if (mActivity != null && mActivity instanceof MyFtpActivity) {
                ((MyFtpActivity) mActivity).setVisibilityLocalDelete();
            }
            // The redraw shows checkboxes on every row except row 0 and hides the action menu,
            // because m_rowindex_longclick is now -1.
            notifyDataSetChanged();
        });

        // 아이템을 한번만 클릭시 : [폴더] -> 폴더 진입
        mViewHolder.ll_folder.setOnClickListener(v -> {
            // getBindingAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter
            // is updating; in select-delete mode that value takes the same branch below as row 0.
            m_rowindex_click = mViewHolder.getBindingAdapterPosition();
            m_rowindex_longclick = -1;
            classExplorer item = (classExplorer) v.getTag();
            if (item != null) {
                if (m_rowindex_delete == 1000) {
                    // 선택 삭제 모드 일때는, 아이템을 선택해당 아이템을 체크 표시한다.
                    if (m_rowindex_click > 0) {
                        item.isSelected = !item.isSelected;
                        notifyDataSetChanged();
                    } else {
                        // 최상위 폴더를 터치하면, 선택 삭제 모드를 종료한다.
                        m_rowindex_delete = -1;
                        // 삭제예약 UI 숨김
                        ParentActivity mActivity = AppApplication.getCurrentActivity();
                        if (mActivity != null && mActivity instanceof MyFtpActivity) {
                            ((MyFtpActivity) mActivity).requestSelectReset();
                        }
                    }
                } else {
                    // 아이템 클릭을 갱신
                    notifyDataSetChanged();
                    // Only folders send code 100 with their name; a tap on a file only moves the
                    // highlight, since m_rowindex_click was already set above.
                    if (item.isDirectory && m_resultReceiver != null) {
                        Bundle b = new Bundle();
                        b.putString("name", item.name);
                        m_resultReceiver.send(100, b);
                    }
                }
            }
        });

        // 아이템을 롱클릭시 : [폴더,파일] -> 아이템 조작 컨트롤 표시
        mViewHolder.ll_folder.setOnLongClickListener(v -> {
            m_rowindex_click = mViewHolder.getBindingAdapterPosition();
            // In select-delete mode a long press changes nothing except the clicked index.
            if (m_rowindex_delete != 1000) {
                if (m_rowindex_click == 0) {
                    // Row 0 gets the -1000 sentinel instead of its position, so binding shows the
                    // delete controls strip on it rather than the action menu.
                    m_rowindex_longclick = -1000;  // 최상위 경고표시로 사용
                } else {
                    m_rowindex_longclick = m_rowindex_click;
                }
                notifyDataSetChanged();
                // Consumed, so no click follows the release to close the controls again or open
                // the folder.
                return true;
            }
            // In select-delete mode the long press is left unconsumed, so the click that follows
            // on release toggles the row.
            return false;
        });

        return mViewHolder;
    }
    // -----------------------------------------------------------
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = null;
        // Holders of other types are skipped and left unchanged.
        if (holder instanceof ViewHolder) {
            viewHolder = (ViewHolder) holder;
        }
        // ------------------------
        if (viewHolder != null) {
            try {
                // Any exception while binding, such as a ClassCastException for an item that is
                // not a classExplorer, is caught below and stops binding this row at that point.
                classExplorer item = (classExplorer) contentItem(position);
                if (item != null) {
                    viewHolder.tv_name.setText(item.name);
                    viewHolder.tv_date.setText(MyFtpUtils.getDateTimeToString(item.date));

                    // Every button and the row itself carry the item as their tag, which the
                    // listeners created in onCreateViewHolder depend on.
                    viewHolder.btn_delete.setTag(item);
                    viewHolder.btn_modify.setTag(item);
                    viewHolder.btn_transfer.setTag(item);
                    viewHolder.btn_exec.setTag(item);
                    viewHolder.btn_menu_copy.setTag(item);
                    viewHolder.btn_menu_zip.setTag(item);
                    viewHolder.btn_menu_unzip.setTag(item);
                    viewHolder.btn_delete_select.setTag(item);

                    viewHolder.ll_folder.setTag(item);

                    // 파일 Size
                    // 폴더 Count
                    if (viewHolder.iv_thumb != null) {
                        if (!item.isDirectory) {
                            viewHolder.tv_count.setText("");
                            // 파일
                            viewHolder.tv_size.setText(Utils.getFileSize(item.fileSize));
                            viewHolder.tv_size.setVisibility(View.VISIBLE);

                            // ----
                            String ext = Utils.getFileExtension(item.name);
                            boolean isArchive = false;
                            for (String archive : MyFtpUtils.MIME_ARCHIVE) {
                                if (archive.equalsIgnoreCase(ext)) {
                                    viewHolder.btn_exec.setVisibility(View.GONE);
                                    viewHolder.btn_menu_unzip.setVisibility(View.VISIBLE);
                                    // 파일 아이콘
                                    viewHolder.iv_thumb.setBackgroundResource(R.drawable.vector_zip);
                                    isArchive = true;
                                    break;
                                }
                            }
                            if (!isArchive) {
                                viewHolder.btn_exec.setVisibility(View.VISIBLE);
                                viewHolder.btn_menu_unzip.setVisibility(View.GONE);
                                // 파일 아이콘
                                viewHolder.iv_thumb.setBackgroundResource(R.drawable.vector_file);
                            }
                            // The icon is drawn as the background, so any bitmap left over from a
                            // recycled row is cleared.
                            viewHolder.iv_thumb.setImageBitmap(null);
                        } else {
                            // 폴더
                            viewHolder.tv_count.setText(MyFtpUtils.getLongToString(item.count));
                            viewHolder.tv_size.setText("");
                            viewHolder.tv_size.setVisibility(View.GONE);

                            // 폴더 아이콘
                            viewHolder.iv_thumb.setBackgroundResource(R.drawable.vector_folder);
                            viewHolder.iv_thumb.setImageBitmap(null);

                            viewHolder.btn_exec.setVisibility(View.GONE);
                            viewHolder.btn_menu_unzip.setVisibility(View.GONE);
                        }
                    }
                    // ----------------
                    if (m_rowindex_click == position) {
                        viewHolder.ll_folder.setBackgroundColor(0xfffff0f5);
                    } else {
                        viewHolder.ll_folder.setBackgroundColor(0xffffffff);
                    }
                    // The long-pressed row shows its menu; row 0 shows the delete strip only while
                    // the -1000 sentinel is set; every other row hides both.
                    if (m_rowindex_longclick == position) {
                        viewHolder.ll_controls_del.setVisibility(View.GONE);
                        viewHolder.ll_controls_menu.setVisibility(View.VISIBLE);
                    } else {
                        if (position == 0) {
                            if (m_rowindex_longclick == -1000) {
                                viewHolder.ll_controls_del.setVisibility(View.VISIBLE);
                                viewHolder.ll_controls_menu.setVisibility(View.GONE);
                            } else {
                                viewHolder.ll_controls_del.setVisibility(View.GONE);
                                viewHolder.ll_controls_menu.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.ll_controls_del.setVisibility(View.GONE);
                            viewHolder.ll_controls_menu.setVisibility(View.GONE);
                        }
                    }
                    // 선택 삭제 모드에서는 아이템의 선택 표시를 한다.
                    if (m_rowindex_delete == 1000) {
                        // Row 0 never gets a checkbox, matching the click listener, where tapping
                        // it ends the mode instead of toggling.
                        if (position > 0) {
                            viewHolder.cb_delete_select.setChecked(item.isSelected);
                            viewHolder.cb_delete_select.setVisibility(View.VISIBLE);
                        } else {
                            // 최상위는, 선택 표시를 하지 않는다.
                            viewHolder.cb_delete_select.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.cb_delete_select.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
// ---------------------------------------------------------------------------------------------------------------------

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumb;
        TextView tv_count;
        TextView tv_name;
        TextView tv_size;
        TextView tv_date;
        ConstraintLayout ll_folder;
        HorizontalScrollView ll_controls_menu;
        LinearLayout ll_controls_del;
        Button btn_menu_copy;
        Button btn_menu_zip;
        Button btn_menu_unzip;
        Button btn_delete;
        Button btn_modify;
        Button btn_transfer;
        Button btn_exec;
        Button btn_delete_select;
        CheckBox cb_delete_select;

        /**
         * Looks up each child view once from the inflated row; a view missing from the layout
         * stays null, and binding checks this only for iv_thumb.
         */
        public ViewHolder(View view) {
            super(view);
            iv_thumb = view.findViewById(R.id.iv_thumb);
            tv_count = view.findViewById(R.id.tv_count);
            tv_name = view.findViewById(R.id.tv_name);
            tv_size = view.findViewById(R.id.tv_size);
            tv_date = view.findViewById(R.id.tv_date);
            ll_folder = view.findViewById(R.id.ll_folder);
            ll_controls_menu = view.findViewById(R.id.ll_controls_menu);
            ll_controls_del = view.findViewById(R.id.ll_controls_del);
            btn_menu_copy = view.findViewById(R.id.btn_menu_copy);
            btn_menu_zip = view.findViewById(R.id.btn_menu_zip);
            btn_menu_unzip = view.findViewById(R.id.btn_menu_unzip);
            btn_delete = view.findViewById(R.id.btn_delete);
            btn_modify = view.findViewById(R.id.btn_modify);
            btn_transfer = view.findViewById(R.id.btn_transfer);
            btn_exec = view.findViewById(R.id.btn_exec);
            btn_delete_select = view.findViewById(R.id.btn_delete_select);
            cb_delete_select = view.findViewById(R.id.cb_delete_select);
        }
    }
// ---------------------------------------------------------------------------------------------------------------------

    private void alertRename(boolean type, String name) {
        // The dialog is built on whichever activity is current; if there is none, nothing is
        // shown.
        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity == null) return;

        AlertDialog.Builder rename_dialog = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogLayout = null;
        EditText m_et_name;

        if (inflater != null) {
            // Inflated with a null parent because the dialog supplies its own container for the
            // view.
            dialogLayout = inflater.inflate(R.layout.server_ftp_rename_dialog, null);
            m_et_name = dialogLayout.findViewById(R.id.et_ftp_name);
            if (m_et_name != null) {
                m_et_name.setText(name);
                m_et_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Done, Next, Previous and the Enter key (IME_NULL) only hide the keyboard; the
                // rename itself still needs the positive button.
                m_et_name.setOnEditorActionListener((view, actionId, event) -> {
                    boolean handled = false;
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_PREVIOUS)) {
                        Utils.HideKeyboard(view);
                        handled = true;
                    }
                    return handled;
                });
            }

            // 해당 Local 파일,폴더의 이름을 변경한다.
            rename_dialog.setPositiveButton(R.string.str_btn_ftp_rename, (dialog, which) -> {
                if (m_et_name != null) {
                    String editnm = m_et_name.getText().toString();
                    // Example: renaming a.txt to b.txt sends code 102 with name a.txt and name_new
                    // b.txt; an empty field or an unchanged name sends nothing but still closes
                    // the dialog.
                    if ((!editnm.isEmpty()) && (!editnm.equals(name))) {
                        // 해당 Local 파일,폴더의 이름을 변경
                        Bundle b = new Bundle();
                        b.putString("name", name);
                        b.putString("name_new", editnm);
                        if (m_resultReceiver != null) {
                            m_resultReceiver.send(102, b);
                        }
                    }
                }
                dialog.dismiss();
            });
        }

        if (dialogLayout != null) {
            rename_dialog.setView(dialogLayout);
            // 취소 이벤트 처리
            rename_dialog.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
        }

        // Not cancelable, so back presses and outside taps leave it open, and only its buttons
        // close it.
        rename_dialog.setCancelable(false);
        // type is the folder flag, and here it only picks the title.
        if (type) {
            rename_dialog.setTitle(R.string.str_title_ftp_rename_folder);
        } else {
            rename_dialog.setTitle(R.string.str_title_ftp_rename_file);
        }
        rename_dialog.show();
    }
// ---------------------------------------------------------------------------------------------------------------------

    private void alertDelete(boolean type, String name) {
        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity == null) return;

        AlertDialog.Builder delete_dialog = new AlertDialog.Builder(mActivity);
        if (type) {
            // The message puts the localized prompt on the first line and the item name on the
            // second.
            delete_dialog.setMessage(String.format("%s\n%s", mActivity.getString(R.string.str_title_ftp_delete_contents_folder), name));
        } else {
            delete_dialog.setMessage(String.format("%s\n%s", mActivity.getString(R.string.str_title_ftp_delete_contents), name));
        }
        delete_dialog.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
        // 해당 Local 파일,폴더를 삭제한다.
        delete_dialog.setPositiveButton(R.string.str_btn_ftp_delete, (dialog, which) -> {
            // 해당 Local 파일,폴더를 삭제
            Bundle b = new Bundle();
            // Delete sends code 101 only after confirmation, carrying the folder flag and name.
            b.putBoolean("type", type);
            b.putString("name", name);
            if (m_resultReceiver != null) {
                m_resultReceiver.send(101, b);
            }
            dialog.dismiss();
        });
        delete_dialog.setCancelable(false);
        if (type) {
            delete_dialog.setTitle(R.string.str_title_ftp_delete_folder);
        } else {
            delete_dialog.setTitle(R.string.str_title_ftp_delete_file);
        }
        delete_dialog.show();
    }
// ---------------------------------------------------------------------------------------------------------------------

    private void alertCopy(boolean type, String name) {
        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity == null) return;

        // Scoped storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 (API 29, Q), the copy dialog is offered without any storage
            // permission check, and confirming sends code 206 with the folder flag and name.
            AlertDialog.Builder copy_dialog = new AlertDialog.Builder(mActivity);
            copy_dialog.setMessage(String.format("%s\n%s", mActivity.getString(R.string.str_title_ftp_copy_contents), name));
            copy_dialog.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
            // 해당 Local 파일,폴더를 Download 폴더에 복사한다.
            copy_dialog.setPositiveButton(R.string.str_btn_ftp_copy_download, (dialog, which) -> {
                // 해당 Local 파일,폴더를 Download 폴더에 복사 요청
                Bundle b = new Bundle();
                b.putBoolean("type", type);
                b.putString("name", name);
                if (m_resultReceiver != null) {
                    m_resultReceiver.send(206, b);
                }
                dialog.dismiss();
            });
            copy_dialog.setCancelable(false);
            copy_dialog.setTitle(R.string.str_title_ftp_copy_file);
            copy_dialog.show();
        } else {
            // Below Q, the WRITE_EXTERNAL_STORAGE runtime permission must already be granted; the
            // dialog that follows matches the one above.
            if (mActivity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder copy_dialog = new AlertDialog.Builder(mActivity);
                copy_dialog.setMessage(String.format("%s\n%s", mActivity.getString(R.string.str_title_ftp_copy_contents), name));
                copy_dialog.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
                // 해당 Local 파일,폴더를 Download 폴더에 복사한다.
                copy_dialog.setPositiveButton(R.string.str_btn_ftp_copy_download, (dialog, which) -> {
                    // 해당 Local 파일,폴더를 Download 폴더에 복사 요청
                    Bundle b = new Bundle();
                    b.putBoolean("type", type);
                    b.putString("name", name);
                    if (m_resultReceiver != null) {
                        m_resultReceiver.send(206, b);
                    }
                    dialog.dismiss();
                });
                copy_dialog.setCancelable(false);
                copy_dialog.setTitle(R.string.str_title_ftp_copy_file);
                copy_dialog.show();
            } else {
                // A true rationale flag follows an earlier denial, so the user is pointed to the
                // app's settings page; otherwise the system permission dialog is requested with
                // code 24, and this call ends without showing the copy dialog.
                if (mActivity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 권한(SD카드) 거부한 경우
                    // 설정 페잊 이동 유도
                    String msg;
                    if (Utils.getLanguageKo()) {
                        msg = "권한(저장공간)이 거부되었습니다.\n파일을 다운로드 폴더로 복사하시려면, 앱 접근 권한을 허용해 주세요.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.";
                    } else {
                        msg = "Permission(Storage) is denied.\nTo copy files to the Downloads folder, please allow access to the app.\nIf you want to use it, you need to manually grant the permission in the settings.";
                    }
                    AlertDialog.Builder Downloadalert = new AlertDialog.Builder(mActivity);
                    Downloadalert.setTitle(R.string.str_popup_title);
                    Downloadalert.setMessage(msg);
                    Downloadalert.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
                        try {
                            // Opens this app's details page in system settings; the flags keep
                            // that page out of the back stack and the recents list.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // If no activity can handle the settings intent, its error text is
                            // shown in a snackbar instead.
                            Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                        }
                    });
                    // A null listener means the button only closes the dialog.
                    Downloadalert.setNegativeButton(R.string.str_popup_cancel, null);
                    Downloadalert.show();
                } else {
                    // 처음으로 권한을 거부하는 경우
                    // 권한 팝업 띄우기 유도
                    ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
                }
            }
        }
    }
}
