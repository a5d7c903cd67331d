package se.quamedex.firectrl.firework;

import java.text.NumberFormat;

/**
 * The FireworkIgnition class represents a start command of a
 * particular fireworks pod, on a point on a timeline.
 * 
 * The parent variable tells us which FireworkInterface it belongs to.
 * 
 */

public class FireworkIgnition {
	/**
	 * Shared formatter for cue numbers; NumberFormat is not thread-safe, so concurrent callers of
	 * getCueStr share its state.
	 */
	public static final NumberFormat sCueFormatter = NumberFormat.getIntegerInstance();

	static {
		sCueFormatter.setGroupingUsed(false);
		// No grouping and at least four digits, so cue 7 prints as "0007" and 12345 as "12345".
		sCueFormatter.setMinimumIntegerDigits(4);
	}

	public static final int ERRNOERROR = 0;
	public static final int ERRADDRINUSE = 1;
	private FireworkInterface mParent = null; // enclosing show

	/**
	 * -1 means no cue has been assigned yet.
	 */
	private int mCue = -1; // 0001-9999
	private int mMode = 0; // see defined modes in FireworkInterface
	private long mTime = -1;
	private double mDelay = 0;
	private String mNote = "";
	private int mPartIdx = 0;
	private FireworkPod mFM = null; // pod
	private int mPodIdx = -1;

	private double mDuration = 1;
	private boolean mUsesDuration = false;

	// return status
	private boolean mFired = false;
	private boolean mSkipped = false;
	private int mError = ERRNOERROR;

	private FireworkIgnition mSemiParent = null;

	public FireworkIgnition(FireworkInterface parent) {
		mParent = parent;
	}

	/**
	 * 
	 * @param parent
	 * @param mode
	 * @param partNum
	 * @param time
	 * @param module
	 * @param podIdx
	 * @param note
	 */
	public FireworkIgnition(FireworkInterface parent, int mode, int partNum,
			long time, FireworkPod module, int podIdx, String note) {
		mParent = parent;
		mMode = mode;
		mPartIdx = partNum;
		mTime = time;
		mNote = note;

		setPod(module, podIdx);
	}

	/**
	 * Constructs a new FireworkIgnition from a previous FireworkIgnition object
	 * given. If the parent differs, the pod with the same channel is looked up
	 * in the new parent.
	 * 
	 * @param parent
	 * @param copyIgnition
	 */
	public FireworkIgnition(FireworkInterface parent,
			FireworkIgnition copyIgnition) {
		// Copies everything from the source's own parent first, which registers this ignition with
		// the source's pod; the block below moves it if the parent differs.
		this(copyIgnition.getParent(), copyIgnition.getMode(), copyIgnition
				.getPartIdx(), copyIgnition.getTime(),
				copyIgnition.getPod(), copyIgnition.getPodIdx(),
				copyIgnition.getNote());

		if (copyIgnition.getParent() != parent) {
			mParent = parent;
			FireworkPod origMod = copyIgnition.getPod();
			if (origMod != null) {
				// Looks up the pod with the same channel in the new parent; setPod unregisters
				// from the old pod first.
				setPod(parent.getPod(origMod.getChannel()), copyIgnition
						.getPodIdx());
			}
		}

		// Duration settings are not taken by the main constructor, so they are copied separately.
		mUsesDuration = copyIgnition.isUsingDuration();
		mDuration = copyIgnition.getDuration();
	}

	public void clear() {
		// delete all references to pod
		if (getPod() != null) {
			setPod(null, -1);
		}
	}

	public int getCue() {
		return mCue;
	}

	public String getCueStr() {
		return sCueFormatter.format(getCue());
	}

	public void setCue(int aCue) {
		mCue = aCue;
	}

	public double getDelay() {
		return mDelay;
	}

	/**
	 * Returns the change, e.g. 1.5 to 2.0 gives 0.5; package-private so the enclosing show can
	 * adjust it.
	 */
	double setDelay(double aDelay) {
		double diff = aDelay - getDelay();
		mDelay = aDelay;
		return diff;
	}

	public int getError() {
		return mError;
	}

	public void setError(int error) {
		mError = error;
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int aMode) {
		mMode = aMode;
	}

	/**
	 * notes are arbitrary text
	 * 
	 * @return
	 */
	public String getNote() {
		return mNote;
	}

	/**
	 * sets the note to notestring, null becomes an empty note
	 * 
	 * @param notestring
	 */
	public void setNote(String notestring) {
		mNote = (notestring == null) ? "" : notestring;
	}

	public FireworkInterface getParent() {
		return mParent;
	}

	public long getTime() {
		return mTime;
	}

	/**
	 * Returns the signed change, e.g. 1000 to 1250 gives 250.
	 */
	public long setTime(long aTime) {
		long delta = aTime - getTime();
		mTime = aTime;
		return delta;
	}

	public int getPartIdx() {
		return mPartIdx;
	}

	public void setPartIdx(int partNum) {
		// Zero is allowed; only negative indexes are rejected.
		if(partNum < 0) {
			throw new IllegalArgumentException("Part index must not be begative (" + partNum + ")!");
		}
		mPartIdx = partNum;
	}

	public FireworkPod getPod() {
		return mFM;
	}

	public int getPodIdx() {
		return mPodIdx;
	}

	/**
	 * set pod to be fired/triggered during this ignition time
	 * 
	 * @param module
	 * @param ix
	 * @return old pod
	 */
	public FireworkPod setPod(FireworkPod module, int ix) {
		// Order matters: the old pod must be told before mFM and mPodIdx change, because removal
		// uses the current pod index.
		FireworkPod oldPod = getPod();
		if (oldPod != null) {
			// delete all references to old pod
			oldPod.removeIgnition(this, getPodIdx());
		}

		mFM = module;
		if (module != null) {
			// add reference to the new pod
			module.addIgnition(this, ix);
		} else {
			// clean old error message
			setError(ERRNOERROR);
		}

		setPodIdx(ix);
		return oldPod;
	}

	public void setPodIdx(int ix) {
		mPodIdx = ix;
	}

	public FireworkIgnition getSemiParent() {
		return mSemiParent;
	}

	public void setSemiParent(FireworkIgnition parentIgnition) {
		mSemiParent = parentIgnition;
	}

	public boolean isFired() {
		return mFired;
	}

	public void setFired(boolean fired) {
		mFired = fired;
		if (fired) {
			FireworkPod pod = getPod();
			if (pod != null) {
				// Counts each call with true, so calling it twice for the same ignition counts
				// twice.
				FireworkPod.countFiring(pod.getChannel());
			}
		}
	}

	public boolean isSkipped() {
		return mSkipped;
	}

	public void setSkipped(boolean skipped) {
		mSkipped = skipped;
	}

	public boolean isUsingDuration() {
		return mUsesDuration;
	}

	public void setUsingDuration(boolean usesDuration) {
		mUsesDuration = usesDuration;
	}

	public double getDuration() {
		return mDuration;
	}

	public void setDuration(double duration) {
		mDuration = duration;
	}
}
