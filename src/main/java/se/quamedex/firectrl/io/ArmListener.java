package se.quamedex.firectrl.io;

/**
 * This is the interface for a generic object that is interested in whether
 * the built in arming switch and key-lock is in armed state.
 * 
 */
public interface ArmListener
{
   /**
    * This method will be called by the FireCtrl when the arming switch and keylock
    * is turned on or off.
    * 
    * @param masterArmed
    *            true for the system being armed and false for the system being 
    *            disarmed
    * 
    * @param joystickArmed
    *            true for the joystick being armed and false for the joystick being
    *            disarmed
    */
   void armStatusChanged(boolean masterArmed, boolean joystickArmed);
}
