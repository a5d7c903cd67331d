/*
 * Declares a single callback that receives the path name of an updated firework.
 */
package se.quamedex.firectrl.io;

public interface FwkTransferDaemonListener
{
	public void fireworkUpdated(String pathName);
}
