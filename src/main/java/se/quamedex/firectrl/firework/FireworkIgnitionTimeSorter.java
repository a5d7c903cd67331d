/*
 * Orders ignitions by ascending time, handing equal times to an optional wrapped comparator, such
 * as the pod sorter, which assumes equal times.
 */
package se.quamedex.firectrl.firework;

import java.util.Comparator;

public class FireworkIgnitionTimeSorter implements Comparator<FireworkIgnition> {
	private Comparator<FireworkIgnition> mPassThroughComparator = null;

	public FireworkIgnitionTimeSorter() {
		this(null);
	}

	public FireworkIgnitionTimeSorter(Comparator<FireworkIgnition> passThroughComparator) {
		mPassThroughComparator = passThroughComparator;
	}

	public int compare(FireworkIgnition i1, FireworkIgnition i2) {
		long tDiff = i1.getTime() - i2.getTime();
		// Without a wrapped comparator, equal times return 0.
		return (tDiff == 0 && mPassThroughComparator != null) ? mPassThroughComparator.compare(i1, i2)
				: (int) tDiff;
	}

}
