package se.quamedex.firectrl.hal;

/**
 * This is the interface for an object that the FireCtrl will notify when the
 * temperature has been updated.
 * 
 */
 public interface TempChangeListener
{
   /**
    * This method will be used to notify the object that the temperature has
    * been updated.
    * 
    * @param temperature
    *            The temperature in tenths of a degree Celsius
    */
   void tempChanged(long temperature);
}
