package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 * A data packet.
 */
public class PMPacket {

	private static int sLastSeqNum = 1;
	protected ByteBuffer mBuffer = null;

	/**
	 * Constructor
	 */
	public PMPacket(ByteBuffer buffer,
			int type) {
		this(buffer, type, 0, 0);
	}

	/**
	 * Constructor
	 */
	public PMPacket(ByteBuffer buffer,
			int type, int task) {
		this(buffer, type, task, 0);
	}

	/**
	 * Constructor
	 */
	public PMPacket(ByteBuffer buffer,
			int type, int task, int payloadLength) {

		// Header is bytes 0-19: type at 0, sequence number at 4, task at 8, payload length at 12
		// and 16.
		mBuffer = buffer;
		setSeqNum();
		setType(type);
		setTask(task);
		setLength(payloadLength);

		/* Reset position and limit of the buffer */
		if (null != mBuffer) {
			// Puts position at 0 and limit back to capacity, after setLength set it.
			mBuffer.clear();
		}
	}

	/**
	 * Get the buffer.
	 *
	 * @return the buffer
	 */
	public ByteBuffer getBuffer() {
		return mBuffer;
	}

	/**
	 * Get the sequence number.
	 *
	 * @return the sequence number
	 */
	public int getSeqNum() {
		int seqnum = -1;
		// Under 20 bytes there is no header; accessors then return -1.
		if ((null != mBuffer) && (mBuffer.capacity() >= 20)) {
			seqnum = mBuffer.getInt(4);
		}
		return seqnum;
	}

	/**
	 * Get the task ID.
	 *
	 * @return the task ID
	 */
	public int getTask() {
		int task = -1;
		if ((null != mBuffer) && (mBuffer.capacity() >= 20)) {
			task = mBuffer.getInt(8);
		}
		return task;
	}

	/**
	 * Get the packet type.
	 *
	 * @return the packet type
	 */
	public int getType() {
		int type = -1;
		if ((null != mBuffer) && (mBuffer.capacity() >= 20)) {
			type = mBuffer.getInt(0);
		}
		return type;
	}

	/**
	 * Set the payload length.
	 *
	 * @param length of the payload.
	 */
	public void setLength(int length) {
		// Enforced only with assertions on; otherwise limit() throws when 20 + length exceeds
		// capacity.
		assert ((null != mBuffer) && (mBuffer.capacity() >= (length + 20))):
				"Insufficient buffer size in packet!";
		if ((null != mBuffer) && (mBuffer.capacity() >= 20)) {
			mBuffer.putInt(12, length);
			mBuffer.putInt(16, length);
			mBuffer.limit(20 + length);
		}
	}

	/**
	 * Set the sequence number.
	 */
	public synchronized void setSeqNum() {
		if ((null != mBuffer) && (mBuffer.capacity() >= 20)) {
			synchronized (PMPacket.class) {
				// First packet gets 1; the class lock guards the counter shared by all instances.
				mBuffer.putInt(4, sLastSeqNum++);
			}
		}
	}

	/**
	 * Set the task ID.
	 *
	 * @param task ID
	 */
	public void setTask(int task) {
		if ((null != mBuffer) && (mBuffer.capacity() >= 20)) {
			mBuffer.putInt(8, task);
		}
	}

	/**
	 * Set the packet type.
	 *
	 * @param type the packet type
	 */
	public void setType(int type) {
		if ((null != mBuffer) && (mBuffer.capacity() >= 20)) {
			mBuffer.putInt(0, type);
		}
	}

}
