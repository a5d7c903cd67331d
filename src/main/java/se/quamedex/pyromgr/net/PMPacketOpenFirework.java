package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 * A packet to open a firework.
 */
public class PMPacketOpenFirework extends PMPacketTask {

	/**
	 * Constructor
	 */
	public PMPacketOpenFirework() {
		// Id -1 omits the target, so the payload is only the 4-byte terminator.
		this(-1, false);
	}

	/**
	 * Constructor
	 *
	 * @param id An ID.  (The one in the model of the firework we want to open.)
	 * @param lock4comsOCP whether to add the optional field
	 */
	public PMPacketOpenFirework(int id, boolean lock4comsOCP) {

		/* Invoke inherited constructor */
		super(ByteBuffer.allocateDirect(40), 65568);

		ByteBuffer bb = getBuffer();

		/* Data begins after the 20-byte header */
		int start = bb.position();
		bb.position(20);

		/* Target (TLV) */
		if (id > 0) {
			// Only positive ids write a target; with the optional field the payload is 18 bytes,
			// limit 38 of 40.
			bb.putShort((short) 32767);
			bb.putShort((short) 4);
			bb.putInt(id);
			if (lock4comsOCP) {
				/* Optional field with a 16-bit value of 1 */
				bb.putShort((short) 30326);
				bb.putShort((short) 2);
				bb.putShort((short) 1);
			}
		}
		/* Terminator */
		bb.putInt(0);

		/* Set payload length and restore position */
		setLength(bb.position() - 20);
		bb.position(start);
	}
}
