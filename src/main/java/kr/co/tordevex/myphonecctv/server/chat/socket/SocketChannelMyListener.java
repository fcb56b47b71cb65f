/*
 * Callback a socket loop uses to tell its owner the connection ended.
 */
package kr.co.tordevex.myphonecctv.server.chat.socket;

public interface SocketChannelMyListener {
    void onSocketClose();
}
