/*
 * Contract for handing out an available request ByteBuffer.
 */
package se.quamedex.firectrl.io;

import java.nio.ByteBuffer;

public interface WebServerInterface {
	public ByteBuffer getAvailableRequestBuffer();
}
