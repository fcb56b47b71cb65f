/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads): a full-screen ad. There is no ad to serve:
 * load reports onAdFailedToLoad and play reports onAdFailedToPlay, both on the main thread.
 */
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd {
    private InterstitialAdListener m_listener;

    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        m_listener = listener;
    }

    public void load(String adMarkup) {
        m_handler.post(() -> {
            if (m_listener != null) m_listener.onAdFailedToLoad(this, new VungleError("no ad available"));
        });
    }

    public void play(Context context) {
        m_handler.post(() -> {
            if (m_listener != null) m_listener.onAdFailedToPlay(this, new VungleError("ad not loaded"));
        });
    }
}
