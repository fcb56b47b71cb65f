/*
 * Shows a splash screen that waits for either a fallback timer or the end of an interstitial ad,
 * then opens ServerMuxingActivity. createTimer posts a delayed message on a main-looper Handler
 * and registers a one-shot init callback with VungleAdManagerHolder. When that callback runs and
 * the stored next-show time has passed, it loads an ad and plays it once loaded. onAdStart cancels
 * the timer and stores a new next-show time 12 hours ahead. After that, onAdEnd opens the main
 * screen; otherwise the timer does.
 */
package kr.co.tordevex.myphonecctv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleError;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import kr.co.tordevex.myphonecctv.server.ServerMuxingActivity;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class SplashActivity extends AppCompatActivity implements InterstitialAdListener {
    /**
     * Message code for the fallback timer; handleMessage ignores any other what value.
     */
    private final int WHAT_TIMEOUT = 1;
    private Handler mOpenAdLoadHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createTimer();
    }

    private void startMainActivity() {
        // finish() below marks the activity as finishing, so a second call does nothing, whether
        // the timer fires after onAdEnd or the reverse; CLEAR_TOP with SINGLE_TOP reuses an
        // existing ServerMuxingActivity in the task instead of stacking another.
        if( !isFinishing() )
        {
            Intent intent = new Intent( getApplicationContext(), ServerMuxingActivity.class );
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    private void createTimer()
    {
        // Vungle Api init
        ((AppApplication)getApplication()).initVungleSdk();

        mOpenAdLoadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what != WHAT_TIMEOUT) {
                    return;
                }

                startMainActivity();
            }
        };

        Date currentDate = new Date(System.currentTimeMillis());
        // The stored earliest time for the next ad; with no saved value it is 0, the epoch, so a
        // first launch is always after it.
        Date showDate = new Date(Utils.getLongPref(getApplicationContext(), "advungleTime", 0L));
        // The default 4500 ms wait gives an ad time to load and start before the timer opens the
        // main screen.
        int delayMs = 4500;

        // With no network, or while still inside the 12-hour window, no ad is expected, so the
        // splash shortens to 500 ms.
        if( !Utils.isNetworkAvailable( getApplicationContext()) )
        {
            delayMs= 500;
        }
        // Example: an ad that started at 10:00 stored 22:00, so a launch at 15:00 is not after it
        // and gets the short delay.
        if( !currentDate.after( showDate ) )
        {
            delayMs= 500;
        }
        mOpenAdLoadHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, delayMs);

        // The callback captures the same currentDate and showDate, so the ad is loaded only in the
        // case that kept the long delay for that reason.
        VungleAdManagerHolder.setVungleSdkHasInitSuccess(new VungleAdManagerHolder.VungleSdkHasInitSuccess() {
            @Override
            public void initSuccess() {
                if( currentDate.after( showDate ) )
                {
                    final AdConfig config = new AdConfig();
                    config.setAdOrientation(1);

                    InterstitialAd ad = new InterstitialAd(getApplicationContext(), "YOUR_PLACEMENT_ID", config);
                    // The holder keeps only a weak reference, and onAdLoaded reads the ad back
                    // from it; if the reference has been cleared by then, nothing plays.
                    VungleAdManagerHolder.VIAds= new WeakReference<InterstitialAd>(ad);
                    ad.setAdListener(SplashActivity.this);
                    ad.load("");
                }
            }
        });

    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {
        try {
            // Plays as soon as the SDK reports the ad playable; any exception is swallowed, which
            // leaves the pending timer to open the main screen.
            if( baseAd.canPlayAd() && VungleAdManagerHolder.VIAds != null )
            {
                InterstitialAd ads= VungleAdManagerHolder.VIAds.get();
                if (ads != null)
                {
                    ads.play(SplashActivity.this.getApplicationContext());
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAdStart(BaseAd baseAd) {
        // Removing the timer keeps the splash up for the whole ad, so from here only onAdEnd opens
        // the main screen.
        if (mOpenAdLoadHandler != null) {
            mOpenAdLoadHandler.removeMessages(WHAT_TIMEOUT);
        }
        // Next allowed show time is now plus 12 hours, e.g. an ad starting at 09:00 stores 21:00
        // in milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 12);
        Date time = calendar.getTime(); //now + 12 hours

        Utils.setLongPref(getApplicationContext(), "advungleTime", time.getTime());
    }

    @Override
    public void onAdImpression(BaseAd baseAd) {

    }

    @Override
    public void onAdEnd(BaseAd baseAd) {
        startMainActivity();
    }

    @Override
    public void onAdClicked(BaseAd baseAd) {

    }

    /**
     * Load and play failures do nothing here; since onAdStart never ran, the timer still opens the
     * main screen.
     */
    @Override
    public void onAdFailedToLoad(BaseAd baseAd, VungleError vungleError) {

    }

    @Override
    public void onAdFailedToPlay(BaseAd baseAd, VungleError vungleError) {

    }

    @Override
    public void onAdLeftApplication(BaseAd baseAd) {

    }
}
