/*
 * Stand-in for the com.apple.dnssd API (see DNSSD): a failed registration.
 */
package com.apple.dnssd;

public class DNSSDException extends Exception
{
	public DNSSDException(String message)
	{
		super(message);
	}
}
