/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads): the error handed to the listeners.
 */
package com.vungle.ads;

public class VungleError extends Exception {
    public VungleError(String message) {
        super(message);
    }
}
