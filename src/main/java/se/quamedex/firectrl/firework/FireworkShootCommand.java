package se.quamedex.firectrl.firework;

import java.util.ArrayList;

/**
 * A shoot command represented as a firework pod to fire, at firing time.
 * 
 */
public class FireworkShootCommand {
  private long mTime;
  
  /**
   * Operation code of the packet; 0xFF marks a command carrying raw custom data.
   */
  public byte mOperation;
  private FireworkPod mPod;
  private short mOutlets;
  private int mDuration;

  private ArrayList<FireworkIgnition> mIgnitions;

  // --- only when command is used to carry custom data :
  private byte[] mCmdData; // array of bytes +
  private int mCmdDataLen; // length of the array
  
  private boolean mIsVisible = true;

  public FireworkShootCommand(long ignitionMillis, byte operation,
      FireworkPod module, short outlets, int duration,
      ArrayList<FireworkIgnition> ignitions) {
    init(ignitionMillis, operation, module, outlets, duration);
    setAffectedIgnitions(ignitions);
  }

  /**
   * Create a shoot command carrying specified data
   * 
   * @param commandData
   *          the command data
   * @param commandDataLen
   *          number of valid bytes in the command data
   */
  public FireworkShootCommand(long ignitionMillis, byte[] commandData,
      int commandDataLen, ArrayList<FireworkIgnition> ignitions) {
    // Custom-data commands have no pod, no outlets and no duration.
    init(ignitionMillis, (byte) 0xFF, null, 0, 0);
    setAffectedIgnitions(ignitions);
    mCmdData = commandData;
    mCmdDataLen = commandDataLen;
  }

  public FireworkShootCommand(FireworkShootCommand command, long compensateMs) {
    // The ignition list is shared with the source command, not copied, so marking one marks both.
    this(command.getTime() + compensateMs, command.mOperation, command.mPod,
        command.mOutlets, command.mDuration, command.mIgnitions);
    // copy parameters
    this.setVisible(command.isVisible());
    // Must come after this(...), since init clears the command data.
    this.mCmdData = command.getCommandData();
    this.mCmdDataLen = command.getCommandDataLen();
  }

  private void init(long ignitionMillis, byte operation, FireworkPod module,
      int outlets, int duration) {
    this.mTime = ignitionMillis;
    this.mOperation = operation;
    this.mPod = module;
    // Outlets are narrowed to short; values outside the short range are cut off.
    this.mOutlets = (short) outlets;
    this.mDuration = duration;

    this.mCmdData = null;
    this.mCmdDataLen = 0;
  }

  /**
   * @return the visible
   */
  public boolean isVisible() {
    return mIsVisible;
  }

  /**
   * @param visible
   *          the visible to set
   */
  public void setVisible(boolean visible) {
    this.mIsVisible = visible;
  }

  /**
   * Return the raw command data carried by this shoot command, or null if none.
   * 
   * @return
   */
  public byte[] getCommandData() {
    return mCmdData;
  }

  /**
   * Get length of valid data in command data
   * 
   * @return
   */
  public int getCommandDataLen() {
    return mCmdDataLen;
  }

  public int getDuration() {
    return mDuration;
  }
  
  private static final int TIMEOUT_SINGLE = 65;
  private static final int TIMEOUT_PACKET = 75;
  private static final int TIMEOUT_PACKET_RADIO = 150;
  
  /**
   * Only operations 1 and 4 have a reply timeout; 0 means none. Operation 4 needs a pod, as it
   * calls getPod().
   */
  public int getMaxTimeoutMillis() {
    switch(getOperation()) {
    case 1:
      return TIMEOUT_SINGLE;
    case 4:
      return getPod().isRadioPod() ? TIMEOUT_PACKET_RADIO : TIMEOUT_PACKET;
    default:
      return 0;
    }
  }
  
  /**
   * Get the packet operation this shoot command represents.
   * 
   * @return
   */
  public byte getOperation() {
    return mOperation;
  }

  public short getOutlets() {
    return mOutlets;
  }

  public FireworkPod getPod() {
    return mPod;
  }

  /**
   * Get time of this shoot command.
   * 
   * @return
   */
  public long getTime() {
    return mTime;
  }

  /**
   * Throws NullPointerException if the command was built with a null list.
   */
  public void addAffectedIgnitions(ArrayList<FireworkIgnition> ignitions) {
    mIgnitions.addAll(ignitions);
  }

  public ArrayList<FireworkIgnition> getAffectedIgnitions() {
    // Returns the shared live list, which may be null.
    return mIgnitions;
  }

  /**
   * 
   * @param ignitions
   *          an ArrayList to be the referenced one from this point, may be null
   */
  private void setAffectedIgnitions(ArrayList<FireworkIgnition> ignitions) {
    mIgnitions = ignitions;
  }

  public int getAffectedIgnitionsCount() {
    return mIgnitions != null ? mIgnitions.size() : 0;
  }

  /**
   * Set the command data for this shoot command. (null, 0) is acceptable.
   * 
   * @param data
   * @param length
   *          of valid data
   */
  public void setCommandData(byte[] data, int length) {
    mCmdData = data;
    mCmdDataLen = length;
    // Carrying raw data turns this into a custom-data command and replaces the previous operation.
    mOperation = (byte)0xFF;
  }

  /**
   * sets the fired status for all affected ignitions
   */
  public void markAsFired() {
    if (mIgnitions != null) {
      for (FireworkIgnition ignition : mIgnitions) {
        // Each ignition is counted against its pod's channel through setFired.
        ignition.setFired(true);
      }
    }
  }

  /**
   * Set skipped status for all the ignitions which are part of this command.
   */
  public void markAsSkipped() {
    if(mIgnitions != null) {
      for(FireworkIgnition ignition : mIgnitions) {
        ignition.setSkipped(true);
      }
    }
  }

  /**
   * Reset fired and skipped status of the ignitions that were related to
   * this shoot command.
   */
  public void resetFiredAndSkippedMarks() {
    if(mIgnitions != null) {
      for(FireworkIgnition ignition : mIgnitions) {
        ignition.setSkipped(false);
        // Resetting to false does not undo the firing counts already recorded.
        ignition.setFired(false);
      }
    }
  }



}
