/*
 * Shows a video page in a WebView that runs JavaScript and keeps DOM storage, with Back and
 * teardown handled for the web player. The address comes from the intent extras before loading,
 * and the page can start playing at once because no tap is needed.
 */
package kr.co.tordevex.myphonecctv.homepage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.httpd.FullscreenableChromeClient;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Plays a how-to video in a WebView. Extra media_url is the YouTube video id (youtube = 1) or,
 * without youtube, the page address itself.
 */
public class HomepageMedia extends ParentActivity {
    private WebView m_webView = null;
    private FullscreenableChromeClient m_chromeClient = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_media);

        m_webView = findViewById(R.id.wv_media);
        WebSettings settings = m_webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets playback start without a tap, which the autoplay=1 embed address relies on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        m_webView.setWebViewClient(new WebViewClient());
        // Lets the player's full-screen button cover the screen.
        m_chromeClient = new FullscreenableChromeClient(this);
        m_webView.setWebChromeClient(m_chromeClient);

        String media_url = Utils.getBundleString(getIntent().getExtras(), "media_url");
        // With youtube 1 an id such as abc becomes the embed address for abc with autoplay=1
        // appended; any other youtube value loads media_url unchanged.
        if (Utils.getBundleInt(getIntent().getExtras(), "youtube") == 1)
            media_url = "https://www.youtube.com/embed/" + media_url + "?autoplay=1";
        m_webView.loadUrl(media_url);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then closes the video.
        if (m_chromeClient != null && m_chromeClient.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (m_webView != null) {
            // Loading is stopped before destroy, and the field is nulled so nothing touches the
            // destroyed view before super.onDestroy runs.
            m_webView.stopLoading();
            m_webView.destroy();
            m_webView = null;
        }
        super.onDestroy();
    }
}
