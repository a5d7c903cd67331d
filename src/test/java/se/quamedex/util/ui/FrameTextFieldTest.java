package se.quamedex.util.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Time text of FrameTextField: HH:MM:SS:FF at 25, 30 and 100 fps, and back.
 */
public class FrameTextFieldTest
{
	/**
	 * 1 h 2 min 3 s and 480 ms is frame 12 at 25 fps; at 30 fps frames start at whole ms rounded
	 * down (frame 1 at 33 ms) and read back the same; at 100 fps the frame is hundredths.
	 */
	@Test
	public void formatsAndParsesAtEachFrameRate()
	{
		// 3723480 ms is 1 h 2 min 3 s and 480 ms. At 40 ms per frame, 480 ms is frame 12.
		assertEquals("01:02:03:12", FrameTextField.toString(3723480, 25));
		assertEquals(3723480L, FrameTextField.parseTime("01:02:03:12", 25));

		// One frame at 30 fps lasts 33.3 ms, so 33 ms is frame 1 and 32 ms is still frame 0.
		assertEquals("00:00:00:01", FrameTextField.toString(33, 30));
		assertEquals("00:00:00:00", FrameTextField.toString(32, 30));
		assertEquals("00:00:59:29", FrameTextField.toString(59999, 30));
		for (int f = 0; f < 30; f++)
		{
			String text = "00:00:00:" + (f < 10 ? "0" : "") + f;
			// parseTime must give the rounded-down start of each frame, or toString would land on
			// the frame before.
			assertEquals(text, FrameTextField.toString((int) FrameTextField.parseTime(text, 30), 30));
		}

		// At 100 fps, 999 ms shows as frame 99 and reads back as 990 ms.
		assertEquals("00:10:00:99", FrameTextField.toString(600999, 100));
		assertEquals(600990L, FrameTextField.parseTime("00:10:00:99", 100));
	}

	/** Bad text, minutes or seconds over 59, and frames at or over the frame rate are refused */
	@Test
	public void refusesBadTime()
	{
		assertTrue(FrameTextField.parseTime("00:60:00:00", 25) < 0);
		assertTrue(FrameTextField.parseTime("00:00:60:00", 25) < 0);
		assertTrue(FrameTextField.parseTime("00:00:00:25", 25) < 0);
		assertTrue(FrameTextField.parseTime("00:00:00:30", 30) < 0);
		// A one-digit hour is refused, since every field must have two digits.
		assertTrue(FrameTextField.parseTime("0:00:00:00", 25) < 0);
		assertTrue(FrameTextField.parseTime("00-00:00:00", 25) < 0);
		assertTrue(FrameTextField.parseTime("00:0a:00:00", 25) < 0);
	}
}
