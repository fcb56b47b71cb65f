/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads): ad play options.
 */
package com.vungle.ads;

public class AdConfig {
    private int m_orientation = 0;

    public void setAdOrientation(int orientation) {
        m_orientation = orientation;
    }
}
