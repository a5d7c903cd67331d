package se.quamedex.firectrl.hal;

/**
 * This is the interface for an object that the FireCtrl will notify when the
 * voltage supply to the PODs has been updated.
 * 
 */
public interface VoltageChangeListener
{
   /**
    * This method will be used to notify the object that the voltage is
    * updated.
    * 
    * @param voltage
    *            The voltage in millivolts DC
    */
   void voltageChanged(long voltage);
}
