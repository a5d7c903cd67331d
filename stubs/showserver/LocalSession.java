/*
 * Part of the stand-in show and update server (see ShowServer): one connection of the binary
 * "Local" show download on TCP port 1357. Frames are a big-endian header (type, seq, task,
 * length, length) and a TLV payload (short tag, short length, value) closed by four zero bytes.
 */
package showserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Serves one client connection of the "Local" protocol.
 */
final class LocalSession implements Runnable
{
	// Requests
	private static final int LOGIN_OLD = 0x00010000;
	private static final int LOGIN = 0x00010001;
	private static final int GET_STOCK = 0x00010003;
	private static final int GET_FIREWORKS = 0x00010007;
	private static final int OPEN_FIREWORK = 0x00010020;
	private static final int CLOSE_FIREWORK = 0x0001002E;

	// Answers
	private static final int TASK_RESULT = 0x00020001;
	private static final int WELCOME = 0x00020002;
	private static final int STOCK_UPDATE = 0x00020004;
	private static final int FIREWORK_UPDATE = 0x00020008;
	private static final int POD_UPDATE = 0x0002000D;
	private static final int IGN_UPDATE = 0x0002000E;

	// Tags
	private static final int KEY = 0x7FFF;
	private static final int USER = 0x00A0;
	private static final int PASS = 0x00A1;

	// Results
	private static final int OK = 0;
	private static final int BAD_LOGIN = 1;
	private static final int NOT_LOGGED_IN = 2;
	private static final int NO_SUCH_SHOW = 3;
	private static final int UNKNOWN_REQUEST = 4;

	private static final int MAX_PAYLOAD = 1 << 20;

	private final Socket mSocket;
	private final Supplier<ShowData> mData;
	private DataOutputStream mOut;
	private int mSeq = 1;
	private String mUser;
	private final Set<Integer> mEffectsUsed = new LinkedHashSet<>();

	/**
	 * Creates a session on an accepted socket.
	 */
	LocalSession(Socket socket, Supplier<ShowData> data)
	{
		mSocket = socket;
		mData = data;
	}

	/**
	 * Reads and answers requests until the client closes or fails to log in.
	 */
	@Override
	public void run()
	{
		try (Socket socket = mSocket)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			boolean open = true;
			while (open)
			{
				int type;
				try
				{
					type = in.readInt();
				}
				catch (EOFException e)
				{
					break;
				}
				int seq = in.readInt();
				int task = in.readInt();
				int len = in.readInt();
				if (len != in.readInt() || len < 0 || len > MAX_PAYLOAD)
				{
					log("bad header, length " + len + "; closing");
					break;
				}
				byte[] payload = new byte[len];
				in.readFully(payload);
				open = handle(type, seq, task, parse(payload));
				mOut.flush();
			}
		}
		catch (IOException e)
		{
			log("connection ended: " + e);
		}
		log("closed");
	}

	/**
	 * Answers one request; returns false to close the connection.
	 */
	private boolean handle(int type, int seq, int task, Map<Integer, byte[]> tlv) throws IOException
	{
		ShowData data = mData.get();
		if (type == LOGIN || type == LOGIN_OLD)
		{
			String user = descramble(tlv.get(USER));
			String pass = descramble(tlv.get(PASS));
			if (!pass.equals(data.users.get(user)))
			{
				log("login of '" + user + "' refused");
				result(seq, BAD_LOGIN);
				return false;
			}
			mUser = user;
			log("login of '" + user + "'");
			send(WELCOME, task, new Tlv().end());
			result(seq, OK);
			return true;
		}
		if (mUser == null)
		{
			result(seq, NOT_LOGGED_IN);
			return true;
		}
		switch (type)
		{
			case GET_FIREWORKS:
				for (ShowData.Show show : data.shows.values())
				{
					sendShow(data, show, task);
				}
				log("listed " + data.shows.size() + " shows");
				result(seq, OK);
				break;
			case OPEN_FIREWORK:
				ShowData.Show show = data.shows.get(intValue(tlv.get(KEY), -1));
				if (show == null)
				{
					result(seq, NO_SUCH_SHOW);
					break;
				}
				sendContents(show, task);
				mEffectsUsed.addAll(data.effectsOf(show));
				log("sent show " + show.id + ": " + show.pods.size() + " pods, " + show.cues.size() + " cues");
				result(seq, OK);
				break;
			case CLOSE_FIREWORK:
				result(seq, data.shows.containsKey(intValue(tlv.get(KEY), -1)) ? OK : NO_SUCH_SHOW);
				break;
			case GET_STOCK:
				int count = 0;
				for (int id : mEffectsUsed)
				{
					ShowData.Effect effect = data.effects.get(id);
					if (effect != null)
					{
						send(STOCK_UPDATE, task, new Tlv().putInt(KEY, effect.id).putInt(0x00F9, effect.prefire)
								.putInt(0x00FA, effect.duration).putShort(0xDEAD, 0).end());
						count++;
					}
				}
				log("sent " + count + " stock effects");
				result(seq, OK);
				break;
			default:
				log("unknown request type 0x" + Integer.toHexString(type));
				result(seq, UNKNOWN_REQUEST);
		}
		return true;
	}

	/**
	 * Sends the list entry of a show.
	 */
	private void sendShow(ShowData data, ShowData.Show show, int task) throws IOException
	{
		send(FIREWORK_UPDATE, task, new Tlv()
				.putInt(KEY, show.id)
				.putInt(0x00C0, show.paneltype)
				.putString(0x00B0, show.name)
				.putString(0x00B1, show.note)
				.putInt(0x00B8, show.created)
				.putInt(0x00B9, show.modified)
				.putInt(0x00C5, show.cues.size())
				.putInt(0x00C6, data.duration(show))
				.putShort(0x00C4, data.ignoresPrefire(show) ? 1 : 0)
				.end());
	}

	/**
	 * Sends the pods, then the cues of a show.
	 */
	private void sendContents(ShowData.Show show, int task) throws IOException
	{
		for (ShowData.Pod pod : show.pods)
		{
			send(POD_UPDATE, task, new Tlv()
					.putInt(KEY, show.id)
					.putInt(KEY, pod.id)
					.putInt(0x00D1, pod.addr)
					.putString(0x00D3, pod.note)
					.end());
		}
		for (ShowData.Cue cue : show.cues)
		{
			send(IGN_UPDATE, task, new Tlv()
					.putInt(KEY, show.id)
					.putInt(KEY, cue.id)
					.putInt(0x00E3, cue.time)
					.putInt(0x00E0, cue.effect)
					.putShort(0x00E2, cue.ignorePrefire ? 1 : 0)
					.putString(0x00E1, cue.note)
					.putInt(0x00E5, cue.pod)
					.putShort(0x00E6, cue.outlet)
					.end());
		}
	}

	/**
	 * Sends a TASK_RESULT: the request's seq at @4, the result at @8.
	 */
	private void result(int seq, int result) throws IOException
	{
		frame(TASK_RESULT, seq, result, new Tlv().end());
	}

	/**
	 * Sends a packet with the next own sequence number.
	 */
	private void send(int type, int task, byte[] payload) throws IOException
	{
		frame(type, mSeq++, task, payload);
	}

	/**
	 * Writes one frame.
	 */
	private void frame(int type, int seq, int task, byte[] payload) throws IOException
	{
		mOut.writeInt(type);
		mOut.writeInt(seq);
		mOut.writeInt(task);
		mOut.writeInt(payload.length);
		mOut.writeInt(payload.length);
		mOut.write(payload);
	}

	/**
	 * Splits a TLV payload into values by tag; the first of a repeated tag wins.
	 */
	private static Map<Integer, byte[]> parse(byte[] payload)
	{
		Map<Integer, byte[]> values = new HashMap<>();
		ByteBuffer bb = ByteBuffer.wrap(payload);
		while (bb.remaining() >= 4)
		{
			int tag = bb.getShort() & 0xFFFF;
			int len = bb.getShort() & 0xFFFF;
			if (tag == 0 || len > bb.remaining())
			{
				break;
			}
			byte[] value = new byte[len];
			bb.get(value);
			values.putIfAbsent(tag, value);
		}
		return values;
	}

	/**
	 * Returns a 4-byte value as int, or the default.
	 */
	private static int intValue(byte[] value, int def)
	{
		return value != null && value.length >= 4 ? ByteBuffer.wrap(value).getInt() : def;
	}

	/**
	 * Undoes the login encoding (bytes reversed, each byte b sent as 255 - b); null gives "".
	 */
	static String descramble(byte[] value)
	{
		if (value == null)
		{
			return "";
		}
		byte[] plain = new byte[value.length];
		for (int i = 0; i < value.length; i++)
		{
			plain[value.length - 1 - i] = (byte) (255 - value[i]);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	private void log(String msg)
	{
		System.out.println("[local " + mSocket.getPort() + "] " + msg);
	}

	/**
	 * Builds a TLV payload.
	 */
	private static final class Tlv
	{
		private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

		Tlv putInt(int tag, int value)
		{
			u16(tag);
			u16(4);
			u16(value >>> 16);
			u16(value);
			return this;
		}

		Tlv putShort(int tag, int value)
		{
			u16(tag);
			u16(2);
			u16(value);
			return this;
		}

		/** Adds UTF-8 text, cut to the 32767 bytes a signed length can tell. */
		Tlv putString(int tag, String text)
		{
			byte[] bytes = (text != null ? text : "").getBytes(StandardCharsets.UTF_8);
			int len = Math.min(bytes.length, Short.MAX_VALUE);
			u16(tag);
			u16(len);
			mBytes.write(bytes, 0, len);
			return this;
		}

		/** Adds the terminator and returns the payload. */
		byte[] end()
		{
			u16(0);
			u16(0);
			return mBytes.toByteArray();
		}

		private void u16(int value)
		{
			mBytes.write(value >>> 8);
			mBytes.write(value);
		}
	}
}
