/*
 * Shows a web page inside the app as a stack of browser layers, each a SwipeRefreshLayout holding
 * one WebView, stacked in m_frameLayout, where the last child is the visible top layer. onCreate
 * reads the launch extras (a JSON object or a plain url), stores the options in fields and builds
 * the bottom layer with the main url. When a page opens a window,
 * MyFullscreenableChromeClient.onCreateWindow adds a layer through createPopupWebview. Closing the
 * window, pressing back or the on-screen buttons removes the top layer again. MyWebViewClient
 * sends phone, mail, store, stream and app-link urls to other activities instead of loading them.
 * Downloads, file picking and geolocation prompts go through system services and dialogs, and
 * their results come back through launchers, a broadcast receiver and permission callbacks.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.BackPressCloseHandler;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;
import kr.co.tordevex.myphonecctv.utilsmy.UtilsJson;

import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that every layer's SwipeRefreshLayout, which createPopupWebview
 * registers with this activity, calls onRefresh when the user pulls down; dispatchTouchEvent
 * decides whether that pull is allowed at all.
 */
public class HomepageDialog extends ParentActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Pending file-chooser callback from a page. At most one is held: onShowFileChooser answers an
     * older one with null before storing a new one, and both result paths clear it after answering
     * so each callback gets exactly one answer.
     */
    private ValueCallback<Uri[]> m_uploadMessage = null;
    /**
     * Container for the layer stack. Every child is cast to SwipeRefreshLayout, and the top layer
     * is always taken as getChildAt(getChildCount()-1), so only layers may be added here.
     */
    private FrameLayout         m_frameLayout = null;
    /**
     * One progress bar shared by all layers: the chrome client sets its value and the web client
     * shows it on page start and hides it on page finish, whichever layer is loading.
     */
    private ProgressBar         m_progressBar = null;
    /**
     * Home url, taken from the "pu" key or from the raw "url" extra. The back button and
     * removeChildWebview load it again, and the external-open button passes it on.
     */
    private String m_sz_main_url = "";
    /**
     * Url fragment from the "pc" key. It is only used when longer than 2 characters: any url
     * containing it is passed to startHomepageMedia. The exact value "super" makes other urls skip
     * the scheme handling and load normally.
     */
    private String m_sz_compare = "";
    /**
     * User-agent option from the "pa" key: "pc" selects a fixed user-agent string, any other
     * non-empty value is base64-decoded and used when the result is non-empty.
     */
    private String m_sz_agent = "";
    /**
     * From the "pr" key. When true, removeChildWebview reloads the home url in the top layer
     * instead of closing a popup.
     */
    private boolean m_is_refresh = false;
    /**
     * From the "np" key. When true, createPopupWebview stops scripts from opening windows
     * automatically.
     */
    private boolean m_is_no_popup = false;
    /**
     * Decides whether the external-open button is shown, in onCreate and again on each orientation
     * change.
     */
    private boolean m_is_www = true;
    /**
     * From the "download" extra. When true, downloads are saved through DownloadManager; when
     * false, the download url is handed to another app with ACTION_VIEW.
     */
    private boolean m_is_image_download = false;

    /**
     * From the "vp" key. When greater than zero, onPageFinished adds a viewport meta tag to every
     * page that finishes loading.
     */
    private int m_is_scale = 0;
    /**
     * From the "is" key, kept only when positive. A positive value is passed to setInitialScale,
     * turns off the wide viewport and puts the value into the injected meta tag.
     */
    private int m_initial_scale = 0;
    /**
     * From the "cm" key, used only when positive, otherwise LOAD_DEFAULT. For example "cm": 2
     * gives LOAD_NO_CACHE, while 0 or a missing key gives LOAD_DEFAULT.
     */
    private int m_cache_mode = WebSettings.LOAD_DEFAULT;
    /**
     * Handles back presses when no page history and no popup remain, set up in onCreate with the
     * homepage back-button text.
     */
    private BackPressCloseHandler m_backPressCloseHandler = null;

    /**
     * Chrome client given to every layer's WebView. It reaches the activity only through a weak
     * reference, so a WebView that outlives the activity does not keep it alive; each callback
     * does nothing to the activity once get() returns null.
     */
    protected static class MyFullscreenableChromeClient extends FullscreenableChromeClient
    {
        /**
         * Separate from the reference the base class may keep; every override below reads this
         * one.
         */
        protected WeakReference<HomepageDialog> m_activityRef;

        public MyFullscreenableChromeClient(HomepageDialog activity)
        {
            super(activity);
            m_activityRef = new WeakReference<>(activity);
        }

        /**
         * Returning true tells WebView that a window is being made. createPopupWebview hands the
         * new WebView back through resultMsg and pushes it as the new top layer.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            HomepageDialog activity = m_activityRef.get();
            if(activity != null)
                activity.createPopupWebview(view, resultMsg, "");
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            HomepageDialog activity = m_activityRef.get();
            if(activity != null && activity.m_progressBar != null)
                activity.m_progressBar.setProgress(newProgress);
        }

        /**
         * Returns true so WebView waits for the result. The dialog can't be cancelled, so the OK
         * button, which calls confirm, is the only way to release the waiting script.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            HomepageDialog activity = m_activityRef.get();
            if(activity != null)
            {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.str_popup_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .show();
            }
            return true;
        }

        /**
         * Yes calls confirm, which the script sees as true; No calls cancel, which it sees as
         * false. The dialog can't be dismissed any other way, so the script always gets an answer.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            HomepageDialog activity = m_activityRef.get();
            if(activity != null)
            {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.str_popup_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.str_popup_yes,
                                (dialog, which) -> result.confirm())
                        .setNegativeButton(R.string.str_popup_no,
                                (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .show();
            }
            return true;
        }

        // 창이 닫혀야 할 때 호출
        @Override
        public void onCloseWindow(WebView view)
        {
            // A null view can't be matched to any layer, so nothing is removed.
            if(view == null)
                return;

            HomepageDialog activity = m_activityRef.get();
            if(activity != null)
            {
                // The closing view is taken to live in the top layer: the last SwipeRefreshLayout
                // is stripped of the view, the WebView is destroyed and the layer is dropped. For
                // example, with 3 layers count becomes 2 and getChildAt(2) is removed, leaving the
                // page below it visible.
                FrameLayout frameLayout = activity.m_frameLayout;
                if(frameLayout != null)
                {
                    int count = frameLayout.getChildCount();
                    if(count > 0)
                    {
                        count -= 1;
                        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)frameLayout.getChildAt(count);
                        if(swipeRefreshLayout != null)
                        {
                            // The view is detached before removeWebView destroys it, and the
                            // emptied layer is removed last.
                            swipeRefreshLayout.removeView(view);
                            activity.removeWebView(view);
                            frameLayout.removeView(swipeRefreshLayout);
                        }
                    }
                }
            }
        }

        /**
         * When the app lacks fine location, the page can't get a position, so the user is sent to
         * the app's settings screen or the request is denied. When it has it, the origin is
         * allowed for this request only (retain is false, so the next request asks again) and GPS
         * is checked.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            HomepageDialog activity = m_activityRef.get();
            if(activity == null)
                return;

            if(activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Message text is picked by Utils.getLanguageKo: the Korean text when it returns
                // true, otherwise English.
                String sz_message = "Gps permission is requested from the website.\nIf you want to use it, you need to manually grant the permission in the settings.";
                if(Utils.getLanguageKo())
                    sz_message = "홈페이지에서 위치 권한을 요청하고 있습니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.";

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.str_popup_title);
                builder.setMessage(sz_message);
                builder.setNeutralButton(R.string.str_setting_popup, (dialog, which) ->
                {
                    try
                    {
                        final Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settings.addCategory(Intent.CATEGORY_DEFAULT);
                        // The "package:" uri opens this app's own details screen, where its
                        // permissions can be changed.
                        settings.setData(Uri.parse("package:"+activity.getPackageName()));
                        // These flags open the settings screen as its own task that is kept out of
                        // history and recents, so returning from it lands back on this screen.
                        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        settings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        settings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(settings);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                    }
                });
                // Cancel answers the page with a denial without remembering it.
                builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> callback.invoke(origin, false, false));
                builder.show();
            }
            else
            {
                callback.invoke(origin, true, false);
                // Runs only after the permission check passed; a granted permission is of no use
                // while the GPS provider is off.
                checkGps(activity);
            }
        }

        /**
         * Shows a prompt only when a LocationManager is available and the GPS provider is
         * disabled; it never answers the page, which checkGps's caller has already done.
         */
        private void checkGps(HomepageDialog activity)
        {
            LocationManager locationManager = (LocationManager)activity.getSystemService(LOCATION_SERVICE);
            if(locationManager != null)
            {
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.str_popup_title);

                    if(Utils.getLanguageKo())
                        builder.setMessage("GPS 설정이 꺼져있습니다.\n설정 화면으로 이동 하시겠습니까?");
                    else
                        builder.setMessage("GPS setting is turned off.\nWould you like to go to the setting screen?");

                    builder.setNeutralButton(R.string.str_setting_popup, (dialog, which) ->
                    {
                        try
                        { // 위치 설정 화면 이동
                            // Opens the system location settings so the user can turn GPS on. If
                            // no activity handles it, the exception message is shown instead.
                            final Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            settings.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(settings);
                        }
                        catch(ActivityNotFoundException e)
                        {
                            Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                        }
                    });
                    // The empty handler only closes the dialog; the page keeps the permission it
                    // already got.
                    builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> {});
                    builder.show();
                }
            }
        }

        // 파일선택
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
        {
            // Returning true means the app owns this request and will answer filePathCallback,
            // either in startActivityResultFileChooser or in onActivityResult.
            HomepageDialog activity = m_activityRef.get();
            if(activity != null)
            {
                // An older request still waiting is answered with null first, so it is finished
                // before it is replaced.
                if(activity.m_uploadMessage != null)
                {
                    activity.m_uploadMessage.onReceiveValue(null);
                    activity.m_uploadMessage = null;
                }
                activity.m_uploadMessage = filePathCallback;

                // Asks for any openable content of any type and allows picking more than one item;
                // the result parser handles both one uri and ClipData.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                // An empty array means the chooser lists only apps that handle the GET_CONTENT
                // intent, with no extra entries.
                Intent[] intentArray = new Intent[0];
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                activity.startActivityResultFileChooser.launch(chooserIntent);
            }
            return true;
        }
    }

    /**
     * Web view client for every layer. It decides which urls leave the app, handles load errors
     * and injects the viewport tag. Like the chrome client, it holds the activity only weakly.
     */
    protected static class MyWebViewClient extends WebViewClient
    {
        protected WeakReference<HomepageDialog> m_activityRef;

        public MyWebViewClient(HomepageDialog activity)
        {
            m_activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Checks run in a fixed order: the fragment match on m_sz_compare, then the "super"
            // exit, then the scheme table. Anything not claimed, and any exception, falls to the
            // default handling at the end, which loads the url in this WebView.
            String sz_url = request.getUrl().toString();

            HomepageDialog activity = m_activityRef.get();
            if(activity != null)
            {
                // Fragments of 2 characters or fewer are ignored. For example "ab" turns the check
                // off, while "live" sends any url containing "live" to startHomepageMedia.
                if(!TextUtils.isEmpty(activity.m_sz_compare) && activity.m_sz_compare.length() > 2)
                {
                    if(sz_url.contains(activity.m_sz_compare))
                    {
                        activity.startHomepageMedia(sz_url);
                        return true;
                    }

                    if(activity.m_sz_compare.equals("super"))
                        return super.shouldOverrideUrlLoading(view, request);
                }

                // Starting an external activity can throw, for example when no app handles the
                // scheme. The catch then lets the url fall through to the default handling.
                try
                { // 전화,메일,문자 등
                    if(sz_url.startsWith("sms:"))
                    {
                        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(sz_url)));
                        return true;
                    }
                    else if(sz_url.startsWith("tel:"))
                    {
                        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(sz_url)));
                        return true;
                    }
                    else if(sz_url.startsWith("mailto:"))
                    {
                        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(sz_url)));
                        return true;
                    }
                    else if(sz_url.startsWith("intent:"))
                    {
                        try
                        {
                            // After parsing, component and selector are cleared and BROWSABLE is
                            // added, so the package, action and data in the link pick the target.
                            // The launch-intent lookup serves only as an is-installed test.
                            Intent intent = Intent.parseUri(sz_url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            Intent getIntent = activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage());
                            if(getIntent != null)
                            {
                                activity.startActivity(intent);
                            }
                            else
                            { // 설치된 패키지 없음 => 스토어로 이동
                                // No launchable package: the store page for the package named in
                                // the link is opened instead.
                                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                                marketLaunch.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                                activity.startActivity(marketLaunch);
                            }
                            return true;
                        }
                        catch(Exception e)
                        {
                            // Reached when parsing or starting the intent failed. A few app-link
                            // schemes are tried directly, and a url that matches none of them
                            // falls through to the default handling.
                            try
                            {
                                // For these two prefixes the leading "intent:" is dropped so that
                                // the plain-scheme checks below can match the rest of the url.
                                if(sz_url.startsWith("intent:storylink:") || sz_url.startsWith("intent:kakaolink:"))
                                    sz_url = sz_url.replaceFirst("intent:", "");

                                // Each of the next four checks opens the url directly when its
                                // fixed package is installed and that package's store page
                                // otherwise, and returns true in both cases.
                                if(sz_url.startsWith("line:"))
                                {
                                    if(activity.isPackageInstalled(activity.getApplicationContext(), "jp.naver.line.android"))
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sz_url)));
                                    else
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                                    return true;
                                }
                                if(sz_url.startsWith("kakaolink:"))
                                {
                                    if(activity.isPackageInstalled(activity.getApplicationContext(), "com.kakao.talk"))
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sz_url)));
                                    else
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
                                    return true;
                                }
                                if(sz_url.startsWith("bandapp:"))
                                {
                                    if(activity.isPackageInstalled(activity.getApplicationContext(), "com.nhn.android.band"))
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sz_url)));
                                    else
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.band")));
                                    return true;
                                }
                                if(sz_url.startsWith("storylink:"))
                                {
                                    if(activity.isPackageInstalled(activity.getApplicationContext(), "com.kakao.story"))
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sz_url)));
                                    else
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story")));
                                    return true;
                                }
                                if(sz_url.startsWith("market://"))
                                {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sz_url)));
                                    return true;
                                }
                            }
                            catch(Exception e2) {}
                        }
                    }
                    else if(sz_url.startsWith("market://"))
                    {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sz_url)));
                        return true;
                    }
                    else if(sz_url.startsWith("rtsp://"))
                    {
                        // Stream urls open in another app through startActivityResultRtspView,
                        // whose result, whatever its code, runs removeChildWebview.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sz_url));
                        activity.startActivityResultRtspView.launch(intent);
                        return true;
                    }
                    else if(sz_url.endsWith(".m3u8"))
                    { // HTTP HLS protocol
                        activity.startHomepageMedia(sz_url);
                        return true;
                    }
                    else if(sz_url.endsWith(".mp4"))
                    {
                        activity.startHomepageMedia(sz_url);
                        return true;
                    }
                }
                catch(Exception ignored) {}
            }

            // The default returns false, so the WebView loads the url itself.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            // A 404 for a stream url closes the window that asked for it, but only while a popup
            // is open (more than one layer), so the home layer is never closed this way.
            super.onReceivedHttpError(view, request, errorResponse);

            try
            {
                if(errorResponse.getStatusCode() == 404)
                {
                    String sz_url = request.getUrl().toString();
                    if(sz_url.startsWith("rtsp://") || sz_url.endsWith(".m3u8"))
                    {
                        HomepageDialog activity = m_activityRef.get();
                        if(activity != null && activity.m_frameLayout.getChildCount() > 1)
                            view.loadUrl("javascript:window.close();");
                    }
                }
            }
            catch(Exception ignored) {}
        }

        /**
         * Older error callback; it and the request-based one both go to handleOnReceivedError with
         * a code and text.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleOnReceivedError(view, errorCode, description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            String sz_msg = "";
            // The description may be null, in which case an empty message is passed on.
            if(error.getDescription() != null)
                sz_msg = error.getDescription().toString();
            handleOnReceivedError(view, error.getErrorCode(), sz_msg);
        }

        /**
         * Only ERROR_UNSUPPORTED_SCHEME is acted on: the snackbar is always shown, and the top
         * layer is removed only when a popup is open (more than one layer). The view is assumed to
         * belong to that top layer.
         */
        public void handleOnReceivedError(final WebView view, int errorCode, String description)
        {
            try
            {
                HomepageDialog activity = m_activityRef.get();
                if(activity != null)
                {
                    if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME)
                    {
                        if(view != null && activity.m_frameLayout != null)
                        {
                            int count = activity.m_frameLayout.getChildCount();
                            if(count > 1)
                            {
                                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)activity.m_frameLayout.getChildAt(count-1);
                                if(swipeRefreshLayout != null)
                                {
                                    swipeRefreshLayout.removeView(view);
                                    activity.removeWebView(view);
                                    activity.m_frameLayout.removeView(swipeRefreshLayout);
                                }
                            }
                        }

                        Utils.ShowSnackbar(description, Toast.LENGTH_SHORT);
                    }
                }
            }
            catch(Exception ignored)
            { // ignore
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error)
        {
            // The user decides: continue lets the load go on despite the certificate error, cancel
            // stops it.
            HomepageDialog activity = m_activityRef.get();
            if(activity != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton(R.string.str_popup_ssl_continue, (dialog, which) -> handler.proceed());
                builder.setNegativeButton(R.string.str_popup_ssl_cancel, (dialog, which) -> handler.cancel());

                builder.show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            HomepageDialog activity = m_activityRef.get();
            // The bar is shown for every page start in any layer.
            if(activity != null && activity.m_progressBar != null)
                activity.m_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            HomepageDialog activity = m_activityRef.get();
            if(activity != null)
            {
                if(activity.m_progressBar != null)
                    activity.m_progressBar.setVisibility(View.GONE);
                // When "vp" was positive, a viewport meta tag is appended to the head after every
                // page load. With m_initial_scale 3 its content is "width=device-width,
                // initial-scale=3, shrink-to-fit=no, user-scalable=yes"; with 0 it is only
                // "width=device-width".
                if(activity.m_is_scale > 0)
                { // viewport meta 태그 추가
                    view.loadUrl(String.format("javascript:(function() { %s })()", activity.m_initial_scale > 0 ?
                            String.format(Locale.KOREA, "var meta = document.createElement('meta'); meta.setAttribute('name', 'viewport'); meta.setAttribute('content', 'width=device-width, initial-scale=%d, shrink-to-fit=no, user-scalable=yes'); document.getElementsByTagName('head')[0].appendChild(meta);", activity.m_initial_scale) :
                            "var meta = document.createElement('meta'); meta.setAttribute('name', 'viewport'); meta.setAttribute('content', 'width=device-width'); document.getElementsByTagName('head')[0].appendChild(meta);"));
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Only a renderer killed by the system, not a crashed one, is handled: all layers are
            // destroyed and true keeps the app alive. Returning false, for a crash or before API
            // 26, lets the system end the app.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if(!detail.didCrash())
                { // 시스템에 의해 종료(Renderer process was killed by system.)
                    HomepageDialog activity = m_activityRef.get();
                    if(activity != null)
                        activity.closeFrameLayout();
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Reports finished downloads while the activity is in the foreground: onResume registers it
     * and onPause unregisters it. It looks up the download id from the broadcast (0 if missing)
     * and shows success only for STATUS_SUCCESSFUL; any other status shows the failure message.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
                DownloadManager manager = (DownloadManager)context.getSystemService(DOWNLOAD_SERVICE);

                if(manager != null)
                {
                    Cursor cursor = manager.query(query);
                    if(cursor != null)
                    {
                        // An empty cursor, for example an unknown id, shows nothing.
                        if(cursor.moveToFirst() && cursor.getCount() > 0)
                        { // 성공: 8
                            if(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
                                Utils.ShowSnackbar(R.string.str_imagedn_complete, Toast.LENGTH_SHORT);
                            else
                                Utils.ShowSnackbar(R.string.str_imagedn_failed, Toast.LENGTH_SHORT);
                        }
                        // The cursor is closed whether or not a row was found; an exception before
                        // this line is swallowed.
                        cursor.close();
                    }
                }
            }
            catch(Exception ignored) {}
        }
    };

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires. A single uri in the data string wins over ClipData; for
     * example, picking three files yields ClipData with 3 items and a 3-element array.
     */
    private final ActivityResultLauncher<Intent> startActivityResultFileChooser = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
    {
        if(result.getResultCode() == RESULT_OK && m_uploadMessage != null)
        {
            // Stays null when an OK result carries neither a data string nor ClipData, so the page
            // receives null.
            Uri[] results = null;
            try
            {
                Intent data = result.getData();
                if(data != null)
                {
                    String dataString = data.getDataString();
                    if(dataString != null)
                    {
                        results = new Uri[]{Uri.parse(data.getDataString())};
                    }
                    else if(data.getClipData() != null)
                    { // Multi file selection
                        int itemCount = data.getClipData().getItemCount();
                        results = new Uri[itemCount];

                        for(int i = 0; i < itemCount; i++)
                            results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            catch(Exception ignored) {}

            // Answered and cleared in this order so a later onShowFileChooser does not answer the
            // same callback twice.
            m_uploadMessage.onReceiveValue(results);
            m_uploadMessage = null;
        }
        else if(m_uploadMessage != null)
        { // cancelled: answered with null, so the page's file input can open the chooser again
            m_uploadMessage.onReceiveValue(null);
            m_uploadMessage = null;
        }
    });
    /**
     * Runs when the stream viewer returns, whatever the result code, so the layer that opened the
     * stream is reloaded or closed.
     */
    private final ActivityResultLauncher<Intent> startActivityResultRtspView = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> removeChildWebview());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the frame layout and buttons are looked up; the first
        // layer is built only after every option field is filled, because createPopupWebview reads
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_dialog);
        m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_homepage);

        m_frameLayout = findViewById(R.id.webview_frame);
        m_progressBar = findViewById(R.id.pb_loading);
        if(m_progressBar != null)
            m_progressBar.setProgress(0);

        Bundle bundle = getIntent().getExtras();
        m_is_image_download = Utils.getBundleBoolean(bundle, "download");
        String sz_url = Utils.getBundleString(bundle, "url");

        // The "url" extra is either a JSON object with the options or a plain url. When
        // UtilsJson.getJSONObject yields null, the whole string is the home url and all options
        // keep their defaults.
        JSONObject jo = UtilsJson.getJSONObject(sz_url);
        if(jo != null)
        {
            m_sz_main_url = UtilsJson.getString(jo, "pu");
            m_sz_compare = UtilsJson.getString(jo, "pc");
            m_sz_agent = UtilsJson.getString(jo, "pa");
            m_is_refresh = UtilsJson.getBoolean(jo, "pr");
            m_is_no_popup = UtilsJson.getBoolean(jo, "np");
            // Only a positive value replaces the default. For example 1 gives
            // LOAD_CACHE_ELSE_NETWORK; 0 or a negative value keeps LOAD_DEFAULT.
            int cache_mode = UtilsJson.getInt(jo, "cm");
            if(cache_mode > 0)
                m_cache_mode = cache_mode;
            else
                m_cache_mode = WebSettings.LOAD_DEFAULT;
            m_is_scale = UtilsJson.getInt(jo, "vp");
            int initial_scale = UtilsJson.getInt(jo, "is");
            if(initial_scale > 0)
                m_initial_scale = initial_scale;
        }
        else
            m_sz_main_url = sz_url;

        // The home layer: no parent and no transport message, so it is built with this activity's
        // context and loads the home url directly; it always stays the bottom child.
        createPopupWebview(null, null, m_sz_main_url);

        Button close = findViewById(R.id.btn_close);
        if(close != null)
        {
            // Finishes the whole activity; onDestroy then destroys every layer.
            close.setOnClickListener(v -> finish());
        }

        // 창닫기 [X]
        Button btn_x = findViewById(R.id.btn_x);
        if(btn_x != null)
        {
            // Closes only a popup: with one layer the home page stays and a snackbar says no popup
            // is open.
            btn_x.setOnClickListener(v ->
            {
                int count = 0;
                WebView webView = null;
                FrameLayout frameLayout = m_frameLayout;
                if(frameLayout != null)
                {
                    count = frameLayout.getChildCount();
                    webView = findWebView(count);
                }

                if(webView != null)
                {
                    if(count > 1)
                        onCloseChildWindow(webView);
                    else
                        Utils.ShowSnackbar(Utils.getLanguageKo() ? "열린 팝업창 없음." : "No pop-up window open.", Toast.LENGTH_LONG);
                }
            });
        }

        Button homepage_back = findViewById(R.id.btn_homepage_back);
        if(homepage_back != null)
        {
            // Back steps in order: page history, then closing an open popup, then rebuilding the
            // home layer, then a "no back" snackbar.
            homepage_back.setOnClickListener(v ->
            {
                int count = 0;
                WebView webView = null;
                FrameLayout frameLayout = m_frameLayout;
                if(frameLayout != null)
                {
                    count = frameLayout.getChildCount();
                    webView = findWebView(count);
                }

                if(webView != null)
                {
                    if(webView.canGoBack())
                        webView.goBack();
                    else if(count > 1)  // 팝업창이 열려있는 상태면, 먼저 팝업을 닫음
                        onCloseChildWindow(webView);
                    else
                    {
                        String url = "";
                        // getOriginalUrl may fail or return null; either case counts as empty and
                        // ends in the "no back" snackbar.
                        try {url = webView.getOriginalUrl();} catch(Exception ignored) {}
                        // A home url lacking a trailing slash gets one appended before comparing,
                        // so an original url that differs from it only by that slash still counts
                        // as the home page and is not reloaded.
                        if(!TextUtils.isEmpty(url) && !(m_sz_main_url.endsWith("/") ? m_sz_main_url : m_sz_main_url+"/").equals(url))
                        { // 처음 메인화면으로 이동
                            // Every layer is destroyed first so the rebuilt home layer starts with
                            // an empty stack and no history.
                            closeFrameLayout();
                            createPopupWebview(null, null, m_sz_main_url);
                        }
                        else
                            Utils.ShowSnackbar(Utils.getLanguageKo() ? "뒤로가기 없음." : "NO BACK", Toast.LENGTH_LONG);
                    }
                }
            });
        }

        Button btn_chrome = findViewById(R.id.btn_homepage_chrome);
        if(btn_chrome != null)
        {
            if(m_is_www)
                btn_chrome.setVisibility(View.VISIBLE);
            else
                btn_chrome.setVisibility(View.GONE);

            btn_chrome.setOnClickListener(v ->
            {
                // Always opens the home url, not the page currently shown.
                Utils.execCustomTabsIntent(m_sz_main_url);
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // The receiver is registered on the application context, so onPause must unregister it
            // from the same context. Exceptions, such as a repeated registration, are ignored.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            ContextCompat.registerReceiver(getApplicationContext(), downloadCompleteReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering a receiver that isn't registered throws; the catch ignores it.
        try {getApplicationContext().unregisterReceiver(downloadCompleteReceiver);} catch(Exception ignored) {}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Destroys every WebView so none keeps loading or holding resources after the activity is
        // gone.
        closeFrameLayout();
    }

    @Override
    public void rxHandleMessage(Message msg) {}

    /**
     * The chrome client is read from the WebView on API 26 and later and from the tag set in
     * createPopupWebview before that. The result is whatever the client's onBackPressed reports;
     * false when there is no WebView or client.
     */
    private boolean isFullScreenChromeClient(WebView webView)
    { // 전체 화면 모드 종료
        if(webView != null)
        {
            FullscreenableChromeClient chromeClient = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (FullscreenableChromeClient)webView.getWebChromeClient() : (FullscreenableChromeClient)webView.getTag();
            if(chromeClient != null)
                return chromeClient.onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Whenever the top layer has a WebView, the back key is consumed here. The order is: leave
        // fullscreen, go back in history, close the popup, then let the back-press handler decide
        // about leaving.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            WebView webView = null;
            int count = 0;
            FrameLayout frameLayout = m_frameLayout;
            if(frameLayout != null)
            {
                count = frameLayout.getChildCount();
                webView = findWebView(count);
            }

            if(webView != null)
            {
                if(isFullScreenChromeClient(webView))
                    return true;

                if(webView.canGoBack())
                    webView.goBack();
                else if(count > 1)  // 팝업창이 열려있는 상태면, 먼저 팝업을 닫음
                {
                    // Loading is stopped, then the page is asked to close itself. For a
                    // script-opened window WebView reports this through onCloseWindow, which
                    // removes the layer.
                    webView.stopLoading();
                    webView.loadUrl("javascript:window.close();");
                }
                else if(m_backPressCloseHandler != null)
                    m_backPressCloseHandler.onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * count must be the frame's current child count. The top layer is searched and its first
     * WebView returned; null when there are no layers or no WebView in the top one.
     */
    private WebView findWebView(int count)
    {
        if(count > 0)
        {
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)m_frameLayout.getChildAt(count-1);
            int childCount = swipeRefreshLayout.getChildCount();
            for(int i = 0; i < childCount; i++)
            {
                View view = swipeRefreshLayout.getChildAt(i);
                if(view instanceof WebView)
                    return (WebView)view;
            }
        }
        return null;
    }

    /**
     * Removes the top layer, assuming view is its WebView. Does the same as onCloseWindow but is
     * called directly by the close and back buttons instead of by the page.
     */
    private void onCloseChildWindow(WebView view)
    {
        if(view == null)
            return;

        FrameLayout frameLayout = m_frameLayout;
        if(frameLayout != null)
        {
            int count = frameLayout.getChildCount();
            if(count > 0)
            {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)frameLayout.getChildAt(count-1);
                if(swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.removeView(view);
                    removeWebView(view);
                    frameLayout.removeView(swipeRefreshLayout);
                }
            }
        }
    }

    /**
     * The tag and chrome client are cleared first so the destroyed view no longer points at the
     * activity. destroy must come last, since a destroyed WebView can't be used. clearCache(true)
     * also deletes disk files, and the WebView cache is shared by the app, so closing a popup
     * clears the home layer's cache too.
     */
    private void removeWebView(WebView view)
    {
        if(view != null)
        {
            view.setTag(null);
            view.setWebChromeClient(null);
            view.clearCache(true);
            view.clearFormData();
            view.clearHistory();
            view.clearSslPreferences();
            view.removeAllViews();
            view.destroy();
        }
    }

    private void closeFrameLayout()
    {
        FrameLayout frameLayout = m_frameLayout;
        if(frameLayout != null)
        {
            int count0 = frameLayout.getChildCount();
            // 뒤에서부터 제거해야 인덱스가 밀리지 않음
            for(int i = count0 - 1; i >= 0; i--)
            {
                // Each layer's single WebView is detached and destroyed before the layer itself is
                // removed.
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)frameLayout.getChildAt(i);
                if(swipeRefreshLayout != null)
                {
                    int count = swipeRefreshLayout.getChildCount();
                    for(int j = 0; j < count; j++)
                    {
                        View child = swipeRefreshLayout.getChildAt(j);
                        if(child instanceof WebView)
                        {
                            WebView view = (WebView)child;
                            swipeRefreshLayout.removeView(view);
                            removeWebView(view);
                            break; // 1개만 존재
                        }
                    }
                    frameLayout.removeView(swipeRefreshLayout);
                }
            }
            // Ensures the container is empty even if a child could not be removed in the loop.
            frameLayout.removeAllViews();
        }
    }

    /**
     * Installed means getPackageInfo finds the package; NameNotFoundException means it isn't
     * installed and false is returned.
     */
    private boolean isPackageInstalled(Context context, String pkgName)
    {
        try
        {
            context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch(PackageManager.NameNotFoundException e) {}
        return false;
    }

    /**
     * Builds one layer and pushes it on top. Callers: onCreate and the back button (no parent, a
     * url) and onCreateWindow (a parent WebView, the transport message, an empty url). Any
     * exception is swallowed, in which case no layer is added.
     */
    private void createPopupWebview(WebView parentWebView, Message resultMsg, String szURL)
    {
        try
        {
            SwipeRefreshLayout swipeRefreshLayout;
            WebView webView;
            // A popup uses its parent's context; otherwise the activity from
            // AppApplication.getCurrentActivity is used when non-null, else this activity.
            if(parentWebView != null)
            {
                swipeRefreshLayout = new SwipeRefreshLayout(parentWebView.getContext());
                webView = new WebView(parentWebView.getContext());
            }
            else
            {
                ParentActivity activity = AppApplication.getCurrentActivity();
                if(activity != null)
                {
                    swipeRefreshLayout = new SwipeRefreshLayout(activity);
                    webView = new WebView(activity);
                }
                else
                {
                    swipeRefreshLayout = new SwipeRefreshLayout(this);
                    webView = new WebView(this);
                }
            }
            // Every layer reports pulls to onRefresh, which always reloads the top layer.
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Without the container the new views are never configured or attached.
            if(m_frameLayout != null)
            {
                WebSettings webSettings = webView.getSettings();
                if(webSettings != null)
                {
                    if(!TextUtils.isEmpty(m_sz_agent))
                    {
                        // "pc" selects the fixed user-agent string; any other value must be
                        // base64. A decode that comes back empty keeps WebView's default agent.
                        if(m_sz_agent.equals("pc"))
                            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.63 Safari/537.36 Edg/93.0.961.38");
                        else
                        {
                            String agent = Utils.base64Decode(m_sz_agent);
                            if(!TextUtils.isEmpty(agent))
                            {
                                webSettings.setUserAgentString(agent);
                            }
                        }
                    }

                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false); // 화면의 +,- 키로 확대/축소
                    webSettings.setLoadWithOverviewMode(true);
                    // A positive initial scale fixes the zoom and turns off the wide viewport;
                    // otherwise the wide viewport lets the page's own viewport or layout width
                    // decide.
                    if(m_initial_scale > 0)
                    {
                        webView.setInitialScale(m_initial_scale);
                        webSettings.setUseWideViewPort(false);
                    }
                    else
                    {
                        webSettings.setUseWideViewPort(true);
                    }
                    webSettings.setJavaScriptEnabled(true);
                    // Multiple-window support is what makes window.open reach onCreateWindow
                    // instead of loading in the same view.
                    webSettings.setSupportMultipleWindows(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(!m_is_no_popup);

                    webSettings.setDomStorageEnabled(true);
                    webSettings.setDatabaseEnabled(true);
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    webSettings.setAllowFileAccessFromFileURLs(false);
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                    webSettings.setGeolocationEnabled(true);
                    webSettings.setMediaPlaybackRequiresUserGesture(false); // 비디오 자동재생 설정
                    // Same cache mode for every layer, from the "cm" option.
                    webSettings.setCacheMode(m_cache_mode);
                    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                }
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                // Each WebView gets its own client instances, each holding a weak reference to
                // this activity.
                webView.setWebViewClient(new MyWebViewClient(this));
                MyFullscreenableChromeClient chromeClient = new MyFullscreenableChromeClient(this);
                webView.setWebChromeClient(chromeClient);
                // Before API 26, WebView has no getWebChromeClient, so the client is kept in the
                // tag for isFullScreenChromeClient; removeWebView clears it.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    webView.setTag(chromeClient); // Android 8 미만

                webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                {
                    try
                    {
                        // Below API 29 saving to the public Downloads folder needs
                        // WRITE_EXTERNAL_STORAGE. If the rationale should be shown only a snackbar
                        // appears; otherwise permission is requested with code 24. Either way this
                        // download is dropped and must be tapped again after granting.
                        if(m_is_image_download)
                        {
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                if(this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                    Utils.ShowSnackbar(Utils.getLanguageKo() ?
                                                    "권한(저장공간)이 거부되었습니다.\n홈페이지 이미지를 다운로드 폴더에 저장하려면, 앱 접근 권한을 허용해 주세요." :
                                                    "Permission(Storage) is denied.\nTo save the homepage image to the download folder, please allow access to the app.",
                                            Toast.LENGTH_LONG);
                                else
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
                            }
                            else
                                startDownloadImage(url, userAgent, contentDisposition, mimeType);
                        }
                        else
                        {
                            // Without the download option the url is handed to any app that can
                            // view it; failures show the exception text.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                    catch(Exception e)
                    {
                        Utils.ShowSnackbar(e.toString(), Toast.LENGTH_LONG);
                    }
                });
                // Popups come with an empty url, since their content arrives through the transport
                // instead.
                if(!TextUtils.isEmpty(szURL))
                    webView.loadUrl(szURL);
                // The new WebView is handed back through the transport and the message is sent, so
                // the page's window.open loads into it.
                if(resultMsg != null)
                {
                    ((WebView.WebViewTransport)resultMsg.obj).setWebView(webView);
                    resultMsg.sendToTarget();
                }
                // Added last, so the new layer becomes the last child, which every top-layer
                // lookup reads.
                swipeRefreshLayout.addView(webView);
                m_frameLayout.addView(swipeRefreshLayout);
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Queues the download with the page's cookies and user agent, so downloads that need the
     * page's session still work. The file goes to the public Downloads folder under a name guessed
     * from url, disposition and mime type; downloadCompleteReceiver reports the outcome.
     */
    private void startDownloadImage(String url, String userAgent, String contentDisposition, String mimeType)
    {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.setRequiresCharging(false);
        request.setAllowedOverMetered(true);
        String szFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setTitle(szFileName);
        request.setDescription("Downloading File ...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, szFileName);
        request.allowScanningByMediaScanner();
        DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Utils.ShowSnackbar(R.string.str_imagedn_start, Toast.LENGTH_LONG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both codes only show a message; a granted storage permission doesn't resume the dropped
        // download.
        if(requestCode == 24)
        { // DownloadListener.onDownloadStart (이미지 다운로드)
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Utils.ShowSnackbar(R.string.str_permission_storage_ok, Toast.LENGTH_LONG);
            else
                Utils.ShowSnackbar(R.string.str_permission_storage, Toast.LENGTH_LONG);
        }
        else if(requestCode == 27)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Utils.ShowSnackbar(R.string.str_permission_mic_ok, Toast.LENGTH_LONG);
            else
                Utils.ShowSnackbar(R.string.str_permission_mic, Toast.LENGTH_LONG);
        }
    }

    /**
     * The top layer is reloaded or closed before the url is handed to Utils.execCustomTabsIntent.
     */
    private void startHomepageMedia(String url)
    {
        removeChildWebview();
        Utils.execCustomTabsIntent(url);
    }

    /**
     * Acts on the top layer's WebView. With the refresh option it loads the home url there, even
     * in a popup. Otherwise it closes the popup only when more than one layer exists. With a
     * single layer and no refresh option nothing happens.
     */
    private void removeChildWebview()
    {
        int count = 0;
        SwipeRefreshLayout swipeRefreshLayout = null;
        if(m_frameLayout != null)
        {
            count = m_frameLayout.getChildCount();
            if(count > 0)
                swipeRefreshLayout = (SwipeRefreshLayout)m_frameLayout.getChildAt(count-1);
        }

        if(swipeRefreshLayout != null)
        {
            int childCount = swipeRefreshLayout.getChildCount();
            for(int i = 0; i < childCount; i++)
            {
                View view = swipeRefreshLayout.getChildAt(i);
                if(view instanceof WebView)
                {
                    WebView webView = (WebView)view;
                    if(m_is_refresh)
                    {
                        webView.loadUrl(m_sz_main_url);
                    }
                    else if(count > 1)
                    { // 팝업창이 열려있는 상태면, 먼저 팝업을 닫음
                        // Called to leave fullscreen if it is active; the result is not needed.
                        isFullScreenChromeClient(webView);
                        webView.stopLoading();
                        webView.loadUrl("javascript:window.close();");
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 10 parses the result the same way as startActivityResultFileChooser but for any
        // result code; code 20 tidies the top layer like the stream launcher. Other codes go to
        // the base class.
        if(requestCode == 10)
        {
            if(m_uploadMessage != null)
            {
                Uri[] results = null;
                try
                {
                    if(intent != null)
                    {
                        String dataString = intent.getDataString();
                        if(dataString != null)
                        {
                            results = new Uri[]{Uri.parse(intent.getDataString())};
                        }
                        else if(intent.getClipData() != null)
                        { // Multi file selection
                            int itemCount = intent.getClipData().getItemCount();
                            results = new Uri[itemCount];

                            for(int i = 0; i < itemCount; i++)
                                results[i] = intent.getClipData().getItemAt(i).getUri();
                        }
                    }
                }
                catch(Exception ignored) {}

                // The callback is answered and then cleared, so it can't be answered twice.
                m_uploadMessage.onReceiveValue(results);
                m_uploadMessage = null;
            }
        }
        else if(requestCode == 20)
            removeChildWebview();
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRefresh()
    {
        SwipeRefreshLayout swipeRefreshLayout = null;
        FrameLayout frameLayout = m_frameLayout;
        if(frameLayout != null)
        {
            int count = frameLayout.getChildCount();
            if(count > 0)
                swipeRefreshLayout = (SwipeRefreshLayout)frameLayout.getChildAt(count-1);
        }

        if(swipeRefreshLayout != null)
        {
            int childCount = swipeRefreshLayout.getChildCount();
            for(int i = 0; i < childCount; i++)
            {
                View view = swipeRefreshLayout.getChildAt(i);
                if(view instanceof WebView)
                {
                    WebView webView = (WebView)view;
                    // Reloads the current url of the top WebView only; layers below keep their
                    // state.
                    webView.loadUrl(webView.getUrl());
                    break;
                }
            }
            // The spinner is stopped right away; the progress bar shows the actual loading.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The event is passed on first so the page always gets the touch; only the swipe switch
        // for the top layer is changed here.
        super.dispatchTouchEvent(ev);
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
        { // 상부 포함하여 화면 아래로 내려서 아래 방향 스크롤하려 할 때, 새로고침 되지 않도록 함(상부:250)
            SwipeRefreshLayout swipeRefreshLayout = null;
            FrameLayout frameLayout = m_frameLayout;
            if(frameLayout != null)
            {
                int count = frameLayout.getChildCount();
                if(count > 0)
                    swipeRefreshLayout = (SwipeRefreshLayout)frameLayout.getChildAt(count-1);
            }

            if(swipeRefreshLayout != null)
            {
                // Raw Y is measured from the top of the screen in pixels. A touch at 100 enables
                // the pull, while one at 600 disables it, so scrolling a page from lower down
                // never triggers a reload.
                if(ev.getRawY() < 250)
                    swipeRefreshLayout.setEnabled(true);
                else
                    swipeRefreshLayout.setEnabled(false);
            }
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // System bars are hidden again on every configuration change.
        Utils.hideSystemBars(getWindow(), WindowInsetsCompat.Type.systemBars());

        Button btn_close = findViewById(R.id.btn_close);
        Button btn_x = findViewById(R.id.btn_x);
        Button btn_back = findViewById(R.id.btn_homepage_back);
        // All three buttons must exist before any is changed. Portrait shows them and landscape
        // hides them, for example rotating to landscape hides close, X and back together.
        if(btn_close != null && btn_x != null && btn_back != null)
        {
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                btn_close.setVisibility(View.VISIBLE);
                btn_x.setVisibility(View.VISIBLE);
                btn_back.setVisibility(View.VISIBLE);
            }
            else
            {
                btn_close.setVisibility(View.GONE);
                btn_x.setVisibility(View.GONE);
                btn_back.setVisibility(View.GONE);
            }
        }

        // The external-open button follows the same orientation rule, but only when m_is_www
        // allows it at all.
        if(m_is_www)
        {
            Button btn_chrome = findViewById(R.id.btn_homepage_chrome);
            if(btn_chrome != null)
            {
                if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                    btn_chrome.setVisibility(View.VISIBLE);
                else
                    btn_chrome.setVisibility(View.GONE);
            }
        }
    }
}
