/*
 * A dialog for choosing a video URL and playback options, which keeps a list of past URLs in a
 * file between openings. onCreate builds an empty classRtspHistory and replaces it with the
 * Base64-encoded Gson JSON stored in media_rtsp_history.dat, if that file can be read. It then
 * sorts the entries newest first and numbers them. The option widgets and the RecyclerView bind to
 * that one object, and the list rows reach it through rxHandleMessage codes 1 to 3. dismiss writes
 * the object back to the file and then drops it, and every button and row action shown ends in
 * dismiss.
 */
package kr.co.tordevex.myphonecctv.server;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentDialog;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.SpinnerMyData;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class RtspPlayerSettings extends ParentDialog {

    private EditText m_et_radio_url;
    /**
     * Holds list_data and the rtspPlay options. It is null before onCreate and after dismiss,
     * which is why each listener checks it before use.
     */
    public classRtspHistory m_rtspHistory;

    /**
     * Resolved under ServerUtils.getServerPath each time it is read or written.
     */
    private final String m_sz_fileName = "media_rtsp_history.dat";
    private RtspPlayerSettingsListAdapter m_rtspPlayerSettingsListAdapter;

    public RtspPlayerSettings(ParentActivity activity) {
        super(activity);
        createHandler(this);
    }

    /**
     * The text is applied only once onCreate has found the field. A URL passed in before that is
     * dropped.
     */
    public void setBarcodeUrl(String szUrl) {
        if (m_et_radio_url != null) {
            m_et_radio_url.setText(szUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewAttr(R.layout.server_rtspplayer_settings_dialog);

        // This must exist before readServerConfig_rtsp runs, because that method returns at once
        // on null. A successful read replaces this object.
        m_rtspHistory = new classRtspHistory();
        m_et_radio_url = findViewById(R.id.et_radio_url);
        if (m_et_radio_url != null) {
            m_et_radio_url.setText(ServerUtils.getServerConfig().local_rtsp);
        }
        // 파일에서 읽는다.
        readServerConfig_rtsp();


        Button btn_close = findViewById(R.id.btn_close);
        if (btn_close != null) {
            btn_close.setOnClickListener(view -> dismiss());
        }

        Button btn_play = findViewById(R.id.btn_play);
        if (btn_play != null) {
            btn_play.setOnClickListener(view -> {
                if (m_et_radio_url == null) return;
                String szUrl = m_et_radio_url.getText().toString();
                // An invalid URL returns here, so the dialog stays open and the list is left
                // unchanged.
                if (Utils.checkUrlValid(szUrl) == false) return;
                if (m_rtspHistory != null) {
                    classRtspData rtspData = new classRtspData();
                    // A placeholder number that the renumbering below overwrites when the entry is
                    // added.
                    rtspData.nNo = 1;
                    rtspData.url = Utils.replaceAll(szUrl);
                    rtspData.date = ServerUtils.getDateTime();
                    classRtspData rtspData_find = null;
                    // Duplicates are found by the normalized URL. When the URL is already listed,
                    // nothing is added and the existing entry's date is not changed.
                    for(classRtspData data : m_rtspHistory.list_data) {
                        if (data.url.equals(rtspData.url)) {
                            rtspData_find = data;
                            break;
                        }
                    }
                    if (rtspData_find == null) {
                        m_rtspHistory.list_data.add(rtspData);
                        int nCount = 0;
                        // 번호를 다시 매긴다.
                        for(classRtspData data : m_rtspHistory.list_data) {
                            data.nNo = ++nCount;
                        }
                    }
                    // rtspPlay also carries the aspect, decoder and size choices made in this
                    // dialog. All of it is passed with code 1.
                    m_rtspHistory.rtspPlay.videoUrl = rtspData.url;
                    Utils.SendMessage(1,0,0, m_rtspHistory.rtspPlay);
                }
                // Closing here saves the list, including any entry just added.
                dismiss();
            });
        }

        Button btn_barcode = findViewById(R.id.btn_barcode);
        if (btn_barcode != null) {
            btn_barcode.setOnClickListener(view -> {
                ParentActivity activity = AppApplication.getCurrentActivity();
                if (activity != null) {
                    // The current activity is cast to ServerMuxingActivity without a check, and
                    // the value 1 is passed to its barcode permission step. This dialog stays
                    // open.
                    ServerMuxingActivity serverActivity = (ServerMuxingActivity)activity;
                    serverActivity.checkPermission_barcode(1);
                }
            });
        }

        Button btn_local_file = findViewById(R.id.btn_local_file);
        if (btn_local_file != null) {
            btn_local_file.setOnClickListener(view -> {
                ParentActivity activity = AppApplication.getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (activity instanceof ServerMuxingActivity) {
                            // Opens the system picker for any MIME type. The result goes to the
                            // activity's launcher, not to this dialog.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("*/*");
                            ServerMuxingActivity serverActivity = (ServerMuxingActivity)activity;
                            serverActivity.startActivityResultLocalFile.launch(intent);
                        }
                    });
                }
                // Runs before the posted picker code and without waiting for the picker, so the
                // list is saved while the user is still choosing a file.
                dismiss();
            });
        }

        setSettingUI();
    }

    @Override
    public void dismiss() {

        // 파일로 저장한다.
        saveServerConfig_rtsp();

        // Saving has to happen first, because the list is emptied and the reference cleared after
        // it. Messages that arrive later find null and only call dismiss.
        if (m_rtspHistory != null) {
            m_rtspHistory.list_data.clear();
            m_rtspHistory = null;
        }
        super.dismiss();
    }

    /**
     * Sets each widget from rtspPlay and writes every change straight back to rtspPlay, so dismiss
     * saves it.
     */
    private void setSettingUI() {
        if (m_rtspHistory == null) return;

        CheckBox ck_media_aspect = findViewById(R.id.ck_media_aspect);
        if (ck_media_aspect != null) {
            ck_media_aspect.setChecked(m_rtspHistory.rtspPlay.mediaAspect);
            ck_media_aspect.setOnClickListener(view -> {
                CheckBox checkBox = (CheckBox)view;
                m_rtspHistory.rtspPlay.mediaAspect  = checkBox.isChecked();
            });
        }

        Spinner spinner_media_type = findViewById(R.id.spinner_media_type);
        if (spinner_media_type != null) {
            List<SpinnerMyData> myDataList = new ArrayList<>();
            myDataList.add(new SpinnerMyData("MediaCodec", "0"));
            myDataList.add(new SpinnerMyData("MediaPlayer", "1"));
            myDataList.add(new SpinnerMyData("VideoPlayer", "2"));
            myDataList.add(new SpinnerMyData("FFmpegPlayer", "3"));
            final ArrayAdapter<SpinnerMyData> adspin_media_type = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, myDataList);
            adspin_media_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_media_type.setAdapter(adspin_media_type);

            // mediaType is matched as a decimal string against the item values "0".."3". For
            // example, 3 selects FFmpegPlayer at index 3. A value with no match sets no selection.
            String szFind = String.format(Locale.ENGLISH,"%d", m_rtspHistory.rtspPlay.mediaType);
            for(int i=0; i<myDataList.size(); i++) {
                SpinnerMyData _data = myDataList.get(i);
                String szValue = _data.getData();
                if (szFind.equals(szValue)) {
                    spinner_media_type.setSelection(i);
                    break;
                }
            }
            spinner_media_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    SpinnerMyData spinner_type = adspin_media_type.getItem(position);
                    if (spinner_type != null) {
                        if (m_rtspHistory != null) {
                            m_rtspHistory.rtspPlay.mediaType = Utils.parseInt(spinner_type.getData());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        Spinner spinner_video_size = findViewById(R.id.spinner_video_size);
        if (spinner_video_size != null) {
            List<String> myDataList = new ArrayList<>();
            myDataList.add("320x240");
            myDataList.add("640x480");
            myDataList.add("800x600");
            myDataList.add("1280x720");
            myDataList.add("1280x1024");
            myDataList.add("1920x1080");
            // The current screen size is offered as an extra choice when it is not in the fixed
            // list. For example, a 1080x2340 screen adds "1080x2340".
            DisplayMetrics m = getContext().getResources().getDisplayMetrics();
            boolean bExist = false;
            for(String size : myDataList) {
                String[] _size = size.split("x");
                if (_size[0].equals(String.valueOf(m.widthPixels))) {
                    if (_size[1].equals(String.valueOf(m.heightPixels))) {
                        bExist = true;
                        break;
                    }
                }
            }
            if (bExist == false) {
                String szScreenSize = String.format("%sx%s", m.widthPixels, m.heightPixels);
                myDataList.add(szScreenSize);
            }
            final ArrayAdapter<String> adspin_video_size = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, myDataList);
            adspin_video_size.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_video_size.setAdapter(adspin_video_size);
            // The saved size is selected only when its "WxH" text exactly matches an item.
            String szFind = String.format(Locale.ENGLISH,"%dx%d", m_rtspHistory.rtspPlay.video_width, m_rtspHistory.rtspPlay.video_height);
            for(int i=0; i<myDataList.size(); i++) {
                String _data = myDataList.get(i);
                if (szFind.equals(_data)) {
                    spinner_video_size.setSelection(i);
                    break;
                }
            }
            spinner_video_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    String spinner_type = adspin_video_size.getItem(position);
                    // Every item is built as "WxH", so splitting on "x" gives width in [0] and
                    // height in [1].
                    String[] _type = spinner_type.split("x");
                    if (m_rtspHistory != null) {
                        m_rtspHistory.rtspPlay.video_width  = Utils.parseInt(_type[0]);
                        m_rtspHistory.rtspPlay.video_height = Utils.parseInt(_type[1]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        if (m_et_radio_url != null) {
            m_et_radio_url.setImeOptions(EditorInfo.IME_ACTION_DONE);
            m_et_radio_url.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                boolean handled = false;
                // For these actions the keyboard is hidden and the event is consumed. Any other
                // action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_PREVIOUS || actionId == EditorInfo.IME_ACTION_NEXT) {
                    Utils.HideKeyboard(textView);
                    handled = true;
                }
                return handled;
            });
        }

        // 리스트 뷰에 표시한다
        m_rtspPlayerSettingsListAdapter = new RtspPlayerSettingsListAdapter(m_rtspHistory.list_data);
        RecyclerView recyclerView = findViewById(R.id.listview);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(m_rtspPlayerSettingsListAdapter);
        }
    }

    // 내용을 파일로 저장한다.
    private void saveServerConfig_rtsp() {
        if (m_rtspHistory == null) return;
        Gson gson = new Gson();
        String szJson = gson.toJson(m_rtspHistory);
        szJson = Utils.base64Encoding(szJson);
        try {
            String fileFullPath = String.format("%s/%s", ServerUtils.getServerPath(getContext(),""), m_sz_fileName);
            FileWriter fw = new FileWriter(fileFullPath);
            fw.write(szJson);
            fw.flush();
            fw.close();
        } catch (Exception ignored) {

        }
    }

    /**
     * Uses available() as the file length and reads it in one pass. A missing, empty or
     * undecodable file, and a null Gson result, all leave the empty list from onCreate.
     */
    private void readServerConfig_rtsp() {
        if (m_rtspHistory == null) return;
        FileInputStream fis = null;
        try {
            File file = new File(String.format("%s/%s", ServerUtils.getServerPath(getContext(), ""), m_sz_fileName));
            fis = new FileInputStream(file);
            int nSize = fis.available();
            if (nSize > 0) {
                byte[] data = new byte[nSize];
                fis.read(data);
                String szData = new String(data);
                if (TextUtils.isEmpty(szData) == false) {
                    szData = Utils.base64Decode(szData);
                    Gson gson = new Gson();
                    Type historyType = new TypeToken<classRtspHistory>(){}.getType();
                    classRtspHistory _rtspHistory = gson.fromJson(szData, historyType);
                    if (_rtspHistory != null) {
                        m_rtspHistory = _rtspHistory;
                    }
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }

        // 날짜 기준 내림차순으로 정렬
        if (m_rtspHistory.list_data != null) {
            // Sorts by date, newest first, then numbers the entries from the top down. For
            // example, dates 5, 9 and 7 sort to 9, 7, 5 and are numbered 3, 2, 1.
            Collections.sort(m_rtspHistory.list_data, (t0, t1)-> Long.compare(t1.date, t0.date));
            int _count = m_rtspHistory.list_data.size();
            for (classRtspData data : m_rtspHistory.list_data) {
                data.nNo = _count--;
            }
        }
    }

    @Override
    public void rxHandleMessage(Message msg) {
        if (msg.what == 1) {
            // The adapter has already stamped this entry's date. dismiss then saves it, so the
            // entry sorts first on the next load.
            classRtspData rtspData = (classRtspData)msg.obj;
            if (rtspData != null) {
                if (m_rtspHistory != null) {
                    m_rtspHistory.rtspPlay.videoUrl = rtspData.url;
                    Utils.SendMessage(1,0,0, m_rtspHistory.rtspPlay);
                }
            }
            // Runs even when msg.obj is null.
            dismiss();
        }
        else if (msg.what == 2) {
            classRtspData rtspData = (classRtspData)msg.obj;
            if (rtspData != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The positive button is Cancel and the negative button deletes, so the labels are
                // the reverse of the usual roles.
                builder.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());

                builder.setNegativeButton(R.string.str_popup_delete, (dialog, which) -> {
                    dialog.dismiss();
                    // 삭제를 한다
                    if (m_rtspHistory != null) {
                        // Other entries keep their numbers until the next load renumbers them.
                        m_rtspHistory.list_data.remove(rtspData);
                        if (m_rtspPlayerSettingsListAdapter != null) {
                            m_rtspPlayerSettingsListAdapter.notifyDataSetChanged();
                        }
                    }
                });

                builder.setTitle(R.string.str_popup_title);
                builder.setMessage(String.format("%s\n%s", Utils.getStringResId(R.string.str_popup_delete_message), rtspData.url));
                builder.show();
            }
        }
        else if (msg.what == 3) {
            classRtspData rtspData = (classRtspData)msg.obj;
            if (rtspData != null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                if (layoutInflater != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The edit popup opens filled with the entry's current name and URL.
                    View view = layoutInflater.inflate(R.layout.server_rtspplayer_modify_dialog, null);
                    if (view != null) {

                        final EditText et_modify_title = view.findViewById(R.id.et_modify_title);
                        if (et_modify_title != null) {
                            et_modify_title.setText(rtspData.name);
                        }

                        final EditText et_modify_url = view.findViewById(R.id.et_modify_url);
                        if (et_modify_url != null) {
                            et_modify_url.setText(rtspData.url);
                        }

                        builder.setView(view);

                        builder.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> {
                            Utils.HideKeyboard(view);
                            dialog.dismiss();
                        });
                        builder.setNegativeButton(R.string.str_popup_modify, (dialog, which) -> {
                            if (et_modify_url == null) return;
                            String szUrl = et_modify_url.getText().toString();
                            // Returning here skips the change, though the popup still closes,
                            // since AlertDialog buttons dismiss it on click.
                            if (Utils.checkUrlValid(szUrl) == false) return;
                            if (m_rtspHistory != null) {
                                for(classRtspData data : m_rtspHistory.list_data) {
                                    // An empty title keeps the old name. The URL is normalized and
                                    // the date refreshed, but the list is not re-sorted until the
                                    // next load.
                                    if (data.equals(rtspData)) {
                                        if (et_modify_title != null) {
                                            String szName = et_modify_title.getText().toString();
                                            if (TextUtils.isEmpty(szName) == false) {
                                                data.name = szName;
                                            }
                                            data.url = Utils.replaceAll(szUrl);
                                            data.date = ServerUtils.getDateTime();
                                            if (m_rtspPlayerSettingsListAdapter != null) {
                                                m_rtspPlayerSettingsListAdapter.notifyDataSetChanged();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            dialog.dismiss();
                        });
                    }
                    builder.setTitle(R.string.str_popup_modify_message);
                    builder.show();
                }
            }
        }
    }
}
