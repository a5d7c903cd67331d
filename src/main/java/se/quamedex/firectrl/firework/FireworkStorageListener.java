package se.quamedex.firectrl.firework;

/**
 * Listeners are registered once each through FireworkStorage.addListener.
 */
public interface FireworkStorageListener {

	/**
	 * This method is called when a Firework has been added
	 * 
	 * @param idx The number of fireworks in the storage after the addition
	 * @param fw Reference to the Firework object that was added
	 */
	void fireworkAdded(int idx, FireworkInterface fw);
	
	/**
	 * This method is called when a Firework object has been deleted from
	 * Firectrl.
	 * 
	 * Recipients of this message should forget any reference to the given
	 * Firework object.
	 * 
	 * @param fw Reference to the Firework object that was deleted
	 */
	void fireworkDeleted(FireworkInterface fw);
		
}
