package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 * A packet to close a firework.
 */
public class PMPacketCloseFirework extends PMPacketTask {

	/**
	 * Constructor
	 *
	 * @param id An ID.  (The firework in the model to close.)
	 */
	public PMPacketCloseFirework(int id) {

		/* Invoke inherited constructor */
		super(ByteBuffer.allocateDirect(40), 65582);

		ByteBuffer bb = getBuffer();

		/* Data begins after the 20-byte header */
		int start = bb.position();
		bb.position(20);

		/* Target (TLV) */
		bb.putShort((short) 32767);
		bb.putShort((short) 4);
		bb.putInt(id);

		/* Terminator */
		bb.putInt(0);

		/* Set payload length and restore position */
		setLength(bb.position() - 20);
		// Payload is an 8-byte target plus a 4-byte terminator: length 12, limit 32 of 40,
		// position back to 0.
		bb.position(start);
	}

}
