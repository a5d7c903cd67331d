package se.quamedex.firectrl.ui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A key of a touch keyboard: a button driven by an action, that never takes the focus.
 */
@SuppressWarnings("serial")
public class KeyBoardButton extends JButton
{
	/**
	 * @param action The key's action; its name is the key's text
	 */
	public KeyBoardButton(Action action)
	{
		super(action);
		// Keeps the focus, and with it the caret, in the field being typed into.
		setFocusable(false);
	}

	/**
	 * @return The key code of an OnscreenKeyboard key, else -1
	 */
	public int getKeyCode()
	{
		Action action = getAction();
		// Keys with any other action report -1.
		if (action instanceof OnscreenKeyboard.MyKeyAction)
		{
			return(((OnscreenKeyboard.MyKeyAction) action).getKeyCode());
		}
		return(-1);
	}
}
