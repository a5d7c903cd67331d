package se.quamedex.firectrl.hal;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.firectrl.StandIns;
import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.io.SIO;
import se.quamedex.firectrl.io.XMLUpdateParser;

/**
 * The software update check, HAL.checkForSoftwareUpdate(), against the stand-in update server.
 */
public class UpdateCheckTest
{
	private static File sHome;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The test home is set before the server starts and before HAL is made.
		sHome = TestHome.use();
		// The settings screen makes this folder before it runs the check.
		new File(sHome, "update").mkdirs();
		StandIns.startShowServer();
	}

	@Test
	public void updateCheckOffersTheNewestArchive() throws Exception
	{
		HAL hal = new HAL(new SIO(true, false));

		String version = hal.checkForSoftwareUpdate();

		assertEquals(StandIns.NEWEST_UPDATE, version);
		// The check also writes update/update.xml in the home, and that file must name the same
		// version.
		assertEquals(version, XMLUpdateParser.parse(new File(sHome, "update/update.xml")));
	}
}
