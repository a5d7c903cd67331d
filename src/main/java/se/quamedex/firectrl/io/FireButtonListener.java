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
	 * @param masterArmed Is the master arm key on
	 * @param masterFire Is the FIRE button pressed
	 * @param joystickArmed Is the joystick armed
	 * @param joystickFire Is the FIRE button of the joystick pressed
	 */
	void fire(boolean masterArmed, boolean masterFire, boolean joystickArmed, boolean joystickFire);
}
