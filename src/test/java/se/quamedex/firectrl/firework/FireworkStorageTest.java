package se.quamedex.firectrl.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.quamedex.firectrl.GUI;

/**
 * Shows saved by one FireworkStorage are found and loaded by a new one.
 */
public class FireworkStorageTest
{
	@ClassRule
	public static final TemporaryFolder sHome = new TemporaryFolder();

	/**
	 * Points GUI.getHomeDir() at the temporary folder before FireworkStorage fixes its script
	 * folder.
	 */
	@BeforeClass
	public static void setHomeDir() throws Exception
	{
		Field home = GUI.class.getDeclaredField("sHomeDir");
		home.setAccessible(true);
		home.set(null, sHome.getRoot().getPath() + File.separator);

		Field dir = FireworkStorage.class.getDeclaredField("SCRIPTDIR");
		dir.setAccessible(true);
		assertEquals(GUI.getHomeDir() + "scripts", dir.get(null));
	}

	private static FireworkInterface find(FireworkStorage storage, String name)
	{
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
		FireworkIgnition timed = new FireworkIgnition(fw, 1, 0, 800, pod3, 1, "");
		timed.setDuration(1.5);
		timed.isUsingDuration(true);
		fw.add(timed);
		fw.add(new FireworkIgnition(fw, 2, 1, 0, pod4, 0, "part B"));
		fw.add(new FireworkIgnition(fw, 3, 1, 0, pod4, 2, ""));
		storage.saveFirework(fw);

		FireworkStorage scan = new FireworkStorage();
		FireworkInterface loaded = find(scan, "Semi show");
		assertNotNull(loaded);
		scan.loadFirework(loaded);

		assertEquals(2, loaded.getMode());
		assertEquals(1, loaded.getTimer());
		assertEquals(30, loaded.getFPS());
		assertEquals(4, loaded.getNumIgnitions());
		int[][] expected = { { 3, 0, 0, 0 }, { 3, 1, 0, 800 }, { 4, 0, 1, 0 }, { 4, 2, 1, 0 } };
		for (int i = 0; i < expected.length; i++)
		{
			FireworkIgnition ign = loaded.getIgnitionAt(i);
			assertEquals(expected[i][0], ign.getPod().getChannel());
			assertEquals(expected[i][1], ign.getPodIdx());
			assertEquals(expected[i][2], ign.getPartIdx());
			assertEquals(expected[i][3], ign.getTime());
			assertEquals(i == 1, ign.isUsingDuration());
		}
		assertEquals(1.5, loaded.getIgnitionAt(1).getDuration(), 0.0);
		assertEquals("part B", loaded.getIgnitionAt(2).getNote());
	}

	@Test
	public void scanKeepsModeTimerAndFps()
	{
		FireworkStorage storage = new FireworkStorage();
		FireworkInterface fw = storage.add("Timed show", 1, 2, 25);
		fw.open();
		fw.add(new FireworkIgnition(fw, 1, 0, 500, fw.add(new FireworkPod(9)), 15, ""));
		storage.saveFirework(fw);

		FireworkInterface scanned = find(new FireworkStorage(), "Timed show");

		assertNotNull(scanned);
		assertEquals(1, scanned.getMode());
		assertEquals(2, scanned.getTimer());
		assertEquals(25, scanned.getFPS());
		assertEquals(1, scanned.getNumSavedIgnitions());
	}
}
