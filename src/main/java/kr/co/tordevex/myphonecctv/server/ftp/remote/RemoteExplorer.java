/*
 * Runs the remote side of an FTP file browser. The public request methods post numeric codes to a
 * result receiver, and onReceiveResult runs the matching FTP job (list, delete, rename, download,
 * create folder or file) on a computation thread while holding a lock. The new listing is built
 * into a pending list off the UI thread. On the main thread, that list is swapped into the
 * RecyclerView adapter's list and the view is redrawn. A busy flag drops any code that arrives
 * while a job is still running. Without an FTP control set by init, the FTP work does nothing.
 */
package kr.co.tordevex.myphonecctv.server.ftp.remote;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.MyProgressDialog;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.classExplorer;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpControl;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilters;

public class RemoteExplorer implements SeverMuxingResultReceiver.Receiver {
    /**
     * Set by the download dialog's cancel listener. Read between files and inside the byte copy
     * loop, so a cancel stops after the current chunk. Reset to false when the dialog opens and
     * when it closes.
     */
    private boolean m_is_cancel = false;
    /**
     * True from the start of onReceiveResult until the observer finishes. While it is true,
     * incoming result codes are ignored, not queued.
     */
    private boolean m_is_request_once = false;
    /**
     * Serialises the worker bodies, so two jobs never use the single FTPClient at once.
     */
    private final Object mStateLock = new Object();
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * The same instance is handed to the adapter in init. It is changed only in onSuccess and
     * requestClose, so replacing it would detach the adapter.
     */
    public List<classExplorer> m_listRemoteExplorer;
    private RemoteFolderListAdapter mRemoteFolderListAdapter;
    private final SeverMuxingResultReceiver m_remoteResultReceiver;
    /**
     * Receives code 99 with no data after every remote change, so the other pane can reload.
     */
    private SeverMuxingResultReceiver m_localResultReceiver;

    /**
     * When true, names are sorted in descending order. Directories still come first.
     */
    private boolean m_is_sort = false;
    /**
     * The directory makeListFiles changes into. A refresh keeps it, so the same directory is
     * listed again.
     */
    private String m_szFilePath = "";
    private MyFtpControl mMyFtpControl;

    /**
     * Created only for a download (code 103), on the UI thread. The worker reads it to post
     * progress.
     */
    private MyProgressDialog mProgress;
    // A listing built on the worker thread; the adapter's list takes it on the UI thread, with the
    // notify, so a layout never sees the list change under it.
    private volatile List<classExplorer> m_listPending = null;

    public RemoteExplorer()
    {
        // A Handler made with no Looper argument binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one, such as the main thread.
        m_remoteResultReceiver = new SeverMuxingResultReceiver(new Handler());
        // Results sent to this receiver, including those from adapter rows, come back to
        // onReceiveResult.
        m_remoteResultReceiver.setReceiver(this);
        m_listRemoteExplorer = new ArrayList<>();
    }

    public SeverMuxingResultReceiver getResultReceiver(){return m_remoteResultReceiver;}

    @Nullable
    private FTPClient getFtpClient()
    {
        // Returns null until init supplies a control. Every FTP operation checks for this and
        // returns early.
        if(mMyFtpControl != null)
        {
            return mMyFtpControl.getFTPClient();
        }
        return null;
    }

    // RecyclerView 설정.
    public void init(@Nullable RecyclerView recyclerView, MyFtpControl myFtpControl, SeverMuxingResultReceiver localResultReceiver)
    {
        // The control and the local receiver are stored even when there is no view or activity, so
        // FTP jobs still run; only the redraw is skipped.
        mMyFtpControl = myFtpControl;
        m_localResultReceiver = localResultReceiver;

        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity == null || recyclerView == null)
            return;
        mLinearLayoutManager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter shares m_listRemoteExplorer, so the clear and addAll in onSuccess are what
        // the rows show.
        mRemoteFolderListAdapter = new RemoteFolderListAdapter(m_listRemoteExplorer, m_remoteResultReceiver);
        recyclerView.setAdapter(mRemoteFolderListAdapter);
    }

    private void remoteNotifyDataSetChanged()
    {
        // Failures while redrawing are swallowed, so a stale adapter cannot break the job's
        // completion path.
        try {
            if(mRemoteFolderListAdapter != null)
            {
                // The row index is reset before notifying, so rows are re-evaluated against the
                // new list.
                mRemoteFolderListAdapter.resetRowIndex();
                mRemoteFolderListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    public void requestClose()
    {
        // Drops the remote path state and empties the shown list. No FTP call is made.
        if(mMyFtpControl != null) mMyFtpControl.removeRemotePath();
        if(m_listRemoteExplorer != null) m_listRemoteExplorer.clear();
        remoteNotifyDataSetChanged();
    }

    /**
     * Each of these returns an empty string without a control, so built paths then start with "/".
     */
    private String getAddLocalPath(){return mMyFtpControl != null ? mMyFtpControl.getAddLocalPath() : "";}
    private String getLocalPath(){return mMyFtpControl != null ? mMyFtpControl.getCurrentLocalPath() : "";}
    private String getRemotePath(){return mMyFtpControl != null ? mMyFtpControl.getCurrentRemotePath() : "";}


    // 정렬 요청.
    public boolean requestSort() {
        // Flips the order and asks for a relist. The returned value is the new state, where true
        // means descending.
        m_is_sort = !m_is_sort;
        requestListFiles();
        return m_is_sort;
    }

    // 로컬 갱신.
    public void requestLocalListFiles()
    {
        if(m_localResultReceiver != null)
        {
            m_localResultReceiver.send(99, null);
        }
    }

    // 원격 갱신.
    public void requestListFiles()
    {
        // Code 100 relists after taking the current remote path (bRefresh false). The name comes
        // from a null bundle.
        if(m_remoteResultReceiver != null)
            m_remoteResultReceiver.send(100, null);
    }

    // 리스트 상단으로 이동.
    public void requestUpFolder()
    {
        // Only scrolls the list to its first row; the remote path is not changed.
        if(mLinearLayoutManager != null) mLinearLayoutManager.scrollToPosition(0);
    }

    // 원격으로 폴더 검색.
    public void remoteListFiles(boolean bRefresh, String name)
    {
        // addRemotePath(name) must accept the name before anything is listed. When it refuses, the
        // shown list stays as it was.
        if(mMyFtpControl == null) return;
        if(!mMyFtpControl.addRemotePath(name)) return;

        try
        {
            FTPClient ftpClient = getFtpClient();
            if(ftpClient == null)
                return;

            // A refresh keeps m_szFilePath. Otherwise it takes the path just updated by
            // addRemotePath.
            if(bRefresh == false)
                m_szFilePath = getRemotePath();
            // If the directory can't be entered, the last path segment is removed and the parent
            // is listed instead. If that also fails, m_listPending stays unset and the old rows
            // remain.
            if(!makeListFiles(ftpClient))
            {
                // 폴더 접근 실패시 이전 폴더로 이동.
                mMyFtpControl.removeRemotePathLast();
                m_szFilePath = getRemotePath();
                makeListFiles(ftpClient);
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * Publishes a new list through m_listPending only when changeWorkingDirectory succeeds. It
     * returns true even when the server lists nothing.
     */
    private boolean makeListFiles(@NonNull FTPClient ftpClient) throws IOException {
        // The list is replaced only after the directory change succeeds, so a failed change keeps
        // the old entries on screen.
        if(ftpClient.changeWorkingDirectory(m_szFilePath))
        {
            List<classExplorer> list = new ArrayList<>();
            // Published before it is filled. onSuccess reads it only after the worker has
            // returned, so it is complete by then.
            m_listPending = list;
            FTPFile[] ftpFiles = ftpClient.listFiles();
            if(ftpFiles != null)
            {
                // Directories go before files and names are compared case-insensitively, in the
                // order chosen by m_is_sort.
                Arrays.sort(ftpFiles, new FileComparator(m_is_sort));

                int i=0;
                // A ".." directory row always comes first, with nNo 0 and date 0. Server entries
                // follow with nNo 1, 2, 3 and so on; for example three entries take 1 to 3. If
                // listFiles gives null, the list stays empty and has no ".." row.
                classExplorer explorer = new classExplorer();
                explorer.nNo = i++;
                explorer.isDirectory = true;
                explorer.date = 0;
                explorer.name = "..";
                list.add(explorer);
                for(FTPFile ftpFile : ftpFiles)
                {
                    explorer = new classExplorer();
                    explorer.nNo = i++;
                    explorer.isDirectory = ftpFile.isDirectory();
                    // An entry whose time the server's listing doesn't give gets date 0 (shown blank).
                    explorer.date = ftpFile.getTimestamp() != null ? ftpFile.getTimestamp().getTimeInMillis() : 0;
                    // The size and name are taken from the server's listing as they are.
                    explorer.fileSize = ftpFile.getSize();
                    explorer.name = ftpFile.getName();
                    list.add(explorer);
                }
            }
            return true;
        }
        return false;
    }

    public void requestCreateNewFolder()
    {
        if(m_remoteResultReceiver != null)
            m_remoteResultReceiver.send(200, null);
    }

    /**
     * Tries "Folder", "Folder(1)" … "Folder(999)" under the current remote path, and creates the
     * first one for which CWD replies 550. For example, if "Folder" and "Folder(1)" exist,
     * "Folder(2)" is made. If makeDirectory fails, the next name is tried. An exception shows a
     * snackbar and stops the search.
     */
    private boolean createNewFolder()
    {
        FTPClient ftpClient = getFtpClient();
        if(ftpClient == null)
            return false;
        String defaultFolder = getRemotePath();

        // These defaults are used only when there is no activity to read the localized strings
        // from.
        String szNewFolder="Folder";
        String szFinished="Completion.";
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null)
        {
            szNewFolder = activity.getString(R.string.str_ftp_newfolder);
            szFinished = activity.getString(R.string.str_ftp_make_complete);
        }

        String szPath, szNew;
        for(int i=0; i<1000; i++)
        {
            try {
                if(i == 0)
                    szNew = String.format("%s", szNewFolder);
                else
                    szNew = String.format("%s(%d)", szNewFolder, i);
                szPath = String.format("%s/%s", defaultFolder, szNew);
                // 550: 폴더가 없음.
                if(ftpClient.cwd(szPath) == 550)
                {
                    if(ftpClient.makeDirectory(szPath))
                    {
                        Utils.ShowSnackbar(String.format("%s\n%s", szNew, szFinished), Toast.LENGTH_SHORT);
                        return true;
                    }
                }
            } catch (Exception ex) {
                Utils.ShowSnackbar(ex.toString(), Toast.LENGTH_SHORT);
                return false;
            }
        }
        return false;
    }

    public void requestCreateNewFile()
    {
        if(m_remoteResultReceiver != null)
            m_remoteResultReceiver.send(201, null);
    }
    /**
     * Tries "File.txt", then "File(1).txt" and so on. The first path for which MLST returns
     * nothing is uploaded as an empty file. storeFile's result is returned right away, so a failed
     * upload does not go on to the next name.
     */
    private boolean createNewFile()
    {
        FTPClient ftpClient = getFtpClient();
        if(ftpClient == null)
            return false;
        String defaultFolder = getRemotePath();

        String szNewFile="File";
        String szFinished="Completion.";
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null)
        {
            szNewFile = activity.getString(R.string.str_ftp_newfile);
            szFinished = activity.getString(R.string.str_ftp_make_complete);
        }

        String szPath, szNew;
        for(int i=0; i<1000; i++)
        {
            try {
                if(i == 0)
                    szNew = String.format("%s.txt", szNewFile);
                else
                    szNew = String.format("%s(%d).txt", szNewFile, i);
                szPath = String.format("%s/%s", defaultFolder, szNew);

                if(ftpClient.mlistFile(szPath) == null)
                {
                    // An empty byte array gives a zero-length file on the server.
                    InputStream source = new ByteArrayInputStream(new byte[0]);
                    boolean bSuccess = ftpClient.storeFile(szPath, source);
                    source.close();
                    if(bSuccess)
                        Utils.ShowSnackbar(String.format("%s\n%s", szNew, szFinished), Toast.LENGTH_SHORT);
                    return bSuccess;
                }
            } catch (Exception ex) {
                Utils.ShowSnackbar(ex.toString(), Toast.LENGTH_SHORT);
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes the folder's contents depth first, then removes the folder, because a directory is
     * removed only when it is empty. The listing uses the current remote path, but the deletes and
     * the recursion use paths relative to the server's working directory. Errors are swallowed, so
     * a failure leaves a partial delete without any message.
     */
    private void deleteFolder(String folder)
    {
        FTPClient ftpClient = getFtpClient();
        if(ftpClient != null)
        {
            String szPath;
            try {
                for(FTPFile ftpFile : ftpClient.listFiles(String.format("%s/%s", getRemotePath(), folder)))
                {
                    szPath = String.format("%s/%s", folder, ftpFile.getName());
                    if(ftpFile.isDirectory())
                        deleteFolder(szPath);
                    else
                        ftpClient.deleteFile(szPath);
                }
                ftpClient.removeDirectory(folder);
            }
            catch (Exception ignore) {}
        }
    }
    /**
     * Deletes only within the current remote path. It returns false with no client or on any
     * exception.
     */
    private boolean deleteFile(String szName)
    {
        FTPClient ftpClient = getFtpClient();
        if(ftpClient != null)
        {
            try {
                return ftpClient.deleteFile(String.format("%s/%s", getRemotePath(), szName));
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Both names are resolved in the current remote path, so the entry is renamed in place. An
     * exception shows a snackbar and returns false.
     */
    private boolean renameTo(String old_name, String new_name)
    {
        FTPClient ftpClient = getFtpClient();
        if(ftpClient == null)
            return false;

        try {
            return ftpClient.rename(String.format("%s/%s", getRemotePath(), old_name), String.format("%s/%s", getRemotePath(), new_name));
        } catch (Exception ex) {
            Utils.ShowSnackbar(ex.toString(), Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * A flat copy: only plain files directly in szRemote are downloaded, and subdirectories are
     * skipped. szAddressPath is used only for the progress text.
     */
    private void downloadFolderSameIP(String szRemote, String szLocal, String szAddressPath)
    {
        if(m_is_cancel) return;
        FTPClient ftpClient = getFtpClient();
        if(ftpClient != null)
        {
            try
            {
                File folder = new File(szLocal);
                // Creates the whole local chain of directories before any file is written into it.
                if(!folder.exists())
                    folder.mkdirs();

                for(FTPFile ftpFile : ftpClient.listFiles(szRemote, FTPFileFilters.ALL))
                {
                    // FTPFileFilters.ALL keeps "." and "..". Skipping them stops the copy from
                    // looping on itself or climbing to the parent.
                    if(ftpFile.getName().equals(".") || ftpFile.getName().equals(".."))
                        continue;
                    // Entries whose name would resolve outside the local folder are skipped, not
                    // written.
                    if(!isInsideFolder(folder, ftpFile.getName()))
                        continue;
                    setProgressText(String.format("%s/%s", szAddressPath, ftpFile.getName()));
                    if(!ftpFile.isDirectory())
                    {
                        downloadFile(String.format("%s/%s", szRemote, ftpFile.getName()), String.format("%s/%s", szLocal, ftpFile.getName()));
                        if(m_is_cancel) break;
                    }
                }
            }
            catch (Exception ignore) {}
        }
    }

    /**
     * A recursive copy: each remote subdirectory becomes a local directory and is walked the same
     * way. Cancel is checked on entry and after each file. szPath carries the display path shown
     * in the progress text.
     */
    private void downloadFolder(String szRemote, String szLocal, String szPath)
    {
        if(m_is_cancel) return;
        FTPClient ftpClient = getFtpClient();
        if(ftpClient != null)
        {
            try
            {
                File folder = new File(szLocal);
                if(!folder.exists())
                    folder.mkdirs();

                for(FTPFile ftpFile : ftpClient.listFiles(szRemote, FTPFileFilters.ALL))
                {
                    if(ftpFile.getName().equals(".") || ftpFile.getName().equals(".."))
                        continue;
                    if(!isInsideFolder(folder, ftpFile.getName()))
                        continue;
                    String szRemoteFile = String.format("%s/%s", szRemote, ftpFile.getName());
                    String szLocalFile = String.format("%s/%s", szLocal, ftpFile.getName());
                    String szPathFile = String.format("%s/%s", szPath, ftpFile.getName());
                    setProgressText(szPathFile);
                    if(ftpFile.isDirectory())
                    {
                        downloadFolder(szRemoteFile, szLocalFile, szPathFile);
                    }
                    else
                    {
                        downloadFile(szRemoteFile, szLocalFile);
                        if(m_is_cancel) break;
                    }
                }
            }
            catch (Exception ignore) {}
        }
    }
    /**
     * Compares canonical paths and adds a trailing separator, so "/data/ab" is not accepted for
     * base "/data/a". For example, base "/data/x" and name "../y" resolve to "/data/y", which
     * fails. An empty name resolves to the base itself and also fails. An IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File folder, String name)
    {
        try {
            String base = folder.getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the total size from MLST and copies the stream in chunks of the client's buffer size.
     * Without an input stream, no local file is created.
     */
    private void downloadFile(String szRemote, String szLocal) {
        FTPClient ftpClient = getFtpClient();
        if(ftpClient != null)
        {
            try
            {
                FTPFile ftpFile = ftpClient.mlistFile(szRemote);
                long totalSize = 0;
                long currentSize = 0;
                if(ftpFile != null) totalSize = ftpFile.getSize();

                InputStream inputStream = ftpClient.retrieveFileStream(szRemote);
                if(inputStream != null)
                {
                    FileOutputStream fos = new FileOutputStream(szLocal);
                    OutputStream outputStream = new BufferedOutputStream(fos);

                    byte[] bytesIn = new byte[ftpClient.getBufferSize()];
                    int read = 0;
                    int nProgress = 0;

                    while ((read = inputStream.read(bytesIn)) != -1)
                    {
                        outputStream.write(bytesIn, 0, read);
                        currentSize += read;
                        // 크기를 모르면 진행률 갱신 안 함.
                        if(totalSize > 0)
                        {
                            nProgress = (int)((currentSize * 100) / totalSize);
                            if(mProgress != null) mProgress.setProgress(nProgress);
                        }
                        if(m_is_cancel) break;
                    }

                    // The local and data streams are closed before completePendingCommand, which
                    // reads the transfer's reply so the control connection can take the next
                    // command. abort is sent first, which also covers a loop that stopped early on
                    // a cancel.
                    outputStream.flush();
                    outputStream.close();
                    fos.close();
                    inputStream.close();

                    ftpClient.abort();
                    ftpClient.completePendingCommand();
                }
            }
            catch (Exception ignore) {}
        }
    }

    /**
     * Called from the worker thread, so the dialog update is posted to the UI thread. Without an
     * activity the text is dropped.
     */
    private void setProgressText(final String szText)
    {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null)
        {
            activity.runOnUiThread(() -> {
                if(mProgress != null)
                    mProgress.setMessage(szText);
            });
        }
    }

    /**
     * FilenameUtils.getName strips any directory part of the name. The method returns the first
     * unused local path among "name", "name(1)" … "name(999)"; it does not create it, since
     * downloadFolder does. The break is reached only after an exception. That case, and all names
     * being taken, fall back to the plain path.
     */
    private String createNewFolderLocal(String realPath, String name)
    {
        name = FilenameUtils.getName(name);
        String szFolder;
        for(int i=0; i<1000; i++)
        {
            try {
                if(i == 0)
                    szFolder = String.format("%s/%s", realPath, name);
                else
                    szFolder = String.format("%s/%s(%d)", realPath, name, i);
                File folder = new File(szFolder);
                if(folder.exists())
                    continue;
                return szFolder;
            } catch (Exception ignored) {}
            break;
        }
        return String.format("%s/%s", realPath, name);
    }
    /**
     * Inserts the counter before the extension, so "a.txt" becomes "a(1).txt" and "a.tar.gz"
     * becomes "a.tar(1).gz". The file is not created here; the download opens it.
     */
    private String createNewFileLocal(String realPath, String name)
    {
        try
        {
            String baseName = FilenameUtils.getBaseName(name);
            String extension = FilenameUtils.getExtension(name);
            // A name without an extension takes no dot, e.g. "README" and "README(1)".
            if(!extension.isEmpty()) extension = "." + extension;
            String szFile;
            for(int i=0; i<1000; i++)
            {
                if(i == 0)
                    szFile = String.format("%s/%s%s", realPath, baseName, extension);
                else
                    szFile = String.format("%s/%s(%d)%s", realPath, baseName, i, extension);

                File folder = new File(szFile);
                if(folder.exists())
                    continue;
                return szFile;
            }
        } catch (Exception ignored) {}
        return String.format("%s/%s", realPath, name);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Any code that arrives while a job is running is dropped, not queued.
        if(m_is_request_once)
            return;
        m_is_request_once = true;

        // Only a download opens the progress dialog. It is built on the UI thread and its cancel
        // listener sets m_is_cancel.
        if(resultCode == 103)
        {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity != null)
            {
                activity.runOnUiThread(() -> {
                    m_is_cancel = false;
                    mProgress = new MyProgressDialog(activity);
                    mProgress.setTitle(R.string.str_btn_ftp_download_full);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.setOnCancelListener(dialog -> m_is_cancel = true);
                    mProgress.show();
                });
            }
        }

        try
        {
            // The job runs on the computation scheduler under mStateLock. Each case that succeeds
            // relists the current remote directory and asks the local side to refresh.
            Single.fromCallable(() -> {
                synchronized (mStateLock) {
                    try {
                        String name = MyFtpUtils.getBundleString(resultData, "name");

                        switch (resultCode)
                        {
                            case 99:
                                remoteListFiles(true, "");
                                break;
                            case 100:
                                remoteListFiles(false, name);
                                break;
                            case 101:
                                // The "type" flag true means the entry is a folder.
                                if (MyFtpUtils.getBundleBoolean(resultData, "type")) {
                                    deleteFolder(name);
                                    remoteListFiles(true, "");
                                    requestLocalListFiles();
                                } else {
                                    if (deleteFile(name)) {
                                        remoteListFiles(true, "");
                                        requestLocalListFiles();
                                    }
                                }
                                break;
                            case 102:
                                if (renameTo(name, MyFtpUtils.getBundleString(resultData, "name_new"))) {
                                    remoteListFiles(true, "");
                                    requestLocalListFiles();
                                }
                                break;
                            case 103: {
                                // The remote source is the current remote path plus the selected
                                // name.
                                String szRemote = String.format("%s/%s", getRemotePath(), name);
                                if (MyFtpUtils.getBundleBoolean(resultData, "type")) {
                                    String szLocal = createNewFolderLocal(getLocalPath(), name);
                                    if (mMyFtpControl != null) {
                                        // When both ends share an address and the part of the
                                        // local path after "files" matches the remote part as
                                        // taken by getSplitSecondString, the flat copy runs and a
                                        // snackbar is shown. Otherwise the recursive copy runs.
                                        if (mMyFtpControl.getLocalAddress().equals(mMyFtpControl.getRemoteAddress())) {
                                            String[] str = szLocal.split("files");
                                            String szLocalPart = "";
                                            if (str.length > 1) {
                                                szLocalPart = MyFtpUtils.getSplitSecondString(str[1], "/");
                                            }

                                            String szRemotePart = MyFtpUtils.getSplitSecondString(szRemote, "/");
                                            if (szLocalPart.equals(szRemotePart)) {
                                                downloadFolderSameIP(szRemote, szLocal, String.format("%s/%s", getAddLocalPath(), name));
                                                Utils.ShowSnackbar(R.string.str_ftp_folder_sameip, Toast.LENGTH_LONG);
                                            } else {
                                                downloadFolder(szRemote, szLocal, String.format("%s/%s", getAddLocalPath(), name));
                                            }
                                        } else {
                                            downloadFolder(szRemote, szLocal, String.format("%s/%s", getAddLocalPath(), name));
                                        }
                                    } else {
                                        downloadFolder(szRemote, szLocal, String.format("%s/%s", getAddLocalPath(), name));
                                    }
                                } else {
                                    // A single file gets a unique local name, a progress label and
                                    // one download.
                                    String szLocalFile = createNewFileLocal(getLocalPath(), name);
                                    setProgressText(String.format("%s/%s", getAddLocalPath(), name));
                                    downloadFile(szRemote, szLocalFile);
                                }
                                // The relist and local refresh run after either branch, including
                                // after a cancel.
                                remoteListFiles(true, "");
                                requestLocalListFiles();
                                break;
                            }
                            case 200:
                                if (createNewFolder()) {
                                    remoteListFiles(true, "");
                                    requestLocalListFiles();
                                }
                                break;
                            case 201:
                                if (createNewFile()) {
                                    remoteListFiles(true, "");
                                    requestLocalListFiles();
                                }
                                break;
                        }
                    } catch (Throwable throwable) {}
                }
                // The code is passed on so onSuccess knows whether to close the download dialog.
                return resultCode;
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableSingleObserver<Integer>()
            {
                @Override
                public void onSuccess(@androidx.annotation.NonNull Integer integer)
                {
                    // Runs on the main thread: the new listing is taken, the adapter is redrawn
                    // and the busy flag cleared before the dialog is closed.
                    List<classExplorer> list = m_listPending;
                    // Cleared after use, so a later job that does not list cannot apply this
                    // listing again.
                    m_listPending = null;
                    if(list != null)
                    {
                        m_listRemoteExplorer.clear();
                        m_listRemoteExplorer.addAll(list);
                    }
                    remoteNotifyDataSetChanged();
                    // Cleared only after the redraw, so the next request is accepted once this
                    // result is on screen.
                    m_is_request_once = false;
                    if(integer == 103)
                    {
                        // The cancel flag is reset here so the next download starts without it.
                        m_is_cancel = false;
                        if(mProgress != null)
                        {
                            mProgress.dismiss();
                            mProgress = null;
                        }
                    }
                }
                @Override
                public void onError(@androidx.annotation.NonNull Throwable e) {
                    // The busy flag is cleared on error too, or no later request would ever run.
                    m_is_request_once = false;
                }
            });
        } catch (Exception ignored) {
            // This also covers a failure while subscribing.
            m_is_request_once = false;
        }
    }

    // sort
    private static class FileComparator implements Comparator<FTPFile> {
        /**
         * True means names are sorted in descending order.
         */
        boolean m_is_desc;
        public FileComparator(boolean bDesc) {m_is_desc = bDesc;}
        /**
         * Directories always come before files. Only the name order within each group is reversed.
         * For example, directories "b" and "A" with file "c" give A, b, c ascending and b, A, c
         * descending.
         */
        public int compare(FTPFile f1, FTPFile f2) {
            if (f1.isDirectory() == f2.isDirectory()) {
                if(m_is_desc)
                    return f2.getName().compareToIgnoreCase(f1.getName());
                else
                    return f1.getName().compareToIgnoreCase(f2.getName());
            } else {
                return f1.isDirectory() ? -1 : 1;
            }
        }
    }
}
