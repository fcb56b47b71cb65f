/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads), which can't be had here.
 * Only the members SplashActivity and VungleAdManagerHolder call. Plain: init answers
 * (asynchronously on the main thread, as the SDK does), no ad is ever available, so the splash
 * goes on by its timer.
 */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VungleAds {
    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onSuccess();
        });
    }
}
