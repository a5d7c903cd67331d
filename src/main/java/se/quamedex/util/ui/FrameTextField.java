package se.quamedex.util.ui;

import javax.swing.JTextField;

/**
 * Text field showing a time in milliseconds as HH:MM:SS:FF, where FF is the frame
 * number at the field's frame rate (hundredths at 100 fps).
 */
@SuppressWarnings("serial")
public class FrameTextField extends JTextField
{
	/** Frames per second */
	private int mFPS = 25;
	/** The value in milliseconds */
	private int mValue = 0;
	/** Display granularity in milliseconds */
	private int mTimeMod = 1;

	/**
	 * Creates a field showing 00:00:00:00 at 25 fps.
	 */
	public FrameTextField()
	{
		// Eleven columns fit the fixed 11-character text that toString always returns.
		super(toString(0, 25), 11);
		setHorizontalAlignment(CENTER);
	}

	/**
	 * Formats a time as exactly 11 characters HH:MM:SS:FF.
	 * A negative time shows as 00:00:00:00; hours wrap at 100.
	 * @param ms The time in milliseconds
	 * @param fps Frames per second
	 * @return The time text
	 */
	public static String toString(int ms, int fps)
	{
		if (ms < 0)
		{
			ms = 0;
		}
		// Wrapping at 100 keeps hours to two digits, so the text stays 11 characters long and
		// parseTime accepts it.
		int hours = (ms / 3600000) % 100;
		int minutes = (ms / 60000) % 60;
		int seconds = (ms / 1000) % 60;
		// The frame whose start, rounded down to whole ms as parseTime does, is the last one
		// not after ms; e.g. 33 ms at 30 fps is frame 1.
		int frame = ((ms % 1000) * fps + fps - 1) / 1000;
		return(twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(seconds) + ":" + twoDigits(frame));
	}

	/**
	 * Parses a time text HH:MM:SS:FF.
	 * @param text The time text
	 * @param fps Frames per second
	 * @return The time in milliseconds, or -1 if the text is not a valid time at this frame rate
	 */
	public static long parseTime(String text, int fps)
	{
		// A positive fps is required because it divides the frame number on the return line.
		if (text == null || text.length() != 11 || fps <= 0)
		{
			return(-1);
		}
		int[] parts = new int[4];
		for (int i = 0; i < 4; i++)
		{
			char hi = text.charAt(i * 3);
			char lo = text.charAt(i * 3 + 1);
			// The digit pairs sit at offsets 0, 3, 6 and 9, and colons sit at 2, 5 and 8. The
			// frame pair is last, so no colon follows it.
			if (hi < '0' || hi > '9' || lo < '0' || lo > '9' || (i < 3 && text.charAt(i * 3 + 2) != ':'))
			{
				return(-1);
			}
			parts[i] = (hi - '0') * 10 + (lo - '0');
		}
		// The hours are not capped, since two digits already limit them to 99. A frame number must
		// be below fps, e.g. 25 is rejected at 25 fps.
		if (parts[1] >= 60 || parts[2] >= 60 || parts[3] >= fps)
		{
			return(-1);
		}
		// Each frame maps to its start, rounded down. For example, "00:00:01:12" at 25 fps gives
		// 1000 + 480 = 1480 ms, and frame 1 at 30 fps gives 33 ms, which toString shows as frame 1
		// again.
		return(parts[0] * 3600000L + parts[1] * 60000L + parts[2] * 1000L + parts[3] * 1000L / fps);
	}

	/**
	 * Sets the frame rate and shows the value at it.
	 * @param fps Frames per second
	 */
	public void setFPS(int fps)
	{
		mFPS = fps;
		// The stored value is kept and only redisplayed, so it is not rounded to the new frame
		// rate.
		setValue(mValue);
	}

	/**
	 * @return The value in milliseconds
	 */
	public int getValue()
	{
		return(mValue);
	}

	/**
	 * Sets the value and shows it, rounded down to the display granularity.
	 * @param ms The value in milliseconds
	 * @return true if the shown text changed
	 */
	public boolean setValue(int ms)
	{
		mValue = ms;
		// The value is rounded down to a multiple of mTimeMod, e.g. 1234 becomes 1200 with a
		// granularity of 100. mValue itself keeps 1234.
		String text = toString(ms - ms % mTimeMod, mFPS);
		// When the text would not change, setText is skipped, so no document events are fired.
		if (text.equals(getText()))
		{
			return(false);
		}
		setText(text);
		return(true);
	}

	/**
	 * Sets the display granularity.
	 * @param ms Milliseconds; the shown time is rounded down to a multiple of it
	 */
	public void setTimeMod(int ms)
	{
		// A non-positive granularity is stored as 1, so the % in setValue never divides by zero.
		mTimeMod = (ms > 0 ? ms : 1);
	}

	/**
	 * @return The display granularity in milliseconds
	 */
	public int getTimeMod()
	{
		return(mTimeMod);
	}

	/**
	 * Takes a valid time text into the value (an invalid one is replaced by the value),
	 * then notifies the action listeners.
	 */
	@Override
	public void fireActionPerformed()
	{
		long ms = parseTime(getText(), mFPS);
		if (ms >= 0)
		{
			// The largest parseable time, 99:59:59 plus under 1000 ms, is just under 360000000, so
			// it fits in an int.
			mValue = (int) ms;
		}
		// A valid entry is rewritten in canonical form and rounded to the granularity. An invalid
		// entry is replaced by the previous value.
		setValue(mValue);
		// Listeners run after mValue is updated, so getValue returns the typed time.
		super.fireActionPerformed();
	}

	/**
	 * @param v A value 0..99
	 * @return The value as two digits
	 */
	private static String twoDigits(int v)
	{
		return(v < 10 ? "0" + v : Integer.toString(v));
	}
}
