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
    * @param armed
    *            true for the system being armed and false for the system being 
    *            disarmed
    * 
    * @param locked
    *            true for the system being in lockdown and false for the keylock and
    *            safety relay is not engaged
    */
   void armStatusChanged(boolean armed, boolean locked);
}
