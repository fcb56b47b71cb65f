/*
 * Edits the streaming server's settings in a dialog. Each widget is filled from the configuration
 * object returned by ServerUtils.getServerConfig(), and its listener writes the user's change
 * straight back into that same object, so the dialog keeps no copy of its own. onCreate reads the
 * stored configuration and network addresses before it builds the widgets. dismiss saves the
 * configuration, copies the local RTSP address into the caller's text view and tells a
 * ServerMuxingActivity, if one is current, to stop the server. Port and channel edits rebuild the
 * local and public URLs at once and refresh their labels. The nested AsyncTaskConnectServer opens
 * a TCP connection to the public IP and port on a worker thread, behind a cancelable progress
 * dialog, and reports whether it got through.
 */
package kr.co.tordevex.myphonecctv.server;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentDialog;
import kr.co.tordevex.myphonecctv.ParentThread;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.SpinnerMyData;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Dialog whose controls are bound to the shared server configuration. It holds references only to
 * the four URL labels it refreshes, the caller's URL view, and whether the server was running when
 * the dialog was opened.
 */
public class ServerSettings extends ParentDialog
{
    /**
     * Caller's view that receives the local RTSP URL when the dialog is dismissed. It may be null,
     * and dismiss then skips the update.
     */
    private final TextView m_tv_player_url;
    /**
     * Whether the server was running when the dialog was built. It is fixed for the dialog's
     * lifetime, and both public-port test buttons check it before they try to connect.
     */
    private final boolean m_is_server;
    /**
     * Labels for the four URLs. setSettingUI looks them up, and the setText_ helpers rewrite them
     * whenever a port, channel or public IP change alters the matching address. Each may be null
     * if the layout lacks the view, so every use checks for null first.
     */
    private TextView m_tv_local_http;
    private TextView m_tv_public_http;
    private TextView m_tv_local_rtsp;
    private TextView m_tv_public_rtsp;


    /**
     * Stores the caller's URL view and the server-running flag. createHandler is given this dialog
     * here, in the constructor, before any view is created.
     */
    public ServerSettings(Context context, TextView tv_url, boolean is_server)
    {
        super(context);
        createHandler(this);
        m_tv_player_url = tv_url;
        m_is_server = is_server;
    }


    /**
     * Builds the dialog. It wires the three action buttons first, then loads the saved
     * configuration and the derived network URLs, and only then fills the widgets, because
     * setSettingUI reads every initial value from the configuration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentViewAttr(R.layout.server_muxing_settings);

        {
            // Public IP button. Without a network connection it does nothing. Otherwise it hands
            // the current configuration to ServerUtils.checkPublicIP.
            Button btn = findViewById(R.id.btn_public_ip);
            if (btn != null) {
                btn.setOnClickListener(view -> {
                    boolean network = ServerUtils.getNetworkState();
                    if (!network)
                        return;

                    ServerUtils.checkPublicIP(ServerUtils.getServerConfig());
                });
            }
        }



        {
            // Default button. It resets the configuration, recomputes the network URLs from the
            // reset values, announces the reset in Korean or English and closes. Because dismiss
            // saves the configuration, the reset values are written to storage as well, and the
            // caller's view gets the reset local RTSP URL.
            Button btn = findViewById(R.id.btn_default);
            if (btn != null) {
                btn.setOnClickListener(view -> {
                    ServerUtils.getServerConfig().reset();
                    ServerUtils.getNetworkURL(getContext());

                    if (Utils.getLanguageKo())
                        Utils.ShowSnackbar("설정값이 초기화 되었습니다.", Toast.LENGTH_LONG);
                    else
                        Utils.ShowSnackbar("The settings have been reset.", Toast.LENGTH_LONG);
                    dismiss();
                });
            }
        }

        {
            // Close button. It only dismisses; the save and the caller update happen in dismiss,
            // so closing keeps every change made in the dialog.
            Button btn = findViewById(R.id.btn_close);
            if (btn != null) {
                btn.setOnClickListener(view -> {
                    ServerSettings.this.dismiss();
                });
            }
        }

        // The order matters. The configuration must be read before the URLs are derived from its
        // ports and channel, and both must happen before setSettingUI copies the values into the
        // widgets. Any other order would show old values in the fields and labels.
        ServerUtils.readServerConfig(getContext());
        ServerUtils.getNetworkURL(getContext());
        setSettingUI();
    }


    /**
     * Runs whenever the dialog is closed through dismiss: the close button, the default button or
     * a direct call. It pushes the local RTSP URL to the caller's view, saves the configuration,
     * closes, and then notifies ServerMuxingActivity if that is the current activity.
     */
    @Override
    public void dismiss()
    {
        // The caller's view gets the local RTSP URL as it stands after any port or channel edits
        // made in this dialog.
        if (m_tv_player_url != null)
            m_tv_player_url.setText(ServerUtils.getServerConfig().local_rtsp);

        // Saved before super.dismiss, so the stored settings are already current when the activity
        // is notified below.
        ServerUtils.saveServerConfig(getContext());

        super.dismiss();

        // The activity comes from AppApplication.getCurrentActivity(), not from the dialog's
        // context. Only a ServerMuxingActivity gets stopServer_settings; for any other activity,
        // or none, nothing further happens.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null && activity instanceof ServerMuxingActivity)
        {
            ((ServerMuxingActivity) activity).stopServer_settings();
        }
    }


    /**
     * Binds every control to a field of the shared configuration. Each block follows one pattern:
     * find the view, skip the block if the layout lacks it, show the stored value, then attach a
     * listener that writes new values back. A spinner selects the entry whose text or data equals
     * the stored value. If no entry matches, no selection is made and the spinner shows its first
     * entry.
     */
    private void setSettingUI()
    {
        // Kept in fields because the text watchers below refresh these labels after the
        // configuration's URLs are rebuilt.
        m_tv_local_http = findViewById(R.id.tv_local_http);     // HTTP 영상 세팅값
        m_tv_public_http = findViewById(R.id.tv_public_http);   // HTTP 영상 세팅값
        m_tv_local_rtsp = findViewById(R.id.tv_local_rtsp);     // RTSP 세팅값
        m_tv_public_rtsp = findViewById(R.id.tv_public_rtsp);   // RTSP 세팅값

        {
            // HTTP port field. Any non-empty text is stored as typed, as a string with no numeric
            // check, and an emptied field falls back to "7000", so the configuration never holds
            // an empty port. ServerUtils.setLocal and setPublic then rebuild the addresses, and
            // only the two HTTP labels are refreshed.
            EditText et = findViewById(R.id.et_http_port);          // HTTP 포트
            if (et != null) {
                et.setText(ServerUtils.getServerConfig().http_port);
                et.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count){}
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after every keystroke. For example, typing "8080" into an empty
                        // field stores "8", "80", "808" and "8080" in turn and rebuilds the URLs
                        // each time.
                        String strNew = s.toString();
                        if (!strNew.isEmpty())
                            ServerUtils.getServerConfig().http_port = strNew;
                        else
                            ServerUtils.getServerConfig().http_port = "7000";

                        // IP ADDRESS에 새로운 PORT 적용을 위해...
                        ServerUtils.setLocal();
                        // setLocal and setPublic run before the labels are set, so the labels read
                        // the rebuilt URL strings rather than those carrying the old port.
                        ServerUtils.setPublic();
                        setText_Http_Local();
                        setText_Http_Public();
                    }
                });
            }
        }

        {
            // RTSP port field. It follows the HTTP port pattern, with "9000" as the fallback when
            // the field is emptied. Only the RTSP labels are refreshed, because the HTTP URLs are
            // not touched by this port.
            EditText et = findViewById(R.id.et_rtsp_port);          // RTSP 포트
            if (et != null) {
                et.setText(ServerUtils.getServerConfig().rtsp_port);
                et.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count){}
                    @Override
                    public void afterTextChanged(Editable s) {
                        String strNew = s.toString();
                        if (!strNew.isEmpty())
                            ServerUtils.getServerConfig().rtsp_port = strNew;
                        else
                            ServerUtils.getServerConfig().rtsp_port = "9000";

                        // IP ADDRESS에 새로운 PORT 적용을 위해...
                        ServerUtils.setLocal();
                        ServerUtils.setPublic();
                        setText_Rtsp_Local();
                        setText_Rtsp_Public();
                    }
                });
            }
        }

        {
            // RTSP 채널
            EditText et = findViewById(R.id.et_rtsp_channel);
            // RTSP channel field. Emptied text falls back to "#cam1". As with the RTSP port,
            // setLocal and setPublic run before both RTSP labels are refreshed.
            if (et != null) {
                et.setText(ServerUtils.getServerConfig().rtsp_channel);
                et.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count){}
                    @Override
                    public void afterTextChanged(Editable s) {
                        String strNew = s.toString();
                        if (!strNew.isEmpty())
                            ServerUtils.getServerConfig().rtsp_channel = strNew;
                        else
                            ServerUtils.getServerConfig().rtsp_channel = "#cam1";

                        // IP ADDRESS에 새로운 CHANNEL 적용을 위해...
                        ServerUtils.setLocal();
                        ServerUtils.setPublic();
                        setText_Rtsp_Local();
                        setText_Rtsp_Public();
                    }
                });
            }
        }

        {
            // The recording path is only displayed; nothing in this dialog changes it.
            TextView tv = findViewById(R.id.tv_full_path);
            if (tv != null)
                tv.setText(ServerUtils.getServerConfig().file_path);
        }
        {
            // File size field. Text is stored as typed, and "200" is stored when the field is
            // emptied. It feeds no URL, so no label is refreshed.
            EditText et = findViewById(R.id.et_file_size);
            if (et != null) {
                et.setText(ServerUtils.getServerConfig().file_size);
                et.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count){}
                    @Override
                    public void afterTextChanged(Editable s) {
                        String strNew = s.toString();
                        if (!strNew.isEmpty())
                            ServerUtils.getServerConfig().file_size = strNew;
                        else
                            ServerUtils.getServerConfig().file_size = "200";
                    }
                });
            }
        }


        {
            // Max-clients choices: 1 through 26 one by one, then 50, 100, 250, 500 and 1000, 31
            // entries in all. The chosen string is stored back unconverted.
            Spinner spin = findViewById(R.id.spinner_max_clients);
            if (spin != null) {
                int i;
                List<String> item_list = new ArrayList<>();
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so the entries
                // can compare equal to the stored string.
                for (i = 1; i <= 26; i++)
                    item_list.add(String.format(Locale.ENGLISH, "%d", i));
                item_list.add("50");
                item_list.add("100");
                item_list.add("250");
                item_list.add("500");
                item_list.add("1000");



                ArrayAdapter<String> adspin_max_clients = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_max_clients.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_max_clients);
                // max_clients is already a string, so it is compared directly. A stored "30", for
                // example, matches no entry and leaves the first entry, "1", showing.
                String cmp = ServerUtils.getServerConfig().max_clients;
                // Stops at the first equal entry; the counter declared above is reused here.
                for (i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i))) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String spin_item = adspin_max_clients.getItem(position);
                        ServerUtils.getServerConfig().max_clients = spin_item;
                    }

                    @Override public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }


        {
            // Recording-length choices, from 10 seconds to 24 hours. Each pairs a label with the
            // length in seconds as text; for example, the two-hour entry carries "7200", which is
            // 2 × 3600. record_time is an int, so it is turned into a string to find its entry and
            // parsed back with Utils.parseInt when a choice is made.
            Spinner spin = findViewById(R.id.spinner_record_time);
            if (spin != null) {
                // 녹화시간 10초 ~ 24시간
                List<SpinnerMyData> item_list = new ArrayList<>();
                item_list.add(new SpinnerMyData("10"+"초(S)", "10"));
                item_list.add(new SpinnerMyData("30"+"초(S)", "30"));
                item_list.add(new SpinnerMyData("1"+"분(M)", "60"));
                item_list.add(new SpinnerMyData("2"+"분(M)", "120"));
                item_list.add(new SpinnerMyData("3"+"분(M)", "180"));
                item_list.add(new SpinnerMyData("4"+"분(M)", "240"));
                item_list.add(new SpinnerMyData("5"+"분(M)", "300"));
                item_list.add(new SpinnerMyData("10"+"분(M)", "600"));
                item_list.add(new SpinnerMyData("15"+"분(M)", "900"));
                item_list.add(new SpinnerMyData("30"+"분(M)", "1800"));

                item_list.add(new SpinnerMyData("1"+"시간(H)", "3600"));
                item_list.add(new SpinnerMyData("2"+"시간(H)", "7200"));
                item_list.add(new SpinnerMyData("3"+"시간(H)", "10800"));
                item_list.add(new SpinnerMyData("4"+"시간(H)", "14400"));
                item_list.add(new SpinnerMyData("5"+"시간(H)", "18000"));
                item_list.add(new SpinnerMyData("6"+"시간(H)", "21600"));
                item_list.add(new SpinnerMyData("7"+"시간(H)", "25200"));
                item_list.add(new SpinnerMyData("8"+"시간(H)", "28800"));
                item_list.add(new SpinnerMyData("9"+"시간(H)", "32400"));
                item_list.add(new SpinnerMyData("10"+"시간(H)", "36000"));

                item_list.add(new SpinnerMyData("11"+"시간(H)", "39600"));
                item_list.add(new SpinnerMyData("12"+"시간(H)", "43200"));
                item_list.add(new SpinnerMyData("13"+"시간(H)", "46800"));
                item_list.add(new SpinnerMyData("14"+"시간(H)", "50400"));
                item_list.add(new SpinnerMyData("15"+"시간(H)", "54000"));
                item_list.add(new SpinnerMyData("16"+"시간(H)", "57600"));
                item_list.add(new SpinnerMyData("17"+"시간(H)", "61200"));
                item_list.add(new SpinnerMyData("18"+"시간(H)", "64800"));
                item_list.add(new SpinnerMyData("19"+"시간(H)", "68400"));
                item_list.add(new SpinnerMyData("20"+"시간(H)", "72000"));

                item_list.add(new SpinnerMyData("21"+"시간(H)", "75600"));
                item_list.add(new SpinnerMyData("22"+"시간(H)", "79200"));
                item_list.add(new SpinnerMyData("23"+"시간(H)", "82800"));
                item_list.add(new SpinnerMyData("24"+"시간(H)", "86400"));



                // The adapter renders each SpinnerMyData item through its toString(), while
                // matching and saving use getData().
                ArrayAdapter<SpinnerMyData> adspin_record_time = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_record_time.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_record_time);
                // For example, a stored 1800 becomes "1800" and selects the 30-minute entry at
                // index 9. A value not in the list, such as 45, leaves the 10-second entry
                // showing.
                String cmp = String.valueOf(ServerUtils.getServerConfig().record_time);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i).getData())) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerMyData spin_item = adspin_record_time.getItem(position);
                        ServerUtils.getServerConfig().record_time = Utils.parseInt(spin_item.getData());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }

        {
            // Camera facing: the back entry stores 0 in camera_facing and the front entry stores
            // 1.
            Spinner spin = findViewById(R.id.spinner_camera_facing);
            if (spin != null) {
                List<SpinnerMyData> item_list = new ArrayList<>();
                item_list.add(new SpinnerMyData("후면 (BACK)", "0"));
                item_list.add(new SpinnerMyData("전면 (FRONT)", "1"));

                ArrayAdapter<SpinnerMyData> adspin_camera_facing = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_camera_facing.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_camera_facing);
                String cmp = String.valueOf(ServerUtils.getServerConfig().camera_facing);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i).getData())) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerMyData spin_item = adspin_camera_facing.getItem(position);
                        ServerUtils.getServerConfig().camera_facing = Utils.parseInt(spin_item.getData());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }


        {
            // Codec choices store the int paired with each label in video_codec. The list order is
            // not the numeric order: a stored 2 selects index 1 and a stored 3 selects index 0.
            Spinner spin = findViewById(R.id.spinner_video_codec);
            if (spin != null) {
                List<SpinnerMyData> item_list = new ArrayList<>();
                item_list.add(new SpinnerMyData("H264 - AVC", "3"));
                item_list.add(new SpinnerMyData("H265 - HEVC", "2"));
                item_list.add(new SpinnerMyData("MPEG4", "1"));

                ArrayAdapter<SpinnerMyData> adspin_codec = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_codec.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_codec);
                String cmp = String.valueOf(ServerUtils.getServerConfig().video_codec);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i).getData())) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerMyData spin_item = adspin_codec.getItem(position);
                        ServerUtils.getServerConfig().video_codec = Utils.parseInt(spin_item.getData());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }


        {
            // Encoder choice: hardware stores 1 and software stores 2 in video_encoder.
            Spinner spin = findViewById(R.id.spinner_video_encoder);
            if (spin != null) {
                List<SpinnerMyData> item_list = new ArrayList<>();
                item_list.add(new SpinnerMyData("hardware", "1"));
                item_list.add(new SpinnerMyData("software", "2"));

                ArrayAdapter<SpinnerMyData> adspin_encoder = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_encoder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_encoder);
                String cmp = String.valueOf(ServerUtils.getServerConfig().video_encoder);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i).getData())) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerMyData spin_item = adspin_encoder.getItem(position);
                        ServerUtils.getServerConfig().video_encoder = Utils.parseInt(spin_item.getData());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }



        {
            // Preset list pairing each name with its index, 0 to 8, for matching the stored
            // video_h264_preset at load. The selection listener maps the item's toString() text,
            // not getData(), through the chain below. "ultrafast", and any text not named in the
            // chain, reaches the final else and stores 0.
            Spinner spin = findViewById(R.id.spinner_video_h264_preset);
            if (spin != null) {
                final List<SpinnerMyData> item_list = new ArrayList<>();
                item_list.add(new SpinnerMyData("ultrafast", "0"));
                item_list.add(new SpinnerMyData("superfast", "1"));
                item_list.add(new SpinnerMyData("veryfast", "2"));
                item_list.add(new SpinnerMyData("faster", "3"));
                item_list.add(new SpinnerMyData("fast", "4"));
                item_list.add(new SpinnerMyData("medium", "5"));
                item_list.add(new SpinnerMyData("slow", "6"));
                item_list.add(new SpinnerMyData("slower", "7"));
                item_list.add(new SpinnerMyData("veryslow", "8"));

                ArrayAdapter<SpinnerMyData> adspin_h264_preset = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_h264_preset.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_h264_preset);
                String cmp = String.valueOf(ServerUtils.getServerConfig().video_h264_preset);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i).getData())) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerMyData spin_item = adspin_h264_preset.getItem(position);
                        // The chain is tested top to bottom. For example, "medium" fails four
                        // checks and then stores 5.
                        String val = spin_item.toString();
                             if (val.equals("superfast"))   ServerUtils.getServerConfig().video_h264_preset = 1;
                        else if (val.equals("veryfast"))    ServerUtils.getServerConfig().video_h264_preset = 2;
                        else if (val.equals("faster"))      ServerUtils.getServerConfig().video_h264_preset = 3;
                        else if (val.equals("fast"))        ServerUtils.getServerConfig().video_h264_preset = 4;
                        else if (val.equals("medium"))      ServerUtils.getServerConfig().video_h264_preset = 5;
                        else if (val.equals("slow"))        ServerUtils.getServerConfig().video_h264_preset = 6;
                        else if (val.equals("slower"))      ServerUtils.getServerConfig().video_h264_preset = 7;
                        else if (val.equals("veryslow"))    ServerUtils.getServerConfig().video_h264_preset = 8;
                        else                                ServerUtils.getServerConfig().video_h264_preset = 0;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }



        {
            // Resolutions as "WxH" strings. Six are offered on every device, four more are added
            // above API 24 (N), and two more above API 28 (P).
            Spinner spin = findViewById(R.id.spinner_video_resolution);
            if (spin != null) {
                List<String> item_list = new ArrayList<>();
                item_list.add("176x144");
                item_list.add("320x240");
                item_list.add("640x480");
                item_list.add("960x720");
                item_list.add("1024x768");
                item_list.add("1280x1024");

                // SDK_INT > N holds on API 25 and later.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    item_list.add("1400x1050");
                    item_list.add("1600x1200");
                    item_list.add("1920x1080");     // 1080P HD
                    item_list.add("2048x1080");
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {    // sdk29부터 지원
                    item_list.add("3840x2160");
                    item_list.add("4096x2304");
                }

                ArrayAdapter<String> adspin_resolution = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_resolution.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_resolution);
                // The stored width and height are joined in the same "WxH" form, with ASCII
                // digits. For example, 1920 and 1080 build "1920x1080", which selects its entry
                // only where that size is offered; on API 24 or lower nothing matches.
                String cmp = String.format(Locale.ENGLISH, "%dx%d", ServerUtils.getServerConfig().video_width, ServerUtils.getServerConfig().video_height);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i))) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String spin_item = adspin_resolution.getItem(position);
                        // Splitting "1280x1024" on "x" gives "1280" and "1024". Every entry has
                        // exactly one x, so both indexes exist.
                        String[] wxh = spin_item.split("x");
                        ServerUtils.getServerConfig().video_width = Utils.parseInt(wxh[0]);      // width
                        ServerUtils.getServerConfig().video_height = Utils.parseInt(wxh[1]);     // height
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }

        {
            // Frame-rate choices 15, 20, 24 and 30, parsed into video_fps.
            Spinner spin = findViewById(R.id.spinner_video_fps);
            if (spin != null) {
                List<String> item_list = new ArrayList<>();
                item_list.add("15");
                item_list.add("20");
                item_list.add("24");
                item_list.add("30");

                ArrayAdapter<String> adspin_fps = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_fps.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_fps);
                String cmp = String.valueOf(ServerUtils.getServerConfig().video_fps);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i))) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String spin_item = adspin_fps.getItem(position);
                        ServerUtils.getServerConfig().video_fps = Utils.parseInt(spin_item);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }

        {
            // Video bitrate choices in bits per second, as text, from 150000 up to 30000000. The
            // chosen entry is parsed into video_bitrate.
            Spinner spin = findViewById(R.id.spinner_video_bitrate);
            if (spin != null) {
                List<String> item_list = new ArrayList<>();
                item_list.add("150000");

                item_list.add("200000");
                item_list.add("250000");

                item_list.add("300000");
                item_list.add("350000");
                item_list.add("400000");
                item_list.add("500000");

                item_list.add("600000");
                item_list.add("700000");
                item_list.add("800000");
                item_list.add("900000");
                item_list.add("1000000");

                item_list.add("1100000");
                item_list.add("1200000");
                item_list.add("1300000");
                item_list.add("1400000");
                item_list.add("1500000");

                item_list.add("2000000");
                item_list.add("2500000");
                item_list.add("3000000");
                item_list.add("4000000");
                item_list.add("5000000");

                item_list.add("6000000");
                item_list.add("7000000");
                item_list.add("8000000");
                item_list.add("9000000");
                item_list.add("10000000");

                item_list.add("20000000");
                item_list.add("30000000");

                // Above API 28 seven more rates are appended: 40 to 100 million in steps of 10
                // million.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    item_list.add("40000000");
                    item_list.add("50000000");
                    item_list.add("60000000");
                    item_list.add("70000000");
                    item_list.add("80000000");
                    item_list.add("90000000");
                    item_list.add("100000000");
                }


                ArrayAdapter<String> adspin_video_bitrate = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_video_bitrate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_video_bitrate);
                // A stored rate such as 50000000 finds no entry on API 28 or lower, because those
                // values are listed only above P.
                String cmp = String.valueOf(ServerUtils.getServerConfig().video_bitrate);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i))) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String spin_item = adspin_video_bitrate.getItem(position);
                        ServerUtils.getServerConfig().video_bitrate = Utils.parseInt(spin_item);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }


        {
            // Buffer choices 1 to 3, parsed into video_buffer.
            Spinner spin = findViewById(R.id.spinner_video_buffer);
            if (spin != null) {
                List<String> item_list = new ArrayList<>();
                item_list.add("1");
                item_list.add("2");
                item_list.add("3");


                ArrayAdapter<String> adspin_video_buffer = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_video_buffer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_video_buffer);
                String cmp = String.valueOf(ServerUtils.getServerConfig().video_buffer);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i))) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String spin_item = adspin_video_buffer.getItem(position);
                        ServerUtils.getServerConfig().video_buffer = Utils.parseInt(spin_item);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }



        // 체크박스 동영상 on/off
        {
            // Video on/off. The checkbox label mirrors the state as "ON" or "OFF", both at load
            // and after each click, and the click handler copies isChecked() into is_video.
            CheckBox ck = findViewById(R.id.ck_video_onoff);
            if (ck != null) {
                ck.setChecked(ServerUtils.getServerConfig().is_video);
                if (ServerUtils.getServerConfig().is_video)
                    ck.setText("ON");
                else
                    ck.setText("OFF");

                ck.setOnClickListener(v -> {
                    CheckBox cb = (CheckBox) v;
                    ServerUtils.getServerConfig().is_video = cb.isChecked();
                    if (ServerUtils.getServerConfig().is_video)
                        cb.setText("ON");
                    else
                        cb.setText("OFF");
                });
            }
        }

        // 체크박스 시간표시 on/off
        {
            // The same pattern, for the date/time overlay flag is_drawtext.
            CheckBox ck = findViewById(R.id.ck_video_datetime);
            if (ck != null) {
                ck.setChecked(ServerUtils.getServerConfig().is_drawtext);
                if (ServerUtils.getServerConfig().is_drawtext)
                    ck.setText("ON");
                else
                    ck.setText("OFF");

                ck.setOnClickListener(v -> {
                    CheckBox cb = (CheckBox) v;
                    ServerUtils.getServerConfig().is_drawtext = cb.isChecked();
                    if (ServerUtils.getServerConfig().is_drawtext)
                        cb.setText("ON");
                    else
                        cb.setText("OFF");
                });
            }
        }

        // 체크박스 오디오 on/off
        {
            // The same pattern, for the audio flag is_audio.
            CheckBox ck = findViewById(R.id.ck_audio_onoff);
            if (ck != null) {
                ck.setChecked(ServerUtils.getServerConfig().is_audio);
                if (ServerUtils.getServerConfig().is_audio)
                    ck.setText("ON");
                else
                    ck.setText("OFF");

                ck.setOnClickListener(v -> {
                    CheckBox cb = (CheckBox) v;
                    ServerUtils.getServerConfig().is_audio = cb.isChecked();
                    if (ServerUtils.getServerConfig().is_audio)
                        cb.setText("ON");
                    else
                        cb.setText("OFF");
                });
            }
        }




        {
            // Channel names map to counts: STEREO is stored as 2 and MONO as 1.
            Spinner spin = findViewById(R.id.spinner_audio_channels);
            if (spin != null) {
                List<String> item_list = new ArrayList<>();
                item_list.add("MONO");
                item_list.add("STEREO");

                ArrayAdapter<String> adspin_audio_channels = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_audio_channels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_audio_channels);
                // The stored count is turned into a name for matching. 2 gives STEREO; 1, 0 or any
                // other value gives MONO.
                String cmp = "MONO";
                if (ServerUtils.getServerConfig().audio_channels == 2)
                    cmp = "STEREO";
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i))) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String spin_item = adspin_audio_channels.getItem(position);
                        if (spin_item.equals("STEREO")) {
                            ServerUtils.getServerConfig().audio_channels = 2;
                        } else {
                            ServerUtils.getServerConfig().audio_channels = 1;
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }



        {
            // Sample-rate choices. 16000 is offered only below API 26 (O); 22050, 44100 and 48000
            // are offered on every API level.
            Spinner spin = findViewById(R.id.spinner_audio_samplerate);
            if (spin != null) {
                List<String> item_list = new ArrayList<>();
                // If 16000 is stored on API 26 or later, no entry matches and 22050 is shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    item_list.add("16000");
                }
                item_list.add("22050");
                item_list.add("44100");
                item_list.add("48000");

                ArrayAdapter<String> adspin_audio_samplerate = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_audio_samplerate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_audio_samplerate);
                String cmp = String.valueOf(ServerUtils.getServerConfig().audio_samplerate);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i))) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String spin_item = adspin_audio_samplerate.getItem(position);
                        // The chosen text is compared to each rate in turn; only "16000" reaches
                        // the final else.
                        if (spin_item.equals("22050")) {
                            ServerUtils.getServerConfig().audio_samplerate = 22050;
                        } else if (spin_item.equals("44100")) {
                            ServerUtils.getServerConfig().audio_samplerate = 44100;

                            // Choosing 44100 or 48000 raises audio_bitrate to at least 32000. For
                            // example, a bitrate of 16000 becomes 32000, while 64000 is kept.
                            // Choosing 22050 or 16000 leaves the bitrate as it was.
                            if (ServerUtils.getServerConfig().audio_bitrate < 32000)
                                ServerUtils.getServerConfig().audio_bitrate = 32000;

                        } else if (spin_item.equals("48000")) {
                            ServerUtils.getServerConfig().audio_samplerate = 48000;

                            if (ServerUtils.getServerConfig().audio_bitrate < 32000)
                                ServerUtils.getServerConfig().audio_bitrate = 32000;

                        } else {
                            ServerUtils.getServerConfig().audio_samplerate = 16000;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }

        {
            // Audio bitrate choices from 16000 to 128000, parsed into audio_bitrate. The initial
            // selection comes from the bitrate as it was when the dialog was built.
            Spinner spin = findViewById(R.id.spinner_audio_bitrate);
            if (spin != null) {
                List<String> item_list = new ArrayList<>();
                item_list.add("16000");
                item_list.add("32000");
                item_list.add("64000");
                item_list.add("128000");


                ArrayAdapter<String> adspin_audio_bitrate = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, item_list);
                adspin_audio_bitrate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adspin_audio_bitrate);
                String cmp = String.valueOf(ServerUtils.getServerConfig().audio_bitrate);
                for (int i = 0; i < item_list.size(); i++) {
                    if (cmp.equals(item_list.get(i))) {
                        spin.setSelection(i);
                        break;
                    }
                }
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String spin_item = adspin_audio_bitrate.getItem(position);
                        ServerUtils.getServerConfig().audio_bitrate = Utils.parseInt(spin_item);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }


        // Each of the four URL blocks that follow has the same shape: show the current URL, a
        // barcode button that passes it to ServerUtils.showBarcodeAlertDialog, and a share button.
        // The lambdas read the configuration at click time, so they use the URL as rebuilt by any
        // later port or channel edit.
        if (m_tv_local_http != null)
            m_tv_local_http.setText(ServerUtils.getServerConfig().local_http);

        {
            Button btn = findViewById(R.id.btn_local_http_barcode);
            if (btn != null) {
                btn.setOnClickListener(v -> ServerUtils.showBarcodeAlertDialog(getContext(), ServerUtils.getServerConfig().local_http));
            }
        }

        {
            // HTTP URLs are shared unchanged through shareSNS.
            Button btn = findViewById(R.id.btn_local_http);
            if (btn != null) {
                btn.setOnClickListener(v -> shareSNS(ServerUtils.getServerConfig().local_http));
            }
        }

        if (m_tv_public_http != null)
            m_tv_public_http.setText(ServerUtils.getServerConfig().public_http);

        {
            Button btn = findViewById(R.id.btn_public_http_barcode);
            if (btn != null) {
                btn.setOnClickListener(v -> ServerUtils.showBarcodeAlertDialog(getContext(), ServerUtils.getServerConfig().public_http));
            }
        }

        {
            Button btn = findViewById(R.id.btn_public_http);
            if (btn != null) {
                btn.setOnClickListener(v -> shareSNS(ServerUtils.getServerConfig().public_http));
            }
        }

        if (m_tv_local_rtsp != null)
            m_tv_local_rtsp.setText(ServerUtils.getServerConfig().local_rtsp);

        {
            Button btn = findViewById(R.id.btn_local_rtsp_barcode);
            if (btn != null) {
                btn.setOnClickListener(v -> ServerUtils.showBarcodeAlertDialog(getContext(), ServerUtils.getServerConfig().local_rtsp));
            }
        }

        {
            // RTSP URLs go through shareSNS_r, which adds a usage hint after the URL.
            Button btn = findViewById(R.id.btn_local_rtsp);
            if (btn != null) {
                btn.setOnClickListener(v -> shareSNS_r(ServerUtils.getServerConfig().local_rtsp));
            }
        }

        if (m_tv_public_rtsp != null)
            m_tv_public_rtsp.setText(ServerUtils.getServerConfig().public_rtsp);

        {
            Button btn = findViewById(R.id.btn_public_rtsp_barcode);
            if (btn != null) {
                btn.setOnClickListener(v -> ServerUtils.showBarcodeAlertDialog(getContext(), ServerUtils.getServerConfig().public_rtsp));
            }
        }

        {
            Button btn = findViewById(R.id.btn_public_rtsp);
            if (btn != null) {
                btn.setOnClickListener(v -> shareSNS_r(ServerUtils.getServerConfig().public_rtsp));
            }
        }

        {
            Button btn = findViewById(R.id.btn_public_rtsp_port);
            if (btn != null) {
                btn.setOnClickListener(v -> {
                    if (!m_is_server) {
                        if (Utils.getLanguageKo())
                            Utils.ShowAlertOk("서버가 실행되고 있지 않습니다.\n[ 서버 시작 ] 버튼을 눌러 주세요.");
                        else
                            Utils.ShowAlertOk("The server is not running.\nPress the [ START SERVER ] button.");
                        return;
                    }

                    // Exact string comparison, so only that literal text blocks the test.
                    if (ServerUtils.getServerConfig().public_ip.equals("127.0.0.1")) {
                        if (Utils.getLanguageKo())
                            Utils.ShowAlertOk("[ 외부 IP ] 버튼을 눌러주세요.");
                        else
                            Utils.ShowAlertOk("Press [ PUBLIC IP ] button.");
                        return;
                    }

                    // A new task is created for every click. The port is passed as the configured
                    // string and parsed in run.
                    new AsyncTaskConnectServer().execute(ServerUtils.getServerConfig().public_ip, ServerUtils.getServerConfig().rtsp_port);
                });
            }
        }

        {
            // The same two checks as the RTSP test, but this one probes http_port.
            Button btn = findViewById(R.id.btn_public_http_port);
            if (btn != null) {
                btn.setOnClickListener(v -> {
                    if (!m_is_server) {
                        if (Utils.getLanguageKo())
                            Utils.ShowAlertOk("서버가 실행되고 있지 않습니다.\n[ 서버 시작 ] 버튼을 눌러 주세요.");
                        else
                            Utils.ShowAlertOk("The server is not running.\nPress the [ START SERVER ] button.");
                        return;
                    }

                    if (ServerUtils.getServerConfig().public_ip.equals("127.0.0.1")) {
                        if (Utils.getLanguageKo())
                            Utils.ShowAlertOk("[ 외부 IP ] 버튼을 눌러주세요.");
                        else
                            Utils.ShowAlertOk("Press [ PUBLIC IP ] button.");
                        return;
                    }

                    new AsyncTaskConnectServer().execute(ServerUtils.getServerConfig().public_ip, ServerUtils.getServerConfig().http_port);
                });
            }
        }

        // 체크박스 FACE 인식 on/off
        {
            // Face-detection flag is_option_face, with the same ON/OFF label pattern as the other
            // checkboxes.
            CheckBox ck = findViewById(R.id.ck_face_onoff);
            if (ck != null) {
                ck.setChecked(ServerUtils.getServerConfig().is_option_face);
                if (ServerUtils.getServerConfig().is_option_face)
                    ck.setText("ON");
                else
                    ck.setText("OFF");

                ck.setOnClickListener(v -> {
                    CheckBox cb = (CheckBox) v;
                    ServerUtils.getServerConfig().is_option_face = cb.isChecked();
                    if (ServerUtils.getServerConfig().is_option_face)
                        cb.setText("ON");
                    else
                        cb.setText("OFF");
                });
            }
        }
    }



    /**
     * Copies the local HTTP URL from the configuration into its label, skipping a missing view.
     * The port watcher calls it after setLocal, so the label shows the rebuilt value.
     */
    private void setText_Http_Local()
    {
        if (m_tv_local_http != null)
            m_tv_local_http.setText(ServerUtils.getServerConfig().local_http);
    }



    /**
     * Also called from rxHandleMessage, after a public IP result arrives.
     */
    private void setText_Http_Public()
    {
        if (m_tv_public_http != null)
            m_tv_public_http.setText(ServerUtils.getServerConfig().public_http);
    }



    /**
     * Called after RTSP port or channel edits, once setLocal has rebuilt the value.
     */
    private void setText_Rtsp_Local()
    {
        if (m_tv_local_rtsp != null)
            m_tv_local_rtsp.setText(ServerUtils.getServerConfig().local_rtsp);
    }



    /**
     * Called after RTSP edits and from rxHandleMessage.
     */
    private void setText_Rtsp_Public()
    {
        if (m_tv_public_rtsp != null)
            m_tv_public_rtsp.setText(ServerUtils.getServerConfig().public_rtsp);
    }



    /**
     * Shares the URL text unchanged through Utils.AppShareText.
     */
    private void shareSNS(String url)
    {
        Utils.AppShareText(url);
    }



    /**
     * Wraps an RTSP URL U into one text: U, a blank line, then the hint "ex) MULTI PLAYER > URL(U)
     * => PLAY", or its Korean form when the app language is Korean. That text is then shared.
     */
    private void shareSNS_r(String url)
    {
        String message;
        // The language check picks both the hint wording and the formatting locale.
        if (Utils.getLanguageKo())
            message = String.format(Locale.KOREA, "%s \n\n ex) 다중 재생하기 > URL(%s) => PLAY", url, url);
        else
            message = String.format(Locale.ENGLISH, "%s \n\n ex) MULTI PLAYER > URL(%s) => PLAY", url, url);
        Utils.AppShareText(message);
    }



    /**
     * Handles messages delivered to this dialog. what == 1 refreshes both public URL labels and
     * confirms the public IP. Any other value only shows a short hint to check the public IP and
     * leaves the labels unchanged.
     */
    @Override
    public void rxHandleMessage(Message msg)
    {
        if (msg.what == 1)
        {
            setText_Http_Public();
            setText_Rtsp_Public();
            if (Utils.getLanguageKo())
                Utils.ShowToast("외부 IP 확인되었습니다.", Toast.LENGTH_SHORT);
            else
                Utils.ShowToast("The public IP has been verified.", Toast.LENGTH_SHORT);

        }
        else {
            Utils.ShowToast("Check public IP.", Toast.LENGTH_SHORT);
        }
    }


    /**
     * Probes TCP reachability of a host and port off the UI thread. execute shows a cancelable
     * progress dialog and starts the thread. run attempts the connection and passes a text result
     * to callResult, and onResult shows that text in an alert. onCancel aborts a pending connect
     * by closing the socket.
     */
    public static class AsyncTaskConnectServer extends ParentThread implements Runnable, DialogInterface.OnCancelListener
    {
        /**
         * Volatile because the worker thread creates and clears it while onCancel, on the UI
         * thread, reads it in order to close it.
         */
        private volatile Socket m_socket;
        /**
         * Timeout in milliseconds, 20 seconds. It is used both for the task timer and for
         * Socket.connect.
         */
        private final int m_nTimeOut = 20000;



        /**
         * Expects two arguments: the host, then the port as a decimal string. The progress dialog
         * gets this task as its cancel listener, so cancelling the dialog reaches onCancel.
         */
        @Override
        public void execute(String... args) {
            // The arguments go to super.execute, and run reads them back as m_args[0] and
            // m_args[1].
            super.execute(args);
            String msg;
            if (Utils.getLanguageKo())
                msg = "[외부 IP, PORT]에서 서버로의 접속을 시도중입니다.";
            else
                msg = "Attempting to connect to server from [PUBLIC IP, PORT].";
            // The timer is created before the thread starts, because run begins by calling
            // startTimer_wait.
            createTimer(m_nTimeOut);
            showDialog(this, msg);
            start();
        }

        @Override
        public void run() {
            // The host is used as given, either a name or an address literal.
            String host = m_args[0];
            // Whatever Utils.parseInt returns goes to InetSocketAddress, which throws
            // IllegalArgumentException for a value outside 0 to 65535. That exception lands in the
            // catch below.
            int port = Utils.parseInt(m_args[1]);
            String msg;
            try {
                startTimer_wait();
                // Created unconnected first, so that onCancel can reach it through m_socket while
                // connect is blocked.
                m_socket = new Socket();
                // A cancel that came before the socket existed closes it here, so connect fails
                // at once instead of waiting out the timeout.
                if (isCancelled())
                    m_socket.close();
                // Name lookup happens here, on the worker thread. An unknown host leaves the
                // address unresolved, and connect then throws UnknownHostException, which is
                // caught below.
                InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                // Blocks for up to m_nTimeOut. It returns only when the TCP handshake succeeds,
                // which produces the "OK" message.
                m_socket.connect(socketAddress, m_nTimeOut);
                msg = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s", host, port, "OK");
            } catch (Exception e) {
                // The cancel flag decides the wording. A cancel closes the socket, so connect
                // throws and the message says the user cancelled. Any other failure, such as a
                // timeout or a refused connection, gets the port-forwarding hint together with the
                // exception text.
                if (isCancelled())
                    msg = String.format("Cancelled by user.\n%s", e.toString());
                else {
                    // The hint text follows the app language; the IP and port lines stay the same
                    // in both languages.
                    if (Utils.getLanguageKo())
                        msg = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s\nERROR MESSAGE=>%s", host, port, "공유기 포트포워드 설정이 필요합니다.", e.toString());
                    else
                        msg = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s\nERROR MESSAGE=>%s", host, port, "Router port forward setting is required.", e.toString());
                }
            } finally {
                // Whether the attempt succeeded, failed or was cancelled, a still-open socket is
                // closed here and the field is cleared. A close error is ignored because the
                // result message is already set.
                try {
                    if (m_socket != null) {
                        if (!m_socket.isClosed())
                            m_socket.close();
                        m_socket = null;
                    }
                } catch (IOException ignored) {
                }
            }
            // The result is delivered after this cleanup, so the socket is already closed when the
            // alert appears.
            callResult(msg);
        }

        /**
         * Shows the message prepared in run, read from m_result_string after super.onResult has
         * processed the result.
         */
        @Override
        public void onResult(boolean result, Object o) {
            super.onResult(result, o);
            String msg = m_result_string;
            Utils.ShowAlertOk(msg);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // The flag is set before the socket is closed, so run's catch sees it and reports a
            // cancel rather than a network failure.
            setCancelled(true);
            // Read once: run()'s finally block may clear the field meanwhile.
            Socket socket = m_socket;
            // Closing a socket from another thread makes a blocked connect throw at once instead
            // of running to its timeout. If the socket is already null, run has finished, or has
            // not yet created it and will close it itself after seeing the flag.
            if (socket != null) {
                try {
                    if (!socket.isClosed())
                        socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
