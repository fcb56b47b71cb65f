package kr.co.tordevex.myphonecctv.server.chat.socket;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.UUID;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.ChannelBufferInput;
import org.msgpack.core.buffer.MessageBuffer;

public class SocketUtils {

	public static boolean send_packet = false;

	// JSON -> Java 객체로 변환
	public static <T> T fromJson(String value, Class<T> classOfT) {
		Gson gson = new Gson();
		return gson.fromJson(value, classOfT);
	}

	// Java 객체 -> JSON으로 변환
	public static <T> String toJson(T value) {
		Gson gson = new Gson();
		return gson.toJson(value);
	}

	public static short shortValue(MessageUnpacker unpacker) {
		short ret = 0;
		try {
			// A nil field yields 0 instead of throwing, and the unpacker still moves past it. A
			// read error also returns 0.
			if (!unpacker.tryUnpackNil()) {
				ret = unpacker.unpackShort();
			}
		} catch (IOException e) {
		}
		return ret;
	}

	public static String stringValue(MessageUnpacker unpacker) {
		String ret = "";
		try {
			// A nil field yields an empty string, and a read error does too.
			if (!unpacker.tryUnpackNil()) {
				ret = unpacker.unpackString();
			}
		} catch (IOException e) {
		}
		return ret;
	}

	public static void send(SocketChannel out, int cmd, String msg) {

		// Null or empty messages go out as a single newline, so a string field is always packed.
		if (TextUtils.isEmpty(msg)) {
			msg = "\n";
		}
		if (out != null) {
			if (out.isConnected()) {
				try {
					// Each frame is the int command followed by the string, and the reader must
					// unpack them in that order.
					MessagePacker packer = MessagePack.newDefaultPacker(out);
					packer.packInt(cmd);
					packer.packString(msg);
					packer.flush();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void send_rxjava(SocketChannel out, int cmd, String msg) {
		// The send runs on the single scheduler, so the caller never blocks on the socket and the
		// frames go out one at a time, in the order of the calls.
		Single.fromCallable(() -> {
			send(out, cmd, msg);

			return 0;
		}).subscribeOn(Schedulers.single()).subscribe();
	}

	// The frames of one channel. The unpacker reads up to 8 KB at a time, which can hold the next
	// frame too, so one reader is kept for the channel's life and hasBuffered tells whether bytes
	// read are not unpacked yet. A read error (a reset) ends the stream as a close does.
	public static class ChannelReader extends ChannelBufferInput {
		public final MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(this);
		private long readBytes = 0;

		public ChannelReader(SocketChannel channel) {
			super(channel);
		}

		@Override
		public MessageBuffer next() {
			MessageBuffer buffer = null;
			try {
				buffer = super.next();
			} catch (IOException e) {
			}
			if (buffer != null) {
				readBytes += buffer.size();
			}
			return buffer;
		}

		public boolean hasBuffered() {
			return unpacker.getTotalReadBytes() < readBytes;
		}
	}

	public static void send_to_server(SocketChannelClient socketChannelClient, int cmd, String msg) {
		if (socketChannelClient != null) {
			// This flag is set before the send is queued and cleared only by recv_to_server.
			send_packet = true;
			send_rxjava(socketChannelClient.getSocketChannel(), cmd, msg);
		}
	}

	public static void recv_to_server() {
		send_packet = false;
	}

	// Returns the unique identifier for the device
	public static String getDeviceId(Context context) {
		UUID uuid = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context != null) {                           // Android 8.0 Oreo API level 26
			try {
				final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// The same ANDROID_ID always maps to the same UUID. A null id throws here and
				// falls through to the DRM id.
				uuid = UUID.nameUUIDFromBytes(id.getBytes());

			} catch (Exception e) {
			}
		}

		if (uuid == null) {
			uuid = getWidevineDeviceUuid();                                                            // fallback: DRM 기반 디바이스 아이디 생성
		}

		if (uuid != null) {
			return String.valueOf(uuid);
		}

		// Neither source gave an id.
		return "";
	}

	// UUID derived from the DRM scheme's device unique id, or null if unavailable
	public static UUID getWidevineDeviceUuid() {
		UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
		MediaDrm wvDrm = null;
		UUID widevineUuid = null;

		try {
			wvDrm = new MediaDrm(uuid);
			byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
			if (widevineId != null) {
				widevineUuid = UUID.nameUUIDFromBytes(widevineId);
			}
		} catch (Exception e) {
		} finally {
			if (wvDrm != null) {
				wvDrm.release();
			}
		}

		return widevineUuid;
	}

}
