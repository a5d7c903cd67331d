/*
 * Builds two settings screens directly, without the running program, each after TestHome.use().
 * The date test replaces HAL.setSystemTime to catch the year it is handed; the radio test listens
 * for text changes on the screen's labels. click presses buttons found by the end of their text.
 */
package se.quamedex.firectrl.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.util.ui.StringConstants;

public class SettingsScreensTest
{
	private static void click(Component screen, String textEnd)
	{
		for (Component c : ((java.awt.Container)screen).getComponents())
		{
			// Only direct children are searched, and every button that matches is clicked, not
			// only the first.
			if (c instanceof JButton && ((JButton)c).getText().endsWith(textEnd)) ((JButton)c).doClick();
		}
	}

	/**
	 * The date editor, opened and applied unchanged, hands HAL (which only records it) this year.
	 */
	@Test
	public void dateEditorKeepsTheCurrentYear() throws Exception
	{
		TestHome.use();
		final int[] year = { 0 };
		final HAL hal = new HAL(null)
		{
			@Override
			public void setSystemTime(int y, int month, int day, int hour, int minute, int second)
			{
				year[0] = y;
			}
		};

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				LocaleSettingsScreen screen = new LocaleSettingsScreen(hal);
				// Both clicks run in order inside invokeAndWait, so the assertion reads the year
				// only after they have returned.
				click(screen, "...");
				click(screen, StringConstants.OK);
			}
		});

		// HAL gets the time in UTC.
		assertEquals(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR), year[0]);
	}

	/**
	 * Firmware progress, reported on the update's worker thread, changes the label on the event
	 * thread.
	 */
	@Test
	public void radioProgressReachesTheLabelOnTheEventThread() throws Exception
	{
		TestHome.use();
		RadioSettingsScreen screen = new RadioSettingsScreen(null);
		final boolean[] onEventThread = { false };
		PropertyChangeListener l = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				onEventThread[0] = SwingUtilities.isEventDispatchThread();
			}
		};
		for (Component c : screen.getComponents())
		{
			// Only labels that are direct children of the screen are watched.
			if (c instanceof JLabel) c.addPropertyChangeListener("text", l);
		}

		screen.progress(null, 1, 3, -1);
		// An empty task sent through invokeAndWait runs only after the events queued before it, so
		// a label change posted from progress has been made by the time the assertion runs.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });

		assertTrue(onEventThread[0]);
	}
}
