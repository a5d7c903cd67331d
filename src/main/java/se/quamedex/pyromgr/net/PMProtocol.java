package se.quamedex.pyromgr.net;

/**
 * Marks a client of the show server's binary protocol.
 */
public interface PMProtocol
{
}
