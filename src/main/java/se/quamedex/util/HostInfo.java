package se.quamedex.util;

import java.util.Locale;

/**
 * The operating system the program runs on, from the "os.name" property.
 */
public class HostInfo
{
	/**
	 * Locale.ROOT keeps lowercasing independent of the default locale. A missing property gives
	 * "", which makes all three flags false.
	 */
	private static final String OSNAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static final boolean isRunningOnOSX = OSNAME.startsWith("mac");
	public static final boolean isRunningOnWindows = OSNAME.startsWith("windows");
	public static final boolean isRunningOnLinux = OSNAME.startsWith("linux");
}
