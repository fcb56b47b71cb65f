/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads): the common part of an ad. No ad server is
 * reached, so an ad never loads and can never play.
 */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BaseAd {
    protected final Context m_context;
    protected final String m_placementId;
    protected final AdConfig m_adConfig;
    protected final Handler m_handler = new Handler(Looper.getMainLooper());
    protected boolean m_is_loaded = false;

    public BaseAd(Context context, String placementId, AdConfig adConfig) {
        m_context = context;
        m_placementId = placementId;
        m_adConfig = adConfig;
    }

    public Boolean canPlayAd() {
        return m_is_loaded;
    }
}
