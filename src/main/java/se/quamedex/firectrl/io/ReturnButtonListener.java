/*
 * Callback interface reporting a return-button toggle and whether it is now pressed.
 */
package se.quamedex.firectrl.io;

public interface ReturnButtonListener {
	
	public void returnButtonToggled( boolean isPressed );

}
