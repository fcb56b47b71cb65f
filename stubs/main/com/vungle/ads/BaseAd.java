/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads): the common part of an ad. No ad server is
 * reached, so an ad never loads and can never play.
 */
package com.vungle.ads;

import android.os.Handler;
import android.os.Looper;

public class BaseAd {
    protected final Handler m_handler = new Handler(Looper.getMainLooper());

    public Boolean canPlayAd() {
        // no ad is ever served
        return false;
    }
}
