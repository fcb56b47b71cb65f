/*
 * Stand-in for the Vungle ad SDK (com.vungle.ads): the init result callback.
 */
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();
    void onError(VungleError vungleError);
}
