package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 * A packet to fetch the stock.
 */
public class PMPacketGetStock extends PMPacketTask {

	/**
	 * Constructor
	 */
	public PMPacketGetStock() {

		/* Invoke inherited constructor */
		super(ByteBuffer.allocateDirect(24), 65539);

		// Sized for header plus terminator only: payload length 4, limit 24.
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
