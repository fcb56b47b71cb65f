/*
 * Runs the chat server. startServer() opens or creates a SQLite user table, binds a non-blocking
 * server socket on the configured chat port and starts a ServerThread that handles accepts and
 * reads on one selector. Each incoming frame is decoded on the selector thread and handed to a
 * single-threaded RxJava scheduler. That scheduler logs users in or registers them against the
 * database and broadcasts chat traffic to the connected clients. Client sockets sit in a
 * concurrent set shared with worker threads, and each client's key attachment holds its database
 * idx after login. The caller's ResultReceiver gets 100 on start, -100 with an error message on
 * failure, and 101 when clients are closed.
 */
package kr.co.tordevex.myphonecctv.server.chat.socket;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import kr.co.tordevex.myphonecctv.server.chat.MyChatUtils;
import kr.co.tordevex.myphonecctv.server.chat.clsChatUserInfo;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.videolan.libvlc.sqlite.SQLiteCursor;
import org.videolan.libvlc.sqlite.SQLiteDatabase;
import org.videolan.libvlc.sqlite.SQLiteException;
import org.videolan.libvlc.sqlite.SQLitePreparedStatement;

public class SocketChannelServer implements SocketChannelMyListener {
    private ServerSocketChannel mChannel;
    private ServerThread mThread;
    private SQLiteDatabase mDatabase;

    public SocketChannelServer() {}

    public Thread.State getServerThreadState() {
        // Before startServer() has created a thread this reports NEW, the same as a thread not yet
        // started.
        return mThread != null ? mThread.getState() : Thread.State.NEW;
    }

    public void startServer(Context context, ResultReceiver resultReceiver) {
        Single.fromCallable(() -> {
            try {
                String path = MyChatUtils.getServerPath(context);
                String databaseName = String.format("%s/%s", path, "chat_server_database.db");
                mDatabase = new SQLiteDatabase(path, databaseName);
                if(!mDatabase.tableExists("chat")) {
                    mDatabase.executeFast("PRAGMA secure_delete = ON").stepThis().dispose();
                    mDatabase.executeFast("PRAGMA temp_store = MEMORY").stepThis().dispose();
                    mDatabase.executeFast("PRAGMA journal_mode = WAL").stepThis().dispose();
                    mDatabase.executeFast("PRAGMA journal_size_limit = 10485760").stepThis().dispose();

                    // uuid is UNIQUE so each client identity maps to one row; AUTOINCREMENT makes
                    // SQLite keep the last idx in SQLITE_SEQUENCE, which addUser() reads for guest
                    // names.
                    mDatabase.executeFast("CREATE TABLE IF NOT EXISTS chat(idx INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE, nick TEXT, profile BLOB)").stepThis().dispose();
                }

                mChannel = ServerSocketChannel.open();
                mChannel.configureBlocking(false);
                // Binding with a port only and no host listens on all local addresses.
                mChannel.socket().bind(new InetSocketAddress(Utils.parseInt(MyChatUtils.getChatServerConfig().chat_port)));

                Selector selector = Selector.open();
                // The selector is created and registered here, before the thread starts, so accept
                // readiness is already watched when run() begins selecting.
                mChannel.register(selector, SelectionKey.OP_ACCEPT);

                mThread = new ServerThread(mChannel, selector, resultReceiver, mDatabase, this);
                mThread.start();

                if(resultReceiver != null) resultReceiver.send(100, null);
            } catch (Exception e) {
                // Partial startup is undone here: any channel, thread or database already opened
                // is closed before -100 is sent.
                stopServer();

                if(resultReceiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", String.format("chat server error => %s", e.getMessage()));
                    resultReceiver.send(-100, bundle);
                }
            }

            return 0;
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public void stopServer() {
        try {
            // The listening socket is closed first so no new clients are accepted while the thread
            // winds down.
            if(mChannel != null) {
                mChannel.close();
                mChannel = null;
            }
        } catch (IOException ignored) {}

        try {
            if(mThread != null) {
                // Same stop order as the client: flag, 500 ms wait, close the selector to wake a
                // blocked select(), 600 ms wait; only then are client sockets closed and 101 sent.
                mThread.mIsRunning = false;
                mThread.join(500L);
                mThread.closeSelector();
                mThread.join(600L);
                mThread.closeAllClient();
                mThread = null;
            }
        } catch (InterruptedException ignored) {}

        // Closed last, after the selector thread has been given its chance to stop.
        if(mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    @Override
    public void onSocketClose() {
        // Reached when the thread's loop fails, which shuts down the whole server, not just one
        // client.
        stopServer();
    }

    protected static class ServerThread extends Thread {
        private final ServerSocketChannel mChannel;
        private final SocketChannelMyListener mSocketClosedListener;
        public boolean mIsRunning;
        private Selector mSelector;
        private final Set<SocketChannel> mSocketChannels;
        // each client's reader, used by the selector thread alone
        private final Map<SocketChannel, SocketUtils.ChannelReader> mReaders = new HashMap<>();
        private final ResultReceiver m_resultReceiver;
        private final SQLiteDatabase mDatabase;

        public ServerThread(ServerSocketChannel channel, Selector selector, ResultReceiver resultReceiver, SQLiteDatabase database, SocketChannelMyListener listener) {
            super();
            // read and changed by the selector thread and the io threads at once
            mSocketChannels = new CopyOnWriteArraySet<>();

            mChannel = channel;
            mSocketClosedListener = listener;
            mSelector = selector;
            m_resultReceiver = resultReceiver;
            mDatabase = database;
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

        /**
         * Closes every tracked client and empties the set, then sends 101 even when there were no
         * clients.
         */
        public void closeAllClient() {
            for (SocketChannel c : mSocketChannels) {
                try {
                    if(c != null) c.close();
                } catch (IOException ignored) {}
            }
            mSocketChannels.clear();

            if(m_resultReceiver != null) {
                m_resultReceiver.send(101, null);
            }
        }

        @Override
        public void run() {
            try {
                // A select() that returns 0, as after closeSelector() wakes it, loops back so a
                // cleared mIsRunning ends the thread.
                while (mIsRunning) {
                    if (mSelector.select() == 0)
                        continue;

                    Set<SelectionKey> keys = mSelector.selectedKeys();
                    Iterator<SelectionKey> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        SelectionKey key = iterator.next();
                        // The key must leave the selected set, or it would be processed again on
                        // the next round.
                        iterator.remove();

                        if (key.isAcceptable()) {
                            addSocketChannel();
                        }
                        else if (key.isReadable()) {
                            SocketChannel channel = null;
                            try {
                                channel = (SocketChannel) key.channel();
                                // Created on the first readable event for this channel and dropped
                                // again in removeSocketChannel().
                                SocketUtils.ChannelReader reader = mReaders.computeIfAbsent(channel, SocketUtils.ChannelReader::new);
                                // one read can bring more than one frame
                                do {
                                    // A frame is an integer message type followed by a JSON
                                    // string, the same layout send_all() writes.
                                    int msgType = SocketUtils.shortValue(reader.unpacker);
                                    String strJsonBody = SocketUtils.stringValue(reader.unpacker);
                                    // Decoding stays on the selector thread; only the handling
                                    // moves off it.
                                    onReceived(channel, key, msgType, strJsonBody);
                                } while (reader.hasBuffered());
                            }
                            catch (MessagePackException e) {
                                // a closed, reset or garbled client is dropped alone
                                removeSocketChannel(channel, key);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Anything other than a msgpack error, such as a closed selector, stops the whole
                // server through the listener.
                if (mSocketClosedListener != null) {
                    mSocketClosedListener.onSocketClose();
                }
            }
        }

        private void addSocketChannel() {
            try {
                // On a non-blocking server socket accept() returns null when no connection is
                // pending; that case is skipped.
                SocketChannel socketChannel = mChannel.accept();
                if(socketChannel != null) {
                    socketChannel.configureBlocking(false);
                    // The new client is registered for reads on the same selector, tracked in the
                    // set, then passed to send_rxjava with type 10000.
                    socketChannel.register(mSelector, SelectionKey.OP_READ);
                    mSocketChannels.add(socketChannel);
                    SocketUtils.send_rxjava(socketChannel, 10000, null);
                }
            } catch (Exception ignored) {}
        }

        private void removeSocketChannel(SocketChannel socket, SelectionKey key) {
            // removed first, so the leave notice counts the users that remain
            mSocketChannels.remove(socket);
            mReaders.remove(socket);
            try {
                if(socket != null) socket.close();
            } catch (IOException ignored) {}
            if(key != null) {
                key.cancel();
                // clients that never logged in have no attachment
                Object attachment = key.attachment();
                // onClientDisconnected(0) sends nothing, so only clients that logged in cause a
                // leave notice.
                onClientDisconnected(attachment instanceof Long ? (Long) attachment : 0L);
            }
        }

        private void onClientDisconnected(long idx) {
            Single.fromCallable(() -> {
                // idx 0 stands for a client with no database row, so no notice goes out.
                if(idx > 0) {
                    SQLiteCursor cursor = null;
                    try {
                        String query = String.format(Locale.ENGLISH, "select nick, profile from chat where idx=%d", idx);
                        cursor = mDatabase.queryFinalized(query);
                        if (cursor.next()) {
                            clsChatUserInfo userInfo = new clsChatUserInfo();
                            userInfo.setNick(cursor.stringValue(0));
                            userInfo.setProfile(cursor.byteArrayValue(1));
                            userInfo.setUsers(mSocketChannels.size());

                            // Message 10003 carries the leaving user's nick and profile and the
                            // remaining count to every client still connected.
                            send_all(10003, SocketUtils.toJson(userInfo));
                        }
                    }
                    catch (SQLiteException ignored) {}
                    finally {
                        if(cursor != null) {
                            cursor.dispose();
                            cursor = null;
                        }
                    }
                }

                return 0;
            }).subscribeOn(Schedulers.io()).subscribe();
        }

        private void onReceived(SocketChannel channel, SelectionKey key, int msgType, String strJsonBody) {
            // one frame at a time, in the order the frames came
            Single.fromCallable(() -> {
                try {
                    if(msgType == 10001) {
                        // log in an existing user or register a new one
                        clsChatUserInfo userInfo = SocketUtils.fromJson(strJsonBody, clsChatUserInfo.class);
                        // loginUser() returns 0 when the uuid has no row, -1 on a database error,
                        // and otherwise the update's step result; only 0 leads to registration.
                        int ret = loginUser(userInfo);
                        if (ret == 0) {
                            // A uuid the table does not yet hold is kept; an empty or
                            // already-taken one is replaced with a fresh one before the insert.
                            userInfo.setUuid(generate_uuid(userInfo.getUuid()));
                            ret = addUser(userInfo);
                        }

                        // A failed login or registration stores attachment 0L, so the later
                        // disconnect sends no leave notice, and the client gets type -1 with an
                        // empty body.
                        if(ret == -1) {
                            key.attach(0L);
                            SocketUtils.send(channel, -1, "");
                        }
                        else {
                            // The attachment keeps this client's database idx so
                            // removeSocketChannel() can announce who left.
                            key.attach(userInfo.getIdx());

                            userInfo.setChain(Utils.base64Encoding(MyChatUtils.getChatServerConfig().chat_crypto));

                            SocketUtils.send(channel, msgType, SocketUtils.toJson(userInfo));
                        }
                    }
                    else if(msgType == 10002) {
                        clsChatUserInfo userInfo = SocketUtils.fromJson(strJsonBody, clsChatUserInfo.class);
                        userInfo.setUsers(mSocketChannels.size());

                        send_all(msgType, SocketUtils.toJson(userInfo));
                    }
                    else if(msgType == 20000) {
                        // 20000: the body is relayed unchanged to all clients, the sender
                        // included.
                        send_all(msgType, strJsonBody);
                    }
                }
                catch (Exception ignored) {}

                return 0;
            }).subscribeOn(Schedulers.single()).subscribe();
        }

        private void send_all(int msgType, String strJsonBody) {
            // An empty body is sent as a single newline so the string field is never empty on the
            // wire.
            boolean isEmpty = TextUtils.isEmpty(strJsonBody);
            try {
                try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
                    packer.packInt(msgType);
                    packer.packString(isEmpty ? "\n" : strJsonBody);

                    // One encoded buffer is built once and shared by all clients.
                    ByteBuffer byteBuffer = packer.toMessageBuffer().sliceAsByteBuffer();
                    for (SocketChannel c : mSocketChannels) {
                        try {
                            if (c != null && c.isConnected()) {
                                c.write(byteBuffer);
                            }
                        } catch (IOException ignored) {}

                        // write() advances the buffer position, so rewinding puts it back at the
                        // start for the next client; this runs even when the client was skipped or
                        // the write failed.
                        byteBuffer.rewind();
                    }
                }
            } catch (IOException ignored) {}
        }

        /**
         * A null blob is stored as SQL NULL; otherwise the bytes are copied into a direct buffer
         * before binding.
         */
        private void setBytebuffer(SQLitePreparedStatement statement, int index, byte[] data) {
            if (statement != null) {
                try {
                    if (data != null) {
                        statement.bindByteBuffer(index, ByteBuffer.allocateDirect(data.length).put(data));
                    } else {
                        statement.bindNull(index);
                    }
                } catch (SQLiteException ignored) {}
            }
        }

        // Escapes single quotes for use inside a quoted SQL literal.
        private static String escapeSql(String value) {
            return value == null ? null : value.replace("'", "''");
        }

        private int loginUser(clsChatUserInfo userInfo) {
            // Starts at -1 so a failing lookup query is reported as an error.
            int result = -1;
            SQLitePreparedStatement statement = null;
            SQLiteCursor cursor = null;
            try {
                String query = String.format(Locale.ENGLISH, "select idx, nick, profile from chat where uuid='%s'", escapeSql(userInfo.getUuid()));
                cursor = mDatabase.queryFinalized(query);
                if(cursor.next()) {
                    long idx = cursor.longValue(0);
                    userInfo.setIdx(idx);

                    // A client that sends no nick, or a guest nick, keeps the name already stored
                    // in the table.
                    if(TextUtils.isEmpty(userInfo.getNick()) || userInfo.getNick().contains("guest")) {
                        userInfo.setNick(cursor.stringValue(1));
                    }

                    try {
                        // Both idx and uuid must match, and the stored nick and profile are
                        // overwritten with the client's values.
                        statement = mDatabase.executeFast("UPDATE chat SET nick=?, profile=? where idx=? AND uuid=?");
                        statement.bindString(1, userInfo.getNick());
                        setBytebuffer(statement, 2, userInfo.getProfile());
                        statement.bindLong(3, userInfo.getIdx());
                        statement.bindString(4, userInfo.getUuid());
                        result = statement.step();
                    }
                    catch (Exception e) {
                        result = -1;
                    }
                    finally {
                        if(statement != null) {
                            statement.dispose();
                            statement = null;
                        }
                    }
                }
                else {
                    // unknown user
                    result = 0;
                }
            }
            catch (SQLiteException ignored) {}
            finally {
                if(cursor != null) {
                    cursor.dispose();
                    cursor = null;
                }
            }

            return result;
        }

        private int addUser(clsChatUserInfo userInfo) {
            // A missing nick is treated as a guest.
            String name = TextUtils.isEmpty(userInfo.getNick()) ? "guest" : userInfo.getNick();
            String uuid = userInfo.getUuid();
            int result = -1;
            int ready = 1;
            if(name.contains("guest")) {
                // guest nicks get the next sequence number appended
                ready = -1;
                SQLiteCursor cursor = null;
                try {
                    // SQLITE_SEQUENCE holds the largest idx handed out for chat, so seq+1 is
                    // normally the new row's idx: with seq 41 the name becomes guest42, and an
                    // empty table with no sequence row gives guest1.
                    cursor = mDatabase.queryFinalized(String.format("select SEQ from SQLITE_SEQUENCE where name='%s'", "chat"));
                    long seq = 0;
                    if(cursor.next()) {
                        seq = cursor.longValue(0);
                    }

                    name = String.format(Locale.ENGLISH, "%s%d", name, seq+1);
                    ready = 1;
                }
                catch (SQLiteException ignored) {}
                finally {
                    if(cursor != null) {
                        cursor.dispose();
                        cursor = null;
                    }
                }
            }

            // ready stays -1 only when the guest sequence query failed; then nothing is inserted
            // and -1 is returned.
            if(ready > 0) {
                SQLitePreparedStatement statement = null;
                SQLiteCursor cursor = null;
                try {
                    statement = mDatabase.executeFast("INSERT INTO chat(uuid, nick, profile) VALUES (?,?,?)");
                    statement.bindString(1, uuid);
                    statement.bindString(2, name);
                    setBytebuffer(statement, 3, userInfo.getProfile());
                    if (statement.step() > 0) {
                        try {
                            // The new row is read back by uuid and nick to put idx, uuid and the
                            // final name into userInfo for the reply.
                            cursor = mDatabase.queryFinalized(String.format("select idx from chat where uuid='%s' and nick='%s'", escapeSql(uuid), escapeSql(name)));
                            long idx = 0;
                            if (cursor.next()) {
                                idx = cursor.longValue(0);

                                userInfo.setUserInfo(idx, uuid, name);
                            }
                        }
                        finally {
                            if (cursor != null) {
                                cursor.dispose();
                                cursor = null;
                            }
                        }
                    }
                    // Returns 1 whenever the insert ran without a SQLiteException.
                    result = ready;
                }
                catch (SQLiteException ignored) {}
                finally {
                    if(statement != null) {
                        statement.dispose();
                        statement = null;
                    }
                }
            }

            return result;
        }

        /**
         * Keeps a given uuid that is not yet in the table. Otherwise up to 10 random UUIDs are
         * tried until one is unused; if all 10 collide, an eleventh is returned unchecked.
         */
        private String generate_uuid(String uuid) {
            boolean needsNew = TextUtils.isEmpty(uuid);

            int i = 0;
            if(!needsNew) {
                needsNew = !uuid_not_database(uuid);
            }

            if(needsNew) {
                for (; i < 10; i++) {
                    uuid = String.valueOf(UUID.randomUUID());
                    if (uuid_not_database(uuid)) break;
                }
            }
            else {
                i = 100;
            }

            // i equals 10 only when the loop ran out of attempts; a break leaves it below 10 and
            // the keep path sets it to 100.
            uuid = i == 10 ? String.valueOf(UUID.randomUUID()) : uuid;
            return uuid;
        }

        /**
         * Returns true when no row has this uuid; a failed query also returns true.
         */
        private boolean uuid_not_database(String uuid) {
            boolean result = false;
            SQLiteCursor cursor = null;
            try {
                String query = String.format(Locale.ENGLISH, "select uuid from chat where uuid='%s'", escapeSql(uuid));
                cursor = mDatabase.queryFinalized(query);
                result = cursor.next();
            }
            catch (SQLiteException ignored) {}
            finally {
                if(cursor != null) {
                    cursor.dispose();
                    cursor = null;
                }
            }

            return !result;
        }
    }
}
