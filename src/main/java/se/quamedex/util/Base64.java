package se.quamedex.util;

/**
 * Base64 decoding of the "Authorization: Basic" value of the transfer service.
 */
public class Base64
{
	/**
	 * Malformed input gives no bytes rather than an exception, so the caller simply finds no
	 * "user:password" in the result.
	 */
	public static byte[] decode(String s)
	{
		try
		{
			// trim drops whitespace at the ends. The basic decoder rejects whitespace anywhere
			// else.
			return(java.util.Base64.getDecoder().decode(s.trim()));
		}
		catch (IllegalArgumentException e)
		{
			return(new byte[0]);
		}
	}
}
