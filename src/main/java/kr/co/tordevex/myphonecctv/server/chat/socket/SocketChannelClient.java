/*
 * Maintains one non-blocking TCP connection from the app to the chat server. connect() shows a
 * loading dialog and opens the channel on an RxJava io thread. It waits for the handshake on a
 * short-lived selector, then hands the channel to a ReceiveThread that decodes incoming frames and
 * forwards each through Utils.SendMessage. The thread reports a broken stream back through
 * SocketChannelMyListener, which routes into close(). mChannel, mThread and mProgress are touched
 * by the caller's thread, the io thread and the receive thread.
 */
package kr.co.tordevex.myphonecctv.server.chat.socket;

import android.app.Dialog;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.msgpack.core.MessageInsufficientBufferException;

public class SocketChannelClient implements SocketChannelMyListener {
    private SocketChannel mChannel;
    private ReceiveThread mThread;
    private Dialog mProgress;

    public SocketChannel getSocketChannel() { return mChannel; }

    public boolean isConnected() {
        // True only when a channel exists and its socket has finished connecting; a channel still
        // mid-handshake counts as not connected.
        return !(mChannel == null) && mChannel.isConnected();
    }

    public void connect(String host, String port, long timeout) {
        // A call while already connected is ignored, so no second dialog or channel is created.
        if(isConnected()) return;

        ParentActivity context = AppApplication.getCurrentActivity();
        if(context != null) {
            // The dialog is built on the UI thread and kept in mProgress so dismissDialog() can
            // close it from any later path; with no current activity no dialog is shown.
            context.runOnUiThread(() -> mProgress = Utils.ShowAlertLoading(true, context.getString(R.string.str_chat_connect_message)));
        }

        Single.fromCallable(() -> {
            boolean result = false;
            Selector selector = null;
            try {
                mChannel = SocketChannel.open();
                // Non-blocking mode makes connect() return at once; the handshake completes
                // through OP_CONNECT and finishConnect() below.
                mChannel.configureBlocking(false);
                mChannel.connect(new InetSocketAddress(host, Utils.parseInt(port)));

                selector = Selector.open();
                SelectionKey key = mChannel.register(selector, SelectionKey.OP_CONNECT);
                // Waits at most timeout milliseconds, and a timeout of 0 waits with no limit. If
                // nothing is ready in time, result stays false and the failure path below runs.
                if (selector.select(timeout) > 0 && key.isConnectable()) {
                    if(mChannel.finishConnect()) {
                        // The receive thread gets this client as its listener, so a broken read
                        // comes back here as onSocketClose().
                        mThread = new ReceiveThread(mChannel, this);
                        mThread.start();
                        result = true;

                        try {
                            // Code 200 is sent only after the receive thread has started; an
                            // exception from SendMessage is swallowed and leaves result true.
                            Utils.SendMessage(200, 0,0,"");
                        }
                        catch (Exception e) {}
                    }
                }
            } catch (Exception e) {}
            finally {
                // only for the connect wait; the receive thread opens its own
                try {
                    if(selector != null) selector.close();
                } catch (IOException ignored) {}
            }

            // Any failure, whether a timeout or an exception, tears down the half-open channel and
            // reports code -200 with -2.
            if(!result) {
                closeConnect();
                Utils.SendMessage(-200, -2,0,"");
            }

            // Runs on both outcomes, so the loading dialog is closed after the attempt either way.
            dismissDialog();

            return result;
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Shared teardown for close(), databaseError() and failed connects; it sends no message of its
     * own.
     */
    private void closeConnect() {
        try {
            if(mChannel != null) {
                mChannel.close();
                mChannel = null;
            }
        } catch (IOException ignored) {}

        try {
            if(mThread != null) {
                // Stop order: clear the flag, give the thread 500 ms, then close its selector to
                // wake a select() still blocked on it, and wait up to 600 ms more.
                mThread.mIsRunning = false;
                mThread.join(500L);
                mThread.closeSelector();
                mThread.join(600L);
                mThread = null;
            }

            dismissDialog();
        } catch (InterruptedException ignored) {}
    }

    public void close() {
        closeConnect();
        // close() and databaseError() tear down the same way and differ only in the second
        // argument: 0 here, -2 there.
        Utils.SendMessage(201,0,0,"");
    }

    public void databaseError() {
        closeConnect();
        Utils.SendMessage(201,-2,0,"");
    }

    @Override
    public void onSocketClose() {
        // Called from the receive thread, so the teardown and the 201 message run on that thread.
        close();
    }

    private void dismissDialog() {
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Reads frames from one connected channel on its own selector until mIsRunning is cleared or
     * an error ends the loop.
     */
    protected static class ReceiveThread extends Thread {
        private final SocketChannelMyListener mSocketClosedListener;
        private final SocketChannel mChannel;
        /**
         * Cleared by closeConnect() from another thread and checked once per select() round.
         */
        public boolean mIsRunning;
        private Selector mSelector;

        public ReceiveThread(SocketChannel channel, SocketChannelMyListener listener) {
            mChannel = channel;
            mSocketClosedListener = listener;
            mSelector = null;
            mIsRunning = true;
        }

        public void closeSelector() {
            try {
                if(mSelector != null) {
                    mSelector.close();
                    mSelector = null;
                }
            } catch (IOException ignored) {}
        }

        @Override
        public void run() {
            try {
                mSelector = Selector.open();
                mChannel.register(mSelector, SelectionKey.OP_READ);
                // One reader serves the whole connection rather than one per read.
                SocketUtils.ChannelReader reader = new SocketUtils.ChannelReader(mChannel);

                while (mIsRunning) {
                    // A wakeup with no ready key, such as one caused by closeSelector(), loops
                    // back to recheck mIsRunning.
                    if (mSelector.select() == 0)
                        continue;

                    Set<SelectionKey> keys = mSelector.selectedKeys();
                    Iterator<SelectionKey> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        SelectionKey key = iterator.next();
                        // The key must leave the selected set, or it would be handled again on the
                        // next round.
                        iterator.remove();

                        if (key.isReadable()) {
                            try {
                                SocketUtils.recv_to_server();
                                // one read can bring more than one frame
                                do {
                                    // Each frame is a short message type followed by a JSON
                                    // string; the type becomes the first argument of SendMessage.
                                    int msgType = SocketUtils.shortValue(reader.unpacker);
                                    String strJsonBody = SocketUtils.stringValue(reader.unpacker);
                                    Utils.SendMessage(msgType, 0, 0, strJsonBody);
                                } while (reader.hasBuffered());
                            }
                            catch (MessageInsufficientBufferException e) {
                                // A truncated frame is treated as a closed connection: the key is
                                // cancelled and the owner is told to close.
                                onClosed(key);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any other failure, including a selector closed during shutdown, also reports the
                // socket as closed.
                notifySocketClosed();
            }
        }

        private void onClosed(SelectionKey key) {
            if(key != null) key.cancel();
            notifySocketClosed();
        }

        private void notifySocketClosed() {
            if (mSocketClosedListener != null) {
                mSocketClosedListener.onSocketClose();
            }
        }
    }
}
