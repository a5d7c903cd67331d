/*
 * Builds the content view from the same parts as the running program, once per class, and drives
 * it on the Swing event thread. Before the view exists, one show with a single ignition is saved,
 * so the storage made afterwards finds it only by scanning. show() switches the menu state with
 * invokeAndWait, so each assertion sees the finished switch. The tests share one panel and one
 * storage, and each test that leaves the main screen ends with show(1), because
 * switchesThroughTheMenuStates expects to start on MainScreen.
 */
package se.quamedex.firectrl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.firework.BrowserTable;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkIgnition;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkPod;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.io.SIO;
import se.quamedex.firectrl.ui.screens.FwkAddScreen;
import se.quamedex.firectrl.ui.screens.FwkBrowserScreen;
import se.quamedex.firectrl.ui.screens.MainScreen;
import se.quamedex.firectrl.ui.screens.ScreenInterface;
import se.quamedex.util.ui.StringConstants;

/**
 * The view as GUI.main joins it: the real SIO on the simulated board, HAL, FireCtrl and storage.
 */
public class ContentPanelTest
{
	private static FireCtrl sFireCtrl;
	private static ContentPanel sPanel;
	private static FireworkStorage sStorage;

	@BeforeClass
	public static void build() throws Exception
	{
		TestHome.use();

		// A show saved earlier, which a new storage's scan finds unloaded.
		FireworkStorage earlier = new FireworkStorage();
		// Mode 2 and 25 fps; the ignition's note "first" is what
		// pickedShowIsLoadedBeforeItBecomesActive looks for after loading.
		FireworkInterface fw = earlier.add("Picked show", 2, 1, 25);
		fw.open();
		fw.add(new FireworkIgnition(fw, 2, 0, 0, fw.add(new FireworkPod(7)), 0, "first"));
		earlier.saveFirework(fw);

		final SIO sio = new SIO(true, false);
		final HAL hal = new HAL(sio);
		sFireCtrl = new FireCtrl(hal, sio, false);
		// A separate storage from the one that saved the show, so the show reaches the browser
		// through a scan and not through memory.
		sStorage = new FireworkStorage();

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// invokeAndWait returns only after this assignment, so every test sees the built
				// panel.
				sPanel = new ContentPanel(null, sFireCtrl, sio, hal, sStorage);
			}
		});
	}

	private static void show(final int state) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				sPanel.updateViewFromMenuState(state);
			}
		});
	}

	/**
	 * Depth-first, checking c itself first; returns the first match, or null when there is none.
	 */
	private static <T> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c)) return(type.cast(c));
		if (c instanceof Container)
		{
			for (Component child : ((Container)c).getComponents())
			{
				T found = find(child, type);
				if (found != null) return(found);
			}
		}
		return(null);
	}

	@Test
	public void switchesThroughTheMenuStates() throws Exception
	{
		assertTrue(sPanel.getCurrentScreen() instanceof MainScreen);

		int[] states = { 100, 110, 120, 130, 140, 150, 160, 200, 201, 210, 220, 230, 240, 250, 260, 300, 350, 998, 999 };
		ScreenInterface previous = sPanel.getCurrentScreen();

		for (int state : states)
		{
			show(state);
			ScreenInterface current = sPanel.getCurrentScreen();
			// Each state in the list must show a different screen object from the one before it,
			// and that screen must be visible.
			assertNotSame("state " + state, previous, current);
			assertTrue("state " + state, ((Component)current).isVisible());
			previous = current;
		}

		// 110 and 170 show the same screen; a state without a screen leaves the view alone.
		show(110);
		// 170 follows 110 so that an unchanged FwkAddScreen can be tested; assertNotSame is not
		// used here.
		show(170);
		assertTrue(sPanel.getCurrentScreen() instanceof FwkAddScreen);
		show(310);
		assertTrue(sPanel.getCurrentScreen() instanceof FwkAddScreen);

		// Back to MainScreen for whichever test runs next.
		show(1);
		assertTrue(sPanel.getCurrentScreen() instanceof MainScreen);
	}

	/**
	 * Switching to the screen already shown leaves it in the content area.
	 */
	@Test
	public void switchingToTheShownScreenKeepsIt() throws Exception
	{
		final ContentArea area = find(sPanel, ContentArea.class);

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// The screen's parent is checked afterwards, so a switch that took the screen out
				// of the area would fail.
				area.switchScreen(area.getScreen());
			}
		});

		assertSame(area, ((Component)area.getScreen()).getParent());
	}

	/**
	 * Picking a scanned show in the browser reads its file before it becomes the active show.
	 */
	@Test
	public void pickedShowIsLoadedBeforeItBecomesActive() throws Exception
	{
		show(100);
		final BrowserTable table = find((Component)sPanel.getCurrentScreen(), BrowserTable.class);
		assertTrue(sPanel.getCurrentScreen() instanceof FwkBrowserScreen);

		// The selection listeners run inside this invokeAndWait, so the active show is already set
		// when the asserts below run.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				for (int row = 0; row < table.getRowCount(); row++)
				{
					if ("Picked show".equals(table.getValueAt(row, 0)))
					{
						table.setRowSelectionInterval(row, row);
					}
				}
			}
		});

		FireworkInterface active = sFireCtrl.getFirework();
		assertSame(table.getSelectedFirework(), active);
		// One ignition with the note "first" proves the file was read.
		assertEquals(1, active.getNumIgnitions());
		assertEquals("first", active.getIgnitionAt(0).getNote());
		show(1);
	}

	/**
	 * Editing a show's properties and pressing OK keeps its mode and fps, whatever the form held
	 * before: single mode, whose button is disabled, and 100 fps after a show with the SMPTE timer.
	 */
	@Test
	public void editedPropertiesKeepModeAndFps() throws Exception
	{
		show(170);
		final FwkAddScreen screen = (FwkAddScreen)sPanel.getCurrentScreen();
		// Mode 1 with the SMPTE timer at 30 fps; cancelling it still leaves its values in the form
		// for the next prepare.
		final FireworkInterface smpte = sStorage.add("SMPTE show", 1, 2, 30);
		final FireworkInterface fast = sStorage.add("Fast show", 1, 1, 100);
		final FireworkInterface single = sStorage.add("Single show", 3, 1, 25);

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				screen.prepareFromSource(smpte, false);
				click(screen, StringConstants.CANCEL);
				screen.prepareFromSource(fast, false);
				click(screen, StringConstants.OK);
				screen.prepareFromSource(single, false);
				// Mode 3 is single mode, whose button is disabled, so OK must keep the mode from
				// the source and not from the form.
				click(screen, StringConstants.OK);
			}
		});

		assertEquals(100, fast.getFPS());
		assertEquals(3, single.getMode());
		show(1);
	}

	/**
	 * Recurses into every container and clicks each matching button, whether visible or not.
	 */
	private static void click(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText())) ((AbstractButton)child).doClick();
			else if (child instanceof Container) click((Container)child, text);
		}
	}
}
