package se.quamedex.util.net;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens web pages in the host's default browser.
 */
public class BrowserControl
{
	/**
	 * Opens a URL in the default browser: through java.awt.Desktop where supported,
	 * else with rundll32 (Windows), open (OS X) or xdg-open (other hosts).
	 * Failures are only logged.
	 * @param url The URL to show
	 */
	public static void displayURL(String url)
	{
		try
		{
			// Desktop browsing can be missing, for example on headless hosts, so the commands
			// below are the fallback.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name", "").toLowerCase();
			String[] cmd;
			if (os.startsWith("windows"))
			{
				cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
			}
			else if (os.startsWith("mac"))
			{
				cmd = new String[] { "open", url };
			}
			else
			{
				cmd = new String[] { "xdg-open", url };
			}
			// Does not wait for the process; only a failure to start it is caught.
			Runtime.getRuntime().exec(cmd);
		}
		catch (Exception e)
		{
			// Also catches URISyntaxException from a malformed url.
			System.err.println("BrowserControl could not open " + url + ": " + e);
		}
	}
}
