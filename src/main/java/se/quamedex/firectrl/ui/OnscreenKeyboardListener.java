package se.quamedex.firectrl.ui;

/**
 * Told when the on-screen keyboard's OK or Cancel key is pressed; registered through
 * OnscreenKeyboard.addKeyboardListener.
 */
public interface OnscreenKeyboardListener
{
	/** OK was pressed; called before the text is written back to a target field */
	public void keyboardOK();

	/** Cancel was pressed */
	public void keyboardCancel();
}
