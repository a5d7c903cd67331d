/*
 * Stand-in for the com.apple.dnssd API (see DNSSD): a running service operation.
 */
package com.apple.dnssd;

/**
 * No stop() here, unlike Bonjour's DNSSDService.
 */
public interface DNSSDService
{
}
