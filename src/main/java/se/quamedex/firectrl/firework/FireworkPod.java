package se.quamedex.firectrl.firework;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * One field module ("pod"), addressed by its channel 000-999, with 16 outlets A..P.
 * 
 * The pod knows the ignitions linked to each outlet and holds the run-time state the serial
 * interface reads from the module: link state, radio levels, voltages, outlet readings and
 * diagnose result. Equality is identity, as pods are kept in hash sets.
 */
public class FireworkPod
{
	/**
	 * Shared formatter for channels: no grouping and at least three digits, so 7 prints as "007".
	 */
	public static final NumberFormat sFMFormatter = NumberFormat.getIntegerInstance();

	/**
	 * Runs once at class load, so the formatter is set up before any toString can use it.
	 */
	static
	{
		sFMFormatter.setGroupingUsed(false);
		// This is a minimum, not a maximum: 7 prints as "007", 42 as "042" and 1000 as "1000".
		sFMFormatter.setMinimumIntegerDigits(3);
	}

	/**
	 * Hex-record lines of the radio transmitter and radio pod firmware; not part of this build.
	 */
	public static final String[] sRadioMasterFirmware = {};
	public static final String[] sRadioSlaveFirmware = {};

	/**
	 * Outlet indexes run 0..15, named "A" to "P" by getOutlet.
	 */
	private static final int NUMOUTLETS = 16;
	private static final int NUMADDRESSES = 1000;
	/**
	 * Raw radio levels are 0..255, so each level has its own histogram slot; -1 (none) falls
	 * outside and is not counted.
	 */
	private static final int NUMLEVELS = 256;

	/**
	 * Outlet status bits. SIO reports 1 (ok), 4, 8 (no reading) and 10; the pod adds the
	 * resistance bits.
	 */
	private static final int OUTLET_OPEN = 0x02;
	/**
	 * OUTLET_HIGHOHM and OUTLET_ERROR are added by getOutletStatus from the resistance and are
	 * never stored in mOutletStatus.
	 */
	private static final int OUTLET_NOTPROGRAMMED = 0x04;
	private static final int OUTLET_HIGHOHM = 0x10;
	private static final int OUTLET_ERROR = 0x20;

	/**
	 * Above this resistance (ohm) an outlet is high (a warning), above twice it an error.
	 */
	private static final int MAXOHM = 12;

	/**
	 * Per-address histograms of received and sent radio levels (index = raw level).
	 */
	public static final long[][] RXLEVELCOUNT = new long[NUMADDRESSES][NUMLEVELS];
	/**
	 * These are static and indexed by address, not by pod object, so neither reset() nor new
	 * FireworkPod(src) clears them.
	 */
	public static final long[][] TXLEVELCOUNT = new long[NUMADDRESSES][NUMLEVELS];

	/**
	 * Per-address counts of fired ignitions, resent fire commands and fire commands lost after
	 * the resend.
	 */
	public static final long[] FIRECOUNT = new long[NUMADDRESSES];
	/**
	 * Same indexing as the level histograms; only addresses 000-999 are counted.
	 */
	public static final long[] REFIRECOUNT = new long[NUMADDRESSES];
	public static final long[] MISSFIRECOUNT = new long[NUMADDRESSES];

	private int mChannel;
	/**
	 * There is one list per outlet, indexed by outlet. A list with more than one entry is an
	 * address clash.
	 */
	private ArrayList<ArrayList<FireworkIgnition>> mIgnitions;

	// link state
	private boolean mIsAvailable;
	private boolean mHasBeenSeen;
	private boolean mIsBeingProbed;
	private boolean mIsRadioPod;
	private long mPing;
	private int mAckReply;
	private int mRXLevel;
	private int mTXLevel;
	private int mBatteryLevel;
	private int mArmVoltage;
	private int mTMOFailCount;
	private int mCRCFailCount;
	private int mCRCSuccessCount;

	// info reply
	private String mProductType;
	private String mFirmwareVersion;
	private String mSerialNumber;
	private String mProtocolVersion;
	private boolean mHasReceivedInfo;

	// outlet readings
	private int[] mOutletStatus = new int[NUMOUTLETS];
	private int[] mOutputResistance = new int[NUMOUTLETS];

	// diagnose
	private String mDiagnoseResult;
	private boolean mNoVToSquibAtDisarm;
	private boolean mNoFireVAtDisarm;
	private boolean mResistanceMeasurementFailure;
	private boolean mTooLongVRise;
	private boolean mNoVToSquibAtArm;
	private boolean mVToAllAtFire;
	private boolean mNoVToSquibAtFireOnArm;

	public FireworkPod(int channel)
	{
		mChannel = channel;
		mIgnitions = new ArrayList<ArrayList<FireworkIgnition>>(NUMOUTLETS);
		for (int i = 0; i < NUMOUTLETS; i++)
		{
			// A capacity of one fits the normal case of one ignition per outlet.
			mIgnitions.add(new ArrayList<FireworkIgnition>(1));
		}
		// Needed for the -1 "none" values, which Java's default of 0 would not give.
		reset();
	}

	/**
	 * A new pod on the same channel, without ignitions or run-time state.
	 */
	public FireworkPod(FireworkPod src)
	{
		this(src.getChannel());
	}

	public static void countRXLevel(int addr, int level)
	{
		// Out-of-range input is dropped without error, for example address 1000..1023 or level -1.
		if (isValidAddress(addr) && level >= 0 && level < NUMLEVELS)
		{
			RXLEVELCOUNT[addr][level]++;
		}
	}

	public static void countTXLevel(int addr, int level)
	{
		if (isValidAddress(addr) && level >= 0 && level < NUMLEVELS)
		{
			TXLEVELCOUNT[addr][level]++;
		}
	}

	public static void countFiring(int addr)
	{
		if (isValidAddress(addr))
		{
			FIRECOUNT[addr]++;
		}
	}

	public static void countRefire(int addr)
	{
		if (isValidAddress(addr))
		{
			REFIRECOUNT[addr]++;
		}
	}

	public static void countMissfire(int addr)
	{
		if (isValidAddress(addr))
		{
			MISSFIRECOUNT[addr]++;
		}
	}

	/**
	 * Addresses on the bus reach 1023; only 000-999 are counted.
	 */
	private static boolean isValidAddress(int addr)
	{
		return addr >= 0 && addr < NUMADDRESSES;
	}

	private static boolean isValidOutlet(int idx)
	{
		return idx >= 0 && idx < NUMOUTLETS;
	}

	public int getChannel()
	{
		return mChannel;
	}

	/**
	 * The channel with three digits, e.g. "007".
	 */
	@Override
	public String toString()
	{
		return sFMFormatter.format(mChannel);
	}

	/**
	 * Outlet name, "A" for outlet 0 to "P" for outlet 15.
	 */
	public String getOutlet(int idx)
	{
		// idx is not checked; callers pass 0..15, and 16 would give "Q".
		return String.valueOf((char) ('A' + idx));
	}

	/**
	 * True once an ack carried radio levels, until reset().
	 */
	public boolean isRadioPod()
	{
		return mIsRadioPod;
	}

	/**
	 * Called by FireworkIgnition.setPod. Several ignitions may share an outlet; they are then all
	 * marked with FireworkIgnition.ERRADDRINUSE.
	 */
	public void addIgnition(FireworkIgnition ignition, int idx)
	{
		if (!isValidOutlet(idx))
		{
			return;
		}
		ArrayList<FireworkIgnition> list = mIgnitions.get(idx);
		list.add(ignition);
		// When the second ignition arrives, both it and the earlier one get the flag.
		if (list.size() > 1)
		{
			for (FireworkIgnition ign : list)
			{
				ign.setError(ign.getError() | FireworkIgnition.ERRADDRINUSE);
			}
		}
	}

	/**
	 * Called by FireworkIgnition.setPod; the inverse of addIgnition. The removed ignition, and the
	 * one left alone on the outlet, lose ERRADDRINUSE.
	 */
	public void removeIgnition(FireworkIgnition ignition, int idx)
	{
		if (!isValidOutlet(idx))
		{
			return;
		}
		ArrayList<FireworkIgnition> list = mIgnitions.get(idx);
		for (int i = 0; i < list.size(); i++)
		{
			// Matches by identity and removes only the first match. An ignition not on the list
			// keeps its flags.
			if (list.get(i) == ignition)
			{
				list.remove(i);
				ignition.setError(ignition.getError() & ~FireworkIgnition.ERRADDRINUSE);
				break;
			}
		}
		// With two or more left, all keep ERRADDRINUSE (3 -> 2 still clashes); only a sole
		// survivor is cleared.
		if (list.size() == 1)
		{
			FireworkIgnition ign = list.get(0);
			ign.setError(ign.getError() & ~FireworkIgnition.ERRADDRINUSE);
		}
	}

	/**
	 * The first ignition on the outlet, or null.
	 */
	public FireworkIgnition getIgnitionAt(int idx)
	{
		if (!isValidOutlet(idx) || mIgnitions.get(idx).isEmpty())
		{
			return null;
		}
		return mIgnitions.get(idx).get(0);
	}

	/**
	 * Detaches all ignitions from this pod.
	 * 
	 * @return the number of ignitions detached
	 */
	public int clear()
	{
		int count = 0;
		for (int i = 0; i < NUMOUTLETS; i++)
		{
			// setPod(null, -1) comes back through removeIgnition and shrinks the live list.
			// Looping over a copy avoids ConcurrentModificationException.
			ArrayList<FireworkIgnition> copy = new ArrayList<FireworkIgnition>(mIgnitions.get(i));
			for (FireworkIgnition ign : copy)
			{
				ign.setPod(null, -1);
				count++;
			}
		}
		return count;
	}

	/**
	 * True if the outlet has an ignition at that time in that part.
	 */
	public boolean hasIgnitionAtTimeInPart(int idx, long time, int part)
	{
		if (!isValidOutlet(idx))
		{
			return false;
		}
		for (FireworkIgnition ign : mIgnitions.get(idx))
		{
			// Both time and part must match; any one match on the outlet is enough.
			if (ign.getTime() == time && ign.getPartIdx() == part)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the pod answered the last request; an answer also marks it as seen.
	 */
	public void setIsAvailable(boolean available)
	{
		mIsAvailable = available;
		if (available)
		{
			// Sticky: a later false leaves mHasBeenSeen set until reset().
			mHasBeenSeen = true;
		}
	}

	public boolean isAvailable()
	{
		return mIsAvailable;
	}

	public boolean isMissing()
	{
		// A pod that has never answered also counts as missing.
		return !mIsAvailable;
	}

	/**
	 * True if the pod has answered since reset().
	 */
	public boolean getHasBeenSeen()
	{
		return mHasBeenSeen;
	}

	public void setIsBeingProbed(boolean probed)
	{
		mIsBeingProbed = probed;
	}

	/**
	 * Ack time in ms, -1 when the ack failed.
	 */
	public void setPing(long ms)
	{
		mPing = ms;
	}

	public void setAckReply(int reply)
	{
		mAckReply = reply;
	}

	/**
	 * Raw radio levels 0..255 (-dBm * 2), -1 for none. A level marks the pod as a radio pod.
	 */
	public void setRSSILevels(int rx, int tx)
	{
		mRXLevel = rx;
		mTXLevel = tx;
		// Only an rx level marks a radio pod, and the mark stays when later levels are -1.
		if (rx >= 0)
		{
			mIsRadioPod = true;
		}
	}

	public int getRadioRXLevel()
	{
		return mRXLevel;
	}

	public int getRadioTXLevel()
	{
		return mTXLevel;
	}

	/**
	 * Battery level in mV, -1 for none.
	 */
	public void setBatteryLevel(int mV)
	{
		mBatteryLevel = mV;
	}

	public int getBatteryLevel()
	{
		return mBatteryLevel;
	}

	/**
	 * Arm voltage in mV.
	 */
	public void setArmVoltage(int mV)
	{
		mArmVoltage = mV;
	}

	public int getArmVoltage()
	{
		return mArmVoltage;
	}

	public void addTMOFailure()
	{
		mTMOFailCount++;
	}

	public void addCRCFailure()
	{
		mCRCFailCount++;
	}

	public void addCRCSuccess()
	{
		mCRCSuccessCount++;
	}

	public int getTMOFailCount()
	{
		return mTMOFailCount;
	}

	public int getCRCFailCount()
	{
		return mCRCFailCount;
	}

	public int getCRCSuccessCount()
	{
		return mCRCSuccessCount;
	}

	/**
	 * Failed transmits (timeouts and CRC errors) per mille of all transmits; 0 without any.
	 */
	public int getCRCQuality()
	{
		int total = mTMOFailCount + mCRCFailCount + mCRCSuccessCount;
		if (total == 0)
		{
			return 0;
		}
		// The long cast keeps fails * 1000 from overflowing int. Example: 3 timeouts + 2 CRC fails
		// out of 100 transmits gives 50; 1 out of 3 truncates to 333.
		return (int) (((long) (mTMOFailCount + mCRCFailCount) * 1000) / total);
	}

	public void setProductType(String type)
	{
		mProductType = type;
	}

	public String getProductType()
	{
		return mProductType;
	}

	public void setFirmwareVersion(String version)
	{
		mFirmwareVersion = version;
	}

	public String getFirmwareVersion()
	{
		return mFirmwareVersion;
	}

	public void setSerialNumber(String serial)
	{
		mSerialNumber = serial;
	}

	public String getSerialNumber()
	{
		return mSerialNumber;
	}

	public void setSupportedProtocolVersion(String version)
	{
		mProtocolVersion = version;
	}

	/**
	 * True if the info reply named a supported protocol version.
	 */
	public boolean getSupportsDuration()
	{
		// Both null (after reset()) and "" mean no support.
		return mProtocolVersion != null && mProtocolVersion.length() > 0;
	}

	public void setHasReceivedInfo(boolean received)
	{
		mHasReceivedInfo = received;
	}

	public boolean getHasReceivedInfo()
	{
		return mHasReceivedInfo;
	}

	/**
	 * Marks all outlets as not measured (0).
	 */
	public void resetOutletStatus()
	{
		for (int i = 0; i < NUMOUTLETS; i++)
		{
			mOutletStatus[i] = 0;
		}
	}

	public void setOutletStatus(int idx, int status)
	{
		// idx must be 0..15; unlike addIgnition, this throws ArrayIndexOutOfBoundsException
		// otherwise.
		mOutletStatus[idx] = status;
	}

	/**
	 * The reported status plus OUTLET_HIGHOHM above MAXOHM and OUTLET_ERROR above twice MAXOHM.
	 */
	public int getOutletStatus(int idx)
	{
		int status = mOutletStatus[idx];
		int ohm = mOutputResistance[idx];
		// Example with MAXOHM 12: 12 adds nothing, 13..24 adds HIGHOHM, 25 adds HIGHOHM and ERROR.
		// -1 (no reading) adds nothing.
		if (ohm > MAXOHM)
		{
			status |= OUTLET_HIGHOHM;
		}
		if (ohm > 2 * MAXOHM)
		{
			status |= OUTLET_ERROR;
		}
		return status;
	}

	/**
	 * The status bits of all outlets together; 0 if not measured.
	 */
	public int getOutletStatus()
	{
		int status = 0;
		for (int i = 0; i < NUMOUTLETS; i++)
		{
			// One bad outlet sets the bit for the whole pod.
			status |= getOutletStatus(i);
		}
		return status;
	}

	/**
	 * Marks all outlets as without reading (-1).
	 */
	public void resetOutputResistance()
	{
		for (int i = 0; i < NUMOUTLETS; i++)
		{
			mOutputResistance[i] = -1;
		}
	}

	public void setOutputResistance(int idx, int ohm)
	{
		mOutputResistance[idx] = ohm;
	}

	public int getOutputResistance(int idx)
	{
		return mOutputResistance[idx];
	}

	/**
	 * The highest resistance of all outlets, -1 without reading.
	 */
	public int getMaxOutputResistance()
	{
		// Starting at -1 makes a pod with no readings report -1 rather than 0.
		int max = -1;
		for (int i = 0; i < NUMOUTLETS; i++)
		{
			max = Math.max(max, mOutputResistance[i]);
		}
		return max;
	}

	public void setNoVToSquibAtDisarm(boolean flag)
	{
		mNoVToSquibAtDisarm = flag;
	}

	public boolean hasNoVToSquibAtDisarm()
	{
		return mNoVToSquibAtDisarm;
	}

	public void setNoFireVAtDisarm(boolean flag)
	{
		mNoFireVAtDisarm = flag;
	}

	public boolean hasNoFireVAtDisarm()
	{
		return mNoFireVAtDisarm;
	}

	public void setResistanceMeasurementFailure(boolean flag)
	{
		mResistanceMeasurementFailure = flag;
	}

	public boolean hasResistanceMeasurementFailure()
	{
		return mResistanceMeasurementFailure;
	}

	public void setTooLongVRise(boolean flag)
	{
		mTooLongVRise = flag;
	}

	public boolean hasTooLongVRise()
	{
		return mTooLongVRise;
	}

	public void setNoVToSquibAtArm(boolean flag)
	{
		mNoVToSquibAtArm = flag;
	}

	public boolean hasNoVToSquibAtArm()
	{
		return mNoVToSquibAtArm;
	}

	public void setVToAllAtFire(boolean flag)
	{
		mVToAllAtFire = flag;
	}

	public boolean hasVToAllAtFire()
	{
		return mVToAllAtFire;
	}

	public void setNoVToSquibAtFireOnArm(boolean flag)
	{
		mNoVToSquibAtFireOnArm = flag;
	}

	public boolean hasNoVToSquibAtFireOnArm()
	{
		return mNoVToSquibAtFireOnArm;
	}

	/**
	 * The raw diagnose reply as hex text.
	 */
	public void setDiagnoseResult(String result)
	{
		mDiagnoseResult = result;
	}

	public String getDiagnoseResult()
	{
		return mDiagnoseResult;
	}

	/**
	 * 0 if not diagnosed, -1 if any diagnose flag is set, 1 if passed.
	 */
	public int getDiagnoseStatus()
	{
		if (mDiagnoseResult == null)
		{
			// Without a result the pod counts as not diagnosed, even if flags are set.
			return 0;
		}
		if (mNoVToSquibAtDisarm || mNoFireVAtDisarm || mResistanceMeasurementFailure
				|| mTooLongVRise || mNoVToSquibAtArm || mVToAllAtFire || mNoVToSquibAtFireOnArm)
		{
			return -1;
		}
		return 1;
	}

	/**
	 * A failed diagnose, or an open outlet or outlet error.
	 */
	public boolean hasError()
	{
		// OUTLET_OPEN comes only from setOutletStatus. A high resistance alone is a warning, not
		// an error.
		return getDiagnoseStatus() == -1
				|| (getOutletStatus() & (OUTLET_OPEN | OUTLET_ERROR)) != 0;
	}

	/**
	 * A high resistance, or a reading on an outlet without ignition if includeNotProgrammed.
	 */
	public boolean hasWarning(boolean includeNotProgrammed)
	{
		int status = getOutletStatus();
		return (status & OUTLET_HIGHOHM) != 0
				|| (includeNotProgrammed && (status & OUTLET_NOTPROGRAMMED) != 0);
	}

	/**
	 * Clears all run-time state; the ignitions stay.
	 */
	public void reset()
	{
		mIsAvailable = false;
		mHasBeenSeen = false;
		mIsBeingProbed = false;
		mIsRadioPod = false;
		// -1 marks "no value" here, while the arm voltage and the counters start at 0.
		mPing = -1;
		mAckReply = -1;
		mRXLevel = -1;
		mTXLevel = -1;
		mBatteryLevel = -1;
		mArmVoltage = 0;
		mTMOFailCount = 0;
		mCRCFailCount = 0;
		mCRCSuccessCount = 0;

		// The info strings reset to "" so getters never return null; the protocol version goes to
		// null, which getSupportsDuration treats like "".
		mProductType = "";
		mFirmwareVersion = "";
		mSerialNumber = "";
		mProtocolVersion = null;
		mHasReceivedInfo = false;

		resetOutletStatus();
		resetOutputResistance();

		mDiagnoseResult = null;
		mNoVToSquibAtDisarm = false;
		mNoFireVAtDisarm = false;
		mResistanceMeasurementFailure = false;
		mTooLongVRise = false;
		mNoVToSquibAtArm = false;
		mVToAllAtFire = false;
		mNoVToSquibAtFireOnArm = false;
	}
}
