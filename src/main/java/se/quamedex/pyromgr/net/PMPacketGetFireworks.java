package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 * A packet to fetch the fireworks.
 */
public class PMPacketGetFireworks extends PMPacketTask {

	/**
	 * Constructor
	 */
	public PMPacketGetFireworks() {

		/* Invoke inherited constructor */
		super(ByteBuffer.allocateDirect(24), 65543);

		// 24 bytes holds only the 20-byte header and the terminator, so payload length 4 and limit
		// 24.
		ByteBuffer bb = getBuffer();

		/* Data begins after the 20-byte header */
		int start = bb.position();
		bb.position(20);

		/* Terminator */
		bb.putInt(0);

		/* Set payload length and restore position */
		setLength(bb.position() - 20);
		bb.position(start);
	}

}
