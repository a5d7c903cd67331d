package se.quamedex.firectrl.io;

/**
 * A wrapper class for the DNSSD handling code.
 */
public class DNSSDHandler implements DNSSDHandlerInterface
{
	/**
	 * Created lazily on first use and shared thereafter.
	 */
	private static DNSSDHandlerInterface sInstance	= null;
	
	DNSSDHandler()
	{
	}
	
	public static synchronized DNSSDHandlerInterface getInstance()
	{
		if (sInstance == null)
		{
			// First try to use the services
			try
			{
				// A failure to construct the Bonjour handler falls back to this class, whose
				// registration always reports false.
				sInstance	= new DNSSDHandlerBonjour();
			}
			catch (Exception | NoClassDefFoundError nCDFE)
			{
				// The Bonjour libraries is probably not installed or something is gone wrong...
				sInstance	= new DNSSDHandler();
			}
		}
		
		return sInstance;
	}
	
	public boolean registerFireCtrl(int port)
	{
		return false;
	}
}
