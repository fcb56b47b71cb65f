/*
 * Hosts a WebView's fullscreen video and its microphone permission requests for one Activity. When
 * the page enters fullscreen, onShowCustomView wraps the given view in a black holder added to the
 * window's decor view, hides the system bars and keeps the callback. onHideCustomView undoes those
 * steps in turn, and onBackPressed lets the owning screen send the back key there first. A
 * non-null mCustomView marks a fullscreen session in progress. Audio-capture requests from the
 * page are granted after checkRecordAudioPermission has had its chance to prompt for the OS
 * microphone permission.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

@SuppressWarnings({"UnusedReturnValue", "unused", "RedundantSuppression"})
public class FullscreenableChromeClient extends WebChromeClient {
    // Non-null only while fullscreen is shown; it blocks a second show and makes onHideCustomView
    // a no-op otherwise.
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private CustomViewCallback mCustomViewCallback;
    private final Activity mActivity;
    // Orientation requested before fullscreen began, put back by onHideCustomView; this class
    // never calls setRequestedOrientation with any other value.
    private int mOriginalOrientation;
    // Kept apart from mCustomView because onBackPressed reads this flag, which only setFullscreen
    // changes.
    private boolean mIsFullScreen = false;
    // One params instance serves both the holder inside the decor view and the video inside the
    // holder, so each fills its parent.
    private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);


    // The black background shows around video that does not fill the screen.
    private static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }
    }

    public FullscreenableChromeClient(Activity activity) {
        super();
        mActivity = activity;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        try {
            // Only one custom view at a time: a second request is closed at once through its own
            // callback, and the early return also skips the super call.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Saved before anything changes so that onHideCustomView can restore it.
            mOriginalOrientation = mActivity.getRequestedOrientation();
            mFullscreenContainer = new FullscreenHolder(mActivity);
            mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
            // Adding to the decor view puts the holder above the activity's own content, covering
            // the whole window.
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
            mCustomView = view;
            setFullscreen(true);
            mCustomViewCallback = callback;
        } catch (Exception ignored) {


        }
        // Reached after success and after a swallowed exception alike, so the base handler runs in
        // both cases.
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is dropped; this call is handled exactly like the two-argument
        // version.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        // With no active view there is nothing to remove, and mCustomViewCallback may never have
        // been set.
        if (mCustomView == null)
            return;
        try {
            // Bars come back and the holder is removed before the WebView is told through its
            // callback; the orientation is restored last.
            setFullscreen(false);
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            // Clearing this lets the next onShowCustomView go ahead instead of being rejected.
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mActivity.setRequestedOrientation(mOriginalOrientation);
        } catch (Exception ignored) {

        }
    }

    private void setFullscreen(boolean enabled) {
        mIsFullScreen = enabled;
        if (mActivity != null) {
            if (enabled)
                Utils.hideSystemBars(mActivity.getWindow(), WindowInsetsCompat.Type.systemBars());
            else
                Utils.showSystemBars(mActivity.getWindow(), WindowInsetsCompat.Type.systemBars());
        }
    }

    // Returns true when it used the back press to leave fullscreen, so the caller should skip its
    // own back handling; false means nothing was done.
    public boolean onBackPressed() {
        if (mIsFullScreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only RESOURCE_AUDIO_CAPTURE matches a case; other resources fall through the switch and
        // the loop moves on, while the first audio entry ends the method.
        for (String permission : request.getResources()) {
            switch (permission) {
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE: {
                    // The check may show a dialog or ask the system for RECORD_AUDIO; either way
                    // the page is granted audio capture.
                    if (checkRecordAudioPermission()) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
    }

    // Works on AppApplication's current activity, not mActivity. Returns true when there is no
    // current activity or RECORD_AUDIO is already granted; otherwise it shows a rationale dialog
    // or requests the permission and returns false without waiting for the user's answer.
    private boolean checkRecordAudioPermission() {
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            if (parentActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // True after an earlier denial, so the user is sent toward the app settings page
                // instead of being asked again.
                if (parentActivity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    String message = Utils.getLanguageKo() ? "권한(마이크)이 거부되었습니다.\n홈페이지에서 마이크를 사용하시려면, 마이크 접근 권한을 허용해 주세요." : "Permission(Microphone) is denied.\nIf you want to use the microphone on the homepage, Please allow access to the microphone.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                    builder.setTitle(R.string.str_popup_title);
                    builder.setMessage(message);
                    builder.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
                        try {
                            // Opens this app's details page in system settings; the added flags
                            // keep that screen out of the back history and the recents list.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + parentActivity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            parentActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                        }
                    });
                    builder.setNegativeButton(R.string.str_popup_cancel, null);
                    builder.show();
                } else {
                    String[] permission_record_audio = {Manifest.permission.RECORD_AUDIO};
                    // 27 is the request code the activity gets back in its permission-result
                    // callback.
                    ActivityCompat.requestPermissions(parentActivity, permission_record_audio, 27);
                }
                return false;
            }
            return true;
        }
        return true;
    }
}
