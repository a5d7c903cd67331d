package se.quamedex.firectrl.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import se.quamedex.firectrl.firework.FireworkPod;

public abstract class AbstractSIO  implements SerialInterface {
	
	/**
	 * Strings used to declare the current state of an individual pod
	 */
	protected static final String STR_STATUS_NPNC;
	/**
	 * Message strings are loaded from the FireCtrl resource bundle for the default locale in the
	 * static initializer below.
	 */
	protected static final String STR_STATUS_DIAGFAIL;
	protected static final String STR_STATUS_OHMWARN;
	protected static final String STR_STATUS_OHMWARN2;
	/**
	 * Derived as e^(3700/298) / 100000; 3700/298 is about 12.42, so the value is about 2.47. The
	 * expression uses double division throughout, so no integer truncation occurs.
	 */
	protected static final double EPOW3K7DIV29M8	= Math.pow(Math.E, 3700.0 / 298.0) / 100000.0;
	/*
	 * Some general error status strings
	 */
	protected static final String STR_NOTFOUND;
	/**
	 * Loaded from the FireCtrl resource bundle in the static initializer.
	 */
	protected static final String STR_BADREPLY;
	
	/** The receive buffer of the last received message (for debug primarily) */
	protected byte[] mRXBuffer	= new byte[256];
	/** The internal transmit buffer */
	protected byte[] mTXBuffer	= new byte[256];
	/** An internal command buffer used to build the commands */
	private byte[] mBuildBuffer	= new byte[256];
	/** A dedicated buffer used when skipping or flushing code */
	protected byte[] mDevNullBuffer	= new byte[1024];
	
	/** Preformated command to arm all modules on the bus */
	protected byte[] mArmAllCommand	= null;
	/**
	 * Byte count of the stuffed arm all command held in mArmAllCommand, set once by the
	 * constructor.
	 */
	protected int mArmAllCmdLen	= 0;
	/** the preformated command to ask the Firector for its supply voltage level */
	protected byte[] mCheckBattCommand	= null;
	/** the preformated command to ask the Firector for its temperature level */
	protected byte[] mCheckTempCommand	= null;
	/** The last time the system recieved a ping from a POD */
	protected long mLastAckPing	= -1;
	
	/**
	 * Builds the prebuilt commands once. mRXBuffer and mTXBuffer serve as scratch space here, so
	 * their contents after construction have no meaning.
	 */
	protected AbstractSIO()
	{
		// Offset 5 is the unstuffed frame length: STX, two address bytes, CRC and ETX.
		int offset	= 5;
		// 64006 is 250 * 256 + 6, so the address bytes are 0xFA and 0x06.
		int myAddr	= 64006; // address and command word
		mRXBuffer[0]	= STX;
			
		// Our address
		mRXBuffer[1]	= (byte)(myAddr /256);
		mRXBuffer[2]	= (byte)(myAddr %256);
		
		/*
		 * Insert the Checksum and ETX to the arm all command
		 */
		mRXBuffer[offset - 1]	= ETX;
		// The CRC covers only the two address bytes, from index 1 for offset - 3 = 2 bytes. It
		// must be written after the address bytes and before stuffing.
		mRXBuffer[offset - 2]	= outcrc(mRXBuffer, 1, (offset - 3));
		
		// Build the arm all command
		mArmAllCmdLen	= stuff(mRXBuffer, offset, mTXBuffer, true);
		mArmAllCommand	= new byte[mArmAllCmdLen];
		// The result is copied out because mTXBuffer is reused by later transmissions.
		System.arraycopy(mTXBuffer, 0, mArmAllCommand, 0, mArmAllCmdLen);
		
		/*
		 * Internal battery test command
		 */
		mCheckBattCommand	= new byte[4];
		// These four bytes are sent as they are. They never pass through stuff(), so they carry no
		// CRC and no escape bytes.
		mCheckBattCommand[0]	= STX;
		mCheckBattCommand[1]	= PIC_ADMEASSURE;
		mCheckBattCommand[2]	= 0x00;
		mCheckBattCommand[3]	= ETX;

		/*
		 * Internal temperature test command
		 */
		mCheckTempCommand	= new byte[4];
		mCheckTempCommand[0]	= STX;
		mCheckTempCommand[1]	= PIC_ADMEASSURE;
		mCheckTempCommand[2]	= 0x01;
		mCheckTempCommand[3]	= ETX;
	}
	
	/**
	 * Closes the port
	 */
	public abstract boolean close();

	/**
	 * Reads and returns the last temperature recording from the FireCtrl
	 */
	public abstract int getTemperature();
	
	/**
	 * Reads and returns the last battery voltage reading from the FireCtrl
	 * @return The battery voltage in milliVolt or a negative integer on error
	 */
	public abstract int getBatteryStatus();
	
	/**
	 * Set the backlight level on the PODs
	 * @param level The desired new level
	 * @param storeInEEPROM if the new level should also be stored in the EEPROM
	 * @return true if successfully completed or false otherwise
	 */
	public abstract boolean setBacklightLevel(int level, boolean storeInEEPROM);
	
	/**
	 * Set the backlight level on the PODs
	 * @param level The desired new level
	 * @return True if successfully completed otherwise false
	 */
	public abstract boolean setBacklightLevel(int level);
	
	/**
	 * Returns the backlight level of the PODs
	 * @return The backlight level or a negative number on error or no response
	 */
	public abstract int getBacklightLevel();
	
	/**
	 * Stream access to the underlying port, supplied by each concrete subclass.
	 */
	public abstract OutputStream getOutputStream() throws IOException;
	public abstract InputStream getInputStream() throws IOException;
	
	/**
	 * Reads as many bytes as fit in the buffer starting at the supplied address
	 * @param buffer Buffer to put the data. Its size determines the number of requested bytes
	 * @param startaddress The address to start reading at
	 * @return Negative number on errors or positive number for success
	 */
	public int getEEPROMBytes(byte buffer[], int startaddress)
	{
		// The read length is always the full buffer length.
		return getEEPROMBytes(buffer, startaddress, buffer.length);
	}
	
	/**
	 * Sends all bytes of the buffer to the POD internal EEPROM starting at the supplied address
	 * @param buf The data to write to the EEPROM
	 * @param startaddress The address to start writing at
	 * @return Positive number on success, negative on failure
	 */
	public int setEEPROMBytes(byte[] buf, int startaddress)
	{
		// Writes every byte of buf. An empty buffer passes a length of zero.
		return setEEPROMBytes(buf, startaddress, buf.length);
	}
	
	/**
	 * Writes the data of an Intel HEX record line to the EEPROM
	 * @param hexStr The record line, starting with ':'
	 * @return 0 on success and -1 on failures
	 */
	public int setEEPROMBytes(String hexStr)
	{
		// Parses one Intel HEX record. It returns -1 on null input, bad characters, a length
		// mismatch, a bad checksum, an address outside 0x80 to 0xFE, or a failed write. Otherwise
		// it returns 0.
		String lineStr;
		String checksumStr;
		int recordType;
		int length;
		int startaddress;
		int i, j;
		int checksum;
		
		if ((hexStr == null))
			return -1;
		
		// Delimiter 
		// Additional sanity checks, a record has at least 11 chars
		if ((hexStr.length() < 11) || (hexStr.charAt(0) != ':') || (hexStr.length() % 2) == 0)
			return -1;
		// Upper case is needed because the character check below accepts only '0' to '9' and 'A'
		// to 'F'.
		lineStr	= hexStr.toUpperCase();
		
		// Check that all chars are valid hex mid hex values
		for (i = lineStr.length() - 1; i > 0; i--)
		{
			// Index 0 is skipped because it holds ':'. Below 48 means below '0'.
			if (lineStr.charAt(i) < 48)
				return -1;
			// 70 is 'F'.
			if (lineStr.charAt(i) > 70)
				return -1;
			// This rejects the characters between '9' and 'A'.
			if ((lineStr.charAt(i) > 0x39) && (lineStr.charAt(i) < 0x41))
				return -1;
		}

		// data length
		length	= Integer.parseInt(lineStr.substring(1,3), 16);
		
		// data address
		startaddress	= Integer.parseInt(lineStr.substring(3,7), 16);
		
		/*
		 * Hex format type
		 */
		recordType	= Integer.parseInt(lineStr.substring(7,9), 16);
		
		// Expected length is ':' plus length, address, type, data and checksum fields. For
		// example, 2 data bytes give 1 + 2 + 4 + 2 + 4 + 2 = 15 characters.
		if ((length * 2 + 1 + 2 + 4 + 2 + 2) != lineStr.length())
		{
			System.out.println("The data length " + String.valueOf((lineStr.length() - (1 + 2 + 4 + 2 + 2)) / 2) + " does not match the specified length " + String.valueOf(length) + "!");
			return -1;
		}
		
		// Calculate the checksum
		// (length + address + type + data + checksum) & 0xff == 0
		i	= 0;
		// Sums the byte pairs from the last data byte back to index 1. The checksum pair itself is
		// excluded.
		j	= lineStr.length() - 4;
		checksum	= 0;
		while (j >= 1)
		{
			i	= Integer.parseInt(lineStr.substring(j, j + 2), 16);
			checksum	+= i;
			j	-= 2;
		}
		// Keep the lowest byte only
		checksum	= checksum % 256;
		// Create the hex represantation of the expected checksum
		checksumStr	= (checksum != 0) ? Integer.toString(256 - checksum, 16).toUpperCase() : "00";
		// Add a zero if needed
		if (checksumStr.length() == 1)
			checksumStr	= "0" + checksumStr;
		
		// Check that there where no errors
		if (checksumStr.compareTo(lineStr.substring(lineStr.length() - 2)) != 0)
		{
			System.out.println("Checksum " + lineStr.substring(lineStr.length() - 2) + " does not match expected " + checksumStr + "!");
			return -1;
		}
		
		// Only take address 0x80 - 0xFE
		if ((startaddress < 0x80) || ((startaddress + length) > 0xFF))
			return -1;

		// Write data
		lineStr	= lineStr.substring(9, lineStr.length() - 2);
		
		byte[] bytes	= new byte[length];
		
		for (i = 0; i < lineStr.length(); i += 2)
		{
			// The data area has exactly length * 2 characters, so the bytes array is filled
			// exactly.
			bytes[i / 2]	= (byte)Integer.parseInt(lineStr.substring(i, i + 2), 16);
		}
		
		// The bytes can sadly be of any size, start address too.
		if (setEEPROMBytes(bytes, startaddress, (length)) < 0)
			return -1;
		
		return 0;
	}

	/*
	 * -----------------------------------------------------------------------
	 * Some utility function follows
	 */
	/**
	 *  This list of boolean indicates byte values that need to be stuffed i.e. replaced
	 *  to prevent a comflict with control characters in the protocol.
	 *  The index is the signed byte value + 128
	 */
	private static final boolean STUFFBYTES[];
	
	// Static contructor
	static
	{
		// A missing bundle or key throws here, which makes class initialization fail.
		ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl",
				Locale.getDefault()); // NoI18N

		/*
		 * Get the status messages
		 */
		STR_STATUS_DIAGFAIL	= bundle.getString("fctrlFMStatusDiagError");
		STR_STATUS_NPNC	= bundle.getString("fctrlFMStatusNPNC");
		STR_STATUS_OHMWARN	= bundle.getString("fctrlFMStatusOhmHigh");
		STR_STATUS_OHMWARN2	= bundle.getString("fctrlFMStatusOhmVeryHigh");

		STR_NOTFOUND	= bundle.getString("fctrlFMStatusNotFound");
		STR_BADREPLY	= bundle.getString("fctrlFMStatusBadReply");
		
		
		/*
		 * Build the CRC table
		 */
		for (int i = 0; i < 256; i++)
		{
			// Only the array elements are filled here, so CRC must already be created before this
			// point.
			CRC[i]	= (byte)i;
		}

		/*
		 * Build the STUFFBYTES table
		 */
		STUFFBYTES	= new boolean[256];
		// Indices are a signed byte value + 128. For example, byte 0x02 is signed 2, giving index
		// 130, which is 0x82.
		for (int i = 0; i < 256; i++)
			STUFFBYTES[i]	= false;
		STUFFBYTES[0x7E]	= true; // byte 0xFE, the stuffing marker
		STUFFBYTES[0x82]	= true; // byte 0x02, STX
		STUFFBYTES[0x9B]	= true; // byte 0x1B, ESC
		STUFFBYTES[0x83]	= true; // byte 0x03, ETX
	}
	
	/**
	 * Calculates and returns the CRC of the supplied array in an incomming message
	 * @param data the data to represent
	 * @param start start index
	 * @param len number of bytes to calculate the CRC on
	 * @return the CRC
	 */
	public static byte incrc(byte[] data, int start, int len)
	{
		// Incoming frames carry STX, ETX and 0xFE in complemented form. The CRC is computed over
		// the uncomplemented values.
		return mycrc(data, start, len, true);
	}

	/**
	 * Calculates and returns the CRC of the supplied array in an outgoing message
	 * @param data the data to represent
	 * @param start start index
	 * @param len number of bytes to calculate the CRC on
	 * @return the CRC
	 */
	public static byte outcrc(byte[] data, int start, int len)
	{
		return mycrc(data, start, len, false);
	}
	
	/**
	 * Bitwise CRC-8 with polynomial 0x07 and a starting value of 0xFF, processed MSB first.
	 */
	protected static byte mycrc(byte[] data, int start, int len, boolean isIncomming)
    {
        byte crc = CRCINIT;
        byte character;
        int bits;
        int bit;
        int i	= start;
        for (int n = 0; n < len; n++)
        {
        	bits	= 8;
        	character	= data[i];
        	// STX, ETX and the stuffing marker are complemented in incomming messages
	        if (isIncomming && ((character == STX) || (character == ETX) || (character == BYTESTUFF)))
	        	character	= (byte)~character;
	        do {
	            // The high bits of the sign-extended int are masked away by & 0x80, so only bit 7
	            // decides.
	            bit = (crc ^ character) & 0x80;
	            character <<= 1;
	            crc <<= 1;
	            if (bit != 0)
	                crc ^= CRCKEY;
	        } while (--bits > 0);
	        i++;
        }
        return crc;
    }

	public abstract boolean sendArmFM(int address);
	public abstract boolean sendArmAllFM();
	public abstract boolean sendDisarmFM(int address);
	public abstract boolean sendDisarmAllFM();
	public abstract boolean sendChangeFMAddress(int address, int newAddress);
	public abstract int getFMDiagnose(int address, FireworkPod pod);
	public abstract int getFMInfo(int address, FireworkPod pod);
	public abstract int getFMArmV(int address, FireworkPod pod);
	public abstract int getFMAck(int address, int timeout, FireworkPod pod);
	public abstract int getChanMeassure(int address, FireworkPod pod);
	
	/**
	 * The value is -1 until a subclass records a ping.
	 */
	public long getLastAckPingTime()
	{
		return mLastAckPing;
	}
	
	protected void setLastAckPingTime(long lastAckPing)
	{
		this.mLastAckPing	= lastAckPing;
	}
	
	/**
	 * Sends a non blocking fire command to the supplied address
	 * @param address The address of the FM to fire
	 * @param outlets What outlets should be fired, one bit per outlet
	 * @param duration for how long should the trigger signal be asserted
	 */
	public abstract boolean sendFireNoAck(int address, int outlets, int duration, boolean resend);
	
	/**
	 * Sends an acknowledged fire command to the supplied address
	 * @param address The address of the FM to fire
	 * @param outlets What outlets should be fired, one bit per outlet
	 * @param duration for how long should the trigger signal be asserted
	 */
	public abstract boolean sendFireWithAck(int address, int outlets, int duration, boolean resend);
	
	/**
	 * Sends raw data to the comm port
	 * @param cmdBuffer a pre-formatted command string
	 * @param cmdlen The length of the command
	 * @return True or false depending on the outcome of the operation
	 */
	public abstract boolean sendRawCmdBuffer(byte[] cmdBuffer, int cmdlen);
	
	/**
	 * Builds the nonfst command so it complies with the byte stuffing and other formatting policies.
	 * The outgoing command should be stuffed means that it will contain control character to
	 * prevent the end of the communication (end of command byte ETX) to occur inside of a command.
	 * @param address The address where the command should be sent
	 * @param outlets Specifies what outlet(s) that will be triggered
	 * @param duration The time length of the pulse.
	 * Pass a negative number to leave out the duration byte
	 * @param buf A buffer where the generated command should be placed
	 * @param offset where to place it in the buffer
	 * @return the new length of the buffer i.e. the size of the command
	 */
	public int buildFireNoAckCmd(int address, int outlets, int duration, byte[] buf, int offset)
	{
		int len;	// Command length
		int p_offset;
		long mask;
		
		p_offset	= 0;
		
		// A positive mask is sent as is. Zero or a negative mask has its low 15 bits kept and bit
		// 15 set; for example, -1 becomes 0xFFFF.
		mask	= (outlets > 0) ? outlets : ((outlets & 0x7FFF) | 0x8000);
				
		mBuildBuffer[p_offset++]	= STX;
		// The address takes the upper 10 bits of the 16 bit word and the command takes the low 6
		// bits. Command 5 is the unacknowledged fire. Addresses above 1023 overflow the two bytes.
		address	= (address << 6) | CAN_FIRENOACK;
		mBuildBuffer[p_offset++]	= (byte)(address / 256);
		mBuildBuffer[p_offset++]	= (byte)(address % 256);
		mBuildBuffer[p_offset++]	= (byte)(mask / 256);
		mBuildBuffer[p_offset++]	= (byte)(mask % 256);
		// A negative duration leaves out the duration byte
		if (duration >= 0)
		{
			// The duration is shifted right by 2 before sending, so its bits 0 and 1 are
			// dropped.
			duration	= duration >> 2;
			mBuildBuffer[p_offset++]	= (byte)duration;
		}
		// Room for the CRC and the ETX
		len	= p_offset + 2;
		mBuildBuffer[len - 1]	= ETX;
		// The CRC covers everything between STX and the CRC itself.
		mBuildBuffer[len - 2]	= outcrc(mBuildBuffer, 1, len - 3);
		
		// Stuff the command into the supplied buffer
		len	= stuff(mBuildBuffer, len, buf, offset, true);
		
		return len;
	}

	/**
	 * Builds the fst command so it complies with the byte stuffing and other formatting policies.
	 * The outgoing command should be stuffed means that it will contain control character to
	 * prevent the end of the communication (end of command byte ETX) to occur inside of a command.
	 * @param address The address where the command should be sent
	 * @param outlets Specifies what outlet(s) that will be triggered
	 * @param duration The time length of the pulse.
	 * Pass a negative number to leave out the duration byte
	 * @param buf A buffer where the generated command should be placed
	 * @param offset where to place it in the buffer
	 * @return the new length of the buffer i.e. the size of the command
	 */
	public int buildFireWithAckCmd(int address, int outlets, int duration, byte[] buf, int offset)
	{
		int len;	// Command length
		int p_offset;
		long mask;
		
		p_offset	= 0;
		
		mask	= (outlets > 0) ? outlets : ((outlets & 0x7FFF) | 0x8000);
				
		mBuildBuffer[p_offset++]	= STX;
		// Command 4 is the acknowledged fire. It is otherwise identical to buildFireNoAckCmd.
		address	= (address << 6) | CAN_FIREANDACK;
		mBuildBuffer[p_offset++]	= (byte)(address / 256);
		mBuildBuffer[p_offset++]	= (byte)(address % 256);
		mBuildBuffer[p_offset++]	= (byte)(mask / 256);
		mBuildBuffer[p_offset++]	= (byte)(mask % 256);
		// A negative duration leaves out the duration byte
		if (duration >= 0)
		{
			duration	= duration >> 2;
			mBuildBuffer[p_offset++]	= (byte)duration;
		}
		// Room for the CRC and the ETX
		len	= p_offset + 2;
		mBuildBuffer[len - 1]	= ETX;
		mBuildBuffer[len - 2]	= outcrc(mBuildBuffer, 1, len - 3);
		
		// Stuff the command into the supplied buffer
		len	= stuff(mBuildBuffer, len, buf, offset, true);
		
		return len;
	}

	/**
	 * Just prints the buffer contents to the console. The length specified is the number of bytes counted
	 * from the start byte
	 * @param buf The buffer to print
	 * @param len the number if bytes to print
	 */
	protected void printbuf(byte[] buf, int len)
	{
		int i, j;
		for (j = 0; j < len; j++)
		{
			i	= buf[j];
			/*
			 * We have to calculate the unsigned value yourself
			 */
			if (i < 0)
				i	+= 0x100;
			// HEX must hold 16 one-character strings indexed by nibble.
			System.out.print(HEX[i / 16] + HEX[i % 16] + " ");
		}
		System.out.println();
	}
	
	/**
	 * <p>Performs byte stuffing etc on a buffer to prevent accidental destruction of a command
	 * by ending the command in an AO stylee i.e. with an EOT byte.</p>
	 * <p>The start byte (STX) is added as well</p>
	 * <p>The buffer have to allocate room for the additional bytes since the end byte is always
	 * added and every byte is preceded by an ESC byte if needed</p>
	 * @param src The buffer with the command or data to stuff
	 * @param srclen The number of bytes in the buffer that should be stuffed
	 * @param dest The buffer that will recieve the stuffed data
	 * @param PFST Should every byte be preceded by an ESC byte
	 * @return the payload i.e. the number of bytes in the dest buffer
	 */
	public static int stuff(byte[] src, int srclen, byte[] dest, boolean PFST)
	{
		return stuff(src, srclen, dest, 0, PFST);
	}

	/**
	 * <p>Performs byte stuffing etc on a buffer to prevent accidental destruction of a command
	 * by ending the command in an AO stylee i.e. with an EOT byte.</p>
	 * <p>The start byte (STX) is added as well</p>
	 * <p>The buffer have to allocate room for the additional bytes since the end byte is always
	 * added and every byte is preceded by an ESC byte if needed</p>
	 * @param src The buffer with the command or data to stuff
	 * @param srclen The number of bytes in the buffer that should be stuffed
	 * @param dest The buffer that will recieve the stuffed data
	 * @param destoffset The offset in the dest buffer where the stuffed data will be placed at
	 * @param PFST Should every byte be preceded by an ESC byte
	 * @return the payload i.e. the number of bytes in the dest buffer
	 */
	public static int stuff(byte[] src, int srclen, byte[] dest, int destoffset, boolean PFST)
	{
		// src[0] and src[srclen - 1] are skipped because STX and ETX are emitted fresh. The worst
		// case output in PFST mode is 4 bytes per source byte plus 4 framing bytes.
		int j, // index for the src buffer
		payload = destoffset;

		if (PFST)
		{
			dest[payload++]	= ESC;
		}
		dest[payload++]	= STX;
		for (j = 1; j < (srclen - 1); j++)
		{
			// A STUFFBYTES lookup is needed for each byte, which covers the whole signed byte
			// range -128 to 127.
			if (!STUFFBYTES[src[j] + 128])
				{
					if (PFST) dest[payload++]	= ESC;
					dest[payload++]	= src[j];
				}
			// Don't stuff control characters here in PFST coded lines!
			else if(PFST && (src[j] == ESC))
				{
					// STUFFBYTES already marks 0x1B, so in PFST mode ESC is sent as ESC ESC and is
					// not complemented.
					dest[payload++] = ESC;
					dest[payload++] = src[j];
				}
			else
			{
				if (PFST) dest[payload++]	= ESC;
				dest[payload++]	= BYTESTUFF; // stuffing marker 0xFE
				if (PFST) dest[payload++]	= ESC;
				dest[payload++]	= (byte)(~src[j]);
			}
		}
		if (PFST) dest[payload++]	= ESC;
		dest[payload++]	= ETX;

		return payload - destoffset;
	}
	
	/**
	 * Performs byte unstuffing if needed etc on a buffer. Any ESC or other stuffing control codes
	 * are removed
	 * @param src The stuffed bytes
	 * @param len The number of bytes in the buffer that should be unstuffed
	 * @param dest The buffer where to place the unstuffed bytes
	 * @param PFST Is every byte in the src buffer preceded by an ESC byte that also should be discarded
	 * @return The number of bytes in the resulting dest buffer
	 */
	public static int unstuff(byte[] src, int len, byte[] dest, boolean PFST)
	{
		int payload	= 0;
		int i	= (PFST) ? 1 : 0;
		int step	= (PFST) ? 2 : 1;
		for (; i < len; i += step)
		{
			// Reading src[i + step] can go past len by one step when 0xFE is the last byte. An
			// 0xFE followed directly by ETX is kept as a literal byte.
			if (src[i] == BYTESTUFF && src[i + step] != ETX)
			{
				/* A stuffed byte is sent as 0xFE followed by its complement */
				i += step;
				dest[payload++]	= (byte)(~src[i]);
			}
			else
				dest[payload++]	= src[i];
		}
		return payload;
	}
	
}
