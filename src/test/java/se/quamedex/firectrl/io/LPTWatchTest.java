/*
 * Checks that values read from the parallel-port input file reach FireCtrl as arm-key and
 * fire-button changes. startWatching first writes the idle value 0xF0, then builds FireCtrl on a
 * simulated SIO and HAL, registers a listener that records the master armed and fire flags, and
 * only then creates LPTWatch. The test appends one value per step and polls with waitFor until
 * FireCtrl or the recorded flags match.
 */
package se.quamedex.firectrl.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.hal.HAL;

/**
 * The parallel-port inputs, read by the native library lptwatch (the stand-in liblptwatch.so on
 * java.library.path, reading the file named by the environment variable LPTWATCH_INPUT), arm
 * FireCtrl and press its fire button.
 */
public class LPTWatchTest
{
	private static File sInput;
	private static FireCtrl sFireCtrl;
	private static LPTWatch sWatch;
	/**
	 * Set by the listener on the watcher's thread and read by the test thread, hence volatile; it
	 * stays null until the first fire callback.
	 */
	private static volatile boolean[] sLastFire;

	@BeforeClass
	public static void startWatching() throws Exception
	{
		TestHome.use();
		String input = System.getenv("LPTWATCH_INPUT");
		// Fails at once, not after a timeout, when the variable is absent.
		assertTrue("set LPTWATCH_INPUT (surefire environmentVariables)", input != null);
		sInput = new File(input);
		sInput.getParentFile().mkdirs();
		// The library opens the file when polling starts; lines appended later are read.
		try (Writer w = new FileWriter(sInput, false))
		{
			w.write("0xF0\n");
		}

		SIO sio = new SIO(true, false);
		sFireCtrl = new FireCtrl(new HAL(sio), sio, false);
		sFireCtrl.addFireButtonListener(new FireButtonListener()
		{
			public void fire(boolean masterArmed, boolean masterFire, boolean joyArmed, boolean joyFire)
			{
				sLastFire = new boolean[] { masterArmed, masterFire };
			}
		});
		// Made after the listener is added, so no fire callback can come before it is registered.
		sWatch = new LPTWatch(sFireCtrl);
	}

	private static void write(String value) throws IOException
	{
		// Append mode keeps earlier lines in place, so the new value is the next line the library
		// reads.
		try (Writer w = new FileWriter(sInput, true))
		{
			w.write(value + "\n");
		}
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Polling starts 3 s after LPTWatch is made.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void armKeyAndFireButtonReachFireCtrl() throws Exception
	{
		write("0xF1");
		waitFor("arm key", () -> sFireCtrl.isMasterArmed());
		assertTrue(sFireCtrl.isArmed());
		// getState returns the raw value last read, here the 0xF1 just written.
		assertEquals(0xF1, sWatch.getState());

		write("0xF3");
		// The null check is needed because no callback has happened before the first press.
		waitFor("fire button pressed", () -> sLastFire != null && sLastFire[1]);
		assertTrue("armed when fire was pressed", sLastFire[0]);
		assertEquals(0xF3, sWatch.getState());

		write("0xF1");
		// Passes only if releasing the button, 0xF3 back to 0xF1, also calls the listener with
		// masterFire false.
		waitFor("fire button released", () -> !sLastFire[1]);
		assertTrue(sFireCtrl.isMasterArmed());

		write("0xF0");
		waitFor("arm key off", () -> !sFireCtrl.isMasterArmed());
		assertFalse(sFireCtrl.isArmed());
	}
}
