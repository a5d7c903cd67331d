/*
 * Round-trip tests of FireworkStorage on disk. One storage saves a show into the test home's
 * scripts folder. A second storage, made afterwards, finds the show by scanning that folder and
 * loads its cues back. The @BeforeClass step points the home at the shared temporary folder and
 * reads the static SCRIPTDIR by reflection to confirm it follows that home. Files written by one
 * test stay there for the next, so each test finds its own show by name.
 */
package se.quamedex.firectrl.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.TestHome;

/**
 * Shows saved by one FireworkStorage are found and loaded by a new one.
 */
public class FireworkStorageTest
{
	/**
	 * Points GUI.getHomeDir() at the test home before FireworkStorage fixes its script folder.
	 */
	@BeforeClass
	public static void setHomeDir() throws Exception
	{
		// This must come before anything reads the home folder; the assertion below checks that
		// the script folder already follows the test home.
		TestHome.use();

		Field dir = FireworkStorage.class.getDeclaredField("SCRIPTDIR");
		dir.setAccessible(true);
		assertEquals(GUI.getHomeDir() + "scripts", dir.get(null));
	}

	private static FireworkInterface find(FireworkStorage storage, String name)
	{
		// Linear search by show name; returns null when the name is absent, which assertNotNull
		// then reports.
		for (int i = 0; i < storage.size(); i++)
		{
			if (storage.getAt(i).getName().equals(name))
			{
				return storage.getAt(i);
			}
		}
		return null;
	}

	@Test
	public void savedShowIsScannedAndLoadedBack()
	{
		FireworkStorage storage = new FireworkStorage();
		FireworkInterface fw = storage.add("Semi show", 2, 1, 30);
		fw.open();
		FireworkPod pod3 = fw.add(new FireworkPod(3));
		FireworkPod pod4 = fw.add(new FireworkPod(4));
		fw.add(new FireworkIgnition(fw, 2, 0, 0, pod3, 0, "part A"));
		// The only cue with a duration: at 800 ms, lasting 1.5 s. The checks below verify that
		// both the duration and its flag survive the file.
		FireworkIgnition timed = new FireworkIgnition(fw, 1, 0, 800, pod3, 1, "");
		timed.setDuration(1.5);
		timed.setUsingDuration(true);
		fw.add(timed);
		fw.add(new FireworkIgnition(fw, 2, 1, 0, pod4, 0, "part B"));
		fw.add(new FireworkIgnition(fw, 3, 1, 0, pod4, 2, ""));
		storage.saveFirework(fw);

		// A new storage reads only what is on disk, so the checks below test the saved file and
		// not the in-memory show.
		FireworkStorage scan = new FireworkStorage();
		FireworkInterface loaded = find(scan, "Semi show");
		assertNotNull(loaded);
		// The scan alone gives a show entry; loadFirework fills in its pods and ignitions.
		scan.loadFirework(loaded);

		assertEquals(2, loaded.getMode());
		assertEquals(1, loaded.getTimer());
		assertEquals(30, loaded.getFPS());
		assertEquals(4, loaded.getNumIgnitions());
		// Each row holds pod channel, outlet, part and time, in the order the ignitions were added
		// above.
		int[][] expected = { { 3, 0, 0, 0 }, { 3, 1, 0, 800 }, { 4, 0, 1, 0 }, { 4, 2, 1, 0 } };
		for (int i = 0; i < expected.length; i++)
		{
			FireworkIgnition ign = loaded.getIgnitionAt(i);
			assertEquals(expected[i][0], ign.getPod().getChannel());
			assertEquals(expected[i][1], ign.getPodIdx());
			assertEquals(expected[i][2], ign.getPartIdx());
			assertEquals(expected[i][3], ign.getTime());
			// Only index 1, the 800 ms cue, uses a duration.
			assertEquals(i == 1, ign.isUsingDuration());
		}
		assertEquals(1.5, loaded.getIgnitionAt(1).getDuration(), 0.0);
		assertEquals("part B", loaded.getIgnitionAt(2).getNote());
	}

	/**
	 * A show first saved in this run is known to the rescan by its new file and is not added twice.
	 */
	@Test
	public void rescanDoesNotDuplicateShowSavedInThisRun()
	{
		FireworkStorage storage = new FireworkStorage();
		FireworkInterface fw = storage.add("New show", 2, 1, 25);
		fw.open();
		// The pod returned by fw.add is used directly as the ignition's pod, on outlet 15.
		fw.add(new FireworkIgnition(fw, 2, 0, 0, fw.add(new FireworkPod(9)), 15, ""));
		storage.saveFirework(fw);
		// Size after the first save; the rescan must leave it unchanged.
		int count = storage.size();

		storage.loadStoredFireworks();

		assertEquals(count, storage.size());
		// The file mapping must work both ways for the new show: from show to file and back to the
		// same show.
		assertEquals(fw, storage.getFireworkForFile(storage.getFileForFirework(fw)));
	}

	/**
	 * A show file with a malformed number is passed over; the scan goes on to the other files.
	 */
	@Test
	public void malformedShowFileDoesNotStopTheScan() throws Exception
	{
		// The CUES attribute is not a number, and the element is never closed.
		File bad = new File(GUI.getHomeDir() + "scripts", "bad.xml");
		bad.getParentFile().mkdirs();
		Files.write(bad.toPath(), ("<CUELIST CUES=\"many\" NAME=\"Bad\" FPS=\"25\" MODE=\"AUTO\" TIMER=\"INTERNAL\""
				+ " MODIFIED=\"0\">").getBytes("UTF-8"));
		// The good show is saved after the bad file is written, so both are in the folder when the
		// scan runs.
		FireworkStorage earlier = new FireworkStorage();
		FireworkInterface fw = earlier.add("Good show", 1, 1, 25);
		fw.open();
		earlier.saveFirework(fw);

		FireworkStorage scan = new FireworkStorage();
		scan.loadStoredFireworks();

		assertNotNull(find(scan, "Good show"));
		bad.delete();
	}
}
