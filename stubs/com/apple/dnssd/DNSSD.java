/*
 * Stand-in for the com.apple.dnssd service announcement API, which no package registry serves.
 * It holds only the members the program calls and hands the registration on to JmDNS, bound to
 * the loopback address.
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DNSSD
{
	/**
	 * Announces a service of the given type ("_name._tcp") on the given port and reports to the
	 * listener once it is registered; a null name takes the host's name.
	 */
	public static DNSSDRegistration register(String name, String regType, int port, RegisterListener listener) throws DNSSDException
	{
		try
		{
			InetAddress address = InetAddress.getLoopbackAddress();
			JmDNS jmdns = JmDNS.create(address);
			String serviceName = (name != null) ? name : InetAddress.getLocalHost().getHostName();
			ServiceInfo info = ServiceInfo.create(regType + ".local.", serviceName, port, "");

			jmdns.registerService(info);

			DNSSDRegistration registration = new DNSSDRegistration()
			{
			};

			// Called before register returns, unlike Bonjour, which calls back later from its own
			// thread.
			listener.serviceRegistered(registration, 0, info.getName(), regType, "local.");
			return(registration);
		}
		catch (IOException e)
		{
			throw new DNSSDException(e.getMessage());
		}
	}
}
