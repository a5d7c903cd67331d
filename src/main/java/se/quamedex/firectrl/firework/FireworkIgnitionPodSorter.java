package se.quamedex.firectrl.firework;

import java.util.Comparator;

public class FireworkIgnitionPodSorter implements Comparator<FireworkIgnition> {
	private Comparator<FireworkIgnition> mPassThroughComparator = null;
	private boolean mSortRadioLast = false;
	
	public FireworkIgnitionPodSorter() {
		this(null, false);
	}
	
	public FireworkIgnitionPodSorter(Comparator<FireworkIgnition> helper, boolean sortRadioLast) {
		mPassThroughComparator = helper;
		mSortRadioLast = sortRadioLast;
	}
	
	public int compare(FireworkIgnition i1, FireworkIgnition i2) {
		// Only valid within one time slot; durations and pods say nothing about order across
		// times.
		assert(i1.getTime() == i2.getTime()) : "Pod sorter can't be used on ignitions with different time!";
		
		if(i1.isUsingDuration() != i2.isUsingDuration()) {
			// Ignitions using a duration come before ones that don't.
			return i1.isUsingDuration() ? -1 : 1;
		} else if(i1.isUsingDuration() && i1.getDuration() != i2.getDuration()) {
			// longer durations first
			return Double.compare(i2.getDuration(), i1.getDuration());
		} else if(mSortRadioLast) {
			// Both ignitions must have a pod here, or this throws NullPointerException.
			if(i1.getPod().isRadioPod()) {
				if(!i2.getPod().isRadioPod()) {
					// i2 comes first
					return 1;
				}
			} else {
				if(i2.getPod().isRadioPod()) {
					// i1 comes first
					return -1;
				}
			}
		}
		
		if(i1.getPod() != i2.getPod()) {
			// Different pods order by channel; the same pod orders by index within that pod, and
			// then by the helper comparator.
			return i1.getPod().getChannel() - (i2.getPod().getChannel());
		} else {
			int idxDiff = i1.getPodIdx() - i2.getPodIdx();
			return (idxDiff == 0 && mPassThroughComparator != null) ? mPassThroughComparator.compare(i1, i2) : idxDiff;
		}
	}

	
}
