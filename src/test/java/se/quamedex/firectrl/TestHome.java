package se.quamedex.firectrl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Points GUI.getHomeDir() at one temporary folder for the whole test run, so that no test reads or
 * writes the controller's /usr/local/firectrl/. Call it before anything reads the home folder.
 */
public class TestHome
{
	private static File sDir;

	public static synchronized File use() throws Exception
	{
		if (sDir == null)
		{
			sDir = Files.createTempDirectory("firectrl-home").toFile();
			// deleteOnExit removes the folder only if it is empty when the JVM exits.
			sDir.deleteOnExit();
			Field home = GUI.class.getDeclaredField("sHomeDir");
			home.setAccessible(true);
			// The trailing separator is needed because callers append names directly, e.g.
			// GUI.getHomeDir() + "scripts".
			home.set(null, sDir.getPath() + File.separator);
		}

		return(sDir);
	}
}
