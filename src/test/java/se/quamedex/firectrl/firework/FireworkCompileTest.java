package se.quamedex.firectrl.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;

import se.quamedex.firectrl.io.SerialInterface;

/**
 * Firework.compileShootCommands turns the cues of a timed show into shoot commands.
 */
public class FireworkCompileTest
{
	private final Firework mFwk = new Firework("Compile", 1, 1, 25);

	public FireworkCompileTest()
	{
		mFwk.open();
	}

	/**
	 * A serial interface that answers every int call with 0 (acks, command lengths).
	 */
	private static SerialInterface sio()
	{
		// Any other primitive return type would get null, which the proxy turns into a
		// NullPointerException. So compileShootCommands may call only int, void or object methods
		// here.
		return (SerialInterface) Proxy.newProxyInstance(SerialInterface.class.getClassLoader(),
				new Class<?>[] { SerialInterface.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0) : null);
	}

	private FireworkIgnition cue(FireworkPod pod, int outlet, long time)
	{
		FireworkIgnition ign = new FireworkIgnition(mFwk, 1, 0, time, pod, outlet, "");
		mFwk.add(ign);
		return ign;
	}

	@Test
	public void cuesOfOnePodAtOneTimeShareOneCommand()
	{
		FireworkPod pod5 = mFwk.add(new FireworkPod(5));
		FireworkPod pod6 = mFwk.add(new FireworkPod(6));
		cue(pod5, 0, 1000);
		cue(pod5, 1, 1000);
		// All three cues share one time, so only the pod separates the two commands.
		cue(pod6, 0, 1000);

		mFwk.compileShootCommands(sio());
		ArrayList<FireworkShootCommand> cmds = mFwk.getShootCommandList(0);

		assertEquals(2, cmds.size());
		assertSame(pod5, cmds.get(0).getPod());
		// Outlets 0 and 1 become the bits CHAN_A and CHAN_B in one mask.
		assertEquals((short) (SerialInterface.CHAN_A | SerialInterface.CHAN_B), cmds.get(0).getOutlets());
		assertEquals(2, cmds.get(0).getAffectedIgnitionsCount());
		// Pod 6 gets its own command, ordered after pod 5's.
		assertSame(pod6, cmds.get(1).getPod());
		assertEquals(SerialInterface.CHAN_A, cmds.get(1).getOutlets());
	}

	/**
	 * A wired pod takes at most 900 ms per command: the rest follows in hidden commands that start
	 * 40 ms before the previous one ends, and a stop command ends the part.
	 */
	@Test
	public void longDurationIsSplitIntoOverlappingCommands()
	{
		FireworkIgnition ign = cue(mFwk.add(new FireworkPod(5)), 0, 1000);
		// The duration is in seconds, so 2.0 makes the part run from 1000 to 3000 ms.
		ign.setDuration(2.0);
		ign.setUsingDuration(true);

		mFwk.compileShootCommands(sio());
		ArrayList<String> cmds = new ArrayList<String>();
		for (FireworkShootCommand cmd : mFwk.getShootCommandList(0))
		{
			cmds.add(cmd.getOperation() + "@" + cmd.getTime() + "+" + cmd.getDuration() + (cmd.isVisible() ? "" : " hidden"));
		}

		// The first command runs 1000 to 1900. The next starts 40 ms early at 1860 and runs 940 to
		// 2800. The last starts at 2760 and runs 240 to 3000, where the stop command follows.
		assertEquals("[4@1000+900, 4@1860+940 hidden, 4@2760+240 hidden, 0@3000+-1]", cmds.toString());
	}
}
