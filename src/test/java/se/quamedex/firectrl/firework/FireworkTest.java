package se.quamedex.firectrl.firework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The cue list of a timed show.
 */
public class FireworkTest
{
	private final Firework mFwk = new Firework("Cues", 1, 1, 25);

	public FireworkTest()
	{
		mFwk.open();
	}

	private FireworkIgnition cue(long time)
	{
		// These cues have no pod and outlet -1; only their times matter here.
		FireworkIgnition ign = new FireworkIgnition(mFwk, 1, 0, time, null, -1, "");
		mFwk.add(ign);
		return ign;
	}

	private String cues()
	{
		String s = "";
		for (int i = 0; i < mFwk.getNumIgnitions(); i++)
		{
			s += mFwk.getIgnitionAt(i).getCue() + "@" + mFwk.getIgnitionAt(i).getTime() + " ";
		}
		return s;
	}

	/**
	 * An ignition inserted by time, in the middle or first, moves the cue numbers of those after it.
	 */
	@Test
	public void insertedIgnitionRenumbersTheFollowingCues()
	{
		cue(1000);
		cue(2000);
		cue(3000);

		// Each cue is inserted by time, so 1500 becomes cue 1 and the cues after it move up by
		// one.
		cue(1500);
		assertEquals("0@1000 1@1500 2@2000 3@3000 ", cues());
		cue(500);
		assertEquals("0@500 1@1000 2@1500 3@2000 4@3000 ", cues());
	}

	@Test
	public void firstIgnitionAloneFiredIsTheLastHandled()
	{
		cue(1000).setFired(true);
		cue(2000);

		// Only cue 0 has fired, so it is the last one handled even though cue 1 exists.
		assertEquals(0, mFwk.getLastHandledIgnitionIdx());
	}
}
