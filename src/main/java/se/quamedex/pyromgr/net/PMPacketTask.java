package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 * A packet that has a task ID.
 */
public class PMPacketTask extends PMPacket {

	/**
	 * Constructor
	 *
	 * @param buffer
	 * @param type
	 */
	public PMPacketTask(ByteBuffer buffer, int type) {
		super(buffer, type);

		/* Task ID is set identical to the sequence number */
		setTask(getSeqNum());
	}

	/**
	 * Reset internal state to a clean buffer.
	 */
	public void reset() {
		/* Set new sequence number */
		setSeqNum();

		/* Task ID is set identical to the sequence number */
		setTask(getSeqNum());

		/* Rewind the buffer */
		ByteBuffer buffer = getBuffer();
		// Only the position is rewound; limit and payload stay, so the packet can be resent under
		// a new number.
		buffer.position(0);
	}

}
