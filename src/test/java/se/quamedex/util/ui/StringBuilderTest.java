package se.quamedex.util.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Placeholders of StringBuilder.build.
 */
public class StringBuilderTest
{
	/** Arguments go into {0}, {1} by number; a doubled apostrophe gives one */
	@Test
	public void insertsArgumentsByPlaceholder()
	{
		// This is the package's own StringBuilder, not java.lang's.
		assertEquals("Delete show Finale?", StringBuilder.build("Delete show {0}?", "Finale"));
		assertEquals("Cue 007 at 00:01:00:00, press OK's key",
			StringBuilder.build("Cue {0} at {1}, press {2}''s key", new String[] { "007", "00:01:00:00", "OK" }));
		// Placeholders follow their numbers, not the order of the arguments.
		assertEquals("B then A", StringBuilder.build("{1} then {0}", "A", "B"));
	}
}
