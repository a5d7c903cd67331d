package se.quamedex.firectrl.firework;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.prefs.PrefsHandler;

public class Firework implements FireworkInterface {

	private String mName = "";
	private int mMode = 0;
	private int mTimer = 0;
	private int mFPS = 0;
	private HashMap<Integer, FireworkPod> mPodHashMap = new HashMap<Integer, FireworkPod>(512);
	private ArrayList<FireworkPod> mPodList = new ArrayList<FireworkPod>(512);
	private ArrayList<FireworkIgnition> mIgnitions = null;
	private ArrayList<ArrayList<FireworkShootCommand>> mShootCmdLists = null;
	private long mModified = 0;
	private long mFileSize = 0;
	
	private boolean mIsOpen;
	private boolean mIsInitialized;
	private boolean mIsDirty;
	
	private int mNumSavedIgnitions = 0;		// this is needed since the Firework may not be opened when we want to get this info

	private boolean mAllowCoalescing = false;
	
	private int mPMGRKey = -1;
	private String mPMGRSUID = " ";
	
	public Firework(String name, int mode, int timer, int fps) {

		setName(name);
		setMode(mode, timer);
		setFPS(fps);
		mModified = Calendar.getInstance().getTimeInMillis();
	}

	public int getPMGRKey() {
		return mPMGRKey;
	}
	
	public void setPMGRKey(int key) {
		mPMGRKey = key;
	}

	public String getPMGRSUID() {
		return mPMGRSUID;
	}
	
	public void setPMGRSUID(String suid) {
		mPMGRSUID = suid;
	}
	
	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fsize) {
		mFileSize = fsize;
	}
	
	public void setAllowsCoalescing(boolean allows) {
		mAllowCoalescing = allows;
		setDirty(true);
	}
	
	public boolean isAllowingCoalescing() {
		return mAllowCoalescing;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}
	
	public boolean isOpen() {
		return mIsOpen;
	}

	public boolean isUsingSMPTETimer() {
		return (getTimer() == TIMER_SMPTE || getTimer() == TIMER_SMPTE_SYNC);
	}

	// rounds the capacity up to the next multiple of 1024
	public void setCapacity(int size)
	{
		// Always grows by at least one block: 0 gives 1024 and 1024 gives 2048.
		size = (1 + (size / 0x400)) * 0x400;
		
		if (mIgnitions != null)
			mIgnitions.ensureCapacity(size);
		else
			mIgnitions = new ArrayList<FireworkIgnition>(size);
	}

	// Open is used to add the ignitions to the
	// firework. For a time the firework will be in "open" state
	// but not "initialized" state.
	public boolean open() {
		return open(0);
	}
	
	public boolean open(int size) {
		setCapacity(size);
		mIsOpen = true;
		return true;
	}
	
	// signals that the initialization is finished
	public void openFinished() {
		mIsInitialized = true;
	}
	
	public boolean isDirty() {
		return mIsDirty;
	}
	public void setDirty(boolean flag) {
		mIsDirty = flag;
		// Compiled shoot commands are dropped on any change, so a compileShootCommands result is
		// never reused after an edit.
		if (flag && mShootCmdLists != null) {
			mShootCmdLists.clear();
			mShootCmdLists = null;
		}
	}

	public boolean close() {
		// The count is taken before the list is dropped, as getNumIgnitions returns 0 once
		// mIgnitions is null.
		int len = getNumIgnitions();
		
		mIsInitialized = false;
		// clear each ignition before dropping the list
		for (int i = 0; i < len; i++)
			getIgnitionAt(i).clear();
		
		if (mIgnitions != null)
			mIgnitions.clear();
		mIgnitions = null;
		mIsOpen = false;
		
		return true;
	}
	
	// We don't need to calculate the entire list
	// since we know the order and that we are only
	// interested in if it's fired or not
	public int getLastHandledIgnitionIdx() {
		int len = getNumIgnitions();
		FireworkIgnition ign;
		int st, en, prev, res;

		if (len <= 0) return -1;

		// Ignitions are fired or skipped strictly in list order, so the handled ones form a
		// prefix; if the first is not handled, none are.
		if ((ign = getIgnitionAt(0)).isFired() || ign.isSkipped()) {
			if (len <= 1) 
				return 0;
		} else 
			return -1;

		if ((ign = getIgnitionAt(len - 1)).isFired() || ign.isSkipped())
			return len - 1;

		// Binary search for the end of that prefix: st always points at a handled ignition and en
		// at an unhandled one, and the search ends once they are adjacent.
		st = 0; en = len-1; res = 0;
		prev = len / 2;
		int idx = prev;

		for (;;) {
			ign = getIgnitionAt(idx);
			if (ign.isSkipped() || ign.isFired()) {
				st = idx;
				res = idx;
			} else
				en = idx;
			idx = (st + en) / 2;

			if (idx == st)
				return res;
		}
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = (name != null) ? name.trim() : "";
		setDirty(true);
	}

	public long getModified() {
		return mModified;
	}
	
	public void setModified(long modified) {
		mModified = modified;
		setDirty(true);
	}
	
	public int getMode() {
		return mMode;
	}
	
	public int getTimer() {
		return mTimer;
	}
	
	public void setMode(int mode, int timer) {
		mMode = mode;
		mTimer = timer;
		// only the auto mode may use a timer other than the internal one
		if (mTimer != TIMER_INTERNAL && mMode != MODE_AUTO)
			mTimer = TIMER_INTERNAL;
		setDirty(true);
	}

	public int getFPS() {
		// When no positive fps is set, 100 is used.
		return (mFPS > 0) ? mFPS : FPS_100;
	}
	
	public void setFPS(int fps) {
		mFPS = fps;
		setDirty(true);
	}
	
	public FireworkPod add(FireworkPod pod) {
		// A pod with a channel already in the map replaces it there, while both pods stay in the
		// list.
		mPodHashMap.put(new Integer(pod.getChannel()), pod);
		// The pod list is kept sorted by channel; a pod is appended when its channel is not below
		// the last one, otherwise it is inserted before the first pod with a higher channel.
		if (mPodList.size() > 0) {
			if (mPodList.get(mPodList.size() - 1).getChannel() > pod.getChannel()) {
				for (int i = 0; i < mPodList.size(); i++) {
					if (mPodList.get(i).getChannel() > pod.getChannel()) {
						mPodList.add(i, pod);
						break;
					}
				}
			} else {
				mPodList.add(pod);
			}
		} else {
			mPodList.add(pod);
		}
		setDirty(true);

		return pod;
	}
	
	public int del(FireworkPod pod) {
		if (mPodHashMap.remove(new Integer(pod.getChannel())) != null)
			mPodList.remove(pod);
		
		return getNumPods();
	}
	
	public int getNumPods() {
		return mPodList.size();
	}
	
	public FireworkPod getPod(int channel) {
		return mPodHashMap.get(new Integer(channel));
	}
	
	public FireworkPod getPodAt(int idx) {
		int len = getNumPods(); 
		return (len > idx) ? mPodList.get(idx) : null;
	}
	
	public int add(FireworkIgnition ignition) {
		return add(getInsertPositionForTime(ignition.getPartIdx(), (int)ignition.getTime()), ignition);
	}

	/* The insert-index is where in the list the ignition will be inserted,
	 * that is, it will push the current ignition at that position down the
	 * list.
	 * 
	 * If index is -1 (at end) then append ignition to end.
	 * 
	 * If index is 0 (at start), then insert it as the first one.
	 * 
	 * Returned cue is where in the list the ignition was inserted.
	 */
	public int add(int cue, FireworkIgnition ignition) {
		FireworkIgnition ignPrev, ignNext, ign;
		int i = getNumIgnitions();

		ignPrev = getIgnitionAt(cue - 1);
		ignNext = getIgnitionAt(cue);
		
		if (cue > 0) {
			mIgnitions.add(cue, ignition);
			if (ignition.getMode() == CUE_AUTO) {
				// A timed ignition's delay is its distance in seconds from the ignition before it;
				// times are in milliseconds, so 2500 − 1000 gives a delay of 1.5.
				ignition.setDelay((ignition.getTime() - ignPrev.getTime()) / 1000.0);
			} else {
				// not timed: renumber the parts of the following ignitions
				ignition.setDelay(0.0);
				ignition.setTime(0);
				// Renumbering starts at the pushed-down ignition; each following mode-2 ignition
				// opens a new part, so the part index grows by one at each of them.
				i = cue + 2;
				int pi = ignition.getPartIdx();
				ign = ignNext;
				do {
					if (ign.getMode() == CUE_PAUSE)
						pi++;
					ign.setPartIdx(pi);
					ign = getIgnitionAt(i++);
				} while(ign != null);
			}

			ignition.setCue(cue);
			// the ignitions pushed down move one cue on
			for (int c = cue + 1; c < getNumIgnitions(); c++)
				getIgnitionAt(c).setCue(c);
			if (ignNext.getMode() == CUE_AUTO) {
				if (ignition.getMode() == CUE_AUTO) {
					ignNext.setDelay((ignNext.getTime() - ignition.getTime())/1000.0);
				} else if (ignition.getMode() == CUE_PAUSE) {
					double ignTime = ignNext.getTime() - (ignNext.getDelay()*1000.0);
					// The pushed-down timed ignition now follows a new part start, so its part is
					// shifted back so that it begins at time zero.
					moveIgnitionsInTime(ignNext, (long)(-1.0*ignTime));
				}
			}
			
		} else if (cue == -1) {
			mIgnitions.add(ignition);
			ignition.setCue(i);
			if (i > 0) {
				ignPrev = getIgnitionAt(i - 1);
				if (ignition.getMode() == CUE_AUTO) {
					ignition.setDelay((ignition.getTime() - ignPrev.getTime()) / 1000.0);

					// turn the trailing mode 3 ignitions into timed ones
					if (ignPrev.getMode() == CUE_DIRECT) {
						// The earlier ignitions are walked backwards from i - 2 for as long as
						// they stay in mode 3.
						int ii = i - 2;
						do {
							ignPrev.setMode(CUE_AUTO);
							ignPrev.setDelay(0.0);
							ignPrev.setTime(0);
							ignPrev = getIgnitionAt(ii--);
						} while (ignPrev != null && ignPrev.getMode() == CUE_DIRECT);
						
					}
				} else {
					ignition.setDelay(0.0);
					ignition.setTime(0);
				}
			} else {
				// this was the first!
				if (ignition.getMode() == CUE_AUTO)
					ignition.setDelay(ignition.getTime() / 1000.0);
			}

		} else if (cue == 0) {
			// insert as the first one
			mIgnitions.add(0, ignition);
			ignition.setCue(0);
			FireworkIgnition ign2 = getIgnitionAt(1);

			if (ignition.getMode() == CUE_AUTO)
				ignition.setDelay(ignition.getTime() / 1000.0);
			
			// update the one we pushed down to index 1, and the cues of all that follow
			ign2.setCue(1);
			for (int c = 2; c < getNumIgnitions(); c++)
				getIgnitionAt(c).setCue(c);
			if (ign2.getMode() == CUE_AUTO)
				ign2.setDelay((ign2.getTime() - ignition.getTime()) / 1000.0);
			else {
				int ii = 2;
				int pi = ignition.getPartIdx();
				do {
					if (ign2.getMode() == CUE_PAUSE)
						pi++;
					ign2.setPartIdx(pi);
					ign2 = getIgnitionAt(ii++);
				} while(ign2 != null);
			}
		}
		setDirty(true);
		
		return cue;
	}
	
	public int del(FireworkIgnition ignition) {
		FireworkIgnition prev = null, next = null, ci = null;
		int i, cue = -1;

		// renumber the cues and remove the ignition, remembering its neighbours
		for (i = 0; i < getNumIgnitions(); i++) {
			ci = getIgnitionAt(i);
			ci.setCue(i);
			if (ci == ignition) {
				mIgnitions.remove(i);
				cue = i;
				prev = getIgnitionAt(i - 1);
				next = getIgnitionAt(i);
				i--;
			}
		}
		setDirty(true);
		
		// nothing follows the removed ignition
		if (next == null)
			return getNumIgnitions();

		// This is the firework's mode, not the ignition's: the whole show is timed, so only
		// the follower's delay needs recalculating.
		if (getMode() == MODE_AUTO) {
			if (prev != null)
				next.setDelay((next.getTime() - prev.getTime()) / 1000.0);
			else
				next.setDelay(next.getTime() / 1000.0);
		} else {
			if (prev != null && next != null) {
				// we have prev & next
				if (prev.getPartIdx() != ignition.getPartIdx()) {
					// we have different parts!
					if (next.getPartIdx() != ignition.getPartIdx()) {
						// the removed ignition was a part of its own
						next = getIgnitionAt(cue++);
						while (next != null) {
							// notify the lower ones that we are lower by-one
							next.setPartIdx(next.getPartIdx() - 1);
							next = getIgnitionAt(cue++);
						}
					} else {
						// next is in the same part, so it starts the part now
						if (next.getMode() == CUE_DIRECT) {
							// The follower becomes the first ignition of the part; a timed
							// follower also loses its time, so the next timed ignition in the part
							// takes its delay from zero.
							next.setMode(CUE_PAUSE);
						} else if (next.getMode() == CUE_AUTO) {
							next.setMode(CUE_PAUSE);
							next.setDelay(0);
							next.setTime(0);
							ci = getIgnitionAt(cue + 1);
							if (ci != null && ci.getPartIdx() == ignition.getPartIdx()
									&& ci.getMode() == CUE_AUTO)
							{
								ci.setDelay(ci.getTime()/1000.0);
							}
						}
						// link the rest of the part to the new first one
						ci = getIgnitionAt(cue++);
						while (ci != null && ci.getPartIdx() == ignition.getPartIdx()) {
							ci.setSemiParent(next);
							ci = getIgnitionAt(cue++);
						}
						
					}
				} else {
					// we have the same parts
					if (next.getPartIdx() != ignition.getPartIdx()) {
						return getNumIgnitions();
					} else {
						if (ignition.getMode() == CUE_AUTO) {
							// re-calc the delay on next element
							next.setDelay((next.getTime() - prev.getTime())/1000.0);
						}
					}
				}
			} else if (next != null && next.getPartIdx() == ignition.getPartIdx()) {
				// prev element does not exist
				if (next.getMode() == CUE_AUTO)
					next.setDelay(next.getTime()/1000.0);
			} else {
				// the removed first ignition was a part of its own
				next = getIgnitionAt(cue++);
				while (next != null) {
					// notify the lower ones that we are lower by-one
					next.setPartIdx(next.getPartIdx() - 1);
					next = getIgnitionAt(cue++);
				}
			}
		}
		
		return getNumIgnitions();
	}
	
	public FireworkIgnition getIgnitionAt(int i) {
		return (i >= 0 && i < getNumIgnitions()) ? mIgnitions.get(i) : null;
	}

	public int getIndexForIgnition(FireworkIgnition ignition) {
		int len = getNumIgnitions();
		FireworkIgnition ign;
		
		for (int idx = 0; idx < len; idx++) {
			ign = getIgnitionAt(idx);
			if (ign == ignition)
				return idx;
		}
		
		return -1;
	}

	/**
	 * Returns -1 to append, or the index of the first ignition ordered after (partIdx, time);
	 * ignitions with an equal part and time stay before the new one.
	 */
	public int getInsertPositionForTime(int partIdx, int time) {
		int len = getNumIgnitions(), max, idx, st, en, mid;
		FireworkIgnition ign;
		
		max = len - 1;
		st = 0;
		en = max;
		idx = en / 2;
		
		if (max > 0) {
			// append if the last one is not after the given part and time
			ign = getIgnitionAt(len - 1);
			// The list is ordered by part and then by time, which allows the shortcut and the
			// binary search below.
			if (ign.getPartIdx() < partIdx ||
					(ign.getPartIdx() == partIdx && ign.getTime() <= time))
				return -1;

			// binary search for the first one after the given part and time
			while (true) {
				ign = getIgnitionAt(idx);
				if (ign.getPartIdx() <= partIdx &&
						(ign.getPartIdx() != partIdx || ign.getTime() <= time))
				{
					if (ign.getPartIdx() == partIdx && ign.getTime() == time) {
						// exact match, step past all ignitions at the same part and time
						for (idx++; idx < len; idx++) {
							ign = getIgnitionAt(idx);
							if (ign.getPartIdx() > partIdx || ign.getTime() > time)
								return idx;
						}
						return -1;
					}
					st = idx;
					mid = (st + en) / 2;
					if (idx == mid)
						return idx + 1;
					idx = mid;
				} else {
					en = idx;
					mid = (st + en) / 2;
					if (idx == mid)
						return idx;
					idx = mid;
				}
			}
		} else if (max == 0) {
			// only one element in List, compare & insert
			ign = getIgnitionAt(0);
			if (ign.getPartIdx() <= partIdx &&
					(ign.getPartIdx() != partIdx || ign.getTime() <= time))
			{
				return -1;
			}
			return 0;
		}

		return -1;
	}

	public boolean initFrom(FireworkStorage storage, FireworkInterface fw) {
		
		if (fw != null) {
			boolean closeFw = false;
							
			if (!fw.isInitialized()) {
				closeFw = true;
				// load it so its pods and ignitions are available
				storage.loadFirework(fw);			
			}
		
			setCapacity(fw.getNumIgnitions());

			// first pods!
			for (int i = 0; i < fw.getNumPods(); i++)
				add(new FireworkPod(fw.getPodAt(i)));

			// and now the ignitions
			if (fw.getMode() == getMode()) {
				for (int i = 0; i < fw.getNumIgnitions(); i++) {
					FireworkIgnition src = fw.getIgnitionAt(i);
					add(new FireworkIgnition(this, src));
				}
				
			} else {
				// the modes differ
				if (getMode() == MODE_AUTO) {
					if (fw.getMode() == MODE_SINGLE) {
						// copy the shots as timed ignitions
						for (int i = 0; i < fw.getNumIgnitions(); i++) {
							FireworkIgnition src = fw.getIgnitionAt(i);
							FireworkIgnition copy = new FireworkIgnition(this, src);
							copy.setMode(CUE_AUTO);
							copy.setTime(0);
							copy.setPartIdx(0);		// all in 1 part
							add(copy);
						}
					
					} else if (fw.getMode() == MODE_SEMI) {
						for (int i = 0; i < fw.getNumIgnitions(); i++) {
							FireworkIgnition src = fw.getIgnitionAt(i);
							add(new FireworkIgnition(this, src));
						}
						
					} else
						throw new UnsupportedOperationException("FireworkInterface.initFrom not implemented for this combo!");
					
				} else if (getMode() == MODE_SEMI) {
					for (int i = 0; i < fw.getNumIgnitions(); i++) {
						FireworkIgnition src = fw.getIgnitionAt(i);
						add(new FireworkIgnition(this, src));
					}
					
				} else if (getMode() == MODE_SINGLE) {
					// every ignition becomes a part of its own
					for (int i = 0; i < fw.getNumIgnitions(); i++) {
						FireworkIgnition src = fw.getIgnitionAt(i);
						FireworkIgnition copy = new FireworkIgnition(this, src);
						copy.setMode(CUE_PAUSE);
						copy.setPartIdx(i);
						add(copy);
					}
				}
			}
			
			// A firework loaded only for this copy is closed again, so its open state stays as it
			// was.
			if (closeFw) 
				fw.close();
		}
		return true;
	}

	public int getNumIgnitions() {
		return (mIgnitions != null) ? mIgnitions.size() : 0;
	}

	public int getNumSavedIgnitions() {
		return (isOpen()) ? getNumIgnitions() : mNumSavedIgnitions;
	}

	public void setNumSavedIgnitions(int len) {
		mNumSavedIgnitions = len;
	}
	
	public void moveIgnitionsInTime(FireworkIgnition ignition, long time) {
		if (time == 0)
			return;
		
		// A move that would push the ignition's time below zero is ignored.
		if (-time > ignition.getTime())
			return;		
		
		int len = getNumIgnitions();
		FireworkIgnition ign = getIgnitionAt(0);
		int idx = 0;
		
		// search for ignition, starting at 0
		while (idx < len) {
			ign = getIgnitionAt(idx);
			if (ign == ignition) break;
			idx++;
		}
			
		// we found ignition, set time and go forward
		ign.setTime(ign.getTime() + time);
		idx++;

		// run down the list and move all ignitions that are in
		// the same part as the base ignition
		while (idx < len) {
			ign = getIgnitionAt(idx);
			if (ign.getPartIdx() != ignition.getPartIdx()) {
				break;
			} else {
				ign.setTime(ign.getTime() + time);
			}
			idx++;
		}
		setDirty(true);
	}
	
	public void setIgnitionDelay(FireworkIgnition ignition, double delay) {
		int idx = getNumIgnitions(), i;
		FireworkIgnition semi, ign = null;
		// Only the change in delay is applied: the ignition and every later one in its part are
		// shifted by the same number of milliseconds.
		long tdiff = (long)((delay - ignition.getDelay()) * 1000.0);
		
		// search for ignition, starting at the beginning
		for (i = 0; i < idx; i++) {
			ign = getIgnitionAt(i);
			if (ign == ignition) break;
		}
		
		if (i < idx && ign != null) {
			// we found ignition, set delay and go forward
			ign.setDelay(delay);
			ign.setTime(ign.getTime() + tdiff);
			i++;
	
			while (i < idx) {
				semi = getIgnitionAt(i);
				if (semi == null) {
					break;
				} else if (semi.getPartIdx() != ignition.getPartIdx()) {
					break;
				} else {
					semi.setTime(semi.getTime() + tdiff);
				}
				i++;
			}
		}
		setDirty(true);
	}
	
	public void setIgnitionMode(int ignIdx, int mode) {
		FireworkIgnition ign = getIgnitionAt(ignIdx);
		FireworkIgnition next = getIgnitionAt(ignIdx + 1);
		FireworkIgnition prev = getIgnitionAt(ignIdx - 1);
		FireworkIgnition ss;
		int currentMode;
		int i;
		
		if (ign == null || ign.getMode() == mode) {
			return;		// nothing to do!
		}
		currentMode = ign.getMode();
		ign.setMode(mode);
		setDirty(true);
		
		if (mode == 1) {
			// join the part of the previous ignition
			if (prev != null) {
				ign.setPartIdx(prev.getPartIdx());
				ign.setTime(prev.getTime());
			} else {
				ign.setPartIdx(0);
				ign.setTime(0);
			}
			
			if (next != null && next.getMode() == mode) {
				// move the following timed ignitions into this part and recalc their times
				i = ignIdx + 1;
				while (i < getNumIgnitions()) {
					ss = getIgnitionAt(i++);
					if (ss.getMode() != mode)
						break;
					ss.setPartIdx(ign.getPartIdx());
					// i has already been advanced, so i - 2 is the ignition just before ss, whose
					// time has already been updated.
					long p_time = getIgnitionAt(i - 2).getTime();
					ss.setTime((int)(ss.getDelay() * 1000.0 + p_time));
				}
			}
			
			// update the semi-parent backwards, finding the first actual part and use that
			// as the parent
			ign.setSemiParent(getIgnitionAt(0));
			i = ignIdx - 1;
			while (i >= 0) {
				ss = getIgnitionAt(i);
				if (ss.getMode() != CUE_AUTO) {
					ss.setSemiParent(ss);
					ign.setSemiParent(ss);
					break;
				}
				i--;
			}
			
			if (next != null && next.getMode() == CUE_DIRECT)
				setIgnitionMode(ignIdx + 1, 2);
			else if (next != null && currentMode == CUE_PAUSE && ignIdx > 0) {
				// we came from a part, so the following parts move 1 step back
				i = ignIdx + 1;
				while (next != null && next.getPartIdx() == ign.getPartIdx())
					next = getIgnitionAt(i++);

				while (next != null) {
					next.setPartIdx(next.getPartIdx() - 1);
					next = getIgnitionAt(i++);
				}
			}
			
			return;
			
		} else if (mode == 2) {
			// start a new part if the previous ignition is in the same part,
			// and increase the part of all following ignitions
			if (prev != null && prev.getPartIdx() == ign.getPartIdx()) {
				// The new part gets prev's part plus one, and every following ignition moves up
				// one part.
				ign.setPartIdx(prev.getPartIdx() + 1);
				i = ignIdx + 1;
				int len = getNumIgnitions();
				while (i < len) {
					ss = getIgnitionAt(i++);
					if (ss != null)
						ss.setPartIdx(ss.getPartIdx() + 1);
				}
			}
			// we hold the value first...
			long time = ign.getTime();
			ign.setTime(0);
			ign.setDelay(0.0);

			if (next != null && next.getMode() == CUE_AUTO) {
				// shift the following timed ignitions by the removed time
				i = ignIdx + 1;
				int len = getNumIgnitions();
				while (i < len) {
					ss = getIgnitionAt(i++);
					if (ss == null || ss.getMode() != CUE_AUTO)
						break;
					// The time the ignition held is taken off the following timed ignitions, so
					// their times become relative to the new part start.
					ss.setTime(ss.getTime() - time);
				}
			}
			return;

		} else if (mode == 3) {
			int this_part, prev_part;
			if (prev != null) {
				this_part = prev.getPartIdx();
			} else {
				this_part = 0;
			}
			prev_part = ign.getPartIdx();
			ign.setTime((prev != null) ? prev.getTime() : 0);
		
			// Mode 3 joins the part and time of the previous ignition; if the ignition had its own
			// part, the following parts move down one.
			if (this_part != prev_part) {
				// we are joining previous last part
				ign.setPartIdx(this_part);
				// and all following should go down 1 step already
				i = ignIdx + 1;
				int len = getNumIgnitions();
				while (i < len) {
					ss = getIgnitionAt(i++);
					if (ss != null)
						ss.setPartIdx(ss.getPartIdx() - 1);
				}
			}
		}
	}
	
	public void setIgnitionMode(FireworkIgnition ignition, int mode) {
		setIgnitionMode(getIndexForIgnition(ignition), mode);
	}
	
	public int setIgnitionTime(FireworkIgnition ignition, long time) {
		ignition.setTime(time);
		sortByTime();
		setDirty(true);
		return getIndexForIgnition(ignition);
	}
	
	// Sort by part and time, then recalculate cues and delays
	public void sortByTime() {
		FireworkIgnition prev, ign;
		int len = getNumIgnitions();
		
		// The list is sorted by part and then by time; untimed ignitions are reset to time 0, and
		// delays are only derived between timed neighbours in the same part.
		Collections.sort(mIgnitions, new FireworkIgnitionPartSorter(new FireworkIgnitionTimeSorter()));
		
		prev = getIgnitionAt(0);
		if (prev.getMode() == CUE_AUTO) {
			prev.setDelay(prev.getTime() / 1000.0);
		} else {
			prev.setDelay(0.0);
			prev.setTime(0);
		}
		prev.setCue(0);
		if (len > 1) {
			for (int i = 1; i < len; i++) {
				ign = getIgnitionAt(i);
				if (ign != null) {
					ign.setCue(i);
					if (ign.getMode() != CUE_AUTO) {
						ign.setDelay(0.0);
						ign.setTime(0);
					} else if (ign.getPartIdx() == prev.getPartIdx()) {
						ign.setDelay((ign.getTime() - prev.getTime()) / 1000.0);
					}
					prev = ign;
				}
			}
		}
	}
	
	public static boolean addShootCommandToList(FireworkShootCommand cmd, ArrayList<FireworkShootCommand> list) {
		int len = list.size();

		// The list is kept sorted by time; an equal time goes after the existing entries, and a
		// search is needed only when the new time is earlier than the last one.
		if (len != 0 && list.get(len - 1).getTime() > cmd.getTime()) {
			// backward search only needed if time is before current last
			for (int j = len - 2; j >= 0; j--) {
				if (list.get(j).getTime() <= cmd.getTime()) {
					list.add(j + 1,cmd);
					return true;
				}
			}
			// earlier than everything in the list
			list.add(0, cmd);
		} else {
			list.add(cmd);
		}
		
		return true;
	}
	
	public boolean compileShootCommands(SerialInterface iface) {
		int len = getNumIgnitions();
		if (len == 0) {
			mShootCmdLists = null;
			return false;
		}
		
		if (PrefsHandler.getInstance().getShootCompilePodProbeMode() == PrefsHandler.PODPROBE_ALWAYS) {
			// probe the pods not seen yet, giving up after 10 failed probes
			int j = 0;
			int tries = 0;
			FireworkPod pod = getPodAt(j);
			// Probing stops at the first pod that is neither seen nor acknowledges once ten probes
			// have failed; a pod that answers with anything other than -1 does not count as a
			// failed try.
			while (pod != null && (pod.getHasBeenSeen() || iface.getFMAck(pod.getChannel(), SerialInterface.MAX_TMO_ACK, pod) != -1 || ++tries != 10)) 
				pod = getPodAt(++j);
		}

		int part = 0, msize;
		FireworkIgnition lastShot = getIgnitionAt(0), ign;
		int maxPart = getIgnitionAt(len - 1).getPartIdx();
		if (maxPart == 0)
			maxPart = 1;
		mShootCmdLists = new ArrayList<ArrayList<FireworkShootCommand>>(maxPart);
		// first, prepare the list of shots of each part
		ArrayList<ArrayList<FireworkIgnition>> shotLists = new ArrayList<ArrayList<FireworkIgnition>>(maxPart);
		ArrayList<FireworkIgnition> shots = null;
		FireworkShootCommand cmd;
		
		// part is an index into the ignitions, not a part number; it jumps to the start of each
		// part in turn.
		while (part < len) {
			msize = getPartLength(part);
			shots = new ArrayList<FireworkIgnition>(msize);
			// fill this thing up with the next part
			int off = part + msize;
			for (int i = part; i < off; i++) {
				ign = getIgnitionAt(i);
				// MUST have a pod and pod channel assigned
				if (ign.getPod() != null && ign.getPodIdx() != -1)
					shots.add(ign);
			}
			
			if (shots.size() > 0) {
				if (shots.size() > 1)
					Collections.sort(shots, new FireworkIgnitionTimeSorter(new FireworkIgnitionPodSorter(null, true)));
				shotLists.add(shots);
			}
			part += msize;
		}
		
		short channels = 0;
		int i, op;
		ArrayList<FireworkShootCommand> list;
		// ignitions coalesced into the next command
		ArrayList<FireworkIgnition> affected = null;
		// pods that have been sent a fire command
		ArrayList<FireworkPod> activePods = new ArrayList<FireworkPod>(1000);

		for (int semi = 0; semi < shotLists.size(); semi++) {
			shots = shotLists.get(semi);
			lastShot = shots.get(shots.size() - 1);
			list = new ArrayList<FireworkShootCommand>(shots.size() * 2);
			
			for (i = 0; i < shots.size(); i++) {
				ign = shots.get(i);
				// Each ignition's outlet bit is ORed into the mask, so a run of coalesced
				// ignitions on the same pod yields one command carrying all their outlets; the
				// mask is reset after every emitted command.
				channels |= SerialInterface.CHANMASK[ign.getPodIdx()]; 
				op = 5;
				if (ign != lastShot) {
					FireworkIgnition nextIgn = shots.get(i + 1);
					if (nextIgn.getTime() == ign.getTime() && nextIgn.getPod() == ign.getPod() &&
							nextIgn.isUsingDuration() == ign.isUsingDuration())
					{
						// Two shots are only merged when both have no duration or both have equal
						// durations, since one command carries a single duration for all its
						// outlets.
						if (!ign.isUsingDuration() || ign.getDuration() == nextIgn.getDuration()) {
							// same time, pod and duration: coalesce with the next one
							if (affected == null)
								affected = new ArrayList<FireworkIgnition>(8);
							affected.add(ign);
							continue;
						}
					} else if (nextIgn.getTime() - ign.getTime() >= 200) {
						op = 4;
					}
				} else {
					op = 4;
				}
				
				if (affected == null)
					affected = new ArrayList<FireworkIgnition>(1);
				affected.add(ign);
				if (ign.isUsingDuration()) {
					final int MAX_SHOT_DUR, overlap;
					// max duration of a single command per pod type
					MAX_SHOT_DUR = (ign.getPod().isRadioPod()) ? 500 : 900;
					overlap = (ign.getPod().isRadioPod()) ? 300 : 40;
					int totalDur = (int)(ign.getDuration() * 1000.0);
					// Example: a radio pod shot of 1.3 s gives totalDur 1300, chDur 500 and dur
					// 800, so the remaining 800 ms are split into further hidden commands.
					int chDur = Math.min(MAX_SHOT_DUR, totalDur);		// cap first, if needed
					int dur = totalDur - chDur;
					long durCorr = chDur;
					
					addShootCommandToList(new FireworkShootCommand(ign.getTime(), (byte)op, ign.getPod(), channels, chDur, affected), list);

					// split the remaining duration into hidden overlapping commands
					while (dur > 0) {
						int stepDur = MAX_SHOT_DUR;
						dur -= stepDur;
						// don't over-run on the last one
						if (dur < 0) {
							stepDur += dur;
						}
						long deln = ign.getTime() + durCorr;
						durCorr += stepDur;
						// Each follow-up command starts overlap ms before the previous one ends, so
						// consecutive commands overlap; its duration is lengthened by the same
						// amount to keep the same end time.
						long ignTime = deln - overlap;
						int cmdDur = stepDur + overlap;
						// A follow-up command may not start earlier than 200 ms after the ignition
						// time; any excess is cut from its start and its duration.
						if (ignTime < ign.getTime() + 200) {
							long corr = ign.getTime() + 200 - ignTime;
							ignTime += corr;
							cmdDur = (int)(cmdDur - corr);
						}
						FireworkShootCommand scmd = new FireworkShootCommand(ignTime, (byte)op, ign.getPod(), channels, cmdDur, null);
						scmd.setVisible(false);
						addShootCommandToList(scmd, list);
						
						// Only radio pods (overlap 300) get one more command when the last piece is
						// 700 ms or longer; dur and durCorr are rewound so that this command
						// overlaps the previous one.
						if (dur <= 0 && overlap == 300 && cmdDur >= 700) {
							// too long for the last one, add another one
							dur = MAX_SHOT_DUR - overlap;
							durCorr = durCorr - MAX_SHOT_DUR + overlap;
						}
					}
				} else {
					addShootCommandToList(new FireworkShootCommand(ign.getTime(), (byte)op, ign.getPod(), channels, -1, affected), list);
				}
				
				channels = 0;
				affected = null;
			}
			
			// stop channel and mark end of part
			cmd = list.get(list.size() - 1);
			// When the last command has a duration, a stop command with operation 0 and no pod is
			// added at its end time.
			if (cmd.getDuration() > 0)
				list.add(new FireworkShootCommand(cmd.getTime() + cmd.getDuration(), (byte)0, null, (short)0, -1, affected));
			
			// now, prepare buffers
			final int BUFFLEN = 512;
			byte[] cmds = new byte[BUFFLEN];				// the actual command bytes
			int cmdLen = 0;										// the actual buffer length
			int ncmds = 0;
			long tLast = 0;
			long tDur = 0;
			long tDur2;
			ArrayList<FireworkIgnition> autoList = null;
			FireworkShootCommand tcmd;

			// now, compile the commands
			for (i = 0; i < list.size(); i++) {
				cmd = list.get(i);
				if (activePods.size() > 0) {
					tDur2 = cmd.getTime() - (tLast + tDur);			// channel on delay so this can go negative
				}
				tLast = cmd.getTime();
				tDur = cmd.getMaxTimeoutMillis();
				
				if (cmd.getOperation() == 5) {
					// coalesce the following fire commands at the same time into one buffer
					while (i < list.size() - 1) {
						tcmd = list.get(i + 1);
						// The coalesced buffer stops growing once it passes 480 bytes, which
						// leaves room in the 512-byte buffer for the final command built below.
						if (tcmd.getOperation() != 5 || cmd.getTime() != tcmd.getTime() || cmdLen > 480) {
							break;
						}
						cmdLen += iface.buildFireNoAckCmd(tcmd.getPod().getChannel(), tcmd.getOutlets(), tcmd.getDuration(), cmds, cmdLen);
						if (!activePods.contains(tcmd.getPod()))
							activePods.add(tcmd.getPod());
						// carry with us all the ignitions we are collapsing
						if (autoList == null)
							autoList = tcmd.getAffectedIgnitions();
						else if (tcmd.getAffectedIgnitions() != null)
							autoList.addAll(tcmd.getAffectedIgnitions());
						// Merged commands are removed from the list, so i keeps pointing at the
						// command that owns the buffer.
						list.remove(i + 1);
						ncmds++;
					}
					
					// The owning command's bytes are written last, after those of the merged
					// commands, and totalLen covers all of them.
					int totalLen = cmdLen + iface.buildFireNoAckCmd(cmd.getPod().getChannel(), cmd.getOutlets(), cmd.getDuration(), cmds, cmdLen);
					ncmds++;
					if (!activePods.contains(cmd.getPod()))
						activePods.add(cmd.getPod());
					
					byte[] shortShot = new byte[totalLen];
					System.arraycopy(cmds, 0, shortShot, 0, totalLen);
					cmd.setCommandData(shortShot, totalLen);
					
					if (autoList != null) {
						cmd.addAffectedIgnitions(autoList);
						autoList = null;
					}

					cmdLen = 0;
					ncmds = 0;
					
				} else if (cmd.getOperation() == 4) {
					activePods.remove(cmd.getPod());
				}
			}
			mShootCmdLists.add(list);
			shots.clear();
		}
		
		return true;
	}
	
	private int getPartLength(int sti) {
		FireworkIgnition sts = getIgnitionAt(sti), ign;
		int len = getNumIgnitions();
		FireworkIgnition ste = getIgnitionAt(len - 1);
		int part;
		
		if (sts != null) {
			// When the first and last ignitions share a part, the whole list is one part.
			if (sti == 0 && sts.getPartIdx() == ste.getPartIdx())
				return len;
	
			part = sts.getPartIdx();
			for (int i = sti + 1; i < len; i++) {
				ign = getIgnitionAt(i);
				if (ign.getPartIdx() != part)
					return i - sti;
			}
			return len - sti;
		}
		
		return 0;
	}
	
	public ArrayList<FireworkShootCommand> getShootCommandList(int pos) {
		return (mShootCmdLists != null && mShootCmdLists.size() > pos) ? mShootCmdLists.get(pos) : null;
	}
}
