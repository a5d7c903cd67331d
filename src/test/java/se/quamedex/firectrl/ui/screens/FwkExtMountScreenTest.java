/*
 * Runs the whole program in device mode and checks what the external-drive screen does with a
 * drive that fails to mount. startProgram opens a loopback server that answers one command line
 * per connection, then starts the GUI and waits for it. The test opens the drive screen on the
 * event thread, watches the combo box model for removals, selects the second drive, clicks OK in
 * the failure dialog and checks where and how often the list shrank. find and okButton search
 * component trees depth first.
 */
package se.quamedex.firectrl.ui.screens;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.util.ui.StringConstants;

/**
 * The external drive screen in the running program (device mode, simulated board). A stand-in
 * for the root daemon's drive commands on its port lists two drives: the first "mounts" to an
 * empty folder, the second fails. Nothing is mounted.
 */
public class FwkExtMountScreenTest
{
	/**
	 * Set before the server thread starts, and read by that thread when it answers the mount of
	 * /dev/sdx1.
	 */
	private static String sMountPoint;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		// A headless JVM skips every test of the class rather than failing it, since GUI.main
		// opens windows.
		Assume.assumeFalse("needs a display (CI runs the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
		TestHome.use();
		sMountPoint = Files.createTempDirectory("usb").toString();
		// Bound before the program starts, so its first drive query finds the port listening.
		ServerSocket server = new ServerSocket(9362, 5, InetAddress.getLoopbackAddress());
		Thread daemon = new Thread(() -> {
			while (true)
			{
				// Closing each socket after one reply ends that exchange; the empty catch drops a
				// failed connection so the loop keeps serving.
				try (Socket s = server.accept())
				{
					String cmd = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					// GETEXTDRIVES lists /dev/sdx1 and /dev/sdy1 up to the end marker; "MOUNT
					// /dev/sdx1" gets the temp folder; any other command, including the mount of
					// /dev/sdy1, gets OK then FAILURE.
					String reply = "GETEXTDRIVES".equals(cmd) ? "OK\n/dev/sdx1\n/dev/sdy1\n<END>\n"
							: "MOUNT /dev/sdx1".equals(cmd) ? "OK\n" + sMountPoint + "\n" : "OK\nFAILURE\n";
					OutputStream out = s.getOutputStream();
					out.write(reply.getBytes(StandardCharsets.UTF_8));
				}
				catch (Exception e)
				{
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests, although its loop never
		// ends.
		daemon.setDaemon(true);
		daemon.start();
		GUI.main(new String[] { "DEBUG" });
		// Polls up to 300 times 50 ms, that is 15 s, until both the instance and its content panel
		// exist.
		for (int i = 0; i < 300 && (GUI.getInstance() == null || GUI.getContentPanel() == null); i++) Thread.sleep(50);
	}

	/**
	 * A drive that fails to mount leaves the list after the failure dialog, and the list is
	 * changed on the event thread, where the next drive's mount then runs.
	 */
	@Test
	public void driveThatFailsToMountLeavesTheListOnTheEventThread() throws Exception
	{
		// Written on the event thread and read on the test thread, so a thread-safe list is used.
		final List<Boolean> removedOnEdt = new CopyOnWriteArrayList<>();
		final JComboBox<?>[] combo = new JComboBox<?>[1];
		SwingUtilities.invokeAndWait(() -> {
			HeaderPanel header = find(GUI.getContentPanel(), HeaderPanel.class);
			header.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);
			header.setMenuState(HeaderPanel.MSTATE_FWK_EXTMOUNT);
			combo[0] = find((Container)GUI.getContentPanel().getCurrentScreen(), JComboBox.class);
			combo[0].getModel().addListDataListener(new ListDataListener()
			{
				public void intervalRemoved(ListDataEvent e)
				{
					removedOnEdt.add(SwingUtilities.isEventDispatchThread());
				}

				public void intervalAdded(ListDataEvent e)
				{
				}

				public void contentsChanged(ListDataEvent e)
				{
				}
			});
			// Index 1 is /dev/sdy1, whose mount gets FAILURE and so brings up the failure dialog.
			combo[0].setSelectedIndex(1);
		});

		final AbstractButton[] ok = new AbstractButton[1];
		// okButton gives null until the dialog's OK button is showing; this waits up to 15 s for
		// it.
		for (int i = 0; i < 300 && ok[0] == null; i++)
		{
			Thread.sleep(50);
			ok[0] = okButton(GUI.getInstance().getDialog());
		}
		SwingUtilities.invokeAndWait(() -> ok[0].doClick());
		// Waits up to 100 times 50 ms, that is 5 s, for the removal to be recorded.
		for (int i = 0; i < 100 && removedOnEdt.isEmpty(); i++) Thread.sleep(50);

		// "[true]" means exactly one removal, and it happened on the event thread.
		assertEquals("[true]", removedOnEdt.toString());
		assertEquals(1, combo[0].getItemCount());
		// Leaves the header in the browse state again.
		SwingUtilities.invokeAndWait(() -> find(GUI.getContentPanel(), HeaderPanel.class).setMenuState(HeaderPanel.MSTATE_FWK_BROWSE));
	}

	/** The showing OK button in a container, or null. */
	private static AbstractButton okButton(Container c)
	{
		// A button only counts while it is showing, so a hidden button with the same text is
		// passed over.
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton && child.isShowing() && StringConstants.OK.equals(((AbstractButton)child).getText())) return (AbstractButton)child;
			AbstractButton found = child instanceof Container ? okButton((Container)child) : null;
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Returns c itself if it has the type, otherwise the first match in depth-first order, or
	 * null.
	 */
	private static <T> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container)
		{
			for (Component child : ((Container)c).getComponents())
			{
				T found = find(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
