/*
 * Orders ignitions by ascending part index. When parts are equal and a wrapped comparator was
 * given, that comparator breaks the tie, so sorters can be chained.
 */
package se.quamedex.firectrl.firework;

import java.util.Comparator;

public class FireworkIgnitionPartSorter implements Comparator<FireworkIgnition> {
	private Comparator<FireworkIgnition> mPassThroughComparator = null;

	public FireworkIgnitionPartSorter() {
		this(null);
	}

	public FireworkIgnitionPartSorter(Comparator<FireworkIgnition> passThroughComparator) {
		mPassThroughComparator = passThroughComparator;
	}

	public int compare(FireworkIgnition i1, FireworkIgnition i2) {
		long tDiff = i1.getPartIdx() - i2.getPartIdx();
		// Example: parts 2 and 5 give -3, so part 2 sorts first.
		return (tDiff == 0 && mPassThroughComparator != null) ? mPassThroughComparator.compare(i1, i2)
				: (int) tDiff;
	}

}
