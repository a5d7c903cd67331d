/*
 * Callback told whether the stop button is now pressed or released.
 */
package se.quamedex.firectrl.io;

public interface StopButtonListener {
	public void		stopButtonToggled(boolean isPressed);
}
