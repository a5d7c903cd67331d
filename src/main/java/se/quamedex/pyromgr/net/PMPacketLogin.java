package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A packet to log in.
 */
public class PMPacketLogin extends PMPacketTask {

	/**
	 * Constructor
	 *
	 * @param buffer
	 * @param username
	 * @param password
	 */

	public PMPacketLogin(ByteBuffer buffer,
			String username,
			String password) {

		/* Invoke inherited constructor */
		super(buffer,
				65537);

		/* The credentials are UTF-8 encoded and then "scrambled" */
		Charset unicode;
		try {
			// Every Java platform must support UTF-8, so this is not expected to throw.
			unicode = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		/* Data begins after the 20-byte header */
		int start = buffer.position();
		// The caller's buffer must fit both fields, the 8-byte tag 162 field and the terminator,
		// or put throws BufferOverflowException.
		buffer.position(20);

		/* Username */
		{

			/* Encode to UTF-8 */
			ByteBuffer data = unicode.encode(username);
			// An empty string writes no field at all.
			int len = data.remaining();

			/* Data */
			if (len > 0) {

				/* "Scramble" data by reversing the bytes and inverting each of them */
				for (int begin = 0, end = len - 1; begin <= end; begin++, end--) {
					// 255 - b inverts every bit: "AB" (0x41 0x42) becomes 0xBD 0xBE; an odd-length
					// middle byte is inverted once.
					byte byte1 = (byte) (255 - data.get(begin));
					byte byte2 = (byte) (255 - data.get(end));
					data.put(begin, byte2);
					data.put(end, byte1);
				}

				/* Tag */
				buffer.putShort((short) 160);

				/* Length */
				buffer.putShort((short) data.remaining());

				/* Data */
				buffer.put(data);
			}
		}

		/* Password */
		{

			/* Encode to UTF-8 */
			ByteBuffer data = unicode.encode(password);
			// Same encoding as the username, under tag 161.
			int len = data.remaining();

			/* Data */
			if (len > 0) {

				/* "Scramble" data by reversing the bytes and inverting each of them */
				for (int begin = 0, end = len - 1; begin <= end; begin++, end--) {
					byte byte1 = (byte) (255 - data.get(begin));
					byte byte2 = (byte) (255 - data.get(end));
					data.put(begin, byte2);
					data.put(end, byte1);
				}

				/* Tag */
				buffer.putShort((short) 161);

				/* Length */
				buffer.putShort((short) data.remaining());

				/* Data */
				buffer.put(data);
			}
		}

		/* Tag */
		buffer.putShort((short) 162);

		/* Length */
		buffer.putShort((short) 4);

		/* Value */
		buffer.putInt(0x01000000);

		/* Terminator */
		buffer.putInt(0x00000000);

		/* Set payload length and restore position */
		setLength(buffer.position() - 20);
		buffer.position(start);
	}
}
