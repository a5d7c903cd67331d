/*
 * Unit tests of FireworkPod bookkeeping. Each test links ignitions to one pod, or writes outlet
 * status and resistance readings straight into it, then checks the error and warning state the pod
 * and its ignitions derive from them. JUnit 4 makes a new instance for every test method, so mFwk
 * and mPod start empty each time.
 */
package se.quamedex.firectrl.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Outlet links and the derived warning and error state of a pod.
 */
public class FireworkPodTest
{
	private final Firework mFwk = new Firework("Pods", 1, 1, 25);
	private final FireworkPod mPod = new FireworkPod(7);

	private FireworkIgnition cue(int outlet)
	{
		// The constructor gets the pod and the outlet, and the tests below expect it to link the
		// ignition to that outlet without any add() call.
		return new FireworkIgnition(mFwk, 1, 0, 0, mPod, outlet, "");
	}

	@Test
	public void twoIgnitionsOnOneOutletAreBothInUse()
	{
		FireworkIgnition a = cue(3);
		FireworkIgnition b = cue(3);

		assertEquals(FireworkIgnition.ERRADDRINUSE, a.getError());
		assertEquals(FireworkIgnition.ERRADDRINUSE, b.getError());
	}

	@Test
	public void movingOneAwayClearsBoth()
	{
		FireworkIgnition a = cue(3);
		FireworkIgnition b = cue(3);

		// Moving b to outlet 4 must free outlet 3 for a alone and recompute the errors of both
		// ignitions.
		b.setPod(mPod, 4);

		assertEquals(FireworkIgnition.ERRNOERROR, a.getError());
		assertEquals(FireworkIgnition.ERRNOERROR, b.getError());
		assertSame(a, mPod.getIgnitionAt(3));
		assertSame(b, mPod.getIgnitionAt(4));
	}

	@Test
	public void openProgrammedOutletIsAnError()
	{
		mPod.setOutletStatus(0, 10);

		assertTrue(mPod.hasError());
	}

	@Test
	public void highResistanceIsAWarning()
	{
		mPod.setOutletStatus(0, 1);
		mPod.setOutputResistance(0, 13);

		assertTrue(mPod.hasWarning(false));
		assertFalse(mPod.hasError());
	}

	@Test
	public void resistanceAboveTwiceTheLimitIsAnError()
	{
		mPod.setOutletStatus(0, 1);
		// Read with the test above, this brackets the thresholds: a reading of 13 warns without
		// being an error, and 26, twice that, is an error.
		mPod.setOutputResistance(0, 26);

		assertTrue(mPod.hasError());
	}

	@Test
	public void readingWithoutIgnitionWarnsOnlyWhenAsked()
	{
		mPod.setOutletStatus(5, 4);
		mPod.setOutputResistance(5, 1);

		// With true, a reading on an outlet that has no ignition counts as a warning; with false
		// it is ignored.
		assertTrue(mPod.hasWarning(true));
		assertFalse(mPod.hasWarning(false));
	}

	@Test
	public void failedDiagnoseIsAnErrorUntilReset()
	{
		mPod.setResistanceMeasurementFailure(true);
		// After a measurement failure, getDiagnoseStatus reports -1. reset() brings the status
		// back to 0 and clears the error.
		mPod.setDiagnoseResult("FFFF0000");

		assertEquals(-1, mPod.getDiagnoseStatus());
		assertTrue(mPod.hasError());

		mPod.reset();

		assertEquals(0, mPod.getDiagnoseStatus());
		assertFalse(mPod.hasError());
	}
}
