package se.quamedex.firectrl.io;

/**
 * A generic interface for a DNS-SD (Zeroconf / Bonjour) instance
 */
public interface DNSSDHandlerInterface
{
	/**
	 * Register (publishes) the FireCtrl on a specific port
	 * @param port The port to publish
	 * @return true if the registration was made
	 */
	public boolean registerFireCtrl(int port);
}
