package se.quamedex.firectrl.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.StandIns;
import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.firework.FireworkIgnition;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.util.ui.StringConstants;

/**
 * The show download screen's "Local" and "Online" downloads from the stand-in show server, driven
 * through the screen's own controls as a user does (text fields set as the on-screen keyboard
 * sets them, buttons clicked). The screen needs the running program: it takes the cursor and the
 * failure dialog from GUI.getInstance(), so the program is started with GUI.main (device mode,
 * simulated board) on the display that CI provides with xvfb-run.
 */
public class FwkDownloadScreenTest
{
	private static final String NEW_YEAR = "New Year demo";
	private static final String MIDSUMMER = "Midsummer demo";
	/** Shows downloaded per mode ("Local"/"Online"): name to cue list, see cues(). */
	private static final Map<String, Map<String, String>> sDownloads = new HashMap<>();

	private static File sScripts;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		// Skips the class when there is no display, where GUI.main could not run.
		Assume.assumeFalse("needs a display (CI runs the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
		sScripts = new File(TestHome.use(), "scripts");
		// Before the program: its start sets javax.net.ssl.keyStore to the controller's file, which
		// does not matter once the TLS context is made.
		StandIns.startShowServer();
		// Another test class in the same run may already have started the program.
		if (GUI.getInstance() == null)
		{
			// Saved before the start overwrites it, and restored afterwards for the rest of the
			// run.
			String keyStore = System.getProperty("javax.net.ssl.keyStore");
			GUI.main(new String[] { "DEBUG" });
			System.setProperty("javax.net.ssl.keyStore", keyStore);
			waitFor("the program's window", () -> GUI.getInstance() != null && GUI.getContentPanel() != null);
		}
	}

	@Test
	public void localDownloadStoresBothShows() throws Exception
	{
		Map<String, String> shows = download("Local");

		// The key set must match exactly, so a third show would fail too.
		assertEquals(NEW_YEAR + " and " + MIDSUMMER, new HashSet<>(Arrays.asList(NEW_YEAR, MIDSUMMER)), shows.keySet());
		// Cue: pod channel/outlet@time in ms (cue time less the effect's prefire, unless the cue
		// ignores the prefire: 2/0 keeps 5000 ms); "-" for the cue that has no pod.
		assertEquals("[1/0@500, 1/1@4000, 2/0@5000, 2/1@8000]", shows.get(NEW_YEAR));
		assertEquals("[-@7000, 10/0@700, 11/0@1500, 11/2@1500, 12/15@9000, 12/5@4400]", shows.get(MIDSUMMER));
	}

	@Test
	public void onlineDownloadStoresBothShows() throws Exception
	{
		Map<String, String> shows = download("Online");

		assertEquals(new HashSet<>(Arrays.asList(NEW_YEAR, MIDSUMMER)), shows.keySet());
		// The relay effect (stock category 0x1000) gives its cue the effect's duration, 6 s. The
		// web list leaves out the cue that has no pod.
		assertEquals("[1/0@500, 1/1@4000+6.0, 2/0@5000, 2/1@8000]", shows.get(NEW_YEAR));
		assertEquals("[10/0@700, 11/0@1500, 11/2@1500, 12/15@9000, 12/5@4400]", shows.get(MIDSUMMER));
	}

	@Test
	public void wrongPasswordIsRefusedLocal() throws Exception
	{
		assertLoginRefused("Local");
	}

	@Test
	public void wrongPasswordIsRefusedOnline() throws Exception
	{
		assertLoginRefused("Online");
	}

	/**
	 * A download request that cannot be sent, the connection being gone, ends the wait.
	 */
	@Test
	public void failedSendEndsTheWait() throws Exception
	{
		FwkDownloadScreen screen = openScreen();
		logIn(screen, "Local", "demo", "demo");
		FwkDownloadScreen.PMGRFwkTable table = onEdt(() -> find(screen, FwkDownloadScreen.PMGRFwkTable.class).get(0));
		Container selection = onEdt(() -> panelHolding(screen, JScrollPane.class));
		waitFor("the server's show list", () -> onEdt(() -> selection.isVisible()) && table.getRowCount() == 2);

		((SocketChannel) field(field(screen, "mConnector"), "mSockChan")).close();
		onEdt(() -> {
			// Ticks only the first show.
			table.setBooleanValue(0, 0, true);
			return null;
		});
		click(selection, StringConstants.OK);
		// Click returns once doClick ends on the event thread. The failed send must already have
		// reset the cursor by then.
		assertTrue(onEdt(() -> GUI.getInstance().getCursor().getType() != Cursor.WAIT_CURSOR));
		// Leaves the show list so the next test opens a fresh screen.
		click(selection, StringConstants.CANCEL);
	}

	private static Object field(Object o, String name) throws Exception
	{
		// Finds fields of the object's own class only, not of its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Logs in with the wrong password: the login-failure dialog shows, and no show is stored.
	 */
	private static void assertLoginRefused(String mode) throws Exception
	{
		Set<String> before = scriptFiles();
		FwkDownloadScreen screen = openScreen();
		logIn(screen, mode, "demo", "not-demo");

		ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
		String title = bundle.getString("fctrlPMGRConnFailTitle");
		// Only the first line of the message is matched, against a single label's text.
		String message = bundle.getString("fctrlPMGRLoginFailure").split("\\n")[0].trim();
		waitFor("the login-failure dialog", () -> GUI.getInstance().getDialog().isVisible());
		List<String> texts = onEdt(() -> {
			List<String> t = new ArrayList<>();
			for (JLabel label : find(GUI.getInstance().getDialog(), JLabel.class))
			{
				if (label.isVisible()) t.add(label.getText());
			}
			return t;
		});
		assertTrue(texts.toString(), texts.contains(title) && texts.contains(message));

		// Cancel: back to the show browser, entries cleared.
		click(GUI.getInstance().getDialog(), StringConstants.CANCEL);
		waitFor("the show browser", () -> onEdt(() -> GUI.getContentPanel().getCurrentScreen() != screen));
		// A refused login must leave the scripts folder as it was.
		assertEquals(before, scriptFiles());
	}

	/**
	 * Downloads both shows once per mode and returns them as stored.
	 */
	private static synchronized Map<String, String> download(String mode) throws Exception
	{
		Map<String, String> shows = sDownloads.get(mode);
		if (shows != null)
		{
			return shows;
		}
		Set<String> before = scriptFiles();
		FwkDownloadScreen screen = openScreen();
		logIn(screen, mode, "demo", "demo");

		FwkDownloadScreen.PMGRFwkTable table = onEdt(() -> find(screen, FwkDownloadScreen.PMGRFwkTable.class).get(0));
		waitFor("the server's show list", () -> table.getRowCount() == 2);
		Container selection = onEdt(() -> panelHolding(screen, JScrollPane.class));
		onEdt(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
			{
				table.setBooleanValue(row, 0, true); // the tick box of the row
			}
			return null;
		});
		click(selection, StringConstants.OK);

		// Waits for exactly two new files, counted against those present before the download.
		waitFor("two stored shows", () -> scriptFiles().size() == before.size() + 2);
		Thread.sleep(500); // the second file may still be written

		shows = new HashMap<>();
		FireworkStorage storage = new FireworkStorage();
		for (String name : scriptFiles())
		{
			// Only files added by this download are read.
			if (before.contains(name)) continue;
			FireworkInterface fw = storage.getFireworkForFile(new File(sScripts, name));
			assertNotNull(name, fw);
			storage.loadFirework(fw);
			assertEquals(fw.getName(), 2, fw.getMode()); // SEMI
			assertEquals(fw.getName(), 25, fw.getFPS());
			shows.put(fw.getName(), cues(fw));
		}
		sDownloads.put(mode, shows);
		return shows;
	}

	/**
	 * The cues of a show, sorted: "channel/outlet@ms", plus "+seconds" when a duration is used.
	 */
	private static String cues(FireworkInterface fw)
	{
		List<String> cues = new ArrayList<>();
		for (int i = 0; i < fw.getNumIgnitions(); i++)
		{
			FireworkIgnition ign = fw.getIgnitionAt(i);
			// Sorted as strings, so "12/15" comes before "12/5".
			cues.add((ign.getPod() != null ? ign.getPod().getChannel() + "/" + ign.getPodIdx() : "-") + "@" + ign.getTime()
					+ (ign.isUsingDuration() ? "+" + ign.getDuration() : ""));
		}
		Collections.sort(cues);
		return cues.toString();
	}

	/**
	 * Shows the download screen, as the header's download button does.
	 */
	private static FwkDownloadScreen openScreen() throws Exception
	{
		Callable<FwkDownloadScreen> open = () -> {
			HeaderPanel header = find(GUI.getContentPanel(), HeaderPanel.class).get(0);
			header.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);
			header.setMenuState(HeaderPanel.MSTATE_FWK_DOWNLOAD);
			return (FwkDownloadScreen) GUI.getContentPanel().getCurrentScreen();
		};
		FwkDownloadScreen screen = onEdt(open);
		// After a failed test the show list may still be up: its Cancel starts over.
		Container selection = onEdt(() -> panelHolding(screen, JScrollPane.class));
		if (onEdt(() -> selection.isVisible()))
		{
			click(selection, StringConstants.CANCEL);
			// The screen is shown again, and the first one is still returned.
			onEdt(open);
		}
		return screen;
	}

	/**
	 * Picks the mode, fills host, user and password as the on-screen keyboard does, presses OK.
	 */
	private static void logIn(FwkDownloadScreen screen, String mode, String user, String pass) throws Exception
	{
		Container login = onEdt(() -> panelHolding(screen, JRadioButton.class));
		onEdt(() -> {
			for (JRadioButton radio : find(login, JRadioButton.class))
			{
				if (radio.getText().equals(mode)) radio.doClick();
			}
			List<JTextField> fields = new ArrayList<>();
			for (JTextField field : find(login, JTextField.class))
			{
				// JPasswordField is a JTextField too. The remaining fields, in component order,
				// are host then user.
				if (!(field instanceof JPasswordField)) fields.add(field);
			}
			fields.get(0).setText("localhost");
			fields.get(1).setText(user);
			find(login, JPasswordField.class).get(0).setText(pass);
			return null;
		});
		click(login, StringConstants.OK);
	}

	/** The direct child panel of the screen that holds a component of the given type. */
	private static Container panelHolding(Container screen, Class<?> type)
	{
		for (Component c : screen.getComponents())
		{
			// Checks direct children only, and returns the first that holds the type at any depth.
			if (c instanceof Container && !find((Container) c, type).isEmpty()) return (Container) c;
		}
		throw new AssertionError("no panel with a " + type.getSimpleName());
	}

	/** Clicks the visible, enabled button with the given text in a container. */
	private static void click(Container in, String text) throws Exception
	{
		// onEdtQuiet turns an exception into "not yet", so the wait goes on.
		waitFor("button " + text, () -> onEdtQuiet(() -> button(in, text) != null));
		onEdt(() -> {
			button(in, text).doClick();
			return null;
		});
	}

	private static JButton button(Container in, String text)
	{
		for (JButton b : find(in, JButton.class))
		{
			// isShowing also needs every ancestor visible, so buttons on a hidden panel are
			// skipped.
			if (text.equals(b.getText()) && b.isShowing() && b.isEnabled()) return b;
		}
		return null;
	}

	private static <T> List<T> find(Container in, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component c : in.getComponents())
		{
			if (type.isInstance(c)) found.add(type.cast(c));
			// The button itself is added, but buttons are never searched for children.
			if (c instanceof Container && !(c instanceof AbstractButton)) found.addAll(find((Container) c, type));
		}
		return found;
	}

	private static Set<String> scriptFiles()
	{
		String[] names = sScripts.list((dir, name) -> name.endsWith(".xml"));
		// list gives null when the folder does not exist, which counts as no files.
		return new HashSet<>(Arrays.asList(names != null ? names : new String[0]));
	}

	private static <T> T onEdt(Callable<T> task) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// Exceptions from the task are rethrown as they are, not wrapped in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(task.call());
			}
			catch (Exception e)
			{
				failure.set(e);
			}
		});
		if (failure.get() != null) throw failure.get();
		return result.get();
	}

	private static boolean onEdtQuiet(Callable<Boolean> task)
	{
		try
		{
			return onEdt(task);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private interface Condition
	{
		/**
		 * Unlike BooleanSupplier, this may throw, so conditions can call onEdt.
		 */
		boolean holds() throws Exception;
	}

	private static void waitFor(String what, Condition condition) throws Exception
	{
		// 15 s for each wait, the program's start included.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
