/*
 * Stand-in for the com.apple.dnssd API (see DNSSD): told how a registration ended.
 */
package com.apple.dnssd;

public interface RegisterListener
{
	void operationFailed(DNSSDService service, int errorCode);

	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);
}
