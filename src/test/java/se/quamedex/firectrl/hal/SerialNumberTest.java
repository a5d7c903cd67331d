package se.quamedex.firectrl.hal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.quamedex.firectrl.io.DemoSIO;

/**
 * The unit's serial number, kept in the controller's EEPROM at offset 252.
 */
public class SerialNumberTest
{
	/**
	 * A board whose EEPROM keeps the bytes it is given.
	 */
	private static class EEPROMBoard extends DemoSIO
	{
		/**
		 * 256 bytes reach past offset 252. An address beyond the array makes arraycopy throw.
		 */
		private final byte[] mEEPROM = new byte[256];

		public int getEEPROMBytes(byte[] buffer, int addr, int len)
		{
			System.arraycopy(mEEPROM, addr, buffer, 0, len);
			// len is reported back, as if every byte was transferred.
			return(len);
		}

		public int setEEPROMBytes(byte[] buffer, int addr, int len)
		{
			System.arraycopy(buffer, 0, mEEPROM, addr, len);
			return(len);
		}
	}

	@Test
	public void programmedSerialNumberIsReadBack()
	{
		HAL hal = new HAL(new EEPROMBoard());
		// A fresh board reports -1 until a number is programmed.
		assertEquals(-1, hal.getSerialNumber());

		hal.setSerialNumber(4242);

		assertEquals(4242, hal.getSerialNumber());
	}
}
