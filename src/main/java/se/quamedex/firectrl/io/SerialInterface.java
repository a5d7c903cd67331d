package se.quamedex.firectrl.io;

import se.quamedex.firectrl.firework.FireworkPod;

/**
 * Serial link to the PIC controller and, through it, the CAN-bus firing modules.
 */
public interface SerialInterface {
	
	public static final byte BYTESTUFF             = (byte) 0xFE;
	public static final byte STX                   = (byte) 2;  // packet start
	public static final byte ETX                   = (byte) 3;  // packet end
	public static final byte ESC                   = (byte) 27;  // first escape (pic)
	public static final byte PIC_SET_PCA_OUT       = (byte) 4;  // pic command: set port c a output
	public static final byte PIC_BACKLIGHT         = (byte) 5;  // pic command: set backlight level
	public static final byte PIC_ADMEASSURE        = (byte) 6;  // pic command: start/measure a/d
	public static final byte PIC_SETEEPROM_BYTES   = (byte) 7;  // pic command: set eeprom bytes
	public static final byte PIC_GETEEPROM_BYTES   = (byte) 8;  // pic command: get eeprom bytes
	public static final byte PIC_SETBAUDRATE	   = (byte) 10;
	
	public static final byte CAN_NOPCMD            = (byte) 0;  // can command: nop
	public static final byte CAN_GETACK            = (byte) 1;  // can command: send ack
	public static final byte CAN_FIREANDACK        = (byte) 4;  // can command: set can minion output: send ack
	public static final byte CAN_FIRENOACK         = (byte) 5;  // can command: set can minion output: no ack
	public static final byte CAN_ARM               = (byte) 6;  // can command: arm
	public static final byte CAN_DISARM            = (byte) 7;  // can command: disarm fire
	public static final byte CAN_MEASSUREARM       = (byte) 8;  // can command: get arm v
	public static final byte CAN_MEASSURECHANS     = (byte) 9;  // can command: measure chans
	public static final byte CAN_SETSLAVEADDR      = (byte) 10;
	public static final byte CAN_SELFDIAG          = (byte) 11;
	public static final byte CAN_GETSLAVEINFO      = (byte) 12;
	public static final byte CAN_SETBAUDRATE	   = (byte) 13;
	public static final byte CAN_MASTERID		   = (byte) 16;

	public static final byte CAN_SEND_RAW_CMD      = (byte) 0xFF; // send raw

	public static final byte EEPROM_ADDR_BACKLIGHTLEVEL = (byte)0x80;


	public static final short CHAN_A               = (short) 0x8000;
	public static final short CHAN_B               = (short) 0x4000;
	public static final short CHAN_C               = (short) 0x2000;
	public static final short CHAN_D               = (short) 0x1000;
	public static final short CHAN_E               = (short) 0x0800;
	public static final short CHAN_F               = (short) 0x0400;
	public static final short CHAN_G               = (short) 0x0200;
	public static final short CHAN_H               = (short) 0x0100;
	public static final short CHAN_I               = (short) 0x0080;
	public static final short CHAN_J               = (short) 0x0040;
	public static final short CHAN_K               = (short) 0x0020;
	public static final short CHAN_L               = (short) 0x0010;
	public static final short CHAN_M               = (short) 0x0008;
	public static final short CHAN_N               = (short) 0x0004;
	public static final short CHAN_O               = (short) 0x0002;
	public static final short CHAN_P               = (short) 0x0001;
	
	/**
	 * Index i maps to bit 15 - i: index 0 is CHAN_A (0x8000), index 3 is CHAN_D (0x1000), index 15
	 * is CHAN_P (0x0001).
	 */
	public static final short[] CHANMASK	= new short[] {CHAN_A, CHAN_B, CHAN_C, CHAN_D,
														   CHAN_E, CHAN_F, CHAN_G, CHAN_H,
														   CHAN_I, CHAN_J, CHAN_K, CHAN_L,
														   CHAN_M, CHAN_N, CHAN_O, CHAN_P};
	/**
	 * Fixed frames in which every byte is preceded by ESC. The third escaped byte equals CAN_ARM
	 * here and CAN_DISARM in DISARMPKT.
	 */
	public static final byte[] ARMPACKET = new byte[] {  ESC, STX, ESC, (byte) 0xFA, ESC, (byte) 6, ESC, (byte) 0x53, ESC, ETX };
	public static final byte[] DISARMPKT = new byte[] {  ESC, STX, ESC, (byte) 0xFA, ESC, (byte) 7, ESC, (byte) 0x54, ESC, ETX };
	
	/**
	 * Index 0..15 gives the uppercase hex digit for one nibble.
	 */
	public static final String[] HEX = new String[] {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
	// CRC parameters and table for the CAN bus communication
	public static final byte      CRCINIT          = (byte)0xFF;
	public static final byte      CRCKEY           = 7;
	
	/**
	 * One entry per possible byte value, 256 in all. Computed with CRCINIT as start value and
	 * CRCKEY as polynomial.
	 */
	public static final byte CRC[] = new byte[256];									// CRC8 Cyclic redundancy check table
	
	/**
	 * Upper bounds on how long each call below may wait for the modules to answer.
	 */
	public static final int MAX_TMO_ACK		= 65;									// max execution time for the get_ack user call
	public static final int MAX_TMO_ARMFM	= 25;									// max execution time for the set arm command
	public static final int MAX_TMO_BATT	= 50;									// max execution time for the get_batt user call
	public static final int MAX_TMO_CHANMSR	= 300;									// max execution time for the get_chan_meassure user call
	public static final int MAX_TMO_CHGFMADDR=1000;									// max execution time for the change_fm_address user call
	public static final int MAX_TMO_DISARMALL=200;									// max execution time for the disarm_all_fm command
	public static final int MAX_TMO_DISARMFM = 1000;								// max execution time for the set disarm command
	public static final int MAX_TMO_FMARMV	= 70;									// max execution time for the get_fm_armv user call
	public static final int MAX_TMO_FMINFO	= 200;									// max execution time for the get_fm_info user call
	public static final int MAX_TMO_FWACK	= 75;									// max execution time for the fire with ack command
	public static final int MAX_TMO_TEMP	= 100;									// max execution time for the get_temp user call
	
	/**
	 * The CAN bus speed as read and set through getCANBaudRate and setCANBaudRate.
	 */
	public static enum CAN_BaudRate {
		LOW_SPEED,
		HIGH_SPEED
	}

	public void addSerialInterfaceListener(SerialInterfaceListener l);
	public boolean      close();
	public long			getLastAckPingTime();
	public int			getBacklightLevel();
	public boolean		setBacklightLevel(int level);
	public boolean		setBacklightLevel(int level, boolean storeInEEPROM);
	public int			getBatteryStatus();
	public int			getChanMeassure(int moduleaddress, FireworkPod pod);
	public int			getEEPROMBytes(byte[] dest, int index);
	public int			getEEPROMBytes(byte[] dest, int index, int len);
	public int			getFMAck(int moduleaddress, int timeout, FireworkPod pod);
	public int			getFMArmV(int moduleaddress, FireworkPod pod);
	public int			getFMDiagnose(int moduleaddress, FireworkPod pod);
	public int			getFMInfo(int moduleaddress, FireworkPod pod);
	public int			getTemperature();
	public boolean      sendArmAllFM();
	public boolean      sendArmFM(int moduleaddress);
	public boolean      sendChangeFMAddress(int old, int nw);
	public boolean      sendDisarmAllFM();
	public boolean      sendDisarmFM(int moduleaddress);
	/**
	 * resend and the out/dur values select a single output and firing duration on the given
	 * module.
	 */
	public boolean      sendFireNoAck(int moduleaddress, int out, int dur, boolean resend);
	public boolean      sendFireWithAck(int moduleaddress, int out, int dur, boolean resend);
	/**
	 * Progress is reported to the listener while the firmware lines are sent.
	 */
	public boolean      sendFirmwareUpdate(String[] lines, ProgressListener listener);
	public boolean      sendRawCmdBuffer(byte[] buffer, int bufsz);
	public CAN_BaudRate	getCANBaudRate();
	public void			setCANBaudRate(CAN_BaudRate baudRate);
	public int			setEEPROMBytes(byte[] src, int index);
	public int			setEEPROMBytes(byte[] src, int index, int len);
	public int			setEEPROMBytes(String fileName);
	public int			buildFireWithAckCmd(int moduleaddress, int out, int dur, byte[] result, int offset);
	public int			buildFireNoAckCmd(int moduleaddress, int out, int dur, byte[] result, int offset);
	
}
