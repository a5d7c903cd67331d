package se.quamedex.firectrl.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.firework.FireworkPod;

/**
 * The serial link on the simulated board (DEBUG), which answers some commands itself.
 */
public class SIOTest
{
	/** While set, each flushed command is answered with these bytes instead of the board's reply. */
	private static byte[] sReply;

	/**
	 * When sReply is set, written bytes are dropped and each flush hands sReply to the input
	 * stream as the reply. Otherwise the simulated board answers.
	 */
	private static SIO board()
	{
		return new SIO(true, false)
		{
			public OutputStream getOutputStream() throws IOException
			{
				return (sReply == null) ? super.getOutputStream() : new OutputStream()
				{
					public void write(int b)
					{
					}

					public void flush() throws IOException
					{
						((MockedInputStream) getInputStream()).makeAvailable(sReply, sReply.length);
					}
				};
			}
		};
	}

	@Before
	public void useTestHome() throws Exception
	{
		TestHome.use();
	}

	@After
	public void clearReply()
	{
		// sReply is static, so it is cleared after every test; later tests then get the board's
		// own replies.
		sReply = null;
	}

	@Test
	public void unansweredEEPROMRecordWriteFails()
	{
		// the simulated board answers no EEPROM write; one data byte 0x55 at 0x80
		assertEquals(-1, board().setEEPROMBytes(":01008000552A"));
	}

	@Test
	public void simulatedPodTenAnswersWithRadioLevels()
	{
		FireworkPod pod = new FireworkPod(10);

		// 0xFFFF is the answer expected from pod 10 on the simulated board.
		assertEquals(0xFFFF, board().getFMAck(10, 1000, pod));
		assertEquals(128, pod.getRadioRXLevel());
	}

	@Test
	public void fireWithoutAckOnAClosedPortFails()
	{
		SIO closed = new SIO(true, false)
		{
			public OutputStream getOutputStream()
			{
				// A null output stream stands for a port that is not open.
				return(null);
			}
		};
		assertFalse(closed.sendFireNoAck(3, 0, -1, false));
	}

	@Test
	public void infoReplyWithAnEmptyFieldKeepsTheFieldsInPlace()
	{
		SIO sio = board();
		// product type, no firmware version, protocol version, serial number, each ending in 0x9E;
		// then CRC and ETX
		byte[] frame = "\002\377\314443B0300\236\2360101\23600000123\236..".getBytes(StandardCharsets.ISO_8859_1);
		// The two trailing dots only reserve room: the CRC goes in the second last byte and the
		// ETX (3) in the last.
		frame[frame.length - 2] = AbstractSIO.incrc(frame, 1, frame.length - 3);
		frame[frame.length - 1] = 3;
		// stuff returns the stuffed length; 64 bytes leave room for escapes in a frame of about 28
		// bytes.
		byte[] stuffed = new byte[64];
		sReply = Arrays.copyOf(stuffed, AbstractSIO.stuff(frame, frame.length, stuffed, true));
		FireworkPod pod = new FireworkPod(5);

		// Four fields, the empty one counted, so the serial number stays in fourth place.
		assertEquals(4, sio.getFMInfo(5, pod));
		assertEquals("443B0300", pod.getProductType());
		assertEquals("00000123", pod.getSerialNumber());
	}

	@Test
	public void loaderGreetingAfterAFalseStartIsFound()
	{
		SIO sio = board();
		// the loader's escaped "downl..." after a stray "d", then its "starting!"
		sReply = "d\033d\033o\033w\033n\033l\033.\033.\033.s\033t\033a\033r\033t\033i\033n\033g\033!".getBytes();

		// No file names and a progress callback that does nothing; only finding the greeting is
		// tested.
		assertTrue(sio.sendFirmwareUpdate(new String[0], (sender, written, total, ready) -> { }));
	}
}
