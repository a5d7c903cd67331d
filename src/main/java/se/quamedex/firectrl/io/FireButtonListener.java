package se.quamedex.firectrl.io;

/**
 * Interface for classes interseted in the events when the
 * FIRE buttons of the FireCtrl is pressed
 * To become a FireButtonListener, the object must register
 * itself to the FireCtrl by using the proper method.
 */
public interface FireButtonListener
{
	/**
	 * Method to be called by the FireCtrl when the FIRE button of
	 * the FireCtrl is pressed
	 * @param button1 Is button 1 of 4 pressed
	 * @param button2 Is button 2 of 4 pressed
	 * @param button3 Is button 3 of 4 pressed
	 * @param button4 Is button 4 of 4 pressed
	 */
	void fire(boolean button1, boolean button2, boolean button3, boolean button4);
}
