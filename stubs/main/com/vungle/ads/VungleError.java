/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads): the error handed to the listeners.
 */
package com.vungle.ads;

public class VungleError extends Exception {
    public static final int INVALID_APP_ID = 2;
    public static final int NO_SERVE = 10001;
    public static final int AD_NOT_LOADED = 210;

    private final int m_code;

    public VungleError(int code, String message) {
        super(message);
        m_code = code;
    }
}
