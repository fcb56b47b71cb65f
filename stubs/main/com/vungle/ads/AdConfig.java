/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads): ad play options.
 */
package com.vungle.ads;

public class AdConfig {
    public void setAdOrientation(int orientation) {
        // no ad is ever played
    }
}
