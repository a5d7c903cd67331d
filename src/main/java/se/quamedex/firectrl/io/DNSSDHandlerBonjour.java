/*
 * Publishes the FireCtrl as a "_firectrl._tcp" DNS-SD service on a given port through the Bonjour
 * library, passing itself as the listener for the outcome. registerFireCtrl returns false when the
 * library class is missing, access is denied or registration throws a DNSSD error.
 */
package se.quamedex.firectrl.io;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

public class DNSSDHandlerBonjour implements DNSSDHandlerInterface, RegisterListener
{
	private DNSSDRegistration mDNSSDRegFireCtrl;
	
	DNSSDHandlerBonjour()
	{
	}
	  
	public boolean registerFireCtrl(int port)
	{
		try
		{
			mDNSSDRegFireCtrl	= DNSSD.register(null, "_firectrl._tcp", port, this);
			return true;
		}
		// This happends if the right libraries are missing entirely, not to be confused with the libraries being installed	
		catch (java.lang.NoClassDefFoundError nCDFE) { }
		catch (java.lang.SecurityException sE) { }
		catch (DNSSDException dnE) { }
		return false;
	}
    
	/**
	 * Failures reported later are dropped here, so a true result only means the request was made.
	 */
	public void operationFailed(DNSSDService service, int errorCode)
	{
	}
	
	public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain)
	{
		System.out.println("Service "+serviceName+" was successfully registered with type "+regType+" in domain "+domain);
	}
}
