/*
 * Checks that a KEY_TYPED event from a physical keyboard appends its character to the text being
 * edited.
 */
package se.quamedex.firectrl.ui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.quamedex.firectrl.TestHome;

public class OnscreenKeyboardTest
{
	/**
	 * A character typed on a physical keyboard is added as itself.
	 */
	@Test
	public void typedCharacterIsAdded() throws Exception
	{
		TestHome.use();
		// A one-element array carries the result out of the Runnable to the test thread.
		final String[] text = new String[1];

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				OnscreenKeyboard kb = OnscreenKeyboard.getInstance();
				kb.edit("Name", "ab");
				kb.keyTyped(new KeyEvent(kb, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, 'c'));
				text[0] = kb.getString();
			}
		});

		assertEquals("abc", text[0]);
	}
}
