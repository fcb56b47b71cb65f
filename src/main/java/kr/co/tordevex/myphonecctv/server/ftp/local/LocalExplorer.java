/*
 * Drives the local-folder pane of the FTP screen. It lists a device folder into classExplorer rows
 * shown by a RecyclerView adapter, and carries out file work on that folder: create, rename,
 * delete, open, upload through the shared FTPClient, copy from picked content URIs, copy to
 * Downloads, and zip or unzip with 7-Zip-JBinding. Each request enters through onReceiveResult on
 * the UI thread, which may show a progress dialog and then runs the job under mStateLock on the
 * computation scheduler. A job that relists builds rows into m_listPending, and the main-thread
 * observer swaps those rows into the adapter's list. Folder paths come from MyFtpControl, so init
 * must be called before listing, uploading or path building can work.
 */
package kr.co.tordevex.myphonecctv.server.ftp.local;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.MyProgressDialog;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.classExplorer;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpActivity;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpControl;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.server.ftp.classZipItem;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.apache.commons.net.ftp.FTPClient;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.IOutCreateArchiveZip;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItemAllFormats;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.impl.VolumedArchiveInStream;

/**
 * The local side of the FTP screen, on the pattern of the web server's LocalHttpdExplorer. Its
 * folder state lives in MyFtpControl, which RemoteExplorer reads too. Requests arrive as result
 * codes on m_localResultReceiver and run one at a time on a background thread: 99 refresh,
 * 100 enter, 101 delete, 102 rename, 103 upload an item, 104 open, 200/201 new folder/file,
 * 203/303/403 upload picked files/folder, 204 app backup, 205/305/405 copy picked files/folder,
 * 206 copy to Downloads, 500 zip, 601/501 unzip. After an upload the remote side gets 99.
 */
public class LocalExplorer implements SeverMuxingResultReceiver.Receiver {
    /**
     * The adapter receives this same list object in init, so it is cleared and refilled in place
     * rather than replaced. After a successful listing, row 0 is the ".." entry.
     */
    public List<classExplorer> m_listLocalExplorer;

    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Set by the progress dialog's cancel listener and polled between chunks and between items by
     * the upload, copy and walk loops. showProgress and dismissProgress set it back to false.
     */
    private boolean m_is_cancel = false;
    /**
     * Busy flag, read and set on the UI thread by onReceiveResult, requestSelectDelete and
     * requestSelectUpload, and cleared in their observers or when subscribing throws. While it is
     * true, new requests are ignored.
     */
    private boolean m_is_request_once = false;
    /**
     * Every worker callable holds this lock for its whole body, so background jobs that touch the
     * path state, m_listZipItems or m_listPending never interleave.
     */
    private final Object mStateLock = new Object();
    /**
     * false sorts names ascending and true sorts them descending. requestSort flips it and the
     * next listing applies it.
     */
    private boolean m_is_sort = false;
    /**
     * State of the select-all toggle. requestSelectCheckAll flips it and applies the new value to
     * every row, while each listing and requestSelectEmpty set it back to false.
     */
    private boolean m_is_delete = false;
    /**
     * The folder that was last listed. A refresh lists this path again, and only a navigation
     * (isRefresh false) reads it anew from MyFtpControl.
     */
    private String m_szFilePath = "";
    /**
     * A listing is built on the worker thread and handed over here; the adapter's list changes
     * only on the UI thread, together with its notify.
     */
    private volatile List<classExplorer> m_listPending = null;
    /**
     * Entries of the archive being built. The create callback looks items up by index, so the
     * order of this list is the order of items in the archive.
     */
    private final ArrayList<classZipItem> m_listZipItems = new ArrayList<>();
    private final SeverMuxingResultReceiver m_localResultReceiver;
    /**
     * Used only to send code 99 so that the remote pane relists after an upload.
     */
    private SeverMuxingResultReceiver m_remoteResultReceiver;
    private LocalFolderListAdapter mLocalFolderListAdapter;
    private MyFtpControl mMyFtpControl;
    private MyProgressDialog mProgress;

    public LocalExplorer() {
        // Built on the UI thread, so results are delivered there.
        m_localResultReceiver = new SeverMuxingResultReceiver(new Handler());
        // Registers this object so that every send() on the receiver comes back to
        // onReceiveResult.
        m_localResultReceiver.setReceiver(this);
        m_listLocalExplorer = new ArrayList<>();
    }

    public SeverMuxingResultReceiver getResultReceiver() {
        return m_localResultReceiver;
    }

    /**
     * Stores the shared control and the remote receiver, and attaches the layout manager and
     * adapter only when both an activity and a view exist. It then queues code 100, so the first
     * listing takes the same worker path as any other.
     */
    public void init(RecyclerView rvLocalView, MyFtpControl myFtpControl, SeverMuxingResultReceiver remoteResultReceiver) {
        mMyFtpControl = myFtpControl;
        m_remoteResultReceiver = remoteResultReceiver;

        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null && rvLocalView != null) {
            mLinearLayoutManager = new LinearLayoutManager(parentActivity.getApplicationContext());
            rvLocalView.setLayoutManager(mLinearLayoutManager);
            mLocalFolderListAdapter = new LocalFolderListAdapter(m_listLocalExplorer, m_localResultReceiver);
            rvLocalView.setAdapter(mLocalFolderListAdapter);
        }
        requestListFiles();
    }

    private String getLocalPath() {
        // Without a control this is "", so a path built from it with "%s/%s" starts at the root;
        // for example, "" and "a.txt" give "/a.txt".
        return mMyFtpControl != null ? mMyFtpControl.getCurrentLocalPath() : "";
    }

    private String getRemotePath() {
        return mMyFtpControl != null ? mMyFtpControl.getCurrentRemotePath() : "";
    }

    /**
     * Resets the adapter's row index before a full redraw. Exceptions thrown by the adapter are
     * swallowed so a redraw failure cannot break the caller.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void localNotifyDataSetChanged() {
        try {
            if (mLocalFolderListAdapter != null) {
                mLocalFolderListAdapter.resetRowIndex();
                mLocalFolderListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Used after a multi-delete. It resets the row index with the adapter's delete variant, then
     * redraws.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void localDeleteNotifyDataSetChanged() {
        try {
            if (mLocalFolderListAdapter != null) {
                mLocalFolderListAdapter.resetRowIndexDel();
                mLocalFolderListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Redraws without touching the adapter's row index; used by select-all.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void localOnlyNotifyDataSetChanged() {
        try {
            if (mLocalFolderListAdapter != null) {
                mLocalFolderListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Empties only the rows on screen; the path state in MyFtpControl is left as it is.
     */
    public void requestClose() {
        if (m_listLocalExplorer != null) m_listLocalExplorer.clear();
        localNotifyDataSetChanged();
    }

    /**
     * Flips the sort order, queues a listing, and returns the new flag.
     */
    public boolean requestSort() {
        m_is_sort = !m_is_sort;
        requestListFiles();
        return m_is_sort;
    }

    /**
     * Sends code 100 with no bundle.
     */
    public void requestListFiles() {
        if (m_localResultReceiver != null) m_localResultReceiver.send(100, null);
    }

    /**
     * Only scrolls the list to the top; the current folder does not change.
     */
    public void requestUpFolder() {
        if (mLinearLayoutManager != null) mLinearLayoutManager.scrollToPosition(0);
    }

    // 원격 갱신.
    private void requestRemoteListFiles() {
        if (m_remoteResultReceiver != null) m_remoteResultReceiver.send(99, null);
    }

    /**
     * Puts folders before files; within each group names compare case-insensitively. Example: file
     * "b", file "A", folder "z" sort as z, A, b ascending and as z, b, A descending.
     */
    private static class FileComparator implements Comparator<File> {
        boolean m_is_desc;
        public FileComparator(boolean is_desc) {m_is_desc = is_desc;}
        public int compare(File file1, File file2) {
            // Folders first; the flag reverses only the name order within each group.
            if (file1.isDirectory() == file2.isDirectory()) {
                if (m_is_desc)
                    return file2.getName().compareToIgnoreCase(file1.getName());
                else
                    return file1.getName().compareToIgnoreCase(file2.getName());
            }
            return file1.isDirectory() ? -1 : 1;
        }
    }

    /**
     * Runs on the worker thread. addLocalPath decides whether to go on; on a navigation the path
     * is reread from the control and, if unreadable, the last path is popped and the previous
     * folder is listed instead. Rows are built with a leading ".." and then the sorted entries,
     * numbered from 0, and stored in m_listPending for the UI thread to apply.
     */
    private void localListFiles(boolean isRefresh, String path) {
        if (m_listLocalExplorer == null || mMyFtpControl == null) return;
        // When this returns false, nothing is published and the pane keeps its rows. Refresh calls
        // pass an empty string, and how that is handled is up to addLocalPath.
        if (!mMyFtpControl.addLocalPath(path)) return;

        try {
            // Any new listing ends the select-all toggle.
            m_is_delete = false;
            if (!isRefresh)
                m_szFilePath = getLocalPath();

            // File.listFiles returns null when the path is not a readable directory.
            File[] listFile = new File(m_szFilePath).listFiles();
            // Only a navigation falls back to the previous folder. On a refresh of an unreadable
            // folder, an empty list is published, so the pane ends up with no rows, not even "..".
            if (listFile == null && !isRefresh) {
                // 폴더 접근 실패시 이전 폴더로 이동.
                mMyFtpControl.removeLocalPathLast();
                m_szFilePath = getLocalPath();
                listFile = new File(m_szFilePath).listFiles();
            }
            List<classExplorer> list = new ArrayList<>();
            if (listFile != null) {
                Arrays.sort(listFile, new FileComparator(m_is_sort));

                // A ".." row always comes first as number 0.
                int nNo = 0;
                classExplorer explorer = new classExplorer();
                explorer.nNo = nNo++;
                explorer.isDirectory = true;
                explorer.name = "..";
                list.add(explorer);

                for (File file : listFile) {
                    explorer = new classExplorer();
                    explorer.nNo = nNo++;
                    explorer.isDirectory = file.isDirectory();
                    explorer.date = file.lastModified();
                    explorer.fileSize = file.length();
                    explorer.name = file.getName();
                    // Only readable folders give a non-null array here, so count holds the number
                    // of entries for those and keeps its default for files.
                    File[] temp = file.listFiles();
                    if (temp != null)
                        explorer.count = temp.length;
                    list.add(explorer);
                }
            }
            // The volatile field makes the list visible to the main thread, where applyListFiles
            // takes it. If an exception occurs before this line, nothing is published.
            m_listPending = list;
        } catch (Exception ignored) {}
    }

    /**
     * Takes the pending list and clears the field, so each listing is applied once. When the last
     * job did not relist, the field is null and the rows stay unchanged.
     */
    private void applyListFiles() {
        List<classExplorer> list = m_listPending;
        m_listPending = null;
        if (list != null && m_listLocalExplorer != null) {
            m_listLocalExplorer.clear();
            m_listLocalExplorer.addAll(list);
        }
    }

    // ---------------------------------------------------------------------------------------
    // selection
    private boolean checkListEmpty() {
        // A size below 2 means only the ".." row or nothing is there. In that case the activity's
        // selection mode is reset and callers stop.
        if (m_listLocalExplorer.size() < 2) {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity instanceof MyFtpActivity) {
                ((MyFtpActivity) parentActivity).requestSelectReset();
            }
            return true;
        }
        return false;
    }

    private void localListSelected(boolean isSelect) {
        for (classExplorer explorer : m_listLocalExplorer) {
            // The ".." row can never be selected.
            if (!explorer.name.equals("..")) explorer.isSelected = isSelect;
        }
    }

    public void requestSelectEmpty() {
        m_is_delete = false;
        localListSelected(false);
        localNotifyDataSetChanged();
    }

    public void requestSelectCheckAll() {
        if (checkListEmpty()) return;
        m_is_delete = !m_is_delete;
        localListSelected(m_is_delete);
        localOnlyNotifyDataSetChanged();
    }

    /**
     * The count includes the ".." row.
     */
    public int listFileSize() {
        return m_listLocalExplorer != null ? m_listLocalExplorer.size() : 0;
    }

    public boolean isSelectFiles() {
        return !getSelectedFiles().isEmpty();
    }

    /**
     * Called on the UI thread before a job starts, so the job works on this snapshot even if rows
     * change while it runs.
     */
    private List<classExplorer> getSelectedFiles() {
        List<classExplorer> list = new ArrayList<>();
        if (m_listLocalExplorer != null) {
            for (classExplorer explorer : m_listLocalExplorer) {
                if (!explorer.name.equals("..") && explorer.isSelected) list.add(explorer);
            }
        }
        return list;
    }

    /**
     * Deletes the selected rows in the background, using the same busy flag as onReceiveResult.
     * With nothing selected, the callable returns 0, so there is no relist and no message.
     */
    public void requestSelectDelete() {
        if (checkListEmpty()) return;
        if (m_is_request_once) return;
        m_is_request_once = true;

        final List<classExplorer> selected = getSelectedFiles();
        try {
            Single.fromCallable(() -> {
                synchronized (mStateLock) {
                    for (classExplorer explorer : selected) {
                        // Names are joined to the current path when the job runs, not when the
                        // rows were selected.
                        String szPath = String.format("%s/%s", getLocalPath(), explorer.name);
                        if (explorer.isDirectory)
                            deleteFolder(szPath);
                        else
                            new File(szPath).delete();
                    }
                    // A refresh relists m_szFilePath, the folder the rows came from.
                    if (!selected.isEmpty()) localListFiles(true, "");
                    return selected.isEmpty() ? 0 : 1;
                }
            }).subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableSingleObserver<Integer>() {
                @Override
                public void onSuccess(@NonNull Integer nType) {
                    m_is_request_once = false;
                    if (nType == 1) {
                        applyListFiles();
                        localDeleteNotifyDataSetChanged();
                        Utils.ShowSnackbar(R.string.str_ftp_delete_select_ok, Toast.LENGTH_SHORT);
                    }
                }
                @Override
                public void onError(@NonNull Throwable e) {
                    m_is_request_once = false;
                }
            });
        } catch (Exception e) {
            m_is_request_once = false;
        }
    }

    /**
     * Uploads every selected item to the current remote folder, then refreshes both sides.
     */
    public void requestSelectUpload() {
        // The progress dialog is shown before the worker starts. On success, the selection is
        // cleared on both the rows and the activity and the remote pane relists. The local list is
        // not relisted.
        if (checkListEmpty()) return;
        if (m_is_request_once) return;
        m_is_request_once = true;

        final List<classExplorer> selected = getSelectedFiles();
        showProgress(R.string.str_btn_ftp_upload, true);
        try {
            Single.fromCallable(() -> {
                synchronized (mStateLock) {
                    for (classExplorer explorer : selected) {
                        // Checked before each item. An item already in progress stops at its next
                        // chunk inside uploadStream.
                        if (m_is_cancel) break;
                        uploadItem(explorer.isDirectory, explorer.name);
                    }
                    return selected.size();
                }
            }).subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableSingleObserver<Integer>() {
                @Override
                public void onSuccess(@NonNull Integer count) {
                    m_is_request_once = false;
                    dismissProgress();
                    requestSelectEmpty();
                    ParentActivity parentActivity = AppApplication.getCurrentActivity();
                    if (parentActivity instanceof MyFtpActivity) {
                        ((MyFtpActivity) parentActivity).requestSelectReset();
                    }
                    requestRemoteListFiles();
                }
                @Override
                public void onError(@NonNull Throwable e) {
                    m_is_request_once = false;
                    dismissProgress();
                }
            });
        } catch (Exception e) {
            m_is_request_once = false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // local file operations
    public void requestCreateNewFolder() {
        // Queues code 200, which creates a folder and relists when that succeeds.
        if (m_localResultReceiver != null) m_localResultReceiver.send(200, null);
    }

    /**
     * Queues code 201, which creates an empty .txt file and relists when that succeeds.
     */
    public void requestCreateNewFile() {
        if (m_localResultReceiver != null) m_localResultReceiver.send(201, null);
    }

    /**
     * Tries "Folder", then "Folder(1)", up to "Folder(999)", with localized words when an activity
     * exists. A name that exists, or whose mkdirs fails, moves the loop on; the first exception
     * stops it. Example: with "Folder" and "Folder(1)" present, n = 2 makes "Folder(2)".
     */
    private boolean createNewFolder() {
        String newfolder = "Folder";
        String complete = "Completion.";
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            newfolder = parentActivity.getString(R.string.str_ftp_newfolder);
            complete = parentActivity.getString(R.string.str_ftp_make_complete);
        }
        // "Folder", "Folder(1)" … "Folder(999)": the first free name is made.
        for (int n = 0; n < 1000; n++) {
            try {
                String filename = n == 0 ? newfolder : String.format("%s(%d)", newfolder, n);
                File file = new File(String.format("%s/%s", getLocalPath(), filename));
                if (!file.exists() && file.mkdirs()) {
                    Utils.ShowSnackbar(String.format("%s\n%s", filename, complete), Toast.LENGTH_SHORT);
                    return true;
                }
            } catch (Exception e) {
                Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                break;
            }
        }
        return false;
    }

    /**
     * Same search as createNewFolder with a .txt suffix. Example: with "File.txt" present, n = 1
     * makes "File(1).txt". Returns false after 1000 taken names or at the first exception.
     */
    private boolean createNewFile() {
        String newfile = "File";
        String complete = "Completion.";
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            newfile = parentActivity.getString(R.string.str_ftp_newfile);
            complete = parentActivity.getString(R.string.str_ftp_make_complete);
        }
        // "File.txt", "File(1).txt" … : the first free name is made.
        for (int n = 0; n < 1000; n++) {
            try {
                String filename = n == 0 ? String.format("%s.txt", newfile) : String.format("%s(%d).txt", newfile, n);
                File file = new File(String.format("%s/%s", getLocalPath(), filename));
                if (!file.exists() && file.createNewFile()) {
                    Utils.ShowSnackbar(String.format("%s\n%s", filename, complete), Toast.LENGTH_SHORT);
                    return true;
                }
            } catch (Exception e) {
                Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                break;
            }
        }
        return false;
    }

    /**
     * Depth first: the contents are deleted, then the folder itself. Failed deletes are ignored,
     * so a folder that still holds entries stays in place. A null listing just tries to delete the
     * path.
     */
    private void deleteFolder(String path) {
        try {
            File file = new File(path);
            File[] temp = file.listFiles();
            if (temp != null) {
                for (File value : temp) {
                    if (value.isDirectory())
                        deleteFolder(value.getAbsolutePath());
                    else
                        value.delete();
                }
            }
            file.delete();
        } catch (Exception ignored) {}
    }

    /**
     * Both names are relative to the current local folder. Returns true only when File.renameTo
     * succeeds, and only then does code 102 relist.
     */
    private boolean renameTo(String file_old, String file_new) {
        try {
            String szPath = getLocalPath();
            return new File(String.format("%s/%s", szPath, file_old)).renameTo(new File(String.format("%s/%s", szPath, file_new)));
        } catch (Exception e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
        return false;
    }

    private void openFile(String szFileName) {
        String szLocalFile = String.format("%s/%s", getLocalPath(), szFileName);
        ParentActivity currentActivity = AppApplication.getCurrentActivity();
        if (currentActivity == null) return;
        currentActivity.runOnUiThread(() -> {
            try {
                String mime = Utils.getMimeType(szLocalFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Utils.getUriFromFile(currentActivity.getApplicationContext(), szLocalFile), TextUtils.isEmpty(mime) ? "*/*" : mime);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                currentActivity.startActivity(intent);
            } catch (Exception ex) {
                Utils.ShowSnackbar(ex.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // upload to the FTP server
    public void requestUploadSelectFile(String content, String filename) {
        // "content" carries the picked content URI as a string and "name" the remote file name.
        // Code 203 uploads it into the current remote folder.
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("name", filename);
        bundle.putString("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(203, bundle);
    }

    public void requestUploadSelectFileMulti(ArrayList<Uri> content) {
        // Code 303 uploads each URI under its display name.
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putParcelableArrayList("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(303, bundle);
    }

    public void requestUploadSelectFolder(String content) {
        // "content" is a document-tree URI string. Code 403 mirrors that tree into the current
        // remote folder.
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", true);
        bundle.putString("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(403, bundle);
    }

    @NonNull
    private FTPClient getFtpClient() throws IOException {
        FTPClient ftpClient = mMyFtpControl != null ? mMyFtpControl.getFTPClient() : null;
        if (ftpClient == null) throw new IOException("FTP not connected");
        return ftpClient;
    }

    /**
     * STOR of one stream; progress follows the size when it is known.
     */
    private boolean uploadStream(InputStream inputStream, long fileSize, String szRemote) throws IOException {
        // storeFileStream returns null when the server refuses the transfer, and then false is
        // returned without sending data. The buffer is at least 4096 bytes. After the stream is
        // closed, completePendingCommand reads the server's final reply, which Commons Net needs
        // before the client can send another command.
        FTPClient ftpClient = getFtpClient();
        setProgressText(szRemote);
        OutputStream outputStream = ftpClient.storeFileStream(szRemote);
        if (outputStream == null) return false;
        byte[] bytes = new byte[Math.max(ftpClient.getBufferSize(), 4096)];
        long sendBytes = 0;
        int readBytes;
        while ((readBytes = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, readBytes);
            sendBytes += readBytes;
            // The percentage is computed in long, so large files do not overflow. Example: 2,500
            // of 10,000 bytes gives 25. A size of 0 or less (getStatSize gives -1 when unknown)
            // skips the updates.
            if (fileSize > 0 && mProgress != null) mProgress.setProgress((int) ((sendBytes * 100) / fileSize));
            // A cancel leaves the loop. The stream is then closed and the command completed with
            // only the bytes sent so far.
            if (m_is_cancel) break;
        }
        outputStream.close();
        return ftpClient.completePendingCommand();
    }

    /**
     * The local stream is closed in all cases. Errors show as a snackbar and give false.
     */
    private boolean uploadFile(File file, String szRemote) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return uploadStream(fis, file.length(), szRemote);
        } catch (Exception e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * The result of makeDirectory is not checked, so an existing remote folder is simply reused.
     * The local tree is mirrored under szRemote; for example, local "a/b.txt" sent to "/pub/a"
     * becomes "/pub/a/b.txt".
     */
    private void uploadFolder(File folder, String szRemote) {
        if (m_is_cancel) return;
        try {
            getFtpClient().makeDirectory(szRemote);
            File[] files = folder.listFiles();
            if (files == null) return;
            for (File file : files) {
                String szRemoteFile = String.format("%s/%s", szRemote, file.getName());
                if (file.isDirectory())
                    uploadFolder(file, szRemoteFile);
                else
                    uploadFile(file, szRemoteFile);
                if (m_is_cancel) break;
            }
        } catch (Exception e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
    }

    // 로컬 파일,폴더를 원격 폴더로 전송.
    private void uploadItem(boolean is_folder, String name) {
        // The item keeps its name on the remote side, in the current remote folder.
        File file = new File(String.format("%s/%s", getLocalPath(), name));
        String szRemote = String.format("%s/%s", getRemotePath(), name);
        if (is_folder)
            uploadFolder(file, szRemote);
        else
            uploadFile(file, szRemote);
    }

    /**
     * Uploads a content URI into the current remote folder under the given name. Without an
     * activity, or when the descriptor cannot be opened, it returns false.
     */
    private boolean uploadUri(Uri uri, String name) {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity == null) return false;
        try (ParcelFileDescriptor pfd = parentActivity.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return false;
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                return uploadStream(fis, pfd.getStatSize(), String.format("%s/%s", getRemotePath(), name));
            }
        } catch (Exception e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Mirrors a document tree, like uploadFolder does for files. An IOException goes up to
     * onReceiveResult, which shows it. When the activity is gone, the walk of this folder stops at
     * that point.
     */
    private void uploadDocumentFolder(DocumentFile recv_dir, String szRemote) throws IOException {
        if (m_is_cancel) return;
        getFtpClient().makeDirectory(szRemote);
        for (DocumentFile file : recv_dir.listFiles()) {
            String szRemoteFile = String.format("%s/%s", szRemote, file.getName());
            if (file.isDirectory()) {
                uploadDocumentFolder(file, szRemoteFile);
            } else {
                ParentActivity parentActivity = AppApplication.getCurrentActivity();
                if (parentActivity == null) return;
                try (InputStream is = parentActivity.getContentResolver().openInputStream(file.getUri())) {
                    if (is != null) uploadStream(is, file.length(), szRemoteFile);
                }
            }
            if (m_is_cancel) break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // copy picked files into the local folder
    public void requestLocalCopySelectFile(String content, String filename) {
        // Code 205 copies the picked URI into the current local folder under "name".
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("name", filename);
        bundle.putString("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(205, bundle);
    }

    public void requestLocalCopySelectFileMulti(ArrayList<Uri> content) {
        // Code 305 copies each URI under its display name.
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putParcelableArrayList("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(305, bundle);
    }

    public void requestLocalCopySelectFolder(String content) {
        // Code 405 copies the picked tree into a same-named folder under the current local folder.
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", true);
        bundle.putString("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(405, bundle);
    }

    /**
     * Returns true even when cancelled, leaving a partial target. Progress works as in
     * uploadStream; sizes of 0 or less give no percentage.
     */
    private boolean copyStream(InputStream fis, long fileSize, OutputStream fos) throws IOException {
        byte[] bytes = new byte[4096];
        long sendBytes = 0;
        int readBytes;
        while ((readBytes = fis.read(bytes)) != -1) {
            fos.write(bytes, 0, readBytes);
            sendBytes += readBytes;
            if (fileSize > 0 && mProgress != null) mProgress.setProgress((int) ((sendBytes * 100) / fileSize));
            if (m_is_cancel) break;
        }
        fos.flush();
        return true;
    }

    /**
     * FileOutputStream truncates an existing target, so a copy under a taken name overwrites it.
     * Errors are ignored and give false.
     */
    private boolean LocalCopySelectFile(Uri uri, String LocalFilePath) {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity == null) return false;
        setProgressText(LocalFilePath);
        try (ParcelFileDescriptor pfd = parentActivity.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return false;
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                 FileOutputStream fos = new FileOutputStream(LocalFilePath)) {
                return copyStream(fis, pfd.getStatSize(), fos);
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Returns true when at least one copy succeeded, so code 305 relists even if some URIs failed.
     */
    private boolean LocalCopySelectFileMulti(ArrayList<Parcelable> uris) {
        boolean isSuccess = false;
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (uris == null || parentActivity == null) return false;
        for (Parcelable uri : uris) {
            String localFile = String.format("%s/%s", getLocalPath(), MyFtpUtils.getDisplayNameFromUri(parentActivity.getApplicationContext(), (Uri) uri));
            if (LocalCopySelectFile((Uri) uri, localFile)) isSuccess = true;
            if (m_is_cancel) break;
        }
        return isSuccess;
    }

    private void DocumentLocalCopySelectFolder(DocumentFile recv_dir, String LocalFolderPath) {
        if (m_is_cancel || recv_dir == null) return;
        File local_dir = new File(LocalFolderPath);
        // When the target folder cannot be made, this branch is skipped and no error is shown.
        if (!local_dir.exists() && !local_dir.mkdirs()) return;
        for (DocumentFile file : recv_dir.listFiles()) {
            String local_file = String.format("%s/%s", LocalFolderPath, file.getName());
            if (file.isDirectory())
                DocumentLocalCopySelectFolder(file, local_file);
            else
                LocalCopySelectFile(file.getUri(), local_file);
            if (m_is_cancel) break;
        }
    }

    @NonNull
    private DocumentFile getTreeDocument(String treeUri) throws IOException {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        DocumentFile dir = parentActivity != null ? DocumentFile.fromTreeUri(parentActivity.getApplicationContext(), Uri.parse(treeUri)) : null;
        if (dir == null) throw new IOException(treeUri);
        return dir;
    }

    // ---------------------------------------------------------------------------------------
    // copy to the public Downloads folder
    private void copyToDownload(boolean is_folder, String name) {
        File src = new File(String.format("%s/%s", getLocalPath(), name));
        if (is_folder)
            copyFolderToDownload(src, name);
        else
            copyFileToDownload(src, "");
    }

    /**
     * relative grows one level per folder; for example, folder "a" holding "b/c.txt" writes c.txt
     * with relative "a/b".
     */
    private void copyFolderToDownload(File folder, String relative) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory())
                copyFolderToDownload(file, String.format("%s/%s", relative, file.getName()));
            else
                copyFileToDownload(file, relative);
            if (m_is_cancel) break;
        }
    }

    /**
     * From Android 10 the file goes through MediaStore into Download/relative; before that it is
     * written to the public Downloads folder (the adapter asked for the storage permission).
     */
    private void copyFileToDownload(File file, String relative) {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity == null) return;
        setProgressText(file.getName());
        try (FileInputStream fis = new FileInputStream(file)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = parentActivity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative.isEmpty()
                        ? Environment.DIRECTORY_DOWNLOADS
                        : String.format("%s/%s", Environment.DIRECTORY_DOWNLOADS, relative));
                // When the insert gives no URI, nothing is written and no message is shown.
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return;
                try (OutputStream os = resolver.openOutputStream(uri)) {
                    if (os != null) copyStream(fis, file.length(), os);
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), relative);
                // The mkdirs result is not checked; a failure surfaces when the output stream is
                // opened.
                if (!dir.exists()) dir.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(new File(dir, file.getName()))) {
                    copyStream(fis, file.length(), fos);
                }
            }
        } catch (Exception e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
    }

    // ---------------------------------------------------------------------------------------
    private void setProgressText(final String msg) {
        // Posted to the UI thread because callers run on the worker. When no dialog exists, the
        // text is dropped.
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            parentActivity.runOnUiThread(() -> {
                if (mProgress != null) mProgress.setMessage(msg);
            });
        }
    }

    /**
     * Built on the UI thread before the work starts; a cancel sets m_is_cancel, which the copy
     * loops poll.
     */
    private void showProgress(int title, boolean horizontal) {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity == null) return;
        parentActivity.runOnUiThread(() -> {
            m_is_cancel = false;
            mProgress = new MyProgressDialog(parentActivity);
            // The horizontal style shows a percentage under the title. The spinner shows the title
            // string as its message.
            if (horizontal) {
                mProgress.setTitle(title);
                mProgress.setMessage("");
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else {
                mProgress.setMessage(parentActivity.getString(title));
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            mProgress.setOnCancelListener(dialogInterface -> m_is_cancel = true);
            mProgress.show();
        });
    }

    /**
     * Called from the main-thread observers. It also clears m_is_cancel, so a cancel cannot leak
     * into the next job.
     */
    private void dismissProgress() {
        m_is_cancel = false;
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    public void onReceiveResult(final int resultCode, final Bundle resultData) {
        // A result that arrives while one is still running is dropped, not queued.
        if (m_is_request_once) return;
        m_is_request_once = true;

        // Read once on the UI thread and captured by the worker lambda.
        final String szFileName = MyFtpUtils.getBundleString(resultData, "name");
        if (resultCode == 601) {
            // The encryption check comes first; an encrypted archive asks for its password. The
            // busy flag is cleared before 501 is sent, in case the receiver delivers it at once.
            m_is_request_once = false;
            boolean is_folder = MyFtpUtils.getBundleBoolean(resultData, "type");
            // The archive is opened here on the UI thread only to read its encryption flags.
            if (checkOpenInArchiveEncrypted(String.format("%s/%s", getLocalPath(), szFileName)))
                showUnzipPasswordDialog(is_folder, szFileName);
            else
                sendUnzip(is_folder, szFileName, null);
            return;
        }

        // Codes 99 to 104 other than 103, and codes 200 and 201, run without a dialog.
        switch (resultCode) {
            case 103: case 203: case 303: case 403:
                showProgress(R.string.str_btn_ftp_upload, true);
                break;
            case 204:
                showProgress(R.string.str_ftp_backuping, false);
                break;
            case 205: case 305: case 405: case 206:
                showProgress(R.string.str_btn_ftp_getfile, true);
                break;
            case 500:
                showProgress(R.string.str_ftp_file_zip, true);
                break;
            case 501:
                showProgress(R.string.str_ftp_file_unzip, true);
                break;
        }

        try {
            // Exceptions inside the switch are caught, so the callable still returns the code and
            // onSuccess closes the dialog. onError only sees failures outside that try.
            Single.fromCallable(() -> {
                synchronized (mStateLock) {
                    try {
                        switch (resultCode) {
                            case 99:
                                localListFiles(true, "");
                                break;
                            case 100:
                                // The entered name goes to addLocalPath, which decides the new
                                // folder.
                                localListFiles(false, szFileName);
                                break;
                            case 101:
                                if (MyFtpUtils.getBundleBoolean(resultData, "type"))
                                    deleteFolder(String.format("%s/%s", getLocalPath(), szFileName));
                                else
                                    new File(String.format("%s/%s", getLocalPath(), szFileName)).delete();
                                localListFiles(true, "");
                                break;
                            case 102:
                                if (renameTo(szFileName, MyFtpUtils.getBundleString(resultData, "name_new")))
                                    localListFiles(true, "");
                                break;
                            case 103:
                                // "type" true uploads a whole folder. The remote refresh follows
                                // in onSuccess.
                                uploadItem(MyFtpUtils.getBundleBoolean(resultData, "type"), szFileName);
                                break;
                            case 104:
                                openFile(szFileName);
                                break;
                            case 200:
                                if (createNewFolder()) localListFiles(true, "");
                                break;
                            case 201:
                                if (createNewFile()) localListFiles(true, "");
                                break;
                            case 203:
                                uploadUri(Uri.parse(MyFtpUtils.getBundleString(resultData, "content")), szFileName);
                                break;
                            case 303: {
                                // Each URI is uploaded under its display name, and a cancel stops
                                // before the next one.
                                ArrayList<Parcelable> uris = MyFtpUtils.getBundleArrayParcelable(resultData, "content");
                                ParentActivity parentActivity = AppApplication.getCurrentActivity();
                                if (uris != null && parentActivity != null) {
                                    for (Parcelable uri : uris) {
                                        uploadUri((Uri) uri, MyFtpUtils.getDisplayNameFromUri(parentActivity.getApplicationContext(), (Uri) uri));
                                        if (m_is_cancel) break;
                                    }
                                }
                            } break;
                            case 403: {
                                DocumentFile dir = getTreeDocument(MyFtpUtils.getBundleString(resultData, "content"));
                                // The remote folder is named after the tree's root document.
                                uploadDocumentFolder(dir, String.format("%s/%s", getRemotePath(), dir.getName()));
                            } break;
                            case 204:
                                MyFtpUtils.backupApk(szFileName, MyFtpUtils.getBundleString(resultData, "content"));
                                // Relists because the backup may have written into the current
                                // folder.
                                localListFiles(true, "");
                                break;
                            case 205:
                                if (LocalCopySelectFile(Uri.parse(MyFtpUtils.getBundleString(resultData, "content")), String.format("%s/%s", getLocalPath(), szFileName)))
                                    localListFiles(true, "");
                                break;
                            case 305:
                                if (LocalCopySelectFileMulti(MyFtpUtils.getBundleArrayParcelable(resultData, "content")))
                                    localListFiles(true, "");
                                break;
                            case 405: {
                                DocumentFile dir = getTreeDocument(MyFtpUtils.getBundleString(resultData, "content"));
                                DocumentLocalCopySelectFolder(dir, String.format("%s/%s", getLocalPath(), dir.getName()));
                                localListFiles(true, "");
                            } break;
                            case 206:
                                copyToDownload(MyFtpUtils.getBundleBoolean(resultData, "type"), szFileName);
                                break;
                            case 500: {
                                // A folder is zipped under its own name, and a file under the name
                                // Utils.getFileName returns for it. The loop takes the first free
                                // name, "<name>.zip" and then "<name> (1).zip"; if all 1000 are
                                // taken, the "(999)" name is used.
                                String szPath = getLocalPath();
                                boolean is_folder = MyFtpUtils.getBundleBoolean(resultData, "type");
                                String filename = is_folder ? szFileName : Utils.getFileName(szFileName);
                                String outPutZipFilename = "";
                                // "<name>.zip", then "<name> (1).zip" … : the first free name.
                                for (int n = 0; n < 1000; n++) {
                                    if (n == 0)
                                        outPutZipFilename = String.format("%s/%s.zip", szPath, filename);
                                    else
                                        outPutZipFilename = String.format("%s/%s (%d).zip", szPath, filename, n);
                                    if (!new File(outPutZipFilename).exists())
                                        break;
                                }
                                p7zipCmd(is_folder, szFileName, outPutZipFilename);
                            } break;
                            case 501: {
                                // The password is absent on the first try and is set when it comes
                                // from the password dialog through sendUnzip.
                                String szPassword = MyFtpUtils.getBundleString(resultData, "password");
                                String szOrgFilePath = String.format("%s/%s", getLocalPath(), szFileName);
                                String szUnzipPath = String.format("%s/%s", getLocalPath(), Utils.getFileName(szFileName));
                                // The first volume of a RAR or split-zip set is opened by full
                                // path. A ".7z.001" or ".zip.001" set is passed by bare name and
                                // resolved inside the current folder. Anything else is a single
                                // archive. Each case extracts into the current folder under
                                // Utils.getFileName(name).
                                if (szFileName.endsWith(".part1.rar") || szFileName.endsWith(".part01.rar") ||
                                        szFileName.endsWith(".part001.rar") || szFileName.endsWith(".z01") || szFileName.endsWith(".z001")) {
                                    unzipCmd_volume_rar(szOrgFilePath, szUnzipPath, szPassword);
                                } else if (szFileName.endsWith(".7z.001") || szFileName.endsWith(".zip.001")) {
                                    unzipCmd_volume_7z(szFileName, szUnzipPath, szPassword);
                                } else {
                                    p7unzipCmd(szOrgFilePath, szUnzipPath, szPassword);
                                }
                            } break;
                        }
                    } catch (Exception e) {
                        Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                    }
                    return resultCode;
                }
            }).subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableSingleObserver<Integer>() {
                @Override
                public void onSuccess(@NonNull Integer output) {
                    // Runs for every code. When the job did not relist, nothing is pending and the
                    // rows stay as they are.
                    applyListFiles();
                    localNotifyDataSetChanged();
                    m_is_request_once = false;
                    switch (output) {
                        // Uploads change the server, so the remote pane relists after the dialog
                        // closes.
                        case 103: case 203: case 303: case 403:
                            dismissProgress();
                            requestRemoteListFiles();
                            break;
                        case 204: case 205: case 305: case 405: case 206: case 500: case 501:
                            dismissProgress();
                            break;
                    }
                }
                @Override
                public void onError(@NonNull Throwable e) {
                    m_is_request_once = false;
                    dismissProgress();
                }
            });
        } catch (Exception e) {
            m_is_request_once = false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // zip / unzip (net.sf.sevenzipjbinding)
    private void p7zipCmd(boolean is_folder, String name, String zipFile) {
        // Runs on the worker under mStateLock. It fills m_listZipItems, writes a zip at level 5
        // with one item per entry, shows the outcome, always clears the item list, and relists.
        m_listZipItems.clear();
        setProgressText(zipFile);

        if (is_folder)
            AddZipFolder(name);
        else
            m_listZipItems.add(new classZipItem(false, name));

        RandomAccessFile file = null;
        RandomAccessFileOutStream raos = null;
        IOutCreateArchiveZip out = null;
        try {
            file = new RandomAccessFile(zipFile, "rw");
            raos = new RandomAccessFileOutStream(file);
            out = SevenZip.openOutArchiveZip();
            out.setLevel(5);
            // The library pulls each item's information and data back by index through
            // MyCreateCallback.
            out.createArchive(raos, m_listZipItems.size(), new MyCreateCallback(mProgress));
            Utils.ShowSnackbar("P7ZIP_OK", Toast.LENGTH_SHORT);
        } catch (final Exception e) {
            Utils.ShowSnackbar(String.format("P7ZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (out != null)
                try { out.close(); } catch (final IOException ignored) {}
            if (raos != null)
                try { raos.close(); } catch (final IOException ignored) {}
            if (file != null)
                try { file.close(); } catch (final IOException ignored) {}
            m_listZipItems.clear();
        }
        localListFiles(true, "");
    }

    // Folder entries first, then their contents, with paths relative to the current folder.
    private void AddZipFolder(String path) {
        m_listZipItems.add(new classZipItem(true, path));
        File[] files = new File(String.format("%s/%s", getLocalPath(), path)).listFiles();
        if (files == null) return;
        for (File file : files) {
            String szFilePath = String.format("%s/%s", path, file.getName());
            if (file.isDirectory())
                AddZipFolder(szFilePath);
            else
                m_listZipItems.add(new classZipItem(false, szFilePath));
        }
    }

    /**
     * Reports zip progress to the dialog passed in. setTotal is ignored; m_totalSize instead grows
     * by each file's length as getStream opens it, and setCompleted divides by that running sum.
     */
    private final class MyCreateCallback implements IOutCreateCallback<IOutItemAllFormats> {
        private final MyProgressDialog m_myProgressDialog;
        private long m_totalSize = 0;

        MyCreateCallback(MyProgressDialog myProgressDialog) {
            m_myProgressDialog = myProgressDialog;
        }

        @Override
        public void setTotal(final long total) {
        }

        @Override
        public void setCompleted(final long complete) {
            if (m_totalSize > 0 && m_myProgressDialog != null) {
                m_myProgressDialog.setProgress((int) ((complete * 100) / m_totalSize));
            }
        }

        @Override
        public void setOperationResult(final boolean operationResultOk) {
        }

        @Override
        public IOutItemAllFormats getItemInformation(final int index, final OutItemFactory<IOutItemAllFormats> outItemFactory) {
            // The index is a position in m_listZipItems, so that list must not change while the
            // archive is being created.
            final IOutItemAllFormats item = outItemFactory.createOutItem();
            classZipItem zipItem = m_listZipItems.get(index);
            item.setPropertyIsDir(zipItem.isDirectory());
            item.setPropertyPath(zipItem.getPath());
            return item;
        }

        @Override
        public ISequentialInStream getStream(final int i) {
            classZipItem zipItem = m_listZipItems.get(i);
            // Directory entries have no data stream.
            if (zipItem.isDirectory()) return null;
            try {
                // Item paths are relative to the current local folder, the same base AddZipFolder
                // listed from.
                RandomAccessFile raf = new RandomAccessFile(String.format("%s/%s", getLocalPath(), zipItem.getPath()), "r");
                m_totalSize += raf.length();
                return new RandomAccessFileInStream(raf);
            } catch (final IOException e) {
                // IOException is not declared by this override, so it is wrapped. The failure ends
                // createArchive, and p7zipCmd shows the failure message.
                throw new RuntimeException(e);
            }
        }
    }

    private void p7unzipCmd(String zipFile, String unzipPath, String szPassword) {
        RandomAccessFile file = null;
        RandomAccessFileInStream ris = null;
        IInArchive inArchive = null;
        try {
            file = new RandomAccessFile(zipFile, "r");
            ris = new RandomAccessFileInStream(file);
            // A null format lets the library detect the archive type from the stream.
            inArchive = SevenZip.openInArchive(null, ris);
            if (inArchive != null) {
                // A null index list extracts every item, and false selects real extraction rather
                // than a test.
                inArchive.extract(null, false, new ArchiveExtractCallback(mProgress, inArchive, unzipPath, szPassword));
            }
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        } catch (final Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (inArchive != null)
                try { inArchive.close(); } catch (final SevenZipException ignored) {}
            if (ris != null)
                try { ris.close(); } catch (final IOException ignored) {}
            if (file != null)
                try { file.close(); } catch (final IOException ignored) {}
        }
        localListFiles(true, "");
    }

    /**
     * Writes one entry at a time through m_fos: getStream opens the file and setOperationResult
     * closes it. It also hands the library the password given at construction, which may be null.
     */
    private class ArchiveExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {
        private final MyProgressDialog m_myProgressDialog;
        private final IInArchive m_inArchive;
        private final String m_szPathZip;
        private final String m_szPassword;
        private long m_totalSize = 0;
        private FileOutputStream m_fos = null;

        ArchiveExtractCallback(MyProgressDialog myProgressDialog, IInArchive inArchive, String szPathZip, String szPassword) {
            m_myProgressDialog = myProgressDialog;
            m_inArchive = inArchive;
            m_szPathZip = szPathZip;
            m_szPassword = szPassword;
        }

        @Override
        public void prepareOperation(ExtractAskMode extractAskMode) {
        }

        @Override
        public ISequentialOutStream getStream(final int i, ExtractAskMode extractAskMode) throws SevenZipException {
            // Test and skip modes get no stream, so nothing is written for them.
            if (extractAskMode != ExtractAskMode.EXTRACT) return null;

            String path = (String) m_inArchive.getProperty(i, PropID.PATH);
            boolean isFolder = (Boolean) m_inArchive.getProperty(i, PropID.IS_FOLDER);
            setProgressText(path);

            // The path is checked before any folder or file is created.
            final File file = resolveEntryFile(path);
            if (isFolder) {
                createDirectory(file);
                return null;
            }
            createDirectory(file.getParentFile());
            openOutputStream(file);

            // Returning data.length tells the library that every byte was consumed.
            return data -> {
                try {
                    if (m_fos != null) m_fos.write(data);
                } catch (IOException e) {
                    throw new SevenZipException(String.format("Error writing to file: %s, %s", file.getAbsolutePath(), e.getMessage()));
                }
                return data.length;
            };
        }

        // An entry that would land outside the target folder (e.g. "../x") is refused.
        private File resolveEntryFile(String path) throws SevenZipException {
            // Example: with base "/sd/x", entry "a/b" resolves to "/sd/x/a/b" and passes. The
            // added separator keeps a sibling such as "/sd/xy" from matching the prefix "/sd/x".
            File base = new File(m_szPathZip);
            File file = new File(base, path);
            try {
                String basePath = base.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                    throw new SevenZipException(String.format("Entry is outside of the target directory: %s", path));
                }
            } catch (IOException e) {
                throw new SevenZipException(e.getMessage());
            }
            return file;
        }

        private void createDirectory(File dir) throws SevenZipException {
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new SevenZipException(String.format("Error creating directory: %s", dir.getAbsolutePath()));
            }
        }

        /**
         * Closes any stream left open before opening the next entry, so at most one file is open
         * at a time.
         */
        private void openOutputStream(File file) throws SevenZipException {
            closeOutputStream();
            try {
                m_fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new SevenZipException(String.format("Error opening file: %s, %s", file.getAbsolutePath(), e.getMessage()));
            }
        }

        private void closeOutputStream() throws SevenZipException {
            try {
                if (m_fos != null) {
                    m_fos.close();
                    m_fos = null;
                }
            } catch (IOException e) {
                throw new SevenZipException(e.getMessage());
            }
        }

        /**
         * Any result other than OK throws. The exception ends extract, and the caller shows the
         * failure message.
         */
        @Override
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            closeOutputStream();
            if (extractOperationResult != ExtractOperationResult.OK) {
                throw new SevenZipException(extractOperationResult.toString());
            }
        }

        @Override
        public void setTotal(final long total) {
            m_totalSize = total;
        }

        @Override
        public void setCompleted(final long complete) throws SevenZipException {
            if (m_totalSize > 0 && m_myProgressDialog != null) {
                m_myProgressDialog.setProgress((int) ((complete * 100) / m_totalSize));
            }
        }

        @Override
        public String cryptoGetTextPassword() throws SevenZipException {
            return m_szPassword;
        }
    }

    /**
     * VolumedArchiveInStream asks the callback for each following volume by name, and the callback
     * resolves names inside the current local folder. Closing the callback closes every volume it
     * opened.
     */
    private void unzipCmd_volume_7z(String fileName, String unzipPath, String szPassword) {
        IInArchive archive = null;
        ArchiveOpenVolumeCallback callback = null;
        try {
            callback = new ArchiveOpenVolumeCallback(getLocalPath());
            archive = SevenZip.openInArchive(null, new VolumedArchiveInStream(fileName, callback), callback);
            if (archive != null) {
                archive.extract(null, false, new ArchiveExtractCallback(mProgress, archive, unzipPath, szPassword));
            }
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        } catch (final Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (archive != null)
                try { archive.close(); } catch (final SevenZipException ignored) {}
            if (callback != null)
                try { callback.close(); } catch (final IOException ignored) {}
        }
        localListFiles(true, "");
    }

    private void unzipCmd_volume_rar(String zipFile, String unzipPath, String szPassword) {
        IInArchive archive = null;
        ArchiveOpenVolumeCallback callback = null;
        try {
            // A null base path makes the callback open names as full paths. The first volume is
            // opened through the callback too, so it is cached and closed with the rest.
            callback = new ArchiveOpenVolumeCallback(null);
            archive = SevenZip.openInArchive(null, callback.getStream(zipFile), callback);
            if (archive != null) {
                archive.extract(null, false, new ArchiveExtractCallback(mProgress, archive, unzipPath, szPassword));
            }
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        } catch (final Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (archive != null)
                try { archive.close(); } catch (final SevenZipException ignored) {}
            if (callback != null)
                try { callback.close(); } catch (final IOException ignored) {}
        }
        localListFiles(true, "");
    }

    /**
     * Opens the volumes the archive asks for: by bare name inside m_szPathZip (.7z.001/.zip.001),
     * or by full path when m_szPathZip is null (.part1.rar/.z01). A missing volume ends the set.
     */
    private static class ArchiveOpenVolumeCallback implements IArchiveOpenVolumeCallback, IArchiveOpenCallback {
        /**
         * Keyed by the name the library asks for. A second request for the same volume seeks the
         * open file back to 0 instead of opening it again.
         */
        private final Map<String, RandomAccessFile> m_openedRandomAccessFileList = new HashMap<>();
        private final String m_szPathZip;
        private String m_szFileName;

        ArchiveOpenVolumeCallback(String szPathZip) {
            m_szPathZip = szPathZip;
        }

        @Override
        public Object getProperty(final PropID propID) throws SevenZipException {
            switch (propID) {
                case NAME:
                    return m_szFileName;
            }
            return null;
        }

        @Override
        public IInStream getStream(final String filename) throws SevenZipException {
            try {
                RandomAccessFile randomAccessFile = m_openedRandomAccessFileList.get(filename);
                if (randomAccessFile != null) {
                    randomAccessFile.seek(0);
                } else {
                    randomAccessFile = new RandomAccessFile(m_szPathZip == null ? filename : String.format("%s/%s", m_szPathZip, filename), "r");
                    m_openedRandomAccessFileList.put(filename, randomAccessFile);
                }
                m_szFileName = filename;
                return new RandomAccessFileInStream(randomAccessFile);
            } catch (final FileNotFoundException fileNotFound) {
                return null;
            } catch (final Exception e) {
                throw new SevenZipException(e.toString());
            }
        }

        /**
         * Closes every opened volume; the first failure stops the loop and propagates.
         */
        private void close() throws IOException {
            for (RandomAccessFile stream : m_openedRandomAccessFileList.values()) {
                stream.close();
            }
        }

        @Override
        public void setCompleted(Long files, Long bytes) throws SevenZipException {
        }

        @Override
        public void setTotal(Long files, Long bytes) throws SevenZipException {
        }
    }

    /**
     * Runs on the UI thread. It checks the archive-level flag and then each item's flag. An
     * archive that cannot be opened counts as not encrypted, so code 501 then tries it and shows
     * the failure.
     */
    private boolean checkOpenInArchiveEncrypted(String zipFile) {
        RandomAccessFile file = null;
        RandomAccessFileInStream ris = null;
        IInArchive inArchive = null;
        try {
            file = new RandomAccessFile(zipFile, "r");
            ris = new RandomAccessFileInStream(file);
            inArchive = SevenZip.openInArchive(null, ris);
            if (inArchive != null) {
                if (Boolean.TRUE.equals(inArchive.getArchiveProperty(PropID.ENCRYPTED)))
                    return true;
                for (int n = 0; n < inArchive.getNumberOfItems(); n++) {
                    if (Boolean.TRUE.equals(inArchive.getProperty(n, PropID.ENCRYPTED)))
                        return true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (inArchive != null)
                try { inArchive.close(); } catch (final SevenZipException ignored) {}
            if (ris != null)
                try { ris.close(); } catch (final IOException ignored) {}
            if (file != null)
                try { file.close(); } catch (final IOException ignored) {}
        }
        return false;
    }

    /**
     * OK with a non-empty password queues 501 with it; an empty password only shows an error.
     * Cancel only shows a message, and the archive is not extracted.
     */
    private void showUnzipPasswordDialog(boolean is_folder, String name) {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity == null) return;
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(parentActivity);
        EditText text = new EditText(parentActivity);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.setGravity(Gravity.CENTER);
        alert_dialog.setView(text);
        alert_dialog.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
            String password = text.getText().toString();
            if (password.length() > 0)
                sendUnzip(is_folder, name, password);
            else
                Utils.ShowSnackbar(R.string.str_ftp_zip_password_error, Toast.LENGTH_SHORT);
        });
        alert_dialog.setNeutralButton(R.string.str_popup_cancel2, (dialog, which) -> Utils.ShowSnackbar(R.string.str_ftp_zip_password_cancel, Toast.LENGTH_SHORT));
        alert_dialog.setTitle(R.string.str_ftp_zip_password);
        alert_dialog.setMessage(String.format(parentActivity.getString(R.string.str_ftp_zip_password_filename), name));
        alert_dialog.show();
    }

    /**
     * Goes back through onReceiveResult as code 501, so the busy-flag rule applies. The password
     * may be null for an archive without encryption.
     */
    private void sendUnzip(boolean is_folder, String name, String password) {
        if (m_localResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("type", is_folder);
            bundle.putString("name", name);
            bundle.putString("password", password);
            m_localResultReceiver.send(501, bundle);
        }
    }
}
