/*
 * Lists recorded video files stored as dated folders under the record path, and plays chosen files
 * in draggable floating video boards. readRecordFolder fills the folder list and loads the first
 * folder's files; the two RecyclerView adapters share those lists, which are changed in place and
 * then refreshed with notifyDataSetChanged. Row actions arrive as messages in rxHandleMessage,
 * which plays, deletes or switches folders. Each played file gets a clsRecordPlayer that holds its
 * board view, its FFmpegMediaPlayer and the clock a MediaController reads, and CloseVideo tears
 * these down one by one or all together. The chosen playback size is kept in a small text file,
 * reread whenever the settings UI is built.
 */
package kr.co.tordevex.myphonecctv.server;

import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.SurfaceViewStretch;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;
import kr.co.tordevex.myphonecctv.utilsmy.UtilsJson;

import org.json.JSONObject;
import org.videolan.libvlc.FFmpegMediaPlayer;

public class RecordPlayerActivity extends ParentActivity {

    /**
     * State for one floating player. The mediaControl_* fields feed the MediaController, because
     * its position and duration come from these fields and the wall clock rather than from the
     * player.
     */
    static class clsRecordPlayer {
        public View ll_board = null;
        public FFmpegMediaPlayer media_player = null;
        /**
         * Last playback position in milliseconds, clamped to the duration; it is frozen while
         * paused and seeded by seekTo.
         */
        public int mediaControl_position = 0;
        /**
         * Total length in milliseconds, as reported by the player's onDuration callback; it stays
         * 0 until that arrives.
         */
        public int mediaControl_duration = 0;

        /**
         * Wall-clock time at which playback position 0 would have started, so the running position
         * is now minus this value; 0 means no clock has started yet.
         */
        public long mediaControl_time = 0;
        /**
         * When true, getCurrentPosition returns mediaControl_time itself instead of a computed
         * position.
         */
        public boolean mediaControl_end = false;
        public boolean mediaControl_pause = false;
        /**
         * Reported to the MediaController by isPlaying; starts true because playback begins as
         * soon as the surface is created.
         */
        public boolean mediaControl_isplay = true;
    }

    /**
     * Holds the chosen playback size as text such as "1280x720", stored in the server folder.
     */
    private final String m_sz_fileName = "media_record_size.dat";

    /**
     * Holds the record root path, the folder and file lists shown by the two lists, and the
     * rtspPlay settings used for every new player.
     */
    public classRtspHistory m_recordHistory;
    private RecordPlayerFolderListAdapter m_recordPlayerFolderListAdapter;
    private RecordPlayerViewListAdapter m_recordPlayerViewListAdapter;

    private int m_screenWidth = 0;
    private int m_screenHeight = 0;

    /**
     * Players currently on screen; it is capped at 10 in rxHandleMessage and emptied by
     * CloseVideo.
     */
    private List<clsRecordPlayer> m_list_players;
    private RelativeLayout m_rl_record_player = null;
    /**
     * Work queue for CloseVideo, so one call can close a single player or drain every player with
     * the same loop.
     */
    private Queue<clsRecordPlayer> m_queue_record_player;

    /**
     * True sorts folders and files in descending name order ("z-a"), false ascending; the sort
     * spinner sets it and the folder readers reuse it.
     */
    private boolean m_is_sort_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_recordplayer_dialog);

        // Default board size, replaced by the chosen playback size (at least 320x240) before each
        // board is added.
        m_screenWidth = 640;
        m_screenHeight = 480;
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.N ) {
            m_screenWidth = 1280;
            m_screenHeight = 1024;
        }

        // Starts in "z-a" order, which matches the first entry of the sort spinner.
        m_is_sort_back = true;
        m_rl_record_player = null;
        m_list_players = new ArrayList<>();
        m_queue_record_player = new LinkedList<>();

        // record
        m_recordHistory = new classRtspHistory();
        // This runs before setSettingUI, so the lists already hold data when the adapters are
        // created around them.
        readRecordFolder();

        // record delete all
        Button btn_delete = findViewById(R.id.btn_del_all);
        if( btn_delete != null ) {
            // Deleting everything needs two confirmations. In both dialogs the positive button
            // cancels and the negative button deletes.
            btn_delete.setOnClickListener((btn_view) -> {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setPositiveButton(R.string.str_popup_cancel, (di, i) -> {
                    di.dismiss();
                });
                alert.setNegativeButton(R.string.str_popup_delete, (di, i) -> {
                    di.dismiss();

                    AlertDialog.Builder alert_ok = new AlertDialog.Builder(this);
                    alert_ok.setPositiveButton(R.string.str_popup_cancel, (di_ok, i_ok) -> {
                        di_ok.dismiss();
                    });
                    alert_ok.setNegativeButton(R.string.str_popup_delete, (di_ok, i_ok) -> {
                        di_ok.dismiss();
                        // Runs only after the second dialog is confirmed with its delete button.
                        deleteAllRecordFolder();
                    });

                    String str_title;
                    if( Utils.getLanguageKo() ) str_title = "정말로 !!";
                    else str_title = "Really !!";

                    alert_ok.setTitle(R.string.str_popup_title);
                    alert_ok.setMessage(String.format("%s\n%s", str_title, Utils.getStringResId(R.string.str_popup_delete_message)));
                    alert_ok.show();
                });

                String str_title;
                if( Utils.getLanguageKo() ) str_title = "녹화파일 전부";
                else str_title = "All recorded files";

                alert.setTitle(R.string.str_popup_title);
                alert.setMessage(String.format("%s\n%s", str_title, Utils.getStringResId(R.string.str_popup_delete_message)));
                alert.show();
            });
        }

        // record refresh
        Button btn_refresh = findViewById(R.id.btn_refresh);
        if( btn_refresh != null ) {
            // Rereads the disk into the same list objects, so the existing adapters only need to
            // be told that their data changed.
            btn_refresh.setOnClickListener((btn_view) -> {
                readRecordFolder();

                if( m_recordPlayerFolderListAdapter != null ) {
                    // Clears the folder adapter's row index, which is reset because the folder
                    // list was rebuilt and may have a different order or length.
                    m_recordPlayerFolderListAdapter.resetRowIndex();
                    m_recordPlayerFolderListAdapter.notifyDataSetChanged();
                }

                if( m_recordPlayerViewListAdapter != null ) {
                    m_recordPlayerViewListAdapter.notifyDataSetChanged();
                }
            });
        }

        // record close
        Button btn_close = findViewById(R.id.btn_close);
        if( btn_close != null ) {
            btn_close.setOnClickListener((btn_view) -> {
                finish();
            });
        }

        // Builds the spinners and adapters last, since the adapters are handed the lists filled by
        // readRecordFolder.
        setSettingUI();
    }

    /**
     * Deletes every listed folder under the record path, then empties both lists and refreshes
     * both views. Only files directly inside each folder are removed before the folder itself. Any
     * exception stops the loop silently and leaves the lists as they were.
     */
    private void deleteAllRecordFolder() {
        if( m_recordHistory == null ) return;

        try {
            if( m_recordHistory.list_folder.size() > 0 ) {
                for( classRtspFolder item : m_recordHistory.list_folder ) {
                    // Folder paths are built as "<record path>/<folder name>", the same layout
                    // readRecordFolder reads.
                    File fileFolder = new File(String.format("%s/%s", m_recordHistory.filePath, item.name));
                    if( fileFolder.exists() ) {
                        File[] files = fileFolder.listFiles();
                        if( files != null ) {
                            for (File file : files) {
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                        fileFolder.delete();
                    }
                }
                // The lists are cleared in place rather than replaced, because both adapters hold
                // references to these same list objects.
                if( m_recordHistory.list_folder.size() > 0 ) {
                    m_recordHistory.list_folder.clear();
                }

                if( m_recordHistory.list_data.size() > 0 ) {
                    m_recordHistory.list_data.clear();
                }

                if( m_recordPlayerFolderListAdapter != null ) m_recordPlayerFolderListAdapter.notifyDataSetChanged();
                if( m_recordPlayerViewListAdapter != null ) m_recordPlayerViewListAdapter.notifyDataSetChanged();
            } else {
                if( Utils.getLanguageKo() ) {
                    Utils.ShowSnackbar("녹화폴더가 없습니다.", Toast.LENGTH_SHORT);
                } else {
                    Utils.ShowSnackbar("There are no recorded folder.", Toast.LENGTH_SHORT);
                }
            }
        } catch( Exception ignored ) {}
    }

    /**
     * Deletes one named folder and its direct files, then clears the file list and refreshes both
     * views. The file list is cleared even when the named folder is not found, because it may have
     * shown that folder's files.
     */
    private void deleteRecordFolder(String p_szFolder) {
        if( m_recordHistory == null ) return;

        try {
            if( m_recordHistory.list_folder.size() > 0 ) {
                for( classRtspFolder item : m_recordHistory.list_folder ) {
                    if( item.name.equals(p_szFolder) ) {
                        // The disk folder is deleted only if removing the entry from the list
                        // succeeded.
                        if (m_recordHistory.list_folder.remove(item)) {
                            File fileFolder = new File(String.format("%s/%s", m_recordHistory.filePath, p_szFolder));
                            if (fileFolder.exists()) {
                                File[] files = fileFolder.listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                                fileFolder.delete();
                            }
                        }
                        // Stopping right after the list is changed ends the for-each loop before
                        // its iterator moves on. Folder names are unique in a directory, so later
                        // entries would not match anyway.
                        break;
                    }
                }

                if( m_recordHistory.list_data.size() > 0 ) {
                    m_recordHistory.list_data.clear();
                }

                if( m_recordPlayerFolderListAdapter != null ) m_recordPlayerFolderListAdapter.notifyDataSetChanged();
                if( m_recordPlayerViewListAdapter != null ) m_recordPlayerViewListAdapter.notifyDataSetChanged();
            } else {
                if( Utils.getLanguageKo() ) {
                    Utils.ShowSnackbar("녹화폴더가 없습니다.", Toast.LENGTH_SHORT);
                } else {
                    Utils.ShowSnackbar("There are no recorded folder.", Toast.LENGTH_SHORT);
                }
            }
        } catch( Exception ignored ) {}
    }

    /**
     * Turns a "yyyy-MM-dd" folder name into the weekday name in the default locale. A name that
     * does not parse returns an empty string, so the label starts with a blank instead of a day.
     */
    private String getDateDay(String p_szDate) {
        String str_day = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            str_day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(sdf.parse(p_szDate));
        } catch( Exception ignored ) {}
        return str_day;
    }

    /**
     * Reloads the folder list from disk, sorts it by name in the current order and loads the files
     * of the first folder. Because folder names use the yyyy-MM-dd form, sorting by name also
     * sorts them by date, so "z-a" puts the newest folder first.
     */
    private void readRecordFolder() {

        // refresh storage size
        refreshStorageSize();

        // The storage size is refreshed even when there is no history object, since it only
        // depends on the device storage.
        if( m_recordHistory == null ) return;

        m_recordHistory.filePath = ServerUtils.getRecordPath();

        // storage folder
        TextView tv_storage_folder = findViewById(R.id.tv_storage_folder);
        if( tv_storage_folder != null ) tv_storage_folder.setText(m_recordHistory.filePath);

        // Both lists are emptied first, so a failed listing leaves empty lists instead of stale
        // rows.
        m_recordHistory.list_folder.clear();
        m_recordHistory.list_data.clear();

        try {
            File targetfile = new File(m_recordHistory.filePath);
            File[] files = targetfile.listFiles();
            if( files != null ) {
                int no = 0;
                // Every entry in the record path is treated as a folder. For a plain file,
                // listFiles returns null and the count label becomes "0".
                for (File file : files) {
                    classRtspFolder data = new classRtspFolder();
                    data.nNo = no++;
                    data.date = file.getName();
                    File[] data_files = file.listFiles();
                    // The label joins the weekday and the number of entries, for example "Monday
                    // (3)" for a folder holding three files.
                    if( data_files != null ) data.count = String.format("%s (%d)", getDateDay(data.date), data_files.length);
                    else data.count = "0";
                    data.name = file.getName();
                    m_recordHistory.list_folder.add(data);
                }
            }
            // Sorting by the date field, which equals the folder name, follows m_is_sort_back.
            if( m_recordHistory.list_folder.size() > 0 ) {
                if( m_is_sort_back ) {
                    Collections.sort(m_recordHistory.list_folder, (data1, data2) -> {
                        return data2.date.compareTo(data1.date);
                    });
                }
                else {
                    Collections.sort(m_recordHistory.list_folder, (data1, data2) -> {
                        return data1.date.compareTo(data2.date);
                    });
                }
                // After sorting, index 0 is the folder shown first, so its files fill the file
                // list right away.
                readRecordFiles(m_recordHistory.list_folder.get(0).name);
            } else {
                if( Utils.getLanguageKo() ) {
                    Utils.ShowSnackbar("녹화파일이 없습니다.", Toast.LENGTH_SHORT);
                } else {
                    Utils.ShowSnackbar("There are no recorded files.", Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same folder scan as readRecordFolder, but it leaves the file list alone and loads no folder,
     * so the file list stays as it is while the folder counts are updated after a single file
     * delete.
     */
    private void refreshRecordFolders() {

        // refresh storage size
        refreshStorageSize();

        if( m_recordHistory == null ) return;

        m_recordHistory.filePath = ServerUtils.getRecordPath();

        m_recordHistory.list_folder.clear();

        try {
            File targetfile = new File(m_recordHistory.filePath);
            File[] files = targetfile.listFiles();
            if( files != null ) {
                int no = 0;
                for (File file : files) {
                    classRtspFolder data = new classRtspFolder();
                    // Folders are numbered from 1 here, while readRecordFolder numbers them from
                    // 0.
                    data.nNo = ++no;
                    data.date = file.getName();
                    File[] data_files = file.listFiles();
                    if( data_files != null ) data.count = String.format("%s (%d)", getDateDay(data.date), data_files.length);
                    else data.count = "0";
                    data.name = file.getName();
                    m_recordHistory.list_folder.add(data);
                }
            }
            if( m_recordHistory.list_folder.size() > 0 ) {
                if( m_is_sort_back ) {
                    Collections.sort(m_recordHistory.list_folder, (data1, data2) -> {
                        return data2.date.compareTo(data1.date);
                    });
                }
                else {
                    Collections.sort(m_recordHistory.list_folder, (data1, data2) -> {
                        return data1.date.compareTo(data2.date);
                    });
                }
            } else {
                if( Utils.getLanguageKo() ) {
                    Utils.ShowSnackbar("녹화파일이 없습니다.", Toast.LENGTH_SHORT);
                } else {
                    Utils.ShowSnackbar("There are no recorded files.", Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Fills the file list with the entries of one folder under the record path, sorted by name in
     * the current order. An empty folder name returns before anything is cleared.
     */
    private void readRecordFiles(String p_sz_url) {
        if( TextUtils.isEmpty(p_sz_url) ) return;
        if( m_recordHistory == null ) return;

        m_recordHistory.filePath = ServerUtils.getRecordPath();
        m_recordHistory.list_data.clear();

        try {
            File targetfile = new File(String.format("%s/%s", m_recordHistory.filePath, p_sz_url));
            File[] files = targetfile.listFiles();
            if( files != null ) {
                int no = 0;
                for (File file : files) {
                    classRtspData data = new classRtspData();
                    // This number is temporary; it is replaced after the sort below.
                    data.nNo = ++no;
                    data.nType = 1;
                    data.name = file.getName();
                    data.url = p_sz_url;
                    data.fileSize = Utils.getFileSize(file.length());
                    m_recordHistory.list_data.add(data);
                }
            }
            int count = m_recordHistory.list_data.size();
            if( count > 0 ) {
                // Each name is compared as a whole string, so the order is lexical.
                if( m_is_sort_back ) {
                    Collections.sort(m_recordHistory.list_data, (data1, data2) -> {
                        return data2.name.compareTo(data1.name);
                    });
                }
                else {
                    Collections.sort(m_recordHistory.list_data, (data1, data2) -> {
                        return data1.name.compareTo(data2.name);
                    });
                }

                // Rows are renumbered after sorting so the first row shows the count and numbers
                // count down. With three files, the rows get 3, 2 and 1 in display order.
                for( classRtspData item : m_recordHistory.list_data ) {
                    item.nNo = count--;
                }
            } else {
                if( Utils.getLanguageKo() ) {
                    Utils.ShowSnackbar("녹화파일이 없습니다.", Toast.LENGTH_SHORT);
                } else {
                    Utils.ShowSnackbar("There are no recorded files.", Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows free space on external storage when it is available, otherwise on internal storage,
     * formatted by Utils.getFileSize.
     */
    private void refreshStorageSize() {
        TextView tv_storage_size = findViewById(R.id.tv_storage_size);
        if( tv_storage_size != null ) {
            long sizeAvail;
            if( ServerUtils.isExternalMemoryAvailable() ) {
                sizeAvail = ServerUtils.checkExternalAvailableMemory();
            } else {
                sizeAvail = ServerUtils.checkInternalAvailableMemory();
            }
            String strSize = Utils.getFileSize(sizeAvail);
            if( Utils.getLanguageKo() ) {
                tv_storage_size.setText(String.format(Locale.KOREA, "저장소 남은 용량: %s", strSize));
            } else {
                tv_storage_size.setText(String.format(Locale.KOREA, "Storage remaining capacity: %s", strSize));
            }
        }
    }

    /**
     * Builds the sort and size spinners and attaches the two list adapters. Each adapter gets a
     * reference to a shared list, which is why the rest of the code clears and refills those lists
     * instead of replacing them.
     */
    private void setSettingUI() {
        if( m_recordHistory == null ) return;

        // sort
        Spinner sp_record_sort = findViewById(R.id.spinner_record_sort);
        if( sp_record_sort != null ) {
            List<String> spinnnerArray = new ArrayList<>();
            spinnnerArray.add("z-a");
            spinnnerArray.add("a-z");
            ArrayAdapter<String> adspin_record = new ArrayAdapter<>(this, R.layout.spinner_item_large, spinnnerArray);
            adspin_record.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_record_sort.setAdapter(adspin_record);
            Utils.SpinnerAvoidSelectedItem(sp_record_sort);
            sp_record_sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    // Changing the sort re-sorts only the current file list. Folder order picks up
                    // the new flag on the next readRecordFolder or refreshRecordFolders.
                    String str = adspin_record.getItem(pos);
                    if( str.equals("z-a") ) {
                        m_is_sort_back = true;
                        Collections.sort(m_recordHistory.list_data, (data1, data2) -> {
                            return data2.name.compareTo(data1.name);
                        });
                    } else {
                        m_is_sort_back = false;
                        Collections.sort(m_recordHistory.list_data, (data1, data2) -> {
                            return data1.name.compareTo(data2.name);
                        });
                    }

                    // The row numbers are not recomputed here, so they move with their rows after
                    // a re-sort.
                    if( m_recordPlayerViewListAdapter != null ) m_recordPlayerViewListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // size
        Spinner sp_video_size = findViewById(R.id.spinner_video_size);
        // The size list offers fixed sizes plus the device's own screen size. The saved choice is
        // then selected if it matches an entry.
        if( sp_video_size != null ) {
            List<String> spinnnerArray = new ArrayList<>();
            spinnnerArray.add("320x240");
            spinnnerArray.add("640x480");
            spinnnerArray.add("800x600");
            spinnnerArray.add("1280x720");
            spinnnerArray.add("1280x1024");
            spinnnerArray.add("1920x1080");
            String str;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            String strScreen = String.format("%sx%s", metrics.widthPixels, metrics.heightPixels);
            boolean bRes = true;
            // Each entry is split at "x" and its parts are compared with the display metrics as
            // strings. For example, a 1280x720 screen matches the existing "1280x720" entry, so no
            // extra entry is added.
            for( String item : spinnnerArray ) {
                String[] split_size = item.split("x");
                if( split_size[0].equals(String.valueOf(metrics.widthPixels)) &&
                        split_size[1].equals(String.valueOf(metrics.heightPixels)) ) {
                    bRes = false;
                    break;
                }
            }
            // add the screen size when it is not in the list
            if( bRes ) {
                spinnnerArray.add(strScreen);
            }

            ArrayAdapter<String> adspin_video = new ArrayAdapter<>(this, R.layout.spinner_item_large, spinnnerArray);
            adspin_video.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_video_size.setAdapter(adspin_video);

            FileInputStream fis = null;
            try {
                // The size file lives in the server folder. If it is missing or unreadable, the
                // exception is ignored and rtspPlay keeps its current size.
                File sizeFile = new File(String.format("%s/%s", ServerUtils.getServerPath(getApplicationContext(), ""), m_sz_fileName));
                fis = new FileInputStream(sizeFile);
                int size = fis.available(); // estimate file's size
                if (size > 0) {
                    byte[] buffer = new byte[size]; // array to store file's content
                    fis.read(buffer); // copy file's content to array
                    str = new String(buffer); // convert bytes to string
                    if (!TextUtils.isEmpty(str)) {
                        // The saved text "800x600" gives a width of 800 and a height of 600.
                        String[] split = str.split("x");
                        m_recordHistory.rtspPlay.video_width = Utils.parseInt(split[0]);
                        m_recordHistory.rtspPlay.video_height = Utils.parseInt(split[1]);
                    }
                }
            } catch (Exception ignored) {}
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {}
                }
            }
            // The saved size is formatted the same "WxH" way as the entries, so the saved
            // selection can be restored by exact string match. A size that is not in the list
            // leaves the spinner at its default position.
            str = String.format(Locale.ENGLISH, "%dx%d", m_recordHistory.rtspPlay.video_width, m_recordHistory.rtspPlay.video_height);
            for( int ni = 0 ; ni < spinnnerArray.size() ; ni++ ) {
                if( str.equals(spinnnerArray.get(ni)) ) {
                    sp_video_size.setSelection(ni); break;
                }
            }
            // On each pick, the size is applied to rtspPlay for later players and written back to
            // the size file, overwriting it. Boards already on screen keep their size.
            sp_video_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    String str = adspin_video.getItem(pos);
                    String[] split = str.split("x");
                    if( m_recordHistory != null ) {
                        m_recordHistory.rtspPlay.video_width = Utils.parseInt(split[0]);
                        m_recordHistory.rtspPlay.video_height = Utils.parseInt(split[1]);

                        try {
                            String strFilePath = String.format("%s/%s",ServerUtils.getServerPath(getApplicationContext(), ""), m_sz_fileName);
                            FileWriter fw = new FileWriter(strFilePath);
                            fw.write(String.format(Locale.KOREA, "%dx%d", m_recordHistory.rtspPlay.video_width, m_recordHistory.rtspPlay.video_height));
                            fw.flush();
                            fw.close();
                        } catch (Exception ignored) {}
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // The folder adapter shares list_folder, and the file adapter shares list_data; both are
        // changed in place elsewhere.
        m_recordPlayerFolderListAdapter = new RecordPlayerFolderListAdapter(m_recordHistory.list_folder);
        RecyclerView recyclerView = findViewById(R.id.listview_folder);
        if( recyclerView != null ) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            recyclerView.setAdapter(m_recordPlayerFolderListAdapter);
        }

        // The file adapter receives the record path as it is at this moment.
        m_recordPlayerViewListAdapter = new RecordPlayerViewListAdapter(m_recordHistory.list_data, m_recordHistory.filePath);
        RecyclerView recyclerView2 = findViewById(R.id.listview);
        if( recyclerView2 != null ) {
            recyclerView2.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            recyclerView2.setAdapter(m_recordPlayerViewListAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null closes every open player and removes its board before the activity is torn
        // down.
        CloseVideo(null);
        super.onDestroy();
    }

    @Override
    public void rxHandleMessage(Message msg) {

        // Message codes: 1 plays the file named in obj, 2 deletes the file row in obj, 100 loads a
        // folder's files, and 200 deletes a folder, each after the checks below.
        if( msg.what == 1 ) {
            // play a recorded file
            if( m_recordHistory != null ) {
                // At most 10 boards can be open. Further play requests are dropped without a
                // message.
                if (m_list_players != null && m_list_players.size() >= 10) return;

                int play_width = m_recordHistory.rtspPlay.video_width;
                int play_height = m_recordHistory.rtspPlay.video_height;

                // The board size comes from the chosen playback size, clamped to at least 320x240.
                // For example, a saved 200x150 becomes 320x240, while 1280x720 is used as it is.
                m_screenWidth = play_width;
                if (play_width < 320) m_screenWidth = 320;

                m_screenHeight = play_height;
                if (play_height < 240) m_screenHeight = 240;

                // obj may be a plain URL or base64 JSON; AddMovieBoard handles both.
                m_recordHistory.rtspPlay.videoUrl = (String) msg.obj;
                AddMovieBoard(m_recordHistory.rtspPlay);
            }
        } else if( msg.what == 2 ) {
            // delete a recorded file
            classRtspData data = (classRtspData)msg.obj;
            if( data != null ) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setPositiveButton(R.string.str_popup_cancel, (di, i) -> {
                    di.dismiss();
                });
                alert.setNegativeButton(R.string.str_popup_delete, (di, i) -> {
                    di.dismiss();
                    if( m_recordHistory != null ) {
                        // The file path is rebuilt from the root path, the row's folder (kept in
                        // url) and the file name.
                        File file = new File(String.format("%s/%s/%s", m_recordHistory.filePath, data.url, data.name));
                        boolean bRet = false;
                        if( file.exists() ) {
                            bRet = file.delete();
                        }
                        // The row is removed only if the file was really deleted. On failure the
                        // list is left as it is and a message is shown.
                        if (bRet) {
                            m_recordHistory.list_data.remove(data);
                            if( m_recordPlayerViewListAdapter != null ) m_recordPlayerViewListAdapter.notifyDataSetChanged();

                            // The folder list is rescanned so the folder's file count label drops
                            // by one. The file list stays as it is.
                            refreshRecordFolders();
                            if( m_recordPlayerFolderListAdapter != null ) m_recordPlayerFolderListAdapter.notifyDataSetChanged();
                        } else {
                            if( Utils.getLanguageKo() ) {
                                Utils.ShowSnackbar("삭제하기 실패입니다.", Toast.LENGTH_SHORT);
                            } else {
                                Utils.ShowSnackbar("Failed to delete.", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });

                alert.setTitle(R.string.str_popup_title);
                alert.setMessage(String.format("%s\n%s", Utils.getStringResId(R.string.str_popup_delete_message), data.name));
                alert.show();
            }
        } else if( msg.what == 100 ) {
            // select a folder
            if( msg.obj != null ) {
                // Replaces the file list with the chosen folder's files. The file adapter still
                // holds the same list, so a refresh is enough.
                String strFolder = (String) msg.obj;
                readRecordFiles(strFolder);

                if( m_recordPlayerViewListAdapter != null ) m_recordPlayerViewListAdapter.notifyDataSetChanged();
            }
        } else if( msg.what == 200 ) {
            // delete a folder
            if( msg.obj != null ) {
                String strFolder = (String) msg.obj;
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setPositiveButton(R.string.str_popup_cancel, (di, i) -> {
                    di.dismiss();
                });
                alert.setNegativeButton(R.string.str_popup_delete, (di, i) -> {
                    di.dismiss();
                    // deleteRecordFolder already refreshes both adapters. This extra refresh
                    // repeats it for the folder list.
                    deleteRecordFolder(strFolder);
                    if( m_recordPlayerFolderListAdapter != null ) m_recordPlayerFolderListAdapter.notifyDataSetChanged();
                });

                alert.setTitle(R.string.str_popup_title);
                alert.setMessage(String.format("%s\n%s", Utils.getStringResId(R.string.str_popup_delete_message), strFolder));
                alert.show();
            }
        }

    }

    /**
     * Returns the video frame inside a board, or null when there is no board. CloseVideo also uses
     * it to find the stored MediaController.
     */
    private FrameLayout getFrameVideoBoard(View ll_board) {
        if( ll_board != null ) {
            return ll_board.findViewById(R.id.fl_video_board);
        }
        return null;
    }

    /**
     * Builds one floating board for a file: a title, a close button and a mute box around a
     * SurfaceViewStretch, placed at a random spot in the player area. The FFmpegMediaPlayer is
     * created at once, but it only opens the file in surfaceCreated, once the surface exists. The
     * player is added to m_list_players only when every step succeeds.
     */
    private void AddMovieBoard(classRtspPlay rtspPlayer) {
        if( rtspPlayer == null ) return;

        String _sz_name;
        String _sz_url;

        // A base64 JSON value supplies a display name and a URL. Anything else is used as the URL
        // as it is, with no name, so the title then shows the URL.
        JSONObject json = UtilsJson.getJSONObject(Utils.base64Decode(rtspPlayer.videoUrl));
        if( json != null ) {
            _sz_name = UtilsJson.getString(json, "name");
            _sz_url = UtilsJson.getString(json, "url");
        } else {
            _sz_url = rtspPlayer.videoUrl;
            _sz_name = "";
        }

        if (TextUtils.isEmpty(_sz_url))
            return;

        try {
            m_rl_record_player = findViewById(R.id.rl_record_player);
            if( m_rl_record_player != null ) {

                m_rl_record_player.setVisibility(View.VISIBLE);

                clsRecordPlayer _recordPlayer = new clsRecordPlayer();

                // The board is inflated without a parent, so it gets its RelativeLayout params
                // from the code below.
                _recordPlayer.ll_board = getLayoutInflater().inflate(R.layout.main_video_board, null, false);

                // view position
                Random r = new Random();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(m_screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // A board as large as the screen sits at the top left. Otherwise a random margin
                // is picked within the size difference. For example, with a 1920x1080 screen and a
                // 1280x1024 board, rangeX is 640 and rangeY is |1080 - 1114| = 34, so the margins
                // fall in [0,640) and [0,34).
                if( dm.widthPixels == m_screenWidth && dm.heightPixels == m_screenHeight ) {
                    lp.leftMargin = 0;
                    lp.topMargin = 0;
                } else {
                    int rangeX = Math.abs(dm.widthPixels - m_screenWidth);
                    int rangeY = Math.abs(dm.heightPixels - (m_screenHeight + 90));
                    lp.leftMargin = rangeX > 0 ? r.nextInt(rangeX) : 0;
                    lp.topMargin = rangeY > 0 ? r.nextInt(rangeY) : 0;
                }
                _recordPlayer.ll_board.setLayoutParams(lp);

                TextView tvTitle = _recordPlayer.ll_board.findViewById(R.id.tv_video_top);
                if( tvTitle != null ) {
                    tvTitle.setLayoutParams(tvTitle.getLayoutParams());
                    tvTitle.setMaxLines(2);
                    tvTitle.setGravity(Gravity.START);
                    if (TextUtils.isEmpty(_sz_name))
                        tvTitle.setText(_sz_url);
                    else
                        tvTitle.setText(_sz_name);
                }

                Button btnClose = _recordPlayer.ll_board.findViewById(R.id.btn_video_close);
                if( btnClose != null ) {
                    btnClose.setOnClickListener((v) -> {
                        CloseVideo(_recordPlayer);
                    });
                }

                CheckBox chkMute = _recordPlayer.ll_board.findViewById(R.id.chk_video_mute);
                if( chkMute != null ) {
                    chkMute.setVisibility(View.VISIBLE);
                    // The box starts checked, which means muted. Unchecking calls setVolume(true)
                    // on the player. Without a player, the box is forced back to checked.
                    chkMute.setChecked(true);
                    chkMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (_recordPlayer.media_player != null)
                            _recordPlayer.media_player.setVolume(!isChecked);
                        else
                            buttonView.setChecked(true);
                    });
                }

                FrameLayout flVideoBoard = getFrameVideoBoard(_recordPlayer.ll_board);
                final SurfaceViewStretch final_videoView_fmp;
                if( flVideoBoard != null ) {
                    final_videoView_fmp = new SurfaceViewStretch(getApplicationContext());
                    final_videoView_fmp.setId(R.id.videoView_vlc);
                    // The surface is drawn on top of the window and made translucent. Its size is
                    // the board size computed in rxHandleMessage.
                    final_videoView_fmp.setZOrderOnTop(true);
                    final_videoView_fmp.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(m_screenWidth, m_screenHeight, Gravity.CENTER_HORIZONTAL);
                    final_videoView_fmp.setLayoutParams(layoutParams);

                    flVideoBoard.addView(final_videoView_fmp);

                } else {
                    final_videoView_fmp = null;
                }

                // The board is added before the null check so that CloseVideo has a view to remove
                // when the video frame is missing.
                m_rl_record_player.addView(_recordPlayer.ll_board);

                if( final_videoView_fmp == null ) {
                    CloseVideo(_recordPlayer);
                    return;
                }

                _recordPlayer.media_player = new FFmpegMediaPlayer();
                // The MediaController is attached before playback, so it can read this player's
                // clock fields from the first touch.
                setMediaController_Fmp(_recordPlayer);

                // These callbacks come from the player and may run off the UI thread, so view work
                // is posted with runOnUiThread. The duration and clock fields are written
                // directly.
                _recordPlayer.media_player.addCallback(new FFmpegMediaPlayer.CallbackEvent() {
                    @Override
                    public void onDuration(int duration) {
                        _recordPlayer.mediaControl_duration = duration;
                    }

                    @Override
                    public void onVideoSize(int[] aWidthHeight) {
                        // The surface's aspect ratio is changed to match the video's width and
                        // height.
                        runOnUiThread(() -> final_videoView_fmp.setAspectRatio(aWidthHeight[0], aWidthHeight[1]));
                    }

                    @Override
                    public void onLoadingChanged(int delay) {
                        // Loading restarts the position clock at zero from this moment.
                        _recordPlayer.mediaControl_time = System.currentTimeMillis();
                    }

                    @Override
                    public void onPlayAudio(boolean isAudio) {
                        runOnUiThread(() -> {
                            final_videoView_fmp.setMessage("PLAY..");
                            final_videoView_fmp.invalidate();
                        });
                    }

                    @Override
                    public void onPlayerError() {
                        runOnUiThread(() -> {
                            // A player error closes only this board, on the UI thread.
                            CloseVideo(_recordPlayer);
                        });
                    }

                    @Override
                    public void onFinish(boolean isPlayFinish) {}
                });

                // The surface shows "Loading.." when it changes size. The player opens the file
                // only in surfaceCreated, because that is when the holder can be used.
                final_videoView_fmp.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format,
                                               int width, int height) {
                        final_videoView_fmp.setMessage("Loading..");
                        final_videoView_fmp.invalidate();
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
                            if (_recordPlayer.media_player != null) {
                                _recordPlayer.media_player.setHardware(2);
                                // The "" argument and setHardware's value are passed to the player
                                // as they are.
                                _recordPlayer.media_player.create(_sz_url, "", holder);
                                // start runs only while the player still reports Thread.State.NEW,
                                // so a surface recreated later does not start it again.
                                if( _recordPlayer.media_player.getState() == Thread.State.NEW )
                                    _recordPlayer.media_player.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                    }

                });

                // The board counts toward the limit of 10 only after setup has reached this point.
                if( m_list_players != null ) m_list_players.add(_recordPlayer);
            }

        } catch (Exception ignored) {}

    }

    /**
     * Closes one player, or every player when given null. Each player's media player is closed,
     * the stored MediaController is hidden, the video frame is emptied and the board is removed
     * from the player area. Requests go through m_queue_record_player so both cases share one
     * drain loop. A player that is already closed has its null fields skipped, so closing it twice
     * does no harm.
     */
    private void CloseVideo(clsRecordPlayer p_recordPlayer) {
        if (m_list_players == null) return;

        // null closes every player
        if( p_recordPlayer != null ) m_queue_record_player.add(p_recordPlayer);
        else {
            // The list is copied into the queue and then cleared, so the remove at the end of the
            // loop finds nothing left for these players.
            if( m_list_players.size() > 0 ) m_queue_record_player.addAll(m_list_players);
            m_list_players.clear();
        }

        // Draining until peek returns null also processes anything queued earlier.
        while (m_queue_record_player.peek() != null) {
            p_recordPlayer = m_queue_record_player.poll();
            if( p_recordPlayer == null ) continue;

            if (p_recordPlayer.media_player != null) {
                p_recordPlayer.media_player.close();
                p_recordPlayer.media_player = null;
            }

            if (p_recordPlayer.ll_board != null) {
                FrameLayout _fl_video_board = getFrameVideoBoard(p_recordPlayer.ll_board);
                // The MediaController was stored as the video frame's tag in
                // setMediaController_Fmp. It is hidden before the views go, and the tag is
                // cleared.
                if( Utils.viewChildCount(_fl_video_board) > 0 ) {

                    Object tag = _fl_video_board.getTag();
                    if (tag instanceof MediaController) {
                        final MediaController controller = (MediaController) tag;
                        controller.hide();
                    }
                    _fl_video_board.setTag(null);

                    _fl_video_board.removeAllViews();
                }

                // If the player area was never found, the board reference is kept because no view
                // could be removed.
                if (m_rl_record_player != null) {
                    m_rl_record_player.removeView(p_recordPlayer.ll_board);
                    p_recordPlayer.ll_board = null;
                }
            }

            // Removes a single closed player from the list, which frees a slot under the limit of
            // 10.
            m_list_players.remove(p_recordPlayer);
        }
    }

    /**
     * Wires a MediaController to one player through the clock fields: the position is the wall
     * clock minus mediaControl_time, frozen while paused and capped at the duration. The
     * controller is stored as the video frame's tag, and a board touch listener is installed that
     * shows it.
     */
    private void setMediaController_Fmp(final clsRecordPlayer p_rtspPlayer) {
        if (p_rtspPlayer.ll_board == null) {
            return;
        }

        MediaController controller = new MediaController(this);
        controller.setMediaPlayer(new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                p_rtspPlayer.mediaControl_isplay = true;
                p_rtspPlayer.mediaControl_pause = false;
                if( p_rtspPlayer.media_player != null )
                    p_rtspPlayer.media_player.setPause(p_rtspPlayer.mediaControl_pause);
                // Moving the clock start back by the saved position lets the count resume from
                // there. With a saved position of 4000 ms, mediaControl_time becomes now - 4000.
                p_rtspPlayer.mediaControl_time = System.currentTimeMillis() - p_rtspPlayer.mediaControl_position;
            }

            @Override
            public void pause() {
                p_rtspPlayer.mediaControl_isplay = false;
                p_rtspPlayer.mediaControl_pause = true;
                if( p_rtspPlayer.media_player != null )
                    p_rtspPlayer.media_player.setPause(p_rtspPlayer.mediaControl_pause);
                // While paused, getCurrentPosition returns the saved position, so the clock reset
                // here takes effect only when start is called.
                p_rtspPlayer.mediaControl_time = System.currentTimeMillis() - p_rtspPlayer.mediaControl_position;
            }

            @Override
            public int getDuration() {
                return p_rtspPlayer.mediaControl_duration;
            }

            @Override
            public int getCurrentPosition() {
                // Returns 0 until a clock exists, which is set by loading, start, pause or seek.
                // While running, the position is now - mediaControl_time, capped at the duration.
                // For example, 7000 ms after a clock start with a duration of 5000, it returns
                // 5000.
                if( p_rtspPlayer.mediaControl_time > 0 ) {
                    if( p_rtspPlayer.mediaControl_end ) return (int)p_rtspPlayer.mediaControl_time;

                    int nCurrPos = p_rtspPlayer.mediaControl_pause ? p_rtspPlayer.mediaControl_position : (int) (System.currentTimeMillis() - p_rtspPlayer.mediaControl_time);
                    p_rtspPlayer.mediaControl_position = Math.min(nCurrPos, p_rtspPlayer.mediaControl_duration);
                    return p_rtspPlayer.mediaControl_position;
                }
                return 0;
            }

            @Override
            public void seekTo(int pos) {
                // The target is clamped to [0, duration]. The clock is reset only when a player
                // exists, so without one the seek just stores the position.
                p_rtspPlayer.mediaControl_position = Math.min(Math.max(0, pos), p_rtspPlayer.mediaControl_duration);
                if( p_rtspPlayer.media_player != null ) {
                    p_rtspPlayer.media_player.setSeek(p_rtspPlayer.mediaControl_position);
                    p_rtspPlayer.mediaControl_time = System.currentTimeMillis() - p_rtspPlayer.mediaControl_position;
                }
            }

            @Override
            public boolean isPlaying() {
                return p_rtspPlayer.mediaControl_isplay;
            }

            @Override
            public boolean canPause() {
                return true;
            }

            @Override
            public boolean canSeekBackward() {
                return true;
            }

            @Override
            public boolean canSeekForward() {
                return true;
            }

            @Override
            public int getAudioSessionId() {
                return 0;
            }

            @Override
            public int getBufferPercentage() {
                return 0;
            }
        });

        // The controller anchors to the whole board. Showing it is left to the touch listener's
        // ACTION_UP.
        controller.setAnchorView(p_rtspPlayer.ll_board);

        FrameLayout fl_video_board = getFrameVideoBoard(p_rtspPlayer.ll_board);
        if ( fl_video_board != null ) fl_video_board.setTag(controller);

        setMediaControllerTouch(p_rtspPlayer.ll_board, controller);
    }

    /**
     * Makes the board draggable within the player area and shows the controller when the finger
     * lifts. Every touch is consumed, so the board always receives the MOVE and UP events of a
     * gesture it started.
     */
    private void setMediaControllerTouch(View rl_board, final MediaController controller) {
        if( rl_board == null ) return;

        // drag the board around, show the controller on release
        AtomicInteger _disX = new AtomicInteger();
        // The offsets live in AtomicInteger holders because the lambda can capture only
        // effectively final locals but has to update them between events.
        AtomicInteger _disY = new AtomicInteger();
        rl_board.setOnTouchListener((v, event) -> {
            try {
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        if (lParams != null) {
                            // Stores the offset from the board's top-left margin to the finger.
                            // With leftMargin 100 and a raw X of 150, the X offset is 50.
                            _disX.set(X - lParams.leftMargin);
                            _disY.set(Y - lParams.topMargin);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if( controller != null ) {
                            controller.show();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        if (layoutParams != null) {
                            // The margin follows the finger minus the stored offset. Continuing
                            // the example, a raw X of 300 gives leftMargin 250.
                            layoutParams.leftMargin = X - _disX.get();
                            layoutParams.topMargin = Y - _disY.get();
                            v.setLayoutParams(layoutParams);
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {}
            // Returning true consumes the touch, so the board keeps receiving the rest of the
            // gesture.
            return true;
        });
    }

}
