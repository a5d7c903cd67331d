/*
 * Stand-in for the com.apple.dnssd API (see DNSSD): a registered service.
 */
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService
{
}
