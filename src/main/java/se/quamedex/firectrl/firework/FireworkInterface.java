package se.quamedex.firectrl.firework;

import java.util.ArrayList;

import se.quamedex.firectrl.io.SerialInterface;

public interface FireworkInterface {
	/**
	 * Internal timer
	 */
	public static final int TIMER_INTERNAL = 1;

	/**
	 * Timer from SMPTE signal
	 */
	public static final int TIMER_SMPTE = 2;

	/**
	 * A third timer mode, alongside internal and SMPTE.
	 */
	public static final int TIMER_SMPTE_SYNC = 3;

	/**
	 * Frame rates accepted by setFPS.
	 */
	public static final int FPS_25 = 25;
	public static final int FPS_30 = 30;
	public static final int FPS_100 = 100;

	// global operation modes
	public static final int MODE_AUTO = 1;
	public static final int MODE_SEMI = 2;
	public static final int MODE_SINGLE = 3;

	/**
	 * Cue behaviour values.
	 */
	public static final int CUE_AUTO = 1;
	public static final int CUE_PAUSE = 2;
	public static final int CUE_DIRECT = 3;

	/**
	 * Return the PMGRKey which this object has previously been associated with.
	 * @return
	 */
	public int getPMGRKey();

	/**
	 * Associate this object with a particular PMGR.
	 * 
	 * @param PMGRKey
	 */
	public void setPMGRKey(int PMGRKey);

	/**
	 * Return the PMGRSUID which this object has previously been associated with.
	 * @return
	 */
	public String getPMGRSUID();

	/**
	 * Associate this object with a particular PMGR.
	 * 
	 * @param suid
	 */
	public void setPMGRSUID(String suid);

	/**
	 * The size of the file
	 * 
	 * @return
	 */
	public long getFileSize();

	/**
	 * Cache the file size
	 * 
	 * @param fileSize
	 */
	public void setFileSize(long fileSize);

	/**
	 * Set flag for allowing ignitions to be coalesced.
	 * 
	 * @param allows
	 */
	public void setAllowsCoalescing(boolean allows);

	/**
	 * Check if this object is allowed to coalesce ignitions.
	 * 
	 * @return
	 */
	public boolean isAllowingCoalescing();

	/**
	 * Indicates whether or not data has yet been loaded.
	 * 
	 * @return
	 */
	public boolean isInitialized();

	public boolean isOpen();

	public void setCapacity(int capacity);

	/**
	 * Opens with the default capacity; the other overload takes an explicit one.
	 */
	public boolean open();

	public boolean open(int capacity);

	public void openFinished();

	/**
	 * Whether modifications have been made to the object.
	 */
	public boolean isDirty();

	/**
	 * Set the dirty flag, indicating that it has modifications.
	 */
	public void setDirty(boolean dirty);

	public boolean close();

	/**
	 * Index of the last ignition handled while running, used to resume from that point.
	 */
	public int getLastHandledIgnitionIdx();

	public String getName();

	public void setName(String name);

	/**
	 * Modified time
	 * 
	 * @return
	 */
	public long getModified();

	public void setModified(long modified);

	public int getMode();

	public int getTimer();

	/**
	 * Sets the operation mode and timer source together, using the MODE_ and TIMER_ constants.
	 */
	public void setMode(int mode, int timer);

	/**
	 * Get frames per second.
	 */
	public int getFPS();

	/**
	 * Set frames per second.
	 * 
	 * @param fps
	 *            valid values are listed in FPS_ constants.
	 */
	public void setFPS(int fps);

	/**
	 * Will return true if the timer is set to SMPTE, instead of internal timer(s)
	 * 
	 * @return true if SMPTE enabled
	 */
	public boolean isUsingSMPTETimer();

	/**
	 * Add a pod
	 */
	public FireworkPod add(FireworkPod p);

	/**
	 * Delete a pod
	 */
	public int del(FireworkPod p);

	public int getNumPods();

	/**
	 * Looks up by channel number, not list position; getPodAt takes a position.
	 */
	public FireworkPod getPod(int podChannel);

	public FireworkPod getPodAt(int idx);

	/**
	 * Add a new ignition
	 * 
	 * @param ig
	 * @return
	 */
	public int add(FireworkIgnition ig);

	/**
	 * Inserts at a given list position instead of letting the show pick one.
	 */
	public int add(int idx, FireworkIgnition ig);

	public int del(FireworkIgnition ig);

	public FireworkIgnition getIgnitionAt(int idx);

	public int getIndexForIgnition(FireworkIgnition ig);

	/**
	 * Return the number of ignitions currently present within this object.
	 * 
	 * @return
	 */
	public int getNumIgnitions();

	/**
	 * The number of ignitions present in the save file.
	 */
	public int getNumSavedIgnitions();

	/**
	 * 
	 * @param savedIgnitions
	 */
	public void setNumSavedIgnitions(int savedIgnitions);

	public void setIgnitionDelay(FireworkIgnition ig, double newDelay);

	public void setIgnitionMode(int idx, int newMode);

	public void setIgnitionMode(FireworkIgnition ig, int newMode);

	/**
	 * Sets the time of a fireworkignition.
	 */
	public int setIgnitionTime(FireworkIgnition ig, long ms);

	/**
	 * Find the list position to insert a new ignition with the specified part and time.
	 * 
	 * @return list index at which the element should be inserted
	 */
	public int getInsertPositionForTime(int partIdx, int time);

	/**
	 * Fills this show with copies of the pods and ignitions of another show, loading that one from
	 * storage first if needed.
	 */
	public boolean initFrom(FireworkStorage storage,
			FireworkInterface fw);

	/**
	 * @param serialInterface
	 * @return true if commands have been compiled
	 */
	public boolean compileShootCommands(SerialInterface serialInterface);

	public ArrayList<FireworkShootCommand> getShootCommandList(int partIdx);
}
