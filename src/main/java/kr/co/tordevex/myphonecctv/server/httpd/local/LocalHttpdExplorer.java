/*
 * Runs a file-browser panel for the local web-server folder. It keeps the current folder as a root
 * plus a stack of folder names, lists that folder into a RecyclerView, and creates, renames,
 * deletes, opens, imports, zips and unzips files in it. Requests arrive as numeric codes through a
 * SeverMuxingResultReceiver, which the list adapter is also given. onReceiveResult runs each
 * request's work on an RxJava computation thread under a lock, then redraws and closes any
 * progress dialog on the main thread. One boolean gate lets only one request run at a time, and
 * codes that arrive meanwhile are dropped. Archive work uses 7-Zip-JBinding: zips are built from a
 * flat item list, and single or multi-volume archives are extracted through one shared callback
 * that keeps entries inside the target folder.
 */
package kr.co.tordevex.myphonecctv.server.httpd.local;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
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
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
import kr.co.tordevex.myphonecctv.server.editor.MyEditorActivity;
import kr.co.tordevex.myphonecctv.server.editor.texteditor.MimeTypes;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.server.ftp.classZipItem;
import kr.co.tordevex.myphonecctv.server.httpd.MyHttpdActivity;
import kr.co.tordevex.myphonecctv.server.httpd.MyHttpdUtils;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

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
 * Implements the receiver callback, so every code sent through m_localResultReceiver, by this
 * class or by anything holding the receiver, is handled by onReceiveResult on this instance.
 */
public class LocalHttpdExplorer implements SeverMuxingResultReceiver.Receiver  {
    /**
     * Rows shown by the panel. The adapter is built on this same list object, so the list is
     * cleared and refilled in place rather than replaced, and the refill is posted to the main
     * thread.
     */
    public List<classExplorer> m_listLocalExplorer;

    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Folder names below the root, one per level entered. getAddLocalPath joins them into the
     * relative path, and a '..' step removes the last one.
     */
    private final List<String> m_list_local_path = new ArrayList<>();
    private TextView m_tvLocalPath;
    /**
     * Absolute root under which all browsing happens, taken from MyHttpdUtils.getRootPath() in
     * init. Until init runs it is empty, so any path built earlier consists of the joined folder
     * names alone.
     */
    private String  m_sz_local_path = "";
    /**
     * Set by the cancel listener of the copy dialogs and polled by the copy loops after each
     * chunk. It is reset to false whenever a progress dialog is opened and again when the work
     * finishes.
     */
    private boolean m_is_cancel = false;
    /**
     * One-request-at-a-time gate shared by onReceiveResult and requestSelectDelete. It is set when
     * either starts and cleared in their success and error handlers, so requests that arrive in
     * between return at once and are never queued.
     */
    private boolean m_is_request_once = false;
    /**
     * Held by each request body on the computation thread, so two bodies never work on the path,
     * the rows or the zip item list at the same moment.
     */
    private final Object mStateLock = new Object();
    /**
     * False lists names A to Z and true lists them Z to A, with folders always ahead of files.
     * requestSort flips it.
     */
    private boolean m_is_sort = false;
    /**
     * State of the select-all toggle. Every listing and requestSelectEmpty put it back to false,
     * so the next toggle selects again.
     */
    private boolean m_is_delete = false;
    /**
     * Absolute folder of the last non-refresh listing. Refresh listings read this folder again
     * without rebuilding the path from the folder names.
     */
    private String  m_szFilePath = "";
    /**
     * Entries of the zip being built, in archive order. MyCreateCallback reads them by index, so
     * the list must stay unchanged while createArchive runs.
     */
    private final ArrayList<classZipItem> m_listZipItems = new ArrayList<>();
    private final SeverMuxingResultReceiver m_localResultReceiver;
    private LocalHttpdFolderListAdapter mLocalFolderListAdapter;
    /**
     * Dialog of the operation in progress, or null. It is built on the UI thread in
     * onReceiveResult, updated by the copy loops and archive callbacks, and dismissed and nulled
     * in onSuccess.
     */
    private MyProgressDialog mProgress;

    /**
     * Exposes the receiver so other screens can send request codes into onReceiveResult.
     */
    public SeverMuxingResultReceiver getResultReceiver() {
        return (this.m_localResultReceiver);
    }

    /**
     * Full redraw after calling the adapter's resetRowIndex. It does nothing before init has built
     * the adapter.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void localNotifyDataSetChanged() {
        if (mLocalFolderListAdapter != null) {
            mLocalFolderListAdapter.resetRowIndex();
            mLocalFolderListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same full redraw, but through the adapter's resetRowIndexDel; it is used after a delete, and
     * any exception thrown by the adapter is swallowed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void localDeleteNotifyDataSetChanged() {
        try {
            if (mLocalFolderListAdapter != null) {
                mLocalFolderListAdapter.resetRowIndexDel();
                mLocalFolderListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Redraw that leaves the adapter's row index alone. It is used when only the rows' contents or
     * selection flags changed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void localOnlyNotifyDataSetChanged() {
        try {
            if (mLocalFolderListAdapter != null) {
                mLocalFolderListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Empties the rows and redraws. The folder names are kept, so the next listing shows the same
     * folder again.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void requestClose() {
        if (this.m_listLocalExplorer != null)  {
            this.m_listLocalExplorer.clear();
        }

        localNotifyDataSetChanged();
    }

    /**
     * Prefixes each folder name with a slash and joins them, e.g. [www, img] gives /www/img. With
     * no names, at the root, the result is an empty string.
     */
    public String getAddLocalPath() {
        StringBuilder szPath = new StringBuilder();
        for (String path : this.m_list_local_path) {
            szPath.append("/").append(path);
        }
        return (szPath.toString());
    }

    public String getLocalPath() {
        String szPath = getAddLocalPath();

        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            // The label is changed through runOnUiThread because this method is mostly called from
            // the computation thread.
            parentActivity.runOnUiThread(() -> {
                if (m_tvLocalPath != null) {
                    // At the root the relative path is empty, so the label shows the server's
                    // local IP instead.
                    if (szPath.length() > 0)
                        m_tvLocalPath.setText(szPath);
                    else
                        m_tvLocalPath.setText(MyHttpdUtils.getHttpdServerConfig().local_ip);
                }
            });
        }

        return (String.format("%s%s", this.m_sz_local_path, szPath));
    }

    /**
     * Applies one navigation step. An empty name changes nothing and returns true, which is how
     * refresh listings use it; '..' at the root returns false so the caller skips the listing;
     * '..' deeper removes the last name; any other name is pushed as a new level.
     */
    public boolean addLocalPath(String path) {
        if (!path.isEmpty()) {
            if (path.equals("..")) {
                int nSize = m_list_local_path.size();
                if (nSize <= 0)
                    return (false);

                this.m_list_local_path.remove(Math.max(0, nSize - 1));
            }
            else {
                this.m_list_local_path.add(path);
            }
        }

        return (true);
    }

    /**
     * Goes back to the root and updates the label through getLocalPath. It does not relist, so the
     * caller must request a listing.
     */
    public void removeLocalPath() {
        if (this.m_list_local_path != null)
            this.m_list_local_path.clear();

        getLocalPath();
    }

    /**
     * The receiver gets a Handler from the no-argument constructor, which binds to the calling
     * thread's Looper, so this object has to be created on a thread that has one, such as the main
     * thread.
     */
    public LocalHttpdExplorer() {
        this.m_localResultReceiver = new SeverMuxingResultReceiver(new Handler());
        this.m_localResultReceiver.setReceiver(this);

        this.m_listLocalExplorer = new ArrayList<>();
    }

    /**
     * Call before the panel is used. It sets the root, attaches a vertical layout and an adapter
     * built on the shared rows and receiver, then requests the first listing.
     */
    public void init(RecyclerView rvLocalView, TextView tvLocalView) {
        m_tvLocalPath = tvLocalView;
        m_sz_local_path = MyHttpdUtils.getRootPath();

        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if ((parentActivity != null) && (rvLocalView != null)) {
            mLinearLayoutManager = new LinearLayoutManager(parentActivity.getApplicationContext());
            rvLocalView.setLayoutManager(mLinearLayoutManager);

            mLocalFolderListAdapter = new LocalHttpdFolderListAdapter(m_listLocalExplorer, m_localResultReceiver);
            rvLocalView.setAdapter(mLocalFolderListAdapter);
        }

        requestListFiles();
    }

    /**
     * Flips the order, requests a new listing and returns the new order, true meaning descending.
     */
    public boolean requestSort() {
        m_is_sort = !m_is_sort;
        requestListFiles();
        return (m_is_sort);
    }

    /**
     * Sends code 100 with no bundle; onReceiveResult treats code 100 as a listing.
     */
    public void requestListFiles() {
        if (m_localResultReceiver != null) m_localResultReceiver.send(100, null);
    }

    /**
     * Only scrolls the list back to its first row; the folder itself does not change.
     */
    public void requestUpFolder() {
        if (mLinearLayoutManager != null)
            mLinearLayoutManager.scrollToPosition(0);
    }

    /**
     * Puts folders before files. Within each group the names are compared ignoring case, ascending
     * unless m_is_desc is set. Example, ascending: [b.txt, Docs, a.txt] becomes [Docs, a.txt,
     * b.txt].
     */
    private static class FileComparator implements Comparator<File> {
        boolean m_is_desc;
        public FileComparator(boolean is_desc) {
            m_is_desc = is_desc;
        }

        public int compare(File file1, File file2) {
            if (file1.isDirectory() == file2.isDirectory()) {
                if (m_is_desc) {
                    return (file2.getName().compareToIgnoreCase(file1.getName()));
                } else {
                    return (file1.getName().compareToIgnoreCase(file2.getName()));
                }
            } else if (file1.isDirectory()) {
                return (-1);
            } else {
                return (1);
            }
        }
    }

    /**
     * Lists a folder into the rows. With isRefresh false, the navigation step is applied and the
     * absolute folder is rebuilt. With true, the folder saved in m_szFilePath is read again, so
     * refreshes with (true, "") depend on an earlier non-refresh listing.
     */
    public void localListFiles(boolean isRefresh, String path) {
        if (m_listLocalExplorer == null)
            return;
        // A '..' at the root stops here, and the rows on screen stay as they are.
        if (!addLocalPath(path))
            return;

        try {
            m_is_delete = false;
            // This runs on the requests' worker thread, so the rows are gathered apart and put
            // into the adapter's list on the main thread below.
            List<classExplorer> listExplorer = new ArrayList<>();

            if (!isRefresh)
                m_szFilePath = getLocalPath();

            // listFiles returns null when the path is not a readable directory. In that case no
            // rows are built, not even '..', and the panel is emptied.
            File listFile[] = new File(m_szFilePath).listFiles();
            if (listFile != null) {
                Arrays.sort(listFile, new FileComparator(m_is_sort));

                // Real entries are numbered from 1 because the '..' row takes 0. That row is added
                // first, so sorting never moves it.
                int nNo = 1;
                classExplorer parentExplorer = new classExplorer();
                parentExplorer.nNo = 0;
                parentExplorer.isSelected = false;
                parentExplorer.isDirectory = true;
                parentExplorer.date = 0;
                parentExplorer.name = "..";
                listExplorer.add(parentExplorer);

                for (File file : listFile) {
                    classExplorer explorer = new classExplorer();
                    explorer.nNo = nNo++;
                    explorer.isSelected = false;
                    explorer.isDirectory = file.isDirectory();
                    explorer.date = file.lastModified();
                    explorer.fileSize = file.length();
                    explorer.name = file.getName();
                    // Only directories give a non-null child array, so count holds the number of
                    // direct children for folders and keeps its default for files.
                    File temp[] = file.listFiles();
                    if (temp != null)
                        explorer.count = temp.length;

                    listExplorer.add(explorer);
                }
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                m_listLocalExplorer.clear();
                m_listLocalExplorer.addAll(listExplorer);
                localOnlyNotifyDataSetChanged();
            });
        }
        catch (Exception ignored) {
        }
    }

    /**
     * The folder counts as empty when it holds at most the '..' row. In that case the current
     * activity, if it is a MyHttpdActivity, is asked to reset its selection, and true is returned.
     */
    private boolean checkListEmpty() {
        if (m_listLocalExplorer.size() < 2) {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if ((parentActivity != null) && (parentActivity instanceof MyHttpdActivity)) {
                ((MyHttpdActivity)parentActivity).requestSelectReset();
            }

            return (true);
        }

        return (false);
    }

    /**
     * Sets or clears the selection flag on every row except '.' and '..', which can never be
     * selected.
     */
    public void localListSelected(boolean isSelect) {
        if (m_listLocalExplorer != null) {
            for (classExplorer explorer : m_listLocalExplorer) {
                if (!explorer.name.equals(".") && !explorer.name.equals("..")) {
                    explorer.isSelected = isSelect;
                }
            }
        }
    }

    /**
     * Clears all selections and the select-all state, then redraws with the row index reset.
     */
    public void requestSelectEmpty() {
        m_is_delete = false;

        localListSelected(false);
        localNotifyDataSetChanged();
    }

    /**
     * Toggles select-all: the first call selects every real row and the next call clears them.
     * Nothing happens while the folder is empty.
     */
    public void requestSelectCheckAll() {
        if (checkListEmpty())
            return;

        m_is_delete = !m_is_delete;
        localListSelected(m_is_delete);
        localOnlyNotifyDataSetChanged();
    }

    public int listFileSize() {
        return (m_listLocalExplorer != null ? m_listLocalExplorer.size() : 0);
    }

    /**
     * Returns true as soon as one real row is selected. '.' and '..' are never counted.
     */
    public boolean isSelectFiles() {
        if (m_listLocalExplorer != null) {
            for (classExplorer explorer : m_listLocalExplorer) {
                if (!explorer.name.equals(".") && !explorer.name.equals("..") && explorer.isSelected) {
                    return (true);
                }
            }
        }

        return (false);
    }

    /**
     * Deletes every selected row on a computation thread, folders recursively. It is refused when
     * the folder is empty or when another request holds m_is_request_once.
     */
    public void requestSelectDelete() {
        if (checkListEmpty()) {
            return;
        }

        if (m_is_request_once)
            return;

        m_is_request_once = true;

        try {
            Single.fromCallable(() -> {
                        boolean isDeleteOk = false;
                        String szPath;

                        if (m_listLocalExplorer != null) {
                            for (classExplorer explorer : m_listLocalExplorer) {
                                if (!explorer.name.equals(".") && !explorer.name.equals("..") && explorer.isSelected) {
                                    // Each target is built from the current folder as it is when
                                    // the delete runs, not when the rows were selected.
                                    szPath = String.format("%s/%s", getLocalPath(), explorer.name);
                                    if (explorer.isDirectory) {
                                        deleteFolder(szPath);
                                    }
                                    else {
                                        deleteFileSelected(szPath);
                                    }

                                    // The delete counts as a success if at least one selected
                                    // entry no longer exists afterwards.
                                    if (!new File(szPath).exists())
                                        isDeleteOk = true;
                                }
                            }
                        }

                        // Returned as 1 or 0 so onSuccess can tell whether anything was removed.
                        return (isDeleteOk ? 1 : 0);
                    }).subscribeOn(Schedulers.computation())  // 계산을 위해 computation 스케줄러 사용
                    .observeOn(AndroidSchedulers.mainThread()) // 메인 스레드에서 결과 관찰
                    .subscribe(new DisposableSingleObserver<>() {
                        @Override
                        public void onSuccess(@NonNull Integer nType) {
                            m_is_request_once = false;

                            // The relist and the confirmation happen only if something was
                            // removed. Otherwise the rows and their selections stay as they were.
                            if (nType == 1) {
                                localListFiles(true, "");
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
     * Sends code 200. The folder is made on the computation thread, and the list is refreshed only
     * if that works.
     */
    public void requestCreateNewFolder() {
        if (m_localResultReceiver != null) m_localResultReceiver.send(200, null);
    }

    /**
     * Makes the first free folder name in the current folder: the localized base name, then
     * base(1), base(2) and so on. For example, if 'Folder' exists, 'Folder(1)' is made. It stops
     * after 1000 names or at the first exception, returning false.
     */
    private boolean createNewFolder() {
        String filename;
        String szPath = getLocalPath();

        // Used when there is no current activity to read the localized strings from.
        String newfolder = "Folder";
        String complete = "Completion.";
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            newfolder = parentActivity.getString(R.string.str_ftp_newfolder);
            complete = parentActivity.getString(R.string.str_ftp_make_complete);
        }

        for (int n = 0; n < 1000; n++) {
            try {
                filename = n == 0 ? newfolder : String.format("%s(%d)", newfolder, n);
                String szFileName = String.format("%s/%s", szPath, filename);

                File file = new File(szFileName);
                // A name is passed over when it exists or when mkdirs fails, so a failed create
                // moves on to the next suffix.
                if (!file.exists() && file.mkdirs()) {
                    Utils.ShowSnackbar(String.format("%s\n%s", filename, complete), Toast.LENGTH_SHORT);
                    return (true);
                }
            } catch (Exception e) {
                Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                break;
            }
        }

        return (false);
    }

    /**
     * Sends code 201. The file is created on the computation thread.
     */
    public void requestCreateNewFile() {
        if (m_localResultReceiver != null) m_localResultReceiver.send(201, null);
    }

    /**
     * Same name search as createNewFolder, but it creates empty files with a .txt suffix, e.g.
     * 'File.txt', then 'File(1).txt'.
     */
    private boolean createNewFile() {
        String filename;
        String szPath = getLocalPath();

        String sz_newfile = "File";
        String sz_complete = "Completion.";
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            sz_newfile = parentActivity.getString(R.string.str_ftp_newfile);
            sz_complete = parentActivity.getString(R.string.str_ftp_make_complete);
        }

        for (int n = 0; n < 1000; n++) {
            try {
                filename = n == 0 ? String.format("%s.txt", sz_newfile) : String.format("%s(%d).txt", sz_newfile, n);
                String szFileName = String.format("%s/%s", szPath, filename);

                File file = new File(szFileName);
                if (!file.exists() && file.createNewFile()) {
                    Utils.ShowSnackbar(String.format("%s\n%s", filename, sz_complete), Toast.LENGTH_SHORT);
                    return (true);
                }
            } catch (Exception e) {
                Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                break;
            }
        }

        return (false);
    }

    /**
     * Removes every child first, subfolders through recursion, and removes the folder itself last,
     * because a non-empty directory cannot be deleted. Failures on single entries are ignored.
     */
    private void deleteFolder(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                File[] temp = file.listFiles();
                if (temp != null) {
                    for (File value : temp) {
                        if (value.isDirectory()) {
                            deleteFolder(value.getAbsolutePath());
                        } else {
                            value.delete();
                        }
                    }
                }

                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes a single file by absolute path and ignores a missing path or a failed delete. The
     * caller checks whether the file still exists.
     */
    private void deleteFileSelected(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes a file named relative to the current folder and relists only when the delete worked.
     * An exception is shown as a snackbar.
     */
    private void deleteFile(String filename) {
        try {
            String szPath = getLocalPath();
            String szFileName = String.format("%s/%s", szPath, filename);

            File file = new File(szFileName);
            if (file.exists() && file.delete()) {
                localListFiles(true, "");
            }
        } catch (Exception e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Renames within the current folder; both names are relative to it. It returns File.renameTo's
     * result, or false with a snackbar on an exception.
     */
    private boolean renameTo(String file_old, String file_new) {
        try {
            String szPath = getLocalPath();
            String from = String.format("%s/%s", szPath, file_old);
            String to = String.format("%s/%s", szPath, file_new);

            return (new File(from).renameTo(new File(to)));
        }
        catch (Exception e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }

        return (false);
    }

    /**
     * Sends code 203 to copy the content URI string in 'content' into the current folder under
     * 'filename'. onReceiveResult opens the progress dialog before the copy is queued.
     */
    @SuppressLint("Range")
    public void requestUploadSelectFile(String content, String filename) {
        if (m_localResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("type", false);
            bundle.putString("name", filename);
            bundle.putString("content", content);

            m_localResultReceiver.send(203, bundle);
        }
    }

    /**
     * Copies from a content URI string to an absolute file path in 4 KiB chunks and updates the
     * dialog's percentage after each one. It returns true when the loop ends and the streams close
     * normally, and false on any exception.
     */
    private boolean uploadSelectFile(String szSelectFilePath, String uploadFilePath) {
        boolean isSuccess = false;
        ParcelFileDescriptor pfd = null;
        FileDescriptor fd = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;

        try {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity != null) {
                pfd = parentActivity.getContentResolver().openFileDescriptor(Uri.parse(szSelectFilePath), "r");
                if (pfd != null) {
                    fd = pfd.getFileDescriptor();
                }

                if (fd != null) {
                    // Source size from the descriptor, used as the denominator of the percentage.
                    long fileSize = pfd.getStatSize();
                    fos = new FileOutputStream(uploadFilePath);
                    fis = new FileInputStream(fd);

                    int readBytes;
                    byte[] bytes = new byte[4096];
                    long sendBytes = 0;

                    while (true) {
                        readBytes = fis.read(bytes);
                        if (readBytes != -1) {
                            fos.write(bytes, 0, readBytes);
                            sendBytes += readBytes;

                            // Percentage of bytes written so far; for example, 12288 of 49152
                            // bytes gives 25. The multiplication comes before the division so
                            // integer division does not drop everything to 0.
                            int progress = (int) ((sendBytes * 100) / fileSize);
                            if (mProgress != null)
                                mProgress.setProgress(progress);
                        }

                        // Checked after each chunk, so a cancel from the dialog stops the copy at
                        // the next chunk boundary.
                        if ((readBytes == -1) || m_is_cancel)
                            break;
                    }

                    fis.close();
                    fos.flush();
                    fos.close();
                    isSuccess = true;
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            // An error in the copy skips the closes above.
            if (fis != null)
                try { fis.close(); } catch (IOException ignored) {}
            if (fos != null)
                try { fos.close(); } catch (IOException ignored) {}
            if (pfd != null) {
                try {
                    pfd.close();
                }
                catch (IOException ignored) {
                }
            }
        }

        return (isSuccess);
    }

    @SuppressLint("Range")
    public void requestLocalCopySelectFile(String content, String filename) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("name", filename);
        bundle.putString("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(205, bundle);
    }

    /**
     * Same 4 KiB copy with progress as uploadSelectFile, but it takes a Uri. It serves single-file
     * copies and every file of a document-tree copy.
     */
    private boolean LocalCopySelectFile(Uri uri, String LocalFilePath) {
        boolean isSuccess = false;
        ParcelFileDescriptor pfd = null;
        FileDescriptor fd = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;

        try {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity != null) {
                pfd = parentActivity.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    fd = pfd.getFileDescriptor();
                }

                if (fd != null) {
                    long fileSize = pfd.getStatSize();
                    fos = new FileOutputStream(LocalFilePath);
                    fis = new FileInputStream(fd);

                    int readBytes;
                    byte[] bytes = new byte[4096];
                    long sendBytes = 0;

                    while (true) {
                        readBytes = fis.read(bytes);
                        if (readBytes != -1) {
                            fos.write(bytes, 0, readBytes);
                            sendBytes += readBytes;

                            int progress = (int) ((sendBytes * 100) / fileSize);
                            if (mProgress != null)
                                mProgress.setProgress(progress);
                        }

                        if ((readBytes == -1) || m_is_cancel)
                            break;
                    }

                    fis.close();
                    fos.flush();
                    fos.close();
                    isSuccess = true;
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            // An error in the copy skips the closes above.
            if (fis != null)
                try { fis.close(); } catch (IOException ignored) {}
            if (fos != null)
                try { fos.close(); } catch (IOException ignored) {}
            if (pfd != null) {
                try {
                    pfd.close();
                }
                catch (IOException ignored) {
                }
            }
        }

        return (isSuccess);
    }

    /**
     * Sends code 405 to copy the contents of a document tree, given as a URI string, into the
     * current folder.
     */
    public void requestLocalCopySelectFolder(String content) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(405, bundle);
    }

    /**
     * Copies a document tree into a local folder. The first call gets the tree Uri, recursive
     * calls get child DocumentFile folders, and any other argument stops. The tree's own name is
     * not added, so its children land directly in LocalFolderPath.
     */
    @SuppressLint("Range")
    private void DocumentLocalCopySelectFolder(Object src_file, String LocalFolderPath) {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity == null) return;
        if (m_is_cancel) return;

        try {
            File local_dir = new File(LocalFolderPath);
            // The target folder is created if it is missing. If that fails, this whole branch is
            // skipped.
            if (!local_dir.exists()) {
                if (!local_dir.mkdirs())
                    return;
            }

            DocumentFile recv_dir;
            // fromTreeUri wraps the picked tree root, while recursive calls pass DocumentFile
            // children that can be listed directly.
            if (src_file instanceof Uri)
                recv_dir = DocumentFile.fromTreeUri(parentActivity.getApplicationContext(), (Uri)src_file);
            else if (src_file instanceof DocumentFile)
                recv_dir = (DocumentFile)src_file;
            else
                recv_dir = null;

            if (recv_dir == null) return;

            DocumentFile send_dir[] = recv_dir.listFiles();
            if (send_dir == null) return;

            // Each local target path is shown as the dialog message when it is reached.
            for (DocumentFile file : send_dir) {
                String local_file = String.format("%s/%s", LocalFolderPath, file.getName());
                setProgressText(local_file);

                if (file.isDirectory()) {
                    DocumentLocalCopySelectFolder (file, local_file);
                }
                else {
                    LocalCopySelectFile (file.getUri(), local_file);
                    // Cancel is checked after each file here and at the start of every recursive
                    // call, so a cancel ends the whole tree walk.
                    if (m_is_cancel) break;
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Sends code 305 to copy several picked URIs into the current folder.
     */
    @SuppressLint("Range")
    public void requestLocalCopySelectFileMulti(ArrayList<Uri> content) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putParcelableArrayList("content", content);
        if (m_localResultReceiver != null) m_localResultReceiver.send(305, bundle);
    }

    /**
     * Copies each Uri into the current folder under its display name. Each item has its own try,
     * so one failing item does not stop the rest. It returns true if at least one item finished
     * copying.
     */
    private boolean LocalCopySelectFileMulti(ArrayList<Parcelable> uris) {
        boolean isSuccess = false;

        if (uris != null) {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity != null) {
                for (Parcelable uri : uris) {
                    ParcelFileDescriptor pfd = null;
                    FileDescriptor fd = null;
                    FileOutputStream fos = null;
                    FileInputStream fis = null;

                    try {
                        pfd = parentActivity.getContentResolver().openFileDescriptor((Uri) uri, "r");
                        if (pfd != null) {
                            fd = pfd.getFileDescriptor();
                        }

                        if (fd != null) {
                            long fileSize = pfd.getStatSize();
                            // The local name comes from MyFtpUtils.getDisplayNameFromUri applied
                            // to the source Uri.
                            String localFile = String.format("%s/%s", getLocalPath(), MyFtpUtils.getDisplayNameFromUri(parentActivity.getApplicationContext(), (Uri) uri));
                            setProgressText(localFile);

                            fos = new FileOutputStream(localFile);
                            fis = new FileInputStream(fd);

                            int readBytes;
                            byte[] bytes = new byte[4096];
                            long sendBytes = 0;

                            while (true) {
                                readBytes = fis.read(bytes);
                                if (readBytes != -1) {
                                    fos.write(bytes, 0, readBytes);
                                    sendBytes += readBytes;

                                    int progress = (int) ((sendBytes * 100) / fileSize);
                                    if (mProgress != null)
                                        mProgress.setProgress(progress);
                                }

                                if ((readBytes == -1) || m_is_cancel)
                                    break;
                            }

                            fis.close();
                            fos.flush();
                            fos.close();
                            isSuccess = true;
                        }
                    }
                    catch (Exception ignored) {
                    }
                    finally {
                        // An error in the copy skips the closes above.
                        if (fis != null)
                            try { fis.close(); } catch (IOException ignored) {}
                        if (fos != null)
                            try { fos.close(); } catch (IOException ignored) {}
                        if (pfd != null) {
                            try {
                                pfd.close();
                            }
                            catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        }

        return (isSuccess);
    }

    /**
     * Posts the message to the UI thread and does nothing if no dialog exists when the post runs.
     */
    private void setProgressText(final String msg) {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            parentActivity.runOnUiThread(() -> {
                if (mProgress != null) {
                    mProgress.setMessage(msg);
                }
            });
        }
    }

    @SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
    @Override
    public void onReceiveResult(final int resultCode, final Bundle resultData) {
        // While a request is running, new codes are dropped here rather than queued.
        if (m_is_request_once)
            return;

        m_is_request_once = true;

        // Most codes carry their target, relative to the current folder, under 'name'.
        final String szFileName = MyFtpUtils.getBundleString(resultData, "name");
        // Code 601 runs in place: it opens the archive once to see whether it is encrypted, then
        // either asks for a password or sends 501 with a null password.
        if (resultCode == 601) {
            boolean is_folder = MyFtpUtils.getBundleBoolean(resultData, "type");
            String szFilePath = String.format("%s/%s", getLocalPath(), szFileName);

            if (checkOpenInArchiveEncrypted(szFilePath)) {
                showUnzipPasswordDialog (is_folder, szFileName);
            }
            else {
                sendUnzip(is_folder, szFileName, null);
            }
            // The gate is released here because this branch returns before reaching the Single
            // below.
            m_is_request_once = false;
            return;
        }

        // Dialogs are built through runOnUiThread, and each one resets m_is_cancel. Codes 103 and
        // 203 show a percentage with the server-file title.
        if ((resultCode == 103) || (resultCode == 203)) {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity != null) {
                parentActivity.runOnUiThread(() -> {
                    m_is_cancel = false;
                    mProgress = new MyProgressDialog(parentActivity);
                    mProgress.setMessage("");
                    mProgress.setTitle(R.string.str_btn_httpd_getfile);
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Only the 103/203 and 205/305/405 dialogs connect cancel to m_is_cancel. The
                    // 204, 500 and 501 dialogs have no cancel listener.
                    mProgress.setOnCancelListener(dialogInterface -> m_is_cancel = true);
                    mProgress.show();
                });
            }
        }
        else if (resultCode == 204) {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity != null) {
                parentActivity.runOnUiThread(() -> {
                    m_is_cancel = false;
                    mProgress = new MyProgressDialog(parentActivity);
                    mProgress.setMessage(parentActivity.getString(R.string.str_ftp_backuping));
                    // Code 204 shows a spinner with no percentage.
                    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgress.show();
                });
            }
        }
        else if ((resultCode == 205) || (resultCode == 305) || (resultCode == 405)) {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity != null) {
                parentActivity.runOnUiThread(() -> {
                    m_is_cancel = false;
                    mProgress = new MyProgressDialog(parentActivity);
                    mProgress.setTitle(R.string.str_btn_ftp_getfile);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.setOnCancelListener(dialogInterface -> m_is_cancel = true);
                    mProgress.show();
                });
            }
        }
        else if (resultCode == 500) {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity != null) {
                parentActivity.runOnUiThread(() -> {
                    m_is_cancel = false;
                    mProgress = new MyProgressDialog(parentActivity);
                    mProgress.setTitle(R.string.str_ftp_file_zip);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.show();
                });
            }
        }
        else if (resultCode == 501) {
            ParentActivity parentActivity = AppApplication.getCurrentActivity();
            if (parentActivity != null) {
                parentActivity.runOnUiThread(() -> {
                    m_is_cancel = false;
                    mProgress = new MyProgressDialog(parentActivity);
                    mProgress.setTitle(R.string.str_ftp_file_unzip);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.show();
                });
            }
        }

        try {
            // Callable을 사용하여 비즈니스 로직을 비동기로 처리
            Single.fromCallable(() -> {
                        synchronized (mStateLock) {
                            // Codes without a case do nothing here but still complete, so
                            // onSuccess still closes their dialog.
                            switch (resultCode) {
                                // Code 100 enters the folder named in the bundle, or goes up one
                                // level on '..'.
                                case 100:
                                    localListFiles(false, szFileName);
                                    break;
                                // Code 99 lists the current folder again.
                                case 99:
                                    localListFiles(true, "");
                                    break;
                                // Code 102 renames 'name' to 'name_new' and relists only if the
                                // rename worked.
                                case 102:
                                    if (renameTo(szFileName, MyHttpdUtils.getBundleString(resultData, "name_new")))
                                        localListFiles(true, "");
                                    break;
                                // Code 101 deletes. 'type' true means a folder, which is deleted
                                // recursively; false means a single file.
                                case 101: {
                                    if (MyHttpdUtils.getBundleBoolean(resultData, "type")) {
                                        String szPath = getLocalPath();
                                        // The current path is split on 'files', and the part after
                                        // it is passed to MyFtpUtils.getSplitSecondString with
                                        // '/httpd'. When that returns an empty string, folders
                                        // named www or upload, in any letter case, are not
                                        // deleted.
                                        String[] temp = szPath.split("files");
                                        String httpd = temp.length > 1 ? MyFtpUtils.getSplitSecondString(temp[1], "/httpd") : "";
                                        String szFileNameLower = szFileName.toLowerCase();
                                        if (httpd.isEmpty() && ((szFileNameLower.equals("www")) || (szFileNameLower.equals("upload")))) {
                                            Utils.ShowSnackbar("Do not delete the web server default folder.", Toast.LENGTH_SHORT);
                                        }
                                        else {
                                            deleteFolder(String.format("%s/%s", szPath, szFileName));
                                            localListFiles(true, "");
                                        }
                                    }
                                    else {
                                        deleteFile(szFileName);
                                    }
                                } break;
                                // Code 104 opens a file. Starting activities and using the result
                                // launcher is done on the UI thread.
                                case 104: {
                                    String szLocalFile = String.format("%s/%s", getLocalPath(), szFileName);
                                    ParentActivity currentActivity = AppApplication.getCurrentActivity();
                                    if (currentActivity != null) {
                                        currentActivity.runOnUiThread(() -> {
                                            Context context = currentActivity.getApplicationContext();
                                            try {
                                                // Files without extension or with a text/code/html/markdown extension open in the editor
                                                boolean isEditable = true;
                                                // A name with a dot is editable only if
                                                // Utils.getFileExtension's result equals an entry of
                                                // the text, code, HTML or markdown lists. A name
                                                // with no dot stays editable.
                                                if (szFileName.lastIndexOf(".") != -1) {
                                                    String ext = Utils.getFileExtension(szFileName);
                                                    isEditable = false;
                                                    for (String[] mimeList : new String[][] {MimeTypes.MIME_TEXT, MimeTypes.MIME_CODE, MimeTypes.MIME_HTML, MimeTypes.MIME_MARKDOWN}) {
                                                        for (String mime : mimeList) {
                                                            if (ext.equals(mime)) {
                                                                isEditable = true;
                                                                break;
                                                            }
                                                        }
                                                        if (isEditable)
                                                            break;
                                                    }
                                                }

                                                // Editable files go to MyEditorActivity. When the
                                                // host is MyHttpdActivity its result launcher is
                                                // used, so the host gets the editor's result;
                                                // otherwise the activity is started plainly.
                                                if (isEditable) {
                                                    Intent intent = new Intent(currentActivity, MyEditorActivity.class);
                                                    intent.putExtra("localfile", szLocalFile);
                                                    intent.putExtra("filename", szFileName);
                                                    if (currentActivity instanceof MyHttpdActivity)
                                                        ((MyHttpdActivity) currentActivity).startActivityResultMyEditor.launch(intent);
                                                    else
                                                        currentActivity.startActivity(intent);
                                                }
                                                else {
                                                    boolean isUnknownType = false;
                                                    Intent intent = new Intent();
                                                    Uri uri = Utils.getUriFromFile(context, szLocalFile);
                                                    if (szFileName.endsWith("mp3")) {
                                                        intent.setDataAndType(uri, "audio/*");
                                                    }
                                                    else if (szFileName.endsWith("mp4")) {
                                                        intent.setDataAndType(uri, "video/*");
                                                    }
                                                    else if (szFileName.endsWith("jpg") || szFileName.endsWith("jpeg") || szFileName.endsWith("JPG") ||
                                                            szFileName.endsWith("gif") || szFileName.endsWith("png") || szFileName.endsWith("bmp")) {
                                                        intent.setDataAndType(uri, "image/*");
                                                    }
                                                    else if (szFileName.endsWith("doc") || szFileName.endsWith("docx")) {
                                                        intent.setDataAndType(uri, "application/msword");
                                                    }
                                                    else if (szFileName.endsWith("xls") || szFileName.endsWith("xlsx")) {
                                                        intent.setDataAndType(uri, "application/vnd.ms-excel");
                                                    }
                                                    else if (szFileName.endsWith("ppt") || szFileName.endsWith("pptx")) {
                                                        intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                                                    }
                                                    else if (szFileName.endsWith("pdf")) {
                                                        intent.setDataAndType(uri, "application/pdf");
                                                    }
                                                    else {
                                                        intent.setDataAndType(uri, "*/*");
                                                        isUnknownType = true;
                                                    }

                                                    if (isUnknownType && MyHttpdUtils.getHttpdServerConfig().is_viewallfiles) {
                                                        intent.setClass(currentActivity, MyEditorActivity.class);
                                                        intent.putExtra("localfile", szLocalFile);
                                                        intent.putExtra("filename", szFileName);
                                                        if (currentActivity instanceof MyHttpdActivity)
                                                            ((MyHttpdActivity) currentActivity).startActivityResultMyEditor.launch(intent);
                                                        else
                                                            currentActivity.startActivity(intent);
                                                    }
                                                    else {
                                                        intent.setAction(Intent.ACTION_VIEW);
                                                        // The read-grant flag lets the receiving app open
                                                        // the Uri from Utils.getUriFromFile.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        currentActivity.startActivity(intent);
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {
                                                Utils.ShowSnackbar(ex.getMessage(), Toast.LENGTH_LONG);
                                            }
                                        });
                                    }
                                } break;
                                // Codes 200 and 201 relist only when a new folder or file was
                                // made.
                                case 200:
                                    if (createNewFolder()) localListFiles(true, "");
                                    break;
                                case 201:
                                    if (createNewFile()) localListFiles(true, "");
                                    break;
                                // Code 203 copies the content URI in 'content' to the current
                                // folder under 'name'.
                                case 203: {
                                    String szSelectFilePath = MyHttpdUtils.getBundleString(resultData, "content");
                                    String uploadFilePath = String.format("%s/%s", getLocalPath(), szFileName);
                                    setProgressText(uploadFilePath);

                                    if (uploadSelectFile(szSelectFilePath, uploadFilePath))
                                        localListFiles(true, "");
                                } break;
                                // Code 205 copies a single Uri the same way through
                                // LocalCopySelectFile.
                                case 205: {
                                    String szSelectFilePath = MyFtpUtils.getBundleString(resultData, "content");
                                    String LocalFilePath = String.format("%s/%s", getLocalPath(), szFileName);
                                    setProgressText(LocalFilePath);

                                    if (LocalCopySelectFile(Uri.parse(szSelectFilePath), LocalFilePath))
                                        localListFiles(true, "");
                                } break;
                                // Code 305 reads a Parcelable list under 'content' and copies each
                                // item under its display name.
                                case 305: {
                                    if (LocalCopySelectFileMulti(MyFtpUtils.getBundleArrayParcelable(resultData, "content")))
                                        localListFiles(true, "");
                                } break;
                                // Code 405 copies a document tree into the current folder and
                                // always relists, even when the copy stopped early.
                                case 405: {
                                    String szSelectFilePath = MyFtpUtils.getBundleString(resultData, "content");
                                    String szPath = getLocalPath();
                                    setProgressText(szPath);

                                    DocumentLocalCopySelectFolder(Uri.parse(szSelectFilePath), szPath);
                                    localListFiles(true, "");
                                } break;
                                // Code 500 zips the named file or folder into a new archive in the
                                // current folder. Folders keep their name as the base; files use
                                // what Utils.getFileName returns.
                                case 500: {
                                    String szPath = getLocalPath();
                                    String outPutZipFilename = "";

                                    boolean is_folder = MyFtpUtils.getBundleBoolean(resultData, "type");
                                    String filename = is_folder ? szFileName : Utils.getFileName(szFileName);
                                    // Takes the first free archive name, e.g. 'docs.zip', then
                                    // 'docs (1).zip', trying up to 999 suffixes.
                                    for (int n=0; n < 1000; n++) {
                                        if (n == 0)
                                            outPutZipFilename = String.format("%s/%s.zip", szPath, filename);
                                        else
                                            outPutZipFilename = String.format("%s/%s (%d).zip", szPath, filename, n);

                                        File zip_file = new File(outPutZipFilename);
                                        if (!zip_file.exists())
                                            break;
                                    }

                                    p7zipCmd(is_folder, szFileName, outPutZipFilename);
                                } break;
                                // Code 501 extracts into a folder in the current folder, named by
                                // Utils.getFileName of the archive. The password is null when the
                                // archive was not found to be encrypted.
                                case 501: {
                                    String szPassword = MyFtpUtils.getBundleString(resultData, "password");
                                    String szOrgFilePath = String.format("%s/%s", getLocalPath(), szFileName);
                                    String szUnzipPath = String.format("%s/%s", getLocalPath(), Utils.getFileName(szFileName));

                                    // First volumes of split RAR sets and of .z01/.z001 zip sets
                                    // go to the RAR volume path, which gets the full file path.
                                    if (szFileName.endsWith(".part1.rar") || szFileName.endsWith(".part01.rar") ||
                                        szFileName.endsWith(".part001.rar") || szFileName.endsWith(".z01") || szFileName.endsWith(".z001")) {
                                        unzipCmd_volume_rar(szOrgFilePath, szUnzipPath, szPassword);
                                    }
                                    else if (szFileName.endsWith(".7z.001") || szFileName.endsWith(".zip.001")) {
                                        // Split 7z or zip sets starting at .001 go to the 7z
                                        // volume path, which gets the bare name and looks for the
                                        // volumes in the current folder.
                                        unzipCmd_volume_7z(szFileName, szUnzipPath, szPassword);
                                    }
                                    else {
                                        // Any other name is treated as a single archive, and 7-Zip
                                        // detects its format.
                                        p7unzipCmd(szOrgFilePath, szUnzipPath, szPassword);
                                    }
                                } break;
                            }

                            // The code is passed on so onSuccess knows whether a dialog has to be
                            // closed.
                            return (resultCode);
                        }
                    }).subscribeOn(Schedulers.computation())  // 계산을 위해 computation 스케줄러 사용
                    .observeOn(AndroidSchedulers.mainThread()) // 메인 스레드에서 결과 관찰
                    .subscribe(new DisposableSingleObserver<>() {
                        @Override
                        public void onSuccess(@NonNull Integer output) {
                            // Runs on the main thread after every code: it redraws with the row
                            // index reset, then releases the gate for the next request.
                            localNotifyDataSetChanged();
                            m_is_request_once = false;

                            // These are the codes that may have opened a dialog above. The cancel
                            // flag is also cleared so the next operation starts uncancelled.
                            if (output == 103 || output == 203 || output == 204 || output == 205 || output == 305 || output == 405 || output == 500 || output == 501) {
                                m_is_cancel = false;
                                if (mProgress != null) {
                                    mProgress.dismiss();
                                    mProgress = null;
                                }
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
     * Builds a zip of one file or folder of the current folder at zipFile with compression level
     * 5, shows P7ZIP_OK or the error text, and then relists.
     */
    private void p7zipCmd(Boolean is_folder, String name, String zipFile) {
        // Cleared before building and again in finally, so entries from an earlier run never reach
        // this archive.
        m_listZipItems.clear();

        setProgressText(zipFile);

        // Entry paths are relative to the current folder, so a zipped folder becomes the archive's
        // top-level directory.
        if (is_folder)
            AddZipFolder (name);
        else
            AddZipFile (name);

        RandomAccessFile file = null;
        RandomAccessFileOutStream raos = null;
        IOutCreateArchiveZip out = null;
        try {
            file = new RandomAccessFile(zipFile, "rw");
            raos = new RandomAccessFileOutStream(file);
            out = SevenZip.openOutArchiveZip();
            out.setLevel(5);
            // The writer asks the callback for items 0 to size-1 by index, in the list's order.
            out.createArchive(raos, m_listZipItems.size(), new MyCreateCallback(mProgress));

            Utils.ShowSnackbar("P7ZIP_OK", Toast.LENGTH_SHORT);
        } catch (final Exception e) {
            Utils.ShowSnackbar(String.format("P7ZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (final IOException ignored) {
                }
            if (raos != null)
                try {
                    raos.close();
                } catch (final IOException ignored) {
                }
            if (file != null)
                try {
                    file.close();
                } catch (final IOException ignored) {
                }

            m_listZipItems.clear();
        }

        localListFiles(true, "");
    }

    /**
     * Adds the folder entry, then walks the folder depth-first in listFiles order. Example: folder
     * a holding b.txt and c/d.txt adds a, then items such as a/b.txt, a/c and a/c/d.txt.
     */
    private void AddZipFolder(String path) {
        try {
            m_listZipItems.add(new classZipItem(true, path));

            File local_dir = new File(String.format("%s/%s", getLocalPath(), path));
            File[] files = local_dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String szFilePath = String.format("%s/%s", path, file.getName());
                    if (file.isDirectory()) {
                        AddZipFolder(szFilePath);
                    } else {
                        AddZipFile(szFilePath);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void AddZipFile(String path) {
        m_listZipItems.add(new classZipItem(false, path));
    }

    /**
     * Feeds m_listZipItems to the zip writer and reports progress to the dialog it was given when
     * created.
     */
    private final class MyCreateCallback implements IOutCreateCallback<IOutItemAllFormats> {
        private final MyProgressDialog m_myProgressDialog;
        /**
         * Total size of the files handed to the writer so far, added in getStream. setCompleted
         * divides by it, so 30 of 120 bytes gives 25.
         */
        private long m_totalSize = 0;

        MyCreateCallback(MyProgressDialog myProgressDialog) {
            m_myProgressDialog = myProgressDialog;
        }

        @Override
        public void setTotal(final long total) {
        }

        @Override
        public void setCompleted(final long complete) {
            // There is no percentage until the first file has been opened; this also keeps the
            // division away from zero.
            if (m_totalSize > 0) {
                int progress = (int) ((complete * 100) / m_totalSize);
                if (m_myProgressDialog != null) {
                    m_myProgressDialog.setProgress(progress);
                }
            }
        }

        @Override
        public void setOperationResult(final boolean operationResultOk) {
        }

        /**
         * Each item's folder flag and relative path come from the list entry with the same index.
         */
        @Override
        public IOutItemAllFormats getItemInformation(final int index, final OutItemFactory<IOutItemAllFormats> outItemFactory) {
            final IOutItemAllFormats item = outItemFactory.createOutItem();
            classZipItem zipItem = m_listZipItems.get(index);
            item.setPropertyIsDir(zipItem.isDirectory());
            item.setPropertyPath(zipItem.getPath());
            return (item);
        }

        @Override
        public ISequentialInStream getStream(final int i) {
            classZipItem zipItem = m_listZipItems.get(i);
            // Folders have no data, so they get no stream. Files are opened relative to the
            // current folder.
            if (zipItem.isDirectory()) return (null);

            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(String.format("%s/%s", getLocalPath(), zipItem.getPath()), "rw");
                m_totalSize += raf.length();
            } catch (final IOException e) {
                // A file that cannot be opened is rethrown unchecked, which stops createArchive
                // and ends in the P7ZIP_FAILED snackbar.
                throw new RuntimeException(e);
            }
            return (new RandomAccessFileInStream(raf));
        }
    }

    /**
     * Extracts a single archive into unzipPath, shows P7UNZIP_OK or the error text, closes the
     * archive and file in reverse order of opening, and relists.
     */
    private void p7unzipCmd(String zipFile, String unzipPath, String szPassword) {
        RandomAccessFile file = null;
        RandomAccessFileInStream ris = null;
        IInArchive inArchive = null;
        try {
            file = new RandomAccessFile(zipFile, "r");
            ris = new RandomAccessFileInStream(file);
            // A null format asks 7-Zip-JBinding to detect the format from the data.
            inArchive = SevenZip.openInArchive(null, ris);

            if (inArchive != null) {
                // Null indices extract every item, and false selects a real extraction rather than
                // a test.
                inArchive.extract(null, false, new ArchiveExtractCallback(mProgress, inArchive, unzipPath, szPassword));
            }
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        } catch (final Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (inArchive != null)
                try {
                    inArchive.close();
                } catch (final SevenZipException ignored) {
                }
            if (ris != null)
                try {
                    ris.close();
                } catch (final IOException ignored) {
                }
            if (file != null)
                try {
                    file.close();
                } catch (final IOException ignored) {
                }
        }

        localListFiles(true, "");
    }

    /**
     * Writes each extracted item below m_szPathZip with one open file at a time, reports progress
     * to the dialog, and supplies the password when 7-Zip asks for one.
     */
    private class ArchiveExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {
        private final MyProgressDialog m_myProgressDialog;
        private final IInArchive m_inArchive;
        private final String m_szPathZip;
        private final String m_szPassword;
        private long m_totalSize = 0;
        /**
         * File being written now. It is opened in getStream and closed in setOperationResult or
         * after a write error.
         */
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
        public ISequentialOutStream getStream(final int i, ExtractAskMode extractAskMode)
                throws SevenZipException {
            // Test and skip modes get no stream, so nothing is written for them.
            if (extractAskMode != ExtractAskMode.EXTRACT)
                return null;

            String path = (String) m_inArchive.getProperty(i, PropID.PATH);
            boolean isFolder = (Boolean) m_inArchive.getProperty(i, PropID.IS_FOLDER);
            setProgressText(path);

            // Entry paths that would land outside the target folder are refused before any file or
            // folder is created.
            final File file = resolveEntryFile(path);
            if (isFolder) {
                createDirectory(file);
                return null;
            } else {
                // Parent folders are made first because an archive may list a file before its
                // folder entry, or without one.
                createDirectory(file.getParentFile());
                openOutputStream(file);
            }

            // 7-Zip calls this sink with successive chunks of the item, and each chunk is appended
            // to m_fos.
            ISequentialOutStream taskOutArchiveStream = data -> {
                try {
                    if (m_fos != null) {
                        m_fos.write(data);
                    }
                } catch (IOException e) {
                    // setOperationResult, which closes the stream, is not reached after this.
                    closeOutputStream();
                    throw new SevenZipException(String.format("Error writing to file: %s, %s", file.getAbsolutePath(), e.getMessage()));
                }

                return (data.length); // Return amount of proceed data
            };
            return (taskOutArchiveStream);
        }

        /**
         * Joins the entry path to the target folder and compares canonical paths. Example: target
         * /x/out with entry ../y resolves to /x/y, which neither equals /x/out nor starts with
         * /x/out/, so the entry is refused.
         */
        private File resolveEntryFile(String path) throws SevenZipException {
            File base = new File(m_szPathZip);
            File file = new File(base, path);
            String basePath;
            String filePath;
            try {
                basePath = base.getCanonicalPath();
                filePath = file.getCanonicalPath();
            }
            catch (IOException e) {
                throw new SevenZipException(e.getMessage());
            }

            // The trailing separator stops a sibling such as /x/out2 from passing as inside
            // /x/out.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                throw new SevenZipException(String.format("Entry is outside of the target directory: %s", path));
            }
            return (file);
        }

        private void createDirectory(File dir) throws SevenZipException {
            if (dir == null) return;

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new SevenZipException(String.format("Error creating directory: %s", dir.getAbsolutePath()));
                }
            }
        }

        /**
         * A file left open by an earlier item is closed first, so at most one output stream is
         * open at a time.
         */
        private void openOutputStream(File file) throws SevenZipException {
            closeOutputStream();

            try {
                m_fos = new FileOutputStream(file);
            }
            catch (FileNotFoundException e) {
                throw new SevenZipException(String.format("Error opening file: %s, %s", file.getAbsolutePath(), e.getMessage()));
            }
        }

        private void closeOutputStream() throws SevenZipException {
            try {
                if (m_fos != null) {
                    m_fos.close();
                    m_fos = null;
                }
            }
            catch (IOException e) {
                throw new SevenZipException(e.getMessage());
            }
        }

        /**
         * Called after each item. The file is closed first; then any result other than OK is
         * thrown, which stops the whole extraction and ends in the P7UNZIP_FAILED snackbar.
         */
        @Override
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            closeOutputStream();

            if (extractOperationResult != ExtractOperationResult.OK) {
                throw new SevenZipException(extractOperationResult.toString());
            }
        }

        /**
         * 7-Zip reports the total bytes to extract here. setCompleted divides the running count by
         * it, so 50 of 200 gives 25.
         */
        @Override
        public void setTotal(final long total) {
            m_totalSize = total;
        }

        @Override
        public void setCompleted(final long complete) throws SevenZipException {
            if (m_totalSize > 0) {
                int progress = (int) ((complete * 100) / m_totalSize);
                if (m_myProgressDialog != null) {
                    m_myProgressDialog.setProgress(progress);
                }
            }
        }

        @Override
        public String cryptoGetTextPassword() throws SevenZipException {
            // The password from the 501 bundle, or null when none was asked for.
            return (m_szPassword);
        }
    }

    /**
     * Opens a split 7z or zip set through VolumedArchiveInStream, which asks the callback for each
     * volume by name. It then extracts like p7unzipCmd and closes every volume the callback
     * opened.
     */
    private void unzipCmd_volume_7z(String fileName, String unzipPath, String szPassword) {
        IInArchive archive = null;
        ArchiveOpenVolumeCallback_7z callback = null;
        try {
            // Volumes are looked up in the current folder, so fileName is the bare first-volume
            // name.
            callback = new ArchiveOpenVolumeCallback_7z(getLocalPath());
            archive = SevenZip.openInArchive(null, new VolumedArchiveInStream(fileName, callback), callback);

            if ((archive != null)) {
                archive.extract(null, false, new ArchiveExtractCallback(mProgress, archive, unzipPath, szPassword));
            }
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        }
        catch (final Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (archive != null)
                try {
                    archive.close();
                } catch (final SevenZipException ignored) {
                }
            if (callback != null)
                try {
                    callback.close();
                } catch (final IOException ignored) {
                }
        }

        localListFiles(true, "");
    }

    /**
     * Opens a multi-volume archive from its first volume's full path. 7-Zip asks the callback for
     * the following volumes itself.
     */
    private void unzipCmd_volume_rar(String zipFile, String unzipPath, String szPassword) {
        IInArchive archive = null;
        ArchiveOpenVolumeCallback_rar callback = null;
        try {
            callback = new ArchiveOpenVolumeCallback_rar();
            // The first volume is opened through the callback so it is cached and closed together
            // with the rest.
            archive = SevenZip.openInArchive(null, callback.getStream(zipFile), callback);

            if (archive != null) {
                archive.extract(null, false, new ArchiveExtractCallback(mProgress, archive, unzipPath, szPassword));
            }
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        }
        catch (final Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (archive != null)
                try {
                    archive.close();
                } catch (final SevenZipException ignored) {
                }
            if (callback != null)
                try {
                    callback.close();
                } catch (final IOException ignored) {
                }
        }

        localListFiles(true, "");
    }

    /**
     * Opens volumes by name from one folder for 7-Zip and caches each file, so a volume asked for
     * again is rewound instead of opened a second time.
     */
    private static class ArchiveOpenVolumeCallback_7z implements IArchiveOpenVolumeCallback, IArchiveOpenCallback {

        /**
         * Every volume opened so far, keyed by the name 7-Zip asked for. close() closes them all.
         */
        private final Map<String, RandomAccessFile> m_openedRandomAccessFileList = new HashMap<>();
        private final String m_szPathZip;
        /**
         * Name of the volume most recently returned by getStream, reported back to 7-Zip as NAME.
         */
        private String m_szFileName;

        ArchiveOpenVolumeCallback_7z(String szPathZip) {
            m_szPathZip = szPathZip;
        }

        /**
         * 7-Zip reads NAME to learn the current volume's name, which is the one most recently
         * returned by getStream.
         */
        @Override
        public Object getProperty(final PropID propID)
                throws SevenZipException {
            switch (propID) {
                case NAME:
                    return m_szFileName;
            }
            return null;
        }

        /**
         * A missing volume returns null, which tells 7-Zip there are no more parts. Other failures
         * are rethrown unchecked.
         */
        @Override
        public IInStream getStream(final String filename)
                throws SevenZipException {
            RandomAccessFile randomAccessFile;
            try {
                randomAccessFile = m_openedRandomAccessFileList.get(filename);
                if (randomAccessFile != null) {
                    // Already opened volume
                    randomAccessFile.seek(0);
                    m_szFileName = filename;
                    return new RandomAccessFileInStream(randomAccessFile);
                }

                // New volume open
                randomAccessFile = new RandomAccessFile(String.format("%s/%s", m_szPathZip, filename), "r");
                m_openedRandomAccessFileList.put(filename, randomAccessFile);
                m_szFileName = filename;
                return new RandomAccessFileInStream(randomAccessFile);
            } catch (final FileNotFoundException fileNotFound) {
                // do nothing. stream end reached
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }

            return null;
        }

        /**
         * Called from the unzip method's finally block after the archive is closed. Until then the
         * map keeps every volume open.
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
     * Same volume cache as the 7z callback, but each name is opened exactly as given, so the names
     * act as full paths.
     */
    private static class ArchiveOpenVolumeCallback_rar implements IArchiveOpenVolumeCallback, IArchiveOpenCallback {

        private final Map<String, RandomAccessFile> m_openedRandomAccessFileList = new HashMap<>();
        private String m_szFileName;

        ArchiveOpenVolumeCallback_rar() {
        }

        @Override
        public Object getProperty(final PropID propID)
                throws SevenZipException {
            switch (propID) {
                case NAME:
                    return m_szFileName;
            }
            return null;
        }

        @Override
        public IInStream getStream(final String filename)
                throws SevenZipException {
            RandomAccessFile randomAccessFile;
            try {
                randomAccessFile = m_openedRandomAccessFileList.get(filename);
                if (randomAccessFile != null) {
                    // Already opened volume
                    randomAccessFile.seek(0);
                    m_szFileName = filename;
                    return new RandomAccessFileInStream(randomAccessFile);
                }

                // New volume open
                randomAccessFile = new RandomAccessFile(filename, "r");
                m_openedRandomAccessFileList.put(filename, randomAccessFile);
                m_szFileName = filename;
                return new RandomAccessFileInStream(randomAccessFile);
            } catch (final FileNotFoundException fileNotFound) {
                // do nothing. stream end reached
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }

            return null;
        }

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
     * The archive counts as encrypted if the archive-level flag is set or any single item is
     * marked encrypted. A missing property counts as not encrypted.
     */
    private boolean checkZipEncrypted(IInArchive inArchive) throws SevenZipException {
        if (Boolean.TRUE.equals(inArchive.getArchiveProperty(PropID.ENCRYPTED)))
            return (true);
        else {
            for (int n=0; n < inArchive.getNumberOfItems(); n++) {
                if (Boolean.TRUE.equals(inArchive.getProperty(n, PropID.ENCRYPTED)))
                    return (true);
            }
        }

        return (false);
    }

    /**
     * Opens the archive only to check encryption. Any failure to open or read gives false, so the
     * unzip goes ahead without a password and fails there if one is needed.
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
                return (checkZipEncrypted(inArchive));
            }
        }
        catch (Exception ignored) {
        }
        finally {
            if (inArchive != null)
                try {
                    inArchive.close();
                } catch (final SevenZipException ignored) {
                }
            if (ris != null)
                try {
                    ris.close();
                } catch (final IOException ignored) {
                }
            if (file != null)
                try {
                    file.close();
                } catch (final IOException ignored) {
                }
        }

        return (false);
    }

    /**
     * Asks for the password in a dialog. OK with some text sends 501 with that password; OK with
     * an empty field, or Cancel, only shows a snackbar.
     */
    private void showUnzipPasswordDialog(boolean is_folder, String name) {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(parentActivity);
            EditText text = new EditText(parentActivity.getApplicationContext());
            text.setInputType(InputType.TYPE_CLASS_TEXT);
            text.setGravity(Gravity.CENTER);
            alert_dialog.setView(text);
            alert_dialog.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
                String password = text.getText().toString();
                if (password.length() > 0) {
                    sendUnzip(is_folder, name, password);
                }
                else {
                    Utils.ShowSnackbar(R.string.str_ftp_zip_password_error, Toast.LENGTH_SHORT);
                }
            });
            alert_dialog.setNeutralButton(R.string.str_popup_cancel2, (dialog, which) -> Utils.ShowSnackbar(R.string.str_ftp_zip_password_cancel, Toast.LENGTH_SHORT));
            alert_dialog.setTitle(R.string.str_ftp_zip_password);
            // The message resource is a format string that takes the archive name.
            alert_dialog.setMessage(String.format(parentActivity.getApplicationContext().getString(R.string.str_ftp_zip_password_filename), name));
            alert_dialog.show();
        }
    }

    /**
     * Packs the target, its type and the optional password into a 501 request. A null password
     * reaches cryptoGetTextPassword unchanged.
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
