/*
 * Static state shared between SDK startup and SplashActivity: a weak reference to the current
 * interstitial and a single init-success listener. doInitNewApi starts the SDK. On success, it
 * calls the stored listener and then clears it, so each registration fires at most once.
 */
package kr.co.tordevex.myphonecctv;

import android.content.Context;

import com.vungle.ads.InitializationListener;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.lang.ref.WeakReference;

public class VungleAdManagerHolder {
    public static WeakReference<InterstitialAd> VIAds;
    private static VungleSdkHasInitSuccess initSuccessListener;
    public interface VungleSdkHasInitSuccess {
        void initSuccess();
    }
    /**
     * Replaces any earlier listener, so only the latest registration is called.
     */
    public static void setVungleSdkHasInitSuccess(VungleSdkHasInitSuccess success) {
        initSuccessListener = success;
    }

    // Vungle Api init
    public static void doInitNewApi(Context context)
    {
        VungleAds.init(context, "YOUR_VUNGLE_APP_ID", new InitializationListener() {
            @Override
            public void onSuccess() {
                if( initSuccessListener != null ) {
                    initSuccessListener.initSuccess();
                    // Clearing the listener prevents repeat calls and drops the reference to the
                    // registering activity.
                    initSuccessListener = null;
                }
            }
            @Override
            public void onError( VungleError vungleError ) {
            }
        });
    }

}
