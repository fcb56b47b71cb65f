/*
 * Provides the chat input bar: a text field, a send button, a toggle that reads chat text aloud
 * through TextToSpeech, and a mic button that fills the field by speech recognition. Button taps
 * go through onClick, which submits text to an InputListener, flips the speech-output flag, or
 * checks the microphone permission before starting a recognition session. onTextChanged keeps the
 * send button enabled only while there is text, and restarts a timer that clears a typing flag.
 * The m_isTalk flag gates every speakTts call, and m_isStartListen blocks a new session until a
 * result, an error or a recognizer teardown. The host must call onPause and onDestroy to stop
 * speech and release both engines.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Acts as its own listener for clicks, text changes, focus changes and TTS init, so every callback
 * lands in methods of this view. Hosts connect to it through setInputListener and pass lifecycle
 * events in through onPause and onDestroy.
 */
public class InputMessage extends RelativeLayout implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, TextToSpeech.OnInitListener {
    public interface InputListener {
        /**
         * Receives the current text when send is tapped. Returning true clears the field;
         * returning false keeps the text so the user can edit it.
         */
        boolean onSubmit(CharSequence input);
    }

    /**
     * Null until setInputListener is called; while it is null, tapping send leaves the text in
     * place.
     */
    private InputListener m_inputListener;

    private EditText m_messageInput;
    private ImageButton m_messageSendButton;
    private ImageButton m_attachmentButton;
    private ImageButton m_messageMicButton;
    private Space m_attachmentButtonSpace;
    private Space m_sendButtonSpace;

    /**
     * Set on each non-empty text change and cleared by m_typingTimerRunnable; within this view it
     * is only written, never read to make a decision.
     */
    private boolean m_isTyping;
    /**
     * Idle delay before the typing flag clears, read from delayTypingStatus with a 1500 ms
     * default. Only the attribute constructors set it, so the one-argument constructor leaves it
     * at 0.
     */
    private int m_delayTypingStatusMillis;
    /**
     * Rescheduled on every keystroke, so it fires only after a full quiet period. For example,
     * edits at 0 ms and 1000 ms with the 1500 ms default clear the flag at 2500 ms.
     */
    private final Runnable m_typingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (m_isTyping) {
                m_isTyping = false;
            }
        }
    };

    private TextToSpeech m_textToSpeech;            // 텍스트를 음성으로 변환
    private boolean m_isTalk;                       // Tts 가 실행되었는지 확인

    private SpeechRecognizer m_speechRecognizer;    // 음성을 텍스트로 변환
    private boolean m_isStartListen;                // 음성 변환 중인지 확인

    /**
     * An instance created in code skips attribute styling, so the send tint, button sizes, spacers
     * and default padding come only from the inflated layout.
     */
    public InputMessage(Context context) {
        super(context);
        init(context);
    }

    public InputMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InputMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates the layout into this view and wires the widgets. It must run before attribute
     * styling, because init(Context, AttributeSet) uses the fields it assigns.
     */
    private void init(Context context) {
        // View inflate
        View view = inflate(context, R.layout.server_chat_message_input, this);
        if (view == null) {
            return;
        }

        // View initialize
        {
            m_messageInput = view.findViewById(R.id.messageInput);
            m_messageSendButton = view.findViewById(R.id.messageSendButton);
            m_attachmentButton = view.findViewById(R.id.attachmentButton);
            m_sendButtonSpace = view.findViewById(R.id.sendButtonSpace);
            m_attachmentButtonSpace = view.findViewById(R.id.attachmentButtonSpace);
            m_messageMicButton = view.findViewById(R.id.messageMicButton);
            // Hides the mic when the device has no speech recognition service, so
            // checkPermission_mic is reached only where recognition exists.
            if (SpeechRecognizer.isRecognitionAvailable(context)) {
                m_messageMicButton.setVisibility(VISIBLE);
            } else {
                m_messageMicButton.setVisibility(GONE);
            }

            m_messageSendButton.setOnClickListener(this);
            m_attachmentButton.setOnClickListener(this);
            m_messageMicButton.setOnClickListener(this);
            // Registered before the blank setText below, so that call passes through onTextChanged
            // with length 0 and the send button starts disabled.
            m_messageInput.addTextChangedListener(this);
            m_messageInput.setText("");
            m_messageInput.setOnFocusChangeListener(this);

            // text to speech 생성자.
            m_textToSpeech = new TextToSpeech(context, this);
        }
    }

    /**
     * Applies XML attributes on top of the base setup. The TypedArray is recycled in finally, and
     * any exception silently skips the settings that follow it in the block.
     */
    private void init(Context context, AttributeSet attrs) {
        init(context);

        TypedArray typedArray = null;
        try {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.InputMessage);
            m_messageInput.setMaxLines(typedArray.getInt(R.styleable.InputMessage_inputMaxLines, 3));
            m_messageInput.setHint(typedArray.getString(R.styleable.InputMessage_inputHint));
            m_messageInput.setText(typedArray.getString(R.styleable.InputMessage_inputText));
            m_messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimensionPixelSize(R.styleable.InputMessage_inputTextSize, Utils.getDpToPixel(16)));
            m_messageInput.setTextColor(typedArray.getColor(R.styleable.InputMessage_inputTextColor, Color.parseColor("#191a1b")));
            m_messageInput.setHintTextColor(typedArray.getColor(R.styleable.InputMessage_inputHintColor, Color.parseColor("#8b8b8b")));
            // When inputBackground is not set, getDrawable yields null, so the field ends up with
            // no background.
            m_messageInput.setBackground(typedArray.getDrawable(R.styleable.InputMessage_inputBackground));

            // 첨부파일 -> 'TTS 음성 활성화' 버튼으로 활용.
            {
                // The attachment slot is reused as the speech-output toggle. Its visibility is
                // left to onInit, which reveals it only when the default locale's voice is
                // available.
                m_attachmentButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vector_chat_talk));
                m_attachmentButton.getLayoutParams().width = typedArray.getDimensionPixelSize(R.styleable.InputMessage_attachmentButtonWidth, Utils.getDpToPixel(45));
                m_attachmentButton.getLayoutParams().height = typedArray.getDimensionPixelSize(R.styleable.InputMessage_attachmentButtonHeight, Utils.getDpToPixel(45));
                m_attachmentButton.setBackgroundResource(R.drawable.button_ripple_circle);
                // Both spacers follow the same showAttachmentButton flag, which defaults to false,
                // so they appear or collapse together.
                m_attachmentButtonSpace.setVisibility(typedArray.getBoolean(R.styleable.InputMessage_showAttachmentButton, false) ? View.VISIBLE : View.GONE);
                m_attachmentButtonSpace.getLayoutParams().width = typedArray.getDimensionPixelSize(R.styleable.InputMessage_attachmentButtonMargin, Utils.getDpToPixel(16));
                m_sendButtonSpace.setVisibility(typedArray.getBoolean(R.styleable.InputMessage_showAttachmentButton, false) ? View.VISIBLE : View.GONE);
                m_sendButtonSpace.getLayoutParams().width = typedArray.getDimensionPixelSize(R.styleable.InputMessage_inputButtonMargin, Utils.getDpToPixel(16));
            }

            // 음성 -> 텍스트 버튼.
            {
                m_messageMicButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vector_chat_mic_play));
                m_messageMicButton.getLayoutParams().width = typedArray.getDimensionPixelSize(R.styleable.InputMessage_attachmentButtonWidth, Utils.getDpToPixel(45));
                m_messageMicButton.getLayoutParams().height = typedArray.getDimensionPixelSize(R.styleable.InputMessage_attachmentButtonHeight, Utils.getDpToPixel(45));
                m_messageMicButton.setBackgroundResource(R.drawable.button_ripple_circle);
            }

            // 전송 버튼
            {
                m_messageSendButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vector_chat_send));
                m_messageSendButton.getLayoutParams().width = typedArray.getDimensionPixelSize(R.styleable.InputMessage_attachmentButtonWidth, Utils.getDpToPixel(45));
                m_messageSendButton.getLayoutParams().height = typedArray.getDimensionPixelSize(R.styleable.InputMessage_attachmentButtonHeight, Utils.getDpToPixel(45));
                m_messageSendButton.setBackgroundResource(R.drawable.button_ripple_circle);
                // The first matching state set wins, so enabled and not pressed, enabled and
                // pressed, and disabled each get their own color. The disabled gray shows while
                // the field is empty.
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                                new int[]{-android.R.attr.state_enabled},
                        },
                        new int[]{
                                typedArray.getColor(R.styleable.InputMessage_inputButtonDefaultIconColor, Color.parseColor("#38be55")),
                                typedArray.getColor(R.styleable.InputMessage_inputButtonDefaultIconPressedColor, Color.parseColor("#38be55")),
                                typedArray.getColor(R.styleable.InputMessage_inputButtonDefaultIconDisabledColor, Color.parseColor("#808080"))
                        }
                );
                m_messageSendButton.setImageTintList(colorStateList);
            }

            // 타이핑 딜레이 작성 시간.
            m_delayTypingStatusMillis = typedArray.getInt(R.styleable.InputMessage_delayTypingStatus, 1500);

            // set default padding -> 16:3:16:3
            if ((getPaddingLeft() == 0 && getPaddingRight() == 0) && (getPaddingTop() == 0 && getPaddingBottom() == 0)) {
                // Applies only when all four paddings are zero; a single nonzero side keeps the
                // caller's padding unchanged.
                setPadding(Utils.getDpToPixel(16), Utils.getDpToPixel(3), Utils.getDpToPixel(16), Utils.getDpToPixel(3));
            }
        } catch (Exception ignored) {
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    public void setInputListener(InputListener listener) {
        m_inputListener = listener;
    }

    //region TextToSpeech

    // TextToSpeech 초기화 결과.
    @Override
    public void onInit(int status) {
        // Runs asynchronously after the TextToSpeech constructor. Only LANG_COUNTRY_AVAILABLE for
        // the default locale reveals the toggle, so a language match without a country match, or
        // -1 once the engine is gone, leaves the button as the layout set it.
        if (status == TextToSpeech.SUCCESS) {
            try {
                int result = (m_textToSpeech != null) ? m_textToSpeech.isLanguageAvailable(Locale.getDefault()) : -1;
                if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    if (m_attachmentButton != null) {
                        m_attachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Queues msg behind any speech already in progress. Does nothing while the toggle is off or
     * after onDestroy has cleared the engine.
     */
    public void speakTtsAdd(String msg) {
        if (!m_isTalk) {
            return;
        }

        try {
            if (m_textToSpeech != null) {
                m_textToSpeech.speak(msg, TextToSpeech.QUEUE_ADD, null, "mychat_tts");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Drops the queued speech and speaks msg at once, so passing an empty msg works as a way to
     * clear the queue.
     */
    public void speakTtsFlush(String msg) {
        if (!m_isTalk) {
            return;
        }

        try {
            if (m_textToSpeech != null) {
                m_textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "mychat_tts");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The flush runs only when the toggle is on, while the stop that follows runs in either state.
     */
    public void stopTalk() {
        speakTtsFlush("");
        stopTextToSpeech();
    }

    //endregion

    //region View.OnClickListener

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        if (viewID == R.id.messageSendButton) {
            // 전송 버튼
            if (m_messageInput != null && m_inputListener != null && m_inputListener.onSubmit(m_messageInput.getText())) {
                m_messageInput.setText("");
            }
            // Swapping the pending delayed run for an immediate post ends the typing state right
            // after a send instead of waiting out the delay.
            removeCallbacks(m_typingTimerRunnable);
            post(m_typingTimerRunnable);
        } else if (viewID == R.id.attachmentButton) {
            // 첨부파일 -> 톡 버튼.
            if (m_attachmentButton != null) {
                // Flipped before the tint and the messages, so every branch below reads the new
                // state.
                m_isTalk = !m_isTalk;

                // 아이콘 색상.
                {
                    if (m_isTalk) {
                        m_attachmentButton.setImageTintList(ColorStateList.valueOf(0xff38be55));
                    } else {
                        m_attachmentButton.setImageTintList(ColorStateList.valueOf(0xff808080));
                    }
                }

                if (m_isTalk) {
                    try {
                        String contents = getContext().getString(R.string.str_chat_tts_on);
                        boolean isMuted = false;

                        // 오디오 상태 체크.
                        {
                            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager != null) {
                                // A media stream volume below 1, that is 0, counts as muted and
                                // adds a warning in Korean or English to the on message.
                                isMuted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 1;
                            }

                            if (isMuted) {
                                if (Utils.getLanguageKo()) {
                                    contents = String.format("%s\n미디어 볼륨이 무음 상태입니다. 볼륨을 조절해 주세요.", contents);
                                } else {
                                    contents = String.format("%s\nMedia volume is muted. Please adjust the volume.", contents);
                                }
                            }
                        }

                        Utils.ShowSnackbar(contents, Toast.LENGTH_LONG);
                    } catch (Exception ignore) {
                        // If reading the string or the volume throws, the short plain on message
                        // is shown instead.
                        Utils.ShowSnackbar(R.string.str_chat_tts_on, Toast.LENGTH_SHORT);
                    }
                } else {
                    // Turning the toggle off silences anything already queued and stops playback,
                    // so no further messages are read aloud.
                    speakTtsFlush("");
                    stopTextToSpeech();
                    Utils.ShowSnackbar(R.string.str_chat_tts_off, Toast.LENGTH_SHORT);
                }
            }
        } else if (viewID == R.id.messageMicButton) {
            // 음성 -> 텍스트 버튼.
            checkPermission_mic();
        }
    }

    //endregion

    //region TextWatcher

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        int length = charSequence.length();
        // Send is enabled exactly when the field has text, including after onResults fills it;
        // clearing the field after a send disables it again.
        m_messageSendButton.setEnabled(length > 0);
        // Emptying the field does not reschedule the timer, so the flag is left to any run that is
        // already pending.
        if (length > 0) {
            if (!m_isTyping) {
                m_isTyping = true;
            }
            removeCallbacks(m_typingTimerRunnable);
            postDelayed(m_typingTimerRunnable, m_delayTypingStatusMillis);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    //endregion

    //region View.OnFocusChangeListener

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    //endregion

    //region onPause, onDestroy

    public void onPause() {
        // Pausing stops speech but keeps the engine and the toggle state. It also ends any
        // recognition session, which returns the mic icon to play.
        stopTextToSpeech();
        destroySpeechRecognizer();
    }

    /**
     * Shuts the engine down and nulls it. Nothing here recreates it, so speech stays silent for
     * the rest of this view's life.
     */
    public void onDestroy() {
        if (m_textToSpeech != null) {
            m_textToSpeech.shutdown();
            m_textToSpeech = null;
        }
        destroySpeechRecognizer();
    }

    private void stopTextToSpeech() {
        if (m_textToSpeech != null) {
            m_textToSpeech.stop();
        }
    }

    private void destroySpeechRecognizer() {
        try {
            if (m_speechRecognizer != null) {
                m_speechRecognizer.destroy();
                m_speechRecognizer = null;
                // A destroyed recognizer sends no result or error, so its session ends here.
                stopListeningIcon();
            }
        } catch (Exception ignored) {
        }
    }

    //endregion

    //region Permission_microphone

    private void checkPermission_mic() {
        // Looks up the foreground activity and casts it to MyChatActivity, so this path expects
        // the chat screen to be current; with no activity the tap does nothing.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }

        MyChatActivity chatActivity = (MyChatActivity) activity;
        {
            if (chatActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale is due, the dialog sends the user to this app's
                // settings page instead of asking again; otherwise the activity's permission
                // launcher asks.
                if (chatActivity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    String contents;
                    if (Utils.getLanguageKo()) {
                        contents = "권한(마이크)이 거부되었습니다.\n음성을 문자로 변환하려면 마이크에 액세스할 수 있어야 합니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.";
                    } else {
                        contents = "Permission(Microphone) is denied.\nYou must have access to your microphone to convert your voice to text.\nIf you want to use it, you need to manually grant the permission in the settings.";
                    }

                    // 권한 요청.
                    AlertDialog.Builder builder = new AlertDialog.Builder(chatActivity);
                    builder.setTitle(R.string.str_popup_title);
                    builder.setMessage(contents);
                    builder.setNeutralButton(R.string.str_setting_popup, (dialogInterface, i) -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.fromParts("package", chatActivity.getPackageName(), null));
                            // These flags open settings as a separate task and keep it out of the
                            // history and the recent list.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            chatActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                        }
                    });
                    builder.setNegativeButton(R.string.str_popup_cancel, (dialogInterface, i) -> {
                    });
                    builder.show();
                } else {
                    // Launches the permission prompt registered on the chat activity; this method
                    // itself does not start listening on this path.
                    chatActivity.requestPermissionLauncherRecordAudio.launch(Manifest.permission.RECORD_AUDIO);
                }
            } else {
                // 음성 -> 텍스트 실행.
                startListening();
            }
        }
    }

    //endregion

    //region SpeechRecognizer

    // SpeechRecognizer 생성자.
    private void resetSpeechRecognizer(Context context) {
        // Each session gets a fresh recognizer. Destroying the old one first also resets the mic
        // icon and the listening flag.
        destroySpeechRecognizer();

        try {
            if (SpeechRecognizer.isRecognitionAvailable(context)) {
                m_speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
                if (m_speechRecognizer != null) {
                    m_speechRecognizer.setRecognitionListener(mRecognitionListener);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void startListening() {
        // Ignores taps while a session is running. The flag is cleared in onResults or onError,
        // or when the recognizer is destroyed.
        if (m_isStartListen) {
            return;
        }

        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Uses the free-form model with the default locale's language tag, for example "ko-KR"
            // on a device set to Korean in Korea.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());

            resetSpeechRecognizer(getContext());
            // The icon and the flag switch to listening only once a recognizer exists; if creation
            // failed, the tap has no visible effect.
            if (m_speechRecognizer != null) {
                m_speechRecognizer.startListening(intent);
                startListeningIcon();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The flag and the icon change together, so the busy guard in startListening and the stop icon
     * stay in step.
     */
    private void startListeningIcon() {
        m_isStartListen = true;
        if (m_messageMicButton != null) {
            m_messageMicButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vector_chat_mic_stop));
        }
    }

    private void stopListeningIcon() {
        m_isStartListen = false;
        if (m_messageMicButton != null) {
            m_messageMicButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vector_chat_mic_play));
        }
    }

    /**
     * Only onError and onResults act. Each ends a session by resetting the icon and the flag, and
     * the other callbacks do nothing.
     */
    private final RecognitionListener mRecognitionListener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEndOfSpeech() { }

        @Override
        public void onError(int error) {
            stopListeningIcon();        // 버튼 아이콘 변경.

            String errorMessage;
            Context context = getContext();
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    errorMessage = "ERROR_AUDIO";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    errorMessage = "ERROR_CLIENT";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    errorMessage = "ERROR_SPEECH_TIMEOUT";
                    break;
                // A no-match ends quietly: the icon is already reset and no snackbar is shown.
                case SpeechRecognizer.ERROR_NO_MATCH:
                    return;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    errorMessage = "ERROR_RECOGNIZER_BUSY";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    errorMessage = "ERROR_INSUFFICIENT_PERMISSIONS";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    // Only the network error gets a localized message; the others show the
                    // constant's name after a fixed prefix.
                    errorMessage = (context != null) ? context.getString(R.string.str_chat_speechrecognizer_error_network) : "ERROR_NETWORK";
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    errorMessage = "ERROR_NETWORK_TIMEOUT";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    errorMessage = "ERROR_SERVER";
                    break;
                default:
                    errorMessage = "ERROR_UNKNOWN";
                    break;
            }
            Utils.ShowSnackbar(String.format("SpeechRecognizer => %s", errorMessage), Toast.LENGTH_SHORT);
        }

        @Override public void onPartialResults(Bundle results) { }
        @Override public void onEvent(int i, Bundle bundle) { }

        @Override
        public void onResults(Bundle results) {
            stopListeningIcon();        // 버튼 아이콘 변경.

            // RESULTS_RECOGNITION holds the candidate transcripts. The first one replaces anything
            // typed in the field and triggers onTextChanged, but nothing is submitted until send
            // is tapped.
            ArrayList<String> data = (results != null) ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
            if (data != null) {
                String text = data.get(0);
                if (m_messageInput != null) {
                    m_messageInput.setText(text);
                }
            }
        }
    };

    //endregion
}
