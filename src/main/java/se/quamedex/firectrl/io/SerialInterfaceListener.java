/*
 * Callback through which a serial interface reports a CRC failure for an address.
 */
package se.quamedex.firectrl.io;

public interface SerialInterfaceListener {
	public void    sioCRCFailure(int address);
}
