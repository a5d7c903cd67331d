package se.quamedex.firectrl.io;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;

import se.quamedex.firectrl.TestHome;

/**
 * SMPTE timecode (LTC) decoded from timecode.wav in the working folder, the decoder's input when
 * no line-in is open.
 */
public class SMPTEDecoderTest
{
	private static final File WAV = new File("timecode.wav");
	/**
	 * At 22050 Hz a half bit is 22050 / (30 * 160) = 4.59 samples at 30 fps, and 5.51 at 25 fps.
	 */
	private static final int RATE = 22050;

	/** Times sent to the listener, in ms. */
	private final List<Long> mTimes = Collections.synchronizedList(new ArrayList<Long>());

	private final SMPTEListener mListener = new SMPTEListener()
	{
		public void setSMPTETime(long time)
		{
			mTimes.add(time);
		}

		public void smpteStatusChanged(boolean isReady, int frameRate)
		{
		}

		public void smpteErrorOccured(int errCode)
		{
		}

		public void samplesReady()
		{
		}

		public boolean isActiveSMPTEListener()
		{
			return(true);
		}
	};

	@After
	public void deleteFile()
	{
		WAV.delete();
	}

	/**
	 * Writes three seconds of LTC from 01:02:03:00, 8-bit unsigned mono: biphase mark, a
	 * transition at every bit start and one more in the middle of a one. Returns the frames'
	 * times in ms.
	 */
	private static Set<Long> writeTimecode(int fps) throws Exception
	{
		ByteArrayOutputStream samples = new ByteArrayOutputStream();
		Set<Long> times = new HashSet<Long>();
		// edge keeps the fractional sample position, so halves alternate between 4 and 5 samples
		// at 30 fps without drifting.
		double halfBit = RATE / (fps * 160.0), edge = 0;
		int level = 0;
		for (int frame = 0; frame < 3 * fps; frame++)
		{
			// Seconds start at 3, hence 01:02:03:00. 3720000 ms is 1 h 2 min, so frame 31 at 30
			// fps gives 3720000 + 4000 + 33 = 3724033.
			int f = frame % fps, s = 3 + frame / fps;
			times.add(3720000L + s * 1000L + f * 1000L / fps);
			// units and tens of frames, seconds, minutes (2), hours (1); then the sync word
			int[] bits = new int[80];
			// Pairs of first bit and BCD value, written LSB first. For example, frame 17 puts 7 at
			// bit 0 and 1 at bit 8.
			int[][] fields = { { 0, f % 10 }, { 8, f / 10 }, { 16, s % 10 }, { 24, s / 10 }, { 32, 2 }, { 48, 1 } };
			for (int[] field : fields)
			{
				for (int b = 0; b < 4; b++)
				{
					bits[field[0] + b] = (field[1] >> b) & 1;
				}
			}
			String sync = "0011111111111101";
			int ones = 0;
			for (int b = 0; b < 80; b++)
			{
				// Bits 64 to 79 hold the sync word; the rest keep the fields set above.
				bits[b] = (b >= 64) ? sync.charAt(b - 64) - '0' : bits[b];
				ones += bits[b];
			}
			// the polarity correction bit keeps the count of ones even
			bits[(fps == 25) ? 59 : 27] = ones % 2;
			for (int b = 0; b < 80; b++)
			{
				for (int half = 0; half < 2; half++)
				{
					// Level flips at every bit start, and mid-bit only for a one.
					level ^= (half == 0 || bits[b] == 1) ? 1 : 0;
					for (edge += halfBit; samples.size() < edge;)
					{
						// 8-bit unsigned: 128 is silence, and the swing is ±96.
						samples.write(128 + (level == 1 ? 96 : -96));
					}
				}
			}
		}
		byte[] data = samples.toByteArray();
		AudioFormat format = new AudioFormat(RATE, 8, 1, false, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length), AudioFileFormat.Type.WAVE, WAV);
		return(times);
	}

	@Test
	public void timecodeIsDecodedAt30And25Fps() throws Exception
	{
		TestHome.use();
		SMPTEDecoder decoder = SMPTEDecoder.getInstance();
		// of the filters the audio settings offer, the 1200-2400 Hz band-pass ones do not pass this
		// square wave's 2400 Hz ones cleanly at 30 fps
		decoder.setActiveFilter("LP2 2400");
		for (int frameSet : new int[] { SMPTEListener.FRAMESET_30FPS, SMPTEListener.FRAMESET_25FPS })
		{
			// The same file is rewritten for each frame set.
			Set<Long> frames = writeTimecode((frameSet == SMPTEListener.FRAMESET_30FPS) ? 30 : 25);
			// Cleared before the listener is added, so only times from this frame set are counted.
			mTimes.clear();
			decoder.setFrameSet(frameSet);
			decoder.addListener(mListener);
			// the decoder thread starts 5 s after its first use
			for (long end = System.currentTimeMillis() + 15000; mTimes.size() < 20 && System.currentTimeMillis() < end;)
			{
				Thread.sleep(50);
			}
			decoder.removeListener(mListener);

			assertTrue("frame set " + frameSet + ": " + mTimes.size() + " times", mTimes.size() >= 20);
			// The decoder thread may still add to the list, so iterating it needs the list's own
			// lock.
			synchronized (mTimes)
			{
				// Each reported time must be one that was written. Order, gaps and repeats are all
				// allowed.
				assertTrue("frame set " + frameSet + ": " + mTimes, frames.containsAll(mTimes));
			}
		}
	}
}
