/*
 * Drives a serial link to a controller: on /dev/ttyS0 at 115200 baud, or through mocked streams in
 * DEBUG mode. It sends two kinds of frames. PIC_* commands go out without escape and are answered
 * by frames read the same way; CAN_* commands go to a numeric field-module address with a CRC, are
 * stuffed with the escape flag, and their replies are read expecting ESC before STX. Each command
 * method takes mPortLock, builds its frame in mRXBuffer, stuffs it into mTXBuffer, purges stale
 * input, writes, then loops through waitfordata, getreply and unstuff until a reply with the
 * expected command bytes arrives or the timeout, counted from the send, runs out. Parsed results
 * go to a FireworkPod and to SystemLog. The static main runs these calls as a hardware test
 * harness, and VERBOSE wraps both streams in inner classes that print every byte in hex.
 */
package se.quamedex.firectrl.io;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.firework.FireworkPod;

/**
 * One instance owns the port. All request/reply exchanges serialise on mPortLock because they
 * share the frame buffers and the read-ahead state below.
 */
public class SIO extends AbstractSIO {
	/**
	 * Holds the SerialPort from openSerialPort. It is null when opening failed, in DEBUG mode, or
	 * after close; each place that closes the port casts it back.
	 */
	Object mSerialPort = null;
	/**
	 * Guards the streams, mRXBuffer, mTXBuffer and the read-ahead fields. Nested calls, such as
	 * sendFireNoAck calling sendRawCmdBuffer or getBacklightLevel calling isOpen, re-enter it,
	 * which Java monitors allow.
	 */
	Object mPortLock = new Object();
	/**
	 * Static and overwritten by each constructor call, so every instance follows the flags of the
	 * most recently constructed one.
	 */
	private static boolean DEBUG = false;
	private static boolean VERBOSE = false;
	private InputStream mIS = null;
	private OutputStream mOS = null;
	/**
	 * Starts at LOW_SPEED without anything being sent, so setCANBaudRate(LOW_SPEED) on a fresh
	 * instance sends nothing.
	 */
	private SerialInterface.CAN_BaudRate mCANBaudRate = SerialInterface.CAN_BaudRate.LOW_SPEED;
	/**
	 * Read-ahead store: getnextbyte fills it with one stream read of up to 512 bytes and hands the
	 * bytes out one at a time.
	 */
	private byte[] mInBuffer = new byte[512];
	/**
	 * Number of bytes in mInBuffer that getnextbyte has not yet handed out; waitfordata treats any
	 * non-zero value as data ready.
	 */
	private int mInBufferAvailable = 0;
	/**
	 * Starts at -1, so purge, which resets it to 0, must run before getnextbyte is first used.
	 * Every reading method except setEEPROMBytes calls purge before it reads.
	 */
	private int mInBufferReadPos = -1;
	/**
	 * One past the last byte stored in mInBuffer. getnextbyte resets it to 0 together with the
	 * read position once they meet.
	 */
	private int mInBufferWritePos = 0;
	/**
	 * Single listener told about CRC failures; a later call replaces it and null turns
	 * notification off.
	 */
	private SerialInterfaceListener mListener = null;

	/**
	 * Sets the shared flags, opens the port and requests the battery status twice, discarding both
	 * results. A port that cannot be opened does not throw here: openSerialPort returns null and
	 * isOpen then reports false. Any exception that does escape is printed and rethrown wrapped in
	 * a RuntimeException.
	 */
	public SIO(boolean Debug, boolean Verbose) {
		try {
			DEBUG = Debug;
			VERBOSE = Verbose;
			mSerialPort = openSerialPort();
			getBatteryStatus();
			getBatteryStatus();
		} catch (Exception Exc) {
			System.err.println("SIO Exception: " + Exc.getMessage());
			Exc.printStackTrace();
			throw new RuntimeException(Exc);
		}
	}

	public void addSerialInterfaceListener(SerialInterfaceListener Listener) {
		mListener = Listener;
	}

	/**
	 * Opens the port and assigns mIS and mOS as a side effect; the return value only goes to
	 * mSerialPort. On failure both streams are nulled and null is returned. In DEBUG mode no port
	 * exists, so null is returned while mocked streams are set.
	 */
	private Object openSerialPort() {
		SerialPort Port = null;
		if (DEBUG == false) {
			try {
				// The 2000 passed to CommPortIdentifier.open is how many milliseconds it may wait
				// for the port to become free.
				Port = (SerialPort) CommPortIdentifier.getPortIdentifier("/dev/ttyS0")
						.open("FireCtrl SIO Port", 2000);
				// 115200 baud, 8 data bits, 1 stop bit, no parity.
				Port.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				mIS = Port.getInputStream();
				mOS = Port.getOutputStream();
			} catch (Exception Exc) {
				mIS = null;
				mOS = null;
				return null;
			}
		} else {
			// The mocked output stream is given the mocked input stream, so the two are linked
			// instead of independent.
			mIS = new MockedInputStream();
			mOS = new MockedOutputStream((MockedInputStream) mIS);
		}
		if (VERBOSE) { //add dataflow logging when verbose mode is chosen
			// Wrapping happens after either branch, so hex logging covers both real and mocked
			// streams.
			mIS = new LogInputStream(mIS);
			mOS = new LogOutputStream(mOS);
		}
		return Port;
	}

	/**
	 * Returns whatever stream is current. The port can be reopened from getBatteryStatus or
	 * getTemperature, so callers fetch the stream inside the lock on every call instead of caching
	 * it.
	 */
	public InputStream getInputStream() throws java.io.IOException {
		return mIS;
	}

	public OutputStream getOutputStream() throws java.io.IOException {
		return mOS;
	}

	public SerialInterface.CAN_BaudRate getCANBaudRate() {
		return mCANBaudRate;
	}

	/**
	 * Sends the switch only when the requested rate differs from the stored one, then stores it. A
	 * value that reaches the default branch throws before the field changes; an unchanged rate
	 * just re-stores the same value.
	 */
	public void setCANBaudRate(SerialInterface.CAN_BaudRate CANBaudRate) {

		if (CANBaudRate != mCANBaudRate)
			switch (CANBaudRate) {
			case LOW_SPEED:
				setCANBaudRateTo9600();
				break;
			case HIGH_SPEED:
				setCANBaudRateTo57600();
				break;
			default:
				throw new IllegalArgumentException("Unknown CAN baud rate supplied!");
			}
		mCANBaudRate = CANBaudRate;
	}

	/**
	 * Sends two frames and reads no reply. The first is stuffed with the escape flag and carries
	 * B, A, U, D and a trailing character, with a CRC over bytes 1 to 7. The second is a 7-byte
	 * frame without CRC. sendRawCmdBuffer purges input before each write, and mRXBuffer is used
	 * here only as scratch for outgoing frames.
	 */
	private void setCANBaudRateTo9600() {
		synchronized (mPortLock) {
			SystemLog.log(SystemLog.EVT_CANBAUDCHANGE, 9600);
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) 0xfa;
			mRXBuffer[2] = CAN_SETBAUDRATE;
			mRXBuffer[3] = (byte) 'B';
			mRXBuffer[4] = (byte) 'A';
			mRXBuffer[5] = (byte) 'U';
			mRXBuffer[6] = (byte) 'D';
			mRXBuffer[7] = (byte) '3';
			// The CRC goes at index 8, right before ETX, so the frame layout is STX, seven payload
			// bytes, CRC, ETX.
			mRXBuffer[8] = outcrc(mRXBuffer, 1, 7);
			mRXBuffer[9] = ETX;
			// stuff encodes the 10-byte frame into mTXBuffer and returns the encoded length, which
			// is what gets written.
			int StuffedLen = stuff(mRXBuffer, 10, mTXBuffer, true);
			sendRawCmdBuffer(mTXBuffer, StuffedLen);
			mRXBuffer[0] = STX;
			mRXBuffer[1] = PIC_SETBAUDRATE;
			mRXBuffer[2] = 0;
			mRXBuffer[3] = 0;
			mRXBuffer[4] = 0x25;
			mRXBuffer[5] = (byte) 0x80;
			mRXBuffer[6] = ETX;
			// This frame is stuffed without the escape flag and has no CRC byte.
			StuffedLen = stuff(mRXBuffer, 7, mTXBuffer, false);
			sendRawCmdBuffer(mTXBuffer, StuffedLen);
		}
	}

	/**
	 * Same two-frame sequence as setCANBaudRateTo9600; only the character at index 7 of the first
	 * frame and bytes 4 and 5 of the second frame differ.
	 */
	private void setCANBaudRateTo57600() {
		synchronized (mPortLock) {
			SystemLog.log(SystemLog.EVT_CANBAUDCHANGE, 57600);
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) 0xfa;
			mRXBuffer[2] = CAN_SETBAUDRATE;
			mRXBuffer[3] = (byte) 'B';
			mRXBuffer[4] = (byte) 'A';
			mRXBuffer[5] = (byte) 'U';
			mRXBuffer[6] = (byte) 'D';
			mRXBuffer[7] = (byte) '7';
			mRXBuffer[8] = outcrc(mRXBuffer, 1, 7);
			mRXBuffer[9] = ETX;
			int StuffedLen = stuff(mRXBuffer, 10, mTXBuffer, true);
			sendRawCmdBuffer(mTXBuffer, StuffedLen);
			mRXBuffer[0] = STX;
			mRXBuffer[1] = PIC_SETBAUDRATE;
			mRXBuffer[2] = 0;
			mRXBuffer[3] = 0;
			mRXBuffer[4] = (byte) 0xe1;
			mRXBuffer[5] = 0;
			mRXBuffer[6] = ETX;
			StuffedLen = stuff(mRXBuffer, 7, mTXBuffer, false);
			sendRawCmdBuffer(mTXBuffer, StuffedLen);
		}
	}

	/**
	 * Hardware test entry point. A recognised first argument runs one test group and exits, or
	 * returns for the two threaded tests. With no recognised argument it walks through battery,
	 * backlight, scan, measure, arm, diagnose, fire, disarm and rename steps against whatever
	 * modules answer.
	 */
	public static void main(String[] Args) {

		SerialInterface SIO = new SIO(false, false);
		if (Args.length > 0 && Args[0].compareTo("-tptest") == 0) {
			runThroughPutTests(SIO);
			System.exit(0);
			//never comes all the  way down here
			return;
		}
		if (Args.length > 0 && Args[0].compareTo("-fnatest") == 0) {
			runFireTests(SIO, false);
			System.exit(0);
			return;
		}
		if (Args.length > 0 && Args[0].compareTo("-fwatest") == 0) {
			runFireTests(SIO, true);
			System.exit(0);
			return;
		}
		if (Args.length > 0 && Args[0].compareTo("-acktest") == 0) {
			runAckTests(SIO);
			System.exit(0);
			return;
		}
		if (Args.length > 0 && Args[0].compareTo("-armtest") == 0) {
			runArmingTests(SIO);
			System.exit(0);
			return;
		}
		if (Args.length > 0 && Args[0].compareTo("-ohmtest") == 0) {
			runOhmTests(SIO);
			System.exit(0);
			return;
		}
		if (Args.length > 0 && Args[0].compareTo("-runalltests") == 0) {
			runAckTests(SIO);
			runFireTests(SIO, false);
			runFireTests(SIO, true);
			runArmingTests(SIO);
			runOhmTests(SIO);
			System.exit(0);
			return;
		}
		if (Args.length > 0 && Args[0].compareTo("-diagarmvtest") == 0) {
			runDiagArmVTest(SIO);
			return;
		}
		if (Args.length > 0 && Args[0].compareTo("-armbatttest") == 0) {
			runArmBattTest(SIO);
			return;
		}

		// A negative value here means the battery request timed out; 0 means the port was not
		// open.
		System.out.println("Battery voltage is " + SIO.getBatteryStatus() + "mV.");
		// Test backlight level
		System.out.println("Getting current backlight level: " + SIO.getBacklightLevel());
		// setBacklightLevel returns false for levels above 250 without sending anything.
		System.out.println("Setting backlight level to 160: " + SIO.setBacklightLevel(160));
		System.out.println("Getting current backlight level: " + SIO.getBacklightLevel());



		// Scan for field modules
		System.out.print("Scanning for field modules in [000, 099]: ");
		FireworkPod FwP = new FireworkPod(0);
		ArrayList FMFound = new ArrayList(32);
		// getFMAck returns the module's reply ID (0 or more) on a valid reply, -1 on timeout and
		// -2 on CRC failure, so only non-negative results count as found. A dot is printed after
		// every tenth address.
		for (int i = 0; i < 100; i++) {
			if (SIO.getFMAck(i, MAX_TMO_ACK, null) >= 0)
				FMFound.add(i);
			if ((i + 1) % 10 == 0)
				System.out.print(".");
		}
		System.out.println(" Found " + FMFound.size() + ".");


		// Check ohm
		for (int i = 0; i < FMFound.size(); i++) {
			// One FireworkPod is reused for every module and reset after each measurement so no
			// values carry over.
			int OhmRet = SIO.getChanMeassure((Integer) FMFound.get(i), FwP);
			System.out.println(
					"Channel meassure on " + FMFound.get(i) + (OhmRet > 0 ? " succeeded" : " failed") + ".");
			FwP.reset();
		}

		// Arm all field modules
		System.out.println("Arming all field modules ...");
		// Arms every module through the address-1000 path before the diagnose loop, and the loop
		// re-arms after each module.
		SIO.sendArmAllFM();

		// Test diagnose
		for (int i = 0; i < FMFound.size(); i++) {
			System.out.println("Diagnosing fm " + FMFound.get(i) + " : " + SIO.getFMDiagnose(
					((Integer) FMFound.get(i)).intValue(), FwP));
			System.out.println("Getting fm info ...");
			if (SIO.getFMInfo((Integer) FMFound.get(i), FwP) > 0) 
				System.out.println("FM has duration support: " + FwP.getSupportsDuration());
			FwP.reset();
			SIO.sendArmAllFM();
		}

		// Test disarm
		System.out.println("Disarming all field modules ...");
		// Broadcast disarm is sent three times; the 5 s sleep separates it from the single-module
		// arm tests.
		SIO.sendDisarmAllFM();
		try {
			Thread.sleep(5000);
		} catch (Exception Exc) {
		}

		// Test arm single field module
		for (int i = 0; i < FMFound.size(); i++) {
			boolean bArmRet = SIO.sendArmFM((Integer) FMFound.get(i));
			System.out.println("Arming fm " + FMFound.get(i) + ": " + bArmRet);
			if (bArmRet) {
				long nanos = SSSTimer.getCurrentNanos();
				// Check arming voltage
				int ArmV;
				// Polls every 100 ms until the reading exceeds 18000. Failures return -1 or -2,
				// which also keep the loop going, so a silent module keeps this loop running.
				while ((ArmV = SIO.getFMArmV((Integer) FMFound.get(i), FwP)) <= 18000) 
					try {
						Thread.sleep(100);
					} catch (Exception Exc) {
					}
				System.out.println("Arm voltage = " + ArmV + "mV after "
						+ (double) ((SSSTimer.getCurrentNanos() - nanos)) / 1000000 + "ms.");
				try {
					Thread.sleep(2000);
				} catch (Exception Exc) {
				}

				// Try fire 1 without ack
				System.out.println(
						"Attempting to fire A without ack: " + SIO.sendFireNoAck(((Integer) FMFound
								.get(i)).intValue(), -32768, -1, false));
				try {
					Thread.sleep(500);
				} catch (Exception Exc) {
				}
				// Try fire 2 with ack
				System.out.println("Attempting to fire B with ack: " + SIO.sendFireWithAck(
						((Integer) FMFound.get(i)).intValue(), 16384, -1, false));
				// Disarm single field module
				System.out.println("Disarming fm " + FMFound.get(i) + ": " + SIO.sendDisarmFM(
						((Integer) FMFound.get(i)).intValue()));
				try {
					Thread.sleep(1000);
				} catch (Exception Exc) {
				}
			}
		}

		// Test disarm all
		SIO.sendDisarmAllFM();

		// Test change address
		if (FMFound.size() > 0) {
			// This is the last address found, which the scan made the highest,
			// so renaming it to the next address does not collide with any module that was found.
			int HighestFound = ((Integer) FMFound.get((FMFound.size()) - 1)).intValue();
			// Sends the rename without checking whether HighestFound + 1 lies inside the scanned
			// range.
			System.out.println("Renaming fm " + HighestFound + " to " + (HighestFound + 1) + ": " + SIO
					.sendChangeFMAddress(HighestFound, HighestFound + 1));
		}

		System.out.println("Closing SIO.");
		// close returns true whether or not a port was open.
		SIO.close();
	}

	/**
	 * Times 1000 ack requests to address 500; the average uses integer division, so means below 1
	 * ms print as 0.
	 */
	private static void runAckTests(SerialInterface SIO) {
		long Millis = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
			SIO.getFMAck(500, MAX_TMO_ACK, null);
		}
		long ElapsedMillis = System.currentTimeMillis() - Millis;
		System.out.println(
				"Sent 1000 ack requests to fm 500 in " + ElapsedMillis + "ms. Average was "
						+ ElapsedMillis / 1000 + "ms.");
	}

	/**
	 * The first batch addresses module 500 and waits for each reply. The second uses address 1000,
	 * which sendArmFM treats as broadcast and sends without waiting for a reply.
	 */
	private static void runArmingTests(SerialInterface SIO) {
		long Millis = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
			SIO.sendArmFM(500);
		}
		long ElapsedMillis = System.currentTimeMillis() - Millis;
		System.out.println(
				"Sent 1000 arm commands to fm 500 in " + ElapsedMillis + "ms. Average was "
						+ ElapsedMillis / 1000 + "ms.");

		Millis = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
			SIO.sendArmFM(1000);
		}
		ElapsedMillis = System.currentTimeMillis() - Millis;
		System.out.println(
				"Sent 10000 arm commands to all field modules in " + ElapsedMillis + "ms. Average was "
						+ ElapsedMillis / 10000 + "ms.");
	}

	/**
	 * Three threads share one SIO: t and t2 poll battery and temperature forever, and t3 runs 1000
	 * rounds of arm-all followed by eight single-bit fires on address 0. The calls interleave only
	 * at mPortLock boundaries. Out-of-range readings are printed, battery outside 20000 to 29000
	 * and temperature outside 3500 to 6500.
	 */
	private static void runArmBattTest(SerialInterface SIO) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int Batt = SIO.getBatteryStatus();
					if (Batt < 20000 || Batt > 29000)
						System.out.println("Battery status is " + Batt + "mV!");
				}
			}
		});
		Thread t2 = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int Temp = SIO.getTemperature();
					if (Temp < 3500 || Temp > 6500)
						System.out.println("System temp is " + Temp + "!");
				}
			}
		});
		Thread t3 = new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < 1000; i++) {
					SIO.sendArmAllFM();
					// Each mask sets one outlet bit, from bit 15 (via -32768) down to bit 8.
					SIO.sendFireNoAck(0, -32768, -1, false);
					SIO.sendFireNoAck(0, 16384, -1, false);
					SIO.sendFireNoAck(0, 8192, -1, false);
					SIO.sendFireNoAck(0, 4096, -1, false);
					SIO.sendFireNoAck(0, 2048, -1, false);
					SIO.sendFireNoAck(0, 1024, -1, false);
					SIO.sendFireNoAck(0, 512, -1, false);
					SIO.sendFireNoAck(0, 256, -1, false);
					try {
						Thread.sleep(100);
					} catch (Exception Exc) {
					}
				}
			}
		});

		t3.start();
		t.start();
		t2.start();
		// Once t3 finishes, the two endless pollers are stopped. An exception from join or stop
		// sends the loop back to join t3 again.
		while (true) {
			try {
				t3.join();
				t.stop();
				t2.stop();
			} catch (Exception Exc) {
				continue;
			}
			break;
		}
		System.out.println("Exiting armbatt test.");
	}

	/**
	 * Thread t runs 500 rounds of arm-all plus diagnose on modules 0, 2 and 10, printing -1 as not
	 * found and -2 as CRC failure. Threads t2 and t3 poll controller battery, temperature and each
	 * module's arm voltage until t ends and they are stopped.
	 */
	private static void runDiagArmVTest(SerialInterface SIO) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				FireworkPod P = new FireworkPod(0);
				FireworkPod P2 = new FireworkPod(2);
				FireworkPod P10 = new FireworkPod(10);
				int RetVal;
				SIO.sendArmAllFM();
				try {
					Thread.sleep(5000);
				} catch (Exception Exc) {
				}
				for (int i = 0; i < 500; i++) {
					SIO.sendArmAllFM();
					RetVal = SIO.getFMDiagnose(0, P);
					if (RetVal == -1)
						System.out.println("Field module 0 could not be found!");
					else if (RetVal == -2)
						System.out.println("CRC failure from fm 0!");
					SIO.sendArmAllFM();
					RetVal = SIO.getFMDiagnose(2, P2);
					if (RetVal == -1)
						System.out.println("Field module 2 could not be found!");
					else if (RetVal == -2)
						System.out.println("CRC failure from fm 2!");
					SIO.sendArmAllFM();
					RetVal = SIO.getFMDiagnose(10, P10);
					if (RetVal == -1)
						System.out.println("Field module 10 could not be found!");
					else if (RetVal == -2)
						System.out.println("CRC failure from fm 10!");
				}
			}
		});
		Thread t2 = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int Batt = SIO.getBatteryStatus();
					if (Batt < 20000 || Batt > 29000)
						System.out.println("FireCtrl battery status is " + Batt + "mV!");
					int Temp = SIO.getTemperature();
					// The temperature window here is 4000 to 7000, wider than the 3500 to 6500
					// used in runArmBattTest.
					if (Temp < 4000 || Temp > 7000)
						System.out.println("FireCtrl temperature is " + Temp + "!");
				}
			}
		});
		Thread t3 = new Thread(new Runnable() {
			public void run() {
				FireworkPod P = new FireworkPod(0);
				FireworkPod P2 = new FireworkPod(2);
				FireworkPod P10 = new FireworkPod(10);
				int ArmV;
				while (true) {
					ArmV = SIO.getFMArmV(0, P);
					if (ArmV < 20000 || ArmV > 29000)
						System.out.println("FM 0 has arm V " + ArmV + "!");
					ArmV = SIO.getFMArmV(2, P2);
					if (ArmV < 20000 || ArmV > 29000)
						System.out.println("FM 2 has arm V " + ArmV + "!");
					ArmV = SIO.getFMArmV(10, P10);
					if (ArmV < 20000 || ArmV > 29000)
						System.out.println("FM 10 has arm V " + ArmV + "!");
				}
			}
		});

		t.start();
		t2.start();
		t3.start();
		while (true) {
			try {
				t.join();
			} catch (Exception Exc) {
				continue;
			}
			try {
				t2.stop();
				t3.stop();
			} catch (Exception Exc) {
			}
			break;
		}
	}

	/**
	 * Sends 16000 single-outlet fire commands to module 500, cycling bits 15 down to 0. With
	 * AwaitFeedback each send waits for the module's fire ack. Without it, the 16 frames are
	 * prebuilt once and replayed raw, so the timing covers only purge and write.
	 */
	private static void runFireTests(SerialInterface SIO, boolean AwaitFeedback) {
		int Address = 500;
		SIO.sendArmFM(Address); // Make sure we're armed
		long Millis = System.currentTimeMillis();
		if (AwaitFeedback)
			for (int i = 0; i < 1000; i++) {
				SIO.sendFireWithAck(Address, -32768, -1, false);
				SIO.sendFireWithAck(Address, 16384, -1, false);
				SIO.sendFireWithAck(Address, 8192, -1, false);
				SIO.sendFireWithAck(Address, 4096, -1, false);
				SIO.sendFireWithAck(Address, 2048, -1, false);
				SIO.sendFireWithAck(Address, 1024, -1, false);
				SIO.sendFireWithAck(Address, 512, -1, false);
				SIO.sendFireWithAck(Address, 256, -1, false);
				SIO.sendFireWithAck(Address, 128, -1, false);
				SIO.sendFireWithAck(Address, 64, -1, false);
				SIO.sendFireWithAck(Address, 32, -1, false);
				SIO.sendFireWithAck(Address, 16, -1, false);
				SIO.sendFireWithAck(Address, 8, -1, false);
				SIO.sendFireWithAck(Address, 4, -1, false);
				SIO.sendFireWithAck(Address, 2, -1, false);
				SIO.sendFireWithAck(Address, 1, -1, false);
			}
		else {
			// 20 bytes per buffer leaves room for the stuffed frame that buildFireNoAckCmd writes
			// from offset 0.
			byte[] Buf1 = new byte[20];
			byte[] Buf2 = new byte[20];
			byte[] Buf3 = new byte[20];
			byte[] Buf4 = new byte[20];
			byte[] Buf5 = new byte[20];
			byte[] Buf6 = new byte[20];
			byte[] Buf7 = new byte[20];
			byte[] Buf8 = new byte[20];
			byte[] Buf9 = new byte[20];
			byte[] Buf10 = new byte[20];
			byte[] Buf11 = new byte[20];
			byte[] Buf12 = new byte[20];
			byte[] Buf13 = new byte[20];
			byte[] Buf14 = new byte[20];
			byte[] Buf15 = new byte[20];
			byte[] Buf16 = new byte[20];
			int Len1 = SIO.buildFireNoAckCmd(Address, -32768, -1, Buf1, 0);
			int Len2 = SIO.buildFireNoAckCmd(Address, 16384, -1, Buf2, 0);
			int Len3 = SIO.buildFireNoAckCmd(Address, 8192, -1, Buf3, 0);
			int Len4 = SIO.buildFireNoAckCmd(Address, 4096, -1, Buf4, 0);
			int Len5 = SIO.buildFireNoAckCmd(Address, 2048, -1, Buf5, 0);
			int Len6 = SIO.buildFireNoAckCmd(Address, 1024, -1, Buf6, 0);
			int Len7 = SIO.buildFireNoAckCmd(Address, 512, -1, Buf7, 0);
			int Len8 = SIO.buildFireNoAckCmd(Address, 256, -1, Buf8, 0);
			int Len9 = SIO.buildFireNoAckCmd(Address, 128, -1, Buf9, 0);
			int Len10 = SIO.buildFireNoAckCmd(Address, 64, -1, Buf10, 0);
			int Len11 = SIO.buildFireNoAckCmd(Address, 32, -1, Buf11, 0);
			int Len12 = SIO.buildFireNoAckCmd(Address, 16, -1, Buf12, 0);
			int Len13 = SIO.buildFireNoAckCmd(Address, 8, -1, Buf13, 0);
			int Len14 = SIO.buildFireNoAckCmd(Address, 4, -1, Buf14, 0);
			int Len15 = SIO.buildFireNoAckCmd(Address, 2, -1, Buf15, 0);
			int Len16 = SIO.buildFireNoAckCmd(Address, 1, -1, Buf16, 0);
			// Replays the stored frames through sendRawCmdBuffer, which purges input without
			// waiting before each write; no reply is read.
			for (int i = 0; i < 1000; i++) {
				SIO.sendRawCmdBuffer(Buf1, Len1);
				SIO.sendRawCmdBuffer(Buf2, Len2);
				SIO.sendRawCmdBuffer(Buf3, Len3);
				SIO.sendRawCmdBuffer(Buf4, Len4);
				SIO.sendRawCmdBuffer(Buf5, Len5);
				SIO.sendRawCmdBuffer(Buf6, Len6);
				SIO.sendRawCmdBuffer(Buf7, Len7);
				SIO.sendRawCmdBuffer(Buf8, Len8);
				SIO.sendRawCmdBuffer(Buf9, Len9);
				SIO.sendRawCmdBuffer(Buf10, Len10);
				SIO.sendRawCmdBuffer(Buf11, Len11);
				SIO.sendRawCmdBuffer(Buf12, Len12);
				SIO.sendRawCmdBuffer(Buf13, Len13);
				SIO.sendRawCmdBuffer(Buf14, Len14);
				SIO.sendRawCmdBuffer(Buf15, Len15);
				SIO.sendRawCmdBuffer(Buf16, Len16);
			}
		}
		long ElapsedMillis = System.currentTimeMillis() - Millis;
		System.out.println(
				"Sent 16000 fire " + (AwaitFeedback ? "with" : "without") + " ack to fm 500 in "
						+ ElapsedMillis + "ms. Average is " + ElapsedMillis / 16000
						+ "ms per fire.");
	}

	/**
	 * Times 10000 channel-measure requests to module 500; each call also rewrites the outlet
	 * status and resistances of the same pod.
	 */
	private static void runOhmTests(SerialInterface SIO) {
		int Address = 500;
		FireworkPod FwP = new FireworkPod(Address);
		long Millis = System.currentTimeMillis();
		for (int i = 0; i < 1000; i++) {
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
			SIO.getChanMeassure(Address, FwP);
		}
		long ElapsedMillis = System.currentTimeMillis() - Millis;
		System.out.println(
				"Requested ohm meassuring of field module 500 10000 times. It took " + ElapsedMillis
						+ "ms. Average = " + ElapsedMillis / 10000 + "ms.");
	}

	/**
	 * Measures raw write throughput with fresh, unframed buffers of 14, 28 and 100 bytes, each
	 * sent 10000 times. No reply is expected.
	 */
	private static void runThroughPutTests(SerialInterface SIO) {
		byte[] OneItem = new byte[14];
		byte[] TwoItems = new byte[14 * 2];
		byte[] LongBuffer = new byte[100];
		long Millis = System.currentTimeMillis();
		for (int i = 0; i < 1000; i++) {
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
			SIO.sendRawCmdBuffer(OneItem, 14);
		}
		long ElapsedMillis = System.currentTimeMillis() - Millis;
		System.out.println("Sent 14 bytes 10000 times as a raw cmd buffer. It took " + ElapsedMillis + " ms.");
		Millis = System.currentTimeMillis();
		for (int i = 0; i < 1000; i++) {
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
			SIO.sendRawCmdBuffer(TwoItems, 14 * 2);
		}
		ElapsedMillis = System.currentTimeMillis() - Millis;
		System.out.println("Sent 28 bytes 10000 times as a raw cmd buffer. It took " + ElapsedMillis + " ms.");
		Millis = System.currentTimeMillis();
		for (int i = 0; i < 1000; i++) {
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
			SIO.sendRawCmdBuffer(LongBuffer, 100);
		}
		ElapsedMillis = System.currentTimeMillis() - Millis;
		System.out.println("Sent 100 bytes 10000 times as a raw cmd buffer. It took " + ElapsedMillis + " ms.");
	}

	/**
	 * Does nothing when mSerialPort is null. In DEBUG mode openSerialPort returns null, so the
	 * mocked streams stay set and isOpen stays true.
	 */
	public synchronized boolean close() {
		if (mSerialPort != null) {
			synchronized (mPortLock) {
				SystemLog.log(SystemLog.EVT_SIOCLOSED);
				if (DEBUG == false)
					if (mSerialPort != null)
						((SerialPort) mSerialPort).close();
				// Nulling both streams makes isOpen return false and makes later stream use throw,
				// which the callers' catch blocks turn into failure values.
				mSerialPort = null;
				mIS = null;
				mOS = null;
			}
		}
		return true;
	}

	/**
	 * Open means both streams are set; a port opened in DEBUG mode counts as open with mocked
	 * streams.
	 */
	public boolean isOpen() {
		boolean Open;
		synchronized (mPortLock) {
			Open = (mIS != null) && (mOS != null);
		}
		return Open;
	}

	/**
	 * Reads one EEPROM byte at EEPROM_ADDR_BACKLIGHTLEVEL through a PIC frame without escape. It
	 * returns 128 on any failure: port closed, timeout, unmatched reply or exception.
	 */
	public int getBacklightLevel() {
		int Level = 128;
		if (VERBOSE)
			System.out.println("SIO.getBacklightLevel().");
		synchronized (mPortLock) {
			if (isOpen()) {
				// Build command
				mRXBuffer[0] = STX;
				mRXBuffer[1] = PIC_GETEEPROM_BYTES;
				mRXBuffer[2] = EEPROM_ADDR_BACKLIGHTLEVEL;
				mRXBuffer[3] = 1;
				mRXBuffer[4] = ETX;
				int StuffedLen = stuff(mRXBuffer, 5, mTXBuffer, false);
				int RXLen;
				try {
					OutputStream OS = getOutputStream();
					InputStream IS = getInputStream();
					purge(IS);
					long StartTime = SSSTimer.getCurrentNanos();
					OS.write(mTXBuffer, 0, StuffedLen);
					OS.flush();
					// Replies of other kinds are skipped and reading continues, with the same 1000
					// ms budget counted from the send.
					while (true) { // Keep waiting for reply until you get the right one
						if ((IS.available() > 0) || waitfordata(IS, StartTime, 1000)) {
							RXLen = getreply(IS, mRXBuffer, StartTime, 1000, false);
							if (RXLen == -1)
								return Level;
							RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, false);
							// Accepts only a PIC_GETEEPROM_BYTES reply whose last decoded byte is
							// ETX; the data byte sits at index 4, after STX, command, address and
							// count.
							if (mRXBuffer[0] == STX && mRXBuffer[1] == PIC_GETEEPROM_BYTES && mRXBuffer[RXLen - 1] == ETX)
								break;
						} else
							return Level;
					}
					// Bytes are signed in Java, so adding 256 gives the 0 to 255 value; for
					// example byte -96 becomes 160.
					Level = mRXBuffer[4];
					if (Level < 0)
						Level = Level + 256;
				} catch (Exception Exc) {
					return Level;
				}
				if (VERBOSE)
					System.out.println("SIO.getBacklightLevel() returned " + Level);
				return Level;
			} else
				return Level;
		} // synchronized
	}

	/**
	 * Returns millivolts from the controller's two-byte reading, 0 when the port is closed and -1
	 * on failure. If no data arrives at all before MAX_TMO_BATT, the port is treated as dead and
	 * closed, then reopened after 1 s. A reply that starts but never completes only returns -1.
	 */
	public int getBatteryStatus() {
		int Voltage = 0;
		synchronized (mPortLock) {
			if (isOpen()) {
				if (VERBOSE)
					System.out.println("SIO.getBatteryStatus().");
				try {
					OutputStream OS = getOutputStream();
					InputStream IS = getInputStream();
					purge(IS);
					SystemLog.log(SystemLog.CHKBATTERY_SND);
					long StartTime = SSSTimer.getCurrentNanos();
					// mCheckBattCommand is a prebuilt frame written as is, with no stuffing here.
					OS.write(mCheckBattCommand);
					OS.flush();
					int RXLen;
					while (true) {
						if ((IS.available() > 0) || waitfordata(IS, StartTime, MAX_TMO_BATT)) {
							RXLen = getreply(IS, mRXBuffer, StartTime, MAX_TMO_BATT, false);
							if (RXLen == -1) {
								SystemLog.log(SystemLog.CHKBATTERY_TMO);
								return -1;
							}
							RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, false);
							// Any PIC_ADMEASSURE reply is accepted, the same check getTemperature
							// uses, so the two depend on not overlapping.
							if (mRXBuffer[0] == STX && mRXBuffer[1] == PIC_ADMEASSURE)
								break;
						} else { // dropping
							SystemLog.log(SystemLog.EVT_SIOISDEAD);
							SystemLog.log(SystemLog.CHKBATTERY_TMO);
							try {
								if (VERBOSE)
									System.out
											.println("SIO.getBatteryStatus(): Closing and reopening serial port.");
								// In DEBUG mode mSerialPort is null, so only the reopen runs,
								// which replaces the mocked streams.
								if (DEBUG == false)
									((SerialPort) mSerialPort).close();
								try {
									Thread.sleep(1000);
								} catch (Exception Exc) {
								}
								// openSerialPort reassigns mIS and mOS, so the streams fetched
								// above are stale after this point.
								mSerialPort = openSerialPort();
							} catch (Exception Exc) {
							}
							return -1;
						}
					}
					int Vol1;
					int Vol2;
					Vol1 = mRXBuffer[2];
					Vol2 = mRXBuffer[3];
					if (Vol1 < 0)
						Vol1 = Vol1 + 256;
					if (Vol2 < 0)
						Vol2 = Vol2 + 256;
					// Big-endian raw value scaled by 53.76; for example bytes 1 and 244 give 500,
					// and 500 × 53.76 = 26880 mV.
					Voltage = Vol1 << 8 | Vol2;
					Voltage = (int) (((double) Voltage) * 53.76);
					SystemLog.log(SystemLog.CHKBATTERY_OK, 1000, Voltage);
				} catch (Exception Exc) {
					SystemLog.log(SystemLog.CHKBATTERY_EXC, 0,
							0, Exc.getMessage());
					return -1;
				}
				if (VERBOSE)
					System.out.println("SIO.getBatteryStatus() returned " + Voltage + "mV.");
				return Voltage;
			} else
				return Voltage;
		}
	}

	/**
	 * Asks a module to measure its 16 outlets. It returns 1 on a valid reply, -1 on timeout or
	 * exception, and -2 on CRC failure. Only a reply of exactly 21 decoded bytes updates the pod's
	 * outlet status and resistances. FwP must not be null, because every path but the exception
	 * path uses it.
	 */
	public int getChanMeassure(int Address, FireworkPod FwP) {
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.getChanMeassure(" + Address + ").");
			// The module address takes the bits above the low 6, the command code the low bits.
			// For address 500 the value is 32000 plus the code, so byte 1 is 125 and byte 2
			// carries the code; addresses up to 1023 fit in the two bytes.
			int iCommand = (Address << 6 | CAN_MEASSURECHANS);
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (iCommand / 256);
			mRXBuffer[2] = (byte) (iCommand % 256);
			mRXBuffer[4] = ETX;
			// ETX is placed first, then the CRC over bytes 1 to 2 goes at index 3, giving the
			// 5-byte frame STX, high, low, CRC, ETX.
			mRXBuffer[3] = outcrc(mRXBuffer, 1, 2);
			int StuffedLen = stuff(mRXBuffer, 5, mTXBuffer, true);
			try {
				InputStream IS = getInputStream();
				// A 0 ms purge drains only what is already buffered, without waiting for more
				// bytes to arrive.
				purge(IS, 0);
				OutputStream OS = getOutputStream();
				SystemLog.log(SystemLog.FMTEST_SND, Address);
				long StartTime = SSSTimer.getCurrentNanos();
				OS.write(mTXBuffer, 0, StuffedLen);
				OS.flush();
				int RXLen;
				while (true) {
					if ((IS.available() > 0)
							|| waitfordata(IS, StartTime, MAX_TMO_CHANMSR)) {
						RXLen = getreply(IS, mRXBuffer, StartTime, MAX_TMO_CHANMSR, true);
						if (RXLen == -1) {
							FwP.setIsAvailable(false);
							FwP.addTMOFailure();
							SystemLog.log(SystemLog.FMTEST_TMO, Address);
							return -1; // Tmo or similar
						}
						RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, true);
						// Signed compare: -1 and -55 are bytes 0xFF and 0xC9. A reply for another
						// command is skipped while the timeout budget lasts.
						if (mRXBuffer[1] == -1 && mRXBuffer[2] == -55)
							break;
					} else {
						FwP.setIsAvailable(false);
						FwP.addTMOFailure();
						SystemLog.log(SystemLog.FMTEST_TMO, Address);
						return -1;
					}
				}
				FwP.setIsAvailable(true);
				// The module's CRC sits just before ETX and covers decoded bytes 1 to RXLen - 3.
				if (incrc(mRXBuffer, 1, RXLen - 3) != mRXBuffer[RXLen - 2]) {
					if (VERBOSE)
						System.out.println("CRC failure from fm " + Address + "!");
					FwP.addCRCFailure();
					SystemLog.log(SystemLog.FMTEST_CRC, Address);
					if (mListener != null)
						mListener.sioCRCFailure(Address);
					// Waits out the rest of MAX_TMO_CHANMSR from the send, so a CRC failure takes
					// as long as a timeout.
					waitfortimeout_millis(StartTime, MAX_TMO_CHANMSR);
					return -2;
				}
				FwP.addCRCSuccess();
				// 21 bytes are STX, two command bytes, 16 resistance bytes, CRC and ETX. A valid
				// reply of any other length still returns 1 but leaves the outlet data cleared
				// only as far as earlier calls left it.
				if (RXLen == 21) {
					// One resistance byte per outlet
					StringBuilder StrBuf = new StringBuilder(32);
					FwP.resetOutletStatus();
					FwP.resetOutputResistance();
					// Reply index i maps to outlet i - 3, so indexes 3 to 18 cover outlets 0 to
					// 15; the hex log string gets two upper-case digits per outlet.
					for (int i = 3; i < 19; i++) {
						boolean igniterConnected = FwP.getIgnitionAt(i - 3) != null;
						int Val = mRXBuffer[i];
						if (Val < 0) //converts signed byte to unsigned
							Val = Val + 256;
						String tempStr = Integer.toString(Val, 16); //converts unsigned byte to string hex representation
						if (tempStr.length() == 1)
							StrBuf.append("0");
						StrBuf.append(tempStr.toUpperCase());
						// 255 means no resistance value
						if (Val == 255) 
							Val = -1;
						// Status is 1 for a reading with an igniter planned, 4 for a reading with
						// none planned, 10 for no reading with one planned, and 8 for no reading
						// with none planned. For example, raw 255 with no ignition at that outlet
						// gives -1 and status 8.
						int OutletStatus = 0;
						if (Val >= 0) {
							if (igniterConnected == false)
								OutletStatus = 4;
							else
								OutletStatus |= 1;
						} else if (Val == -1 && igniterConnected == true)
							OutletStatus = 10;
						else
							OutletStatus = 8;
						FwP.setOutletStatus(i - 3, OutletStatus);
						FwP.setOutputResistance(i - 3, Val);
					}
					SystemLog.log(SystemLog.FMTEST_OK, Address, 0, StrBuf.toString());
				}
				return 1;
			} catch (Exception Exc) {
				SystemLog.log(SystemLog.FMTEST_EXC, 0, 0, Exc.getMessage());
				return -1;
			}
		}
	}

	/**
	 * Reads Count bytes of controller EEPROM starting at Address into Buffer. It returns Count on
	 * success and -1 on a rejected Count, timeout, short reply or exception. Address and Count are
	 * sent as single bytes, so only their low 8 bits are used.
	 */
	public int getEEPROMBytes(byte[] Buffer, int Address, int Count) {
		if (VERBOSE)
			System.out.println("SIO.getEEPROMBytes(buffer, 0x" + Integer.toString(Address, 16) + ", " + Count + ").");
		// Count must fit in Buffer and stay below 128; otherwise nothing is sent and the method
		// returns -1.
		if (Count <= Buffer.length && Count < 128)
			synchronized (mPortLock) {
				mRXBuffer[0] = STX;
				mRXBuffer[1] = PIC_GETEEPROM_BYTES;
				mRXBuffer[2] = (byte) Address;
				mRXBuffer[3] = (byte) Count;
				mRXBuffer[4] = ETX;
				int TXCount = stuff(mRXBuffer, 5, mTXBuffer, false);
				try {
					OutputStream OS = getOutputStream();
					InputStream IS = getInputStream();
					purge(IS);
					long StartTime = SSSTimer.getCurrentNanos();
					OS.write(mTXBuffer, 0, TXCount);
					OS.flush();
					int RXLen;
					while (true) { // Keep waiting for reply until you get the right one
						if ((IS.available() > 0) || waitfordata(IS, StartTime, 1000)) {
							RXLen = getreply(IS, mRXBuffer, StartTime, 1000, false);
							if (RXLen == -1)
								return -1;
							RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, false);
							if (mRXBuffer[0] == STX && mRXBuffer[1] == PIC_GETEEPROM_BYTES && mRXBuffer[RXLen - 1] == ETX)
								break;
						} else
							return -1;
					}
					// The reply must be exactly STX, command, address, count, the data and ETX;
					// for Count 3 that is 8 bytes with the data at indexes 4 to 6.
					if (RXLen == Count + 5) {
						System.arraycopy(mRXBuffer, 4, Buffer, 0, Count);
						return Count;
					} else
						return -1;
				} catch (Exception Exc) {
				}
				return -1;
			} // synchronized
		return -1;
	}

	/**
	 * Writes Count bytes to controller EEPROM at Address. Returns 0 once the reply arrives, or -1
	 * on timeout or error. mRXBuffer must hold at least Count + 5 bytes, and the input is not
	 * purged before sending.
	 */
	public int setEEPROMBytes(byte[] Buffer, int Address, int Count) {
		// Buffer must hold Count bytes, and the reply must decode to exactly 4 bytes starting with
		// STX and PIC_SETEEPROM_BYTES. Address and Count are sent as single bytes.
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.setEEPROMBytes(buffer, 0x" + Integer.toString(Address, 16) + ", " + Count + ").");
			mRXBuffer[0] = STX;
			mRXBuffer[1] = PIC_SETEEPROM_BYTES;
			mRXBuffer[2] = (byte) Address;
			mRXBuffer[3] = (byte) Count;
			System.arraycopy(Buffer, 0, mRXBuffer, 4, Count);
			mRXBuffer[4 + Count] = ETX;
			int TXCount = stuff(mRXBuffer, 5 + Count, mTXBuffer, false);
			try {
				OutputStream OS = getOutputStream();
				long StartTime = SSSTimer.getCurrentNanos();
				OS.write(mTXBuffer, 0, TXCount);
				OS.flush();
				InputStream IS = getInputStream();
				int RXLen;
				while (true) { // Keep waiting for reply until you get the right one
					if ((IS.available() > 0) || waitfordata(IS, StartTime, 1000)) {
						RXLen = getreply(IS, mRXBuffer, StartTime, 1000, false);
						if (RXLen == -1)
							return -1;
						// The decoded length check is combined with the header check, so a longer
						// reply of the same kind is skipped and the loop keeps waiting.
						if (unstuff(mRXBuffer, RXLen, mRXBuffer, false) == 4 && mRXBuffer[0] == STX
								&& mRXBuffer[1] == PIC_SETEEPROM_BYTES)
							break;
					} else
						return -1;
				}
			} catch (Exception Exc) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Runs a module self-test with a fixed 15000 ms timeout. It returns 1 for any CRC-valid reply,
	 * whether or not errors were found, -1 on timeout or exception, and -2 on CRC failure. The
	 * diagnostic bytes are logged as hex and decoded into the pod's error flags.
	 */
	public int getFMDiagnose(int Address, FireworkPod FwP) {
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.getFMDiagnose(" + Address + ").");
			int Command = (Address << 6) | CAN_SELFDIAG;
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (Command / 256);
			mRXBuffer[2] = (byte) (Command % 256);
			mRXBuffer[3] = 'D';
			mRXBuffer[4] = 'I';
			mRXBuffer[5] = 'A';
			mRXBuffer[6] = 'G';
			mRXBuffer[8] = ETX;
			// CRC over bytes 1 to 6, that is the two command bytes and the four letters D, I, A,
			// G, placed at index 7 ahead of ETX.
			mRXBuffer[7] = outcrc(mRXBuffer, 1, 6);
			int len = stuff(mRXBuffer, 9, mTXBuffer, true);

			try {
				OutputStream os = getOutputStream();
				InputStream is = getInputStream();
				purge(is, 0);
				SystemLog.log(SystemLog.FMDIAG_SND, Address);

				int rxLen;
				long stime = SSSTimer.getCurrentNanos();

				os.write(mTXBuffer, 0, len);
				os.flush();
				while (true) {
					if ((is.available() > 0)
							|| waitfordata(is, stime, 15000)) {
						rxLen = getreply(is, mRXBuffer, stime, 15000,
								true);
						if (rxLen == -1) {
							FwP.setIsAvailable(false);
							FwP.addTMOFailure();
							SystemLog.log(SystemLog.FMDIAG_TMO, Address);
							return -1; // Tmo or similar
						} else {
							rxLen = unstuff(mRXBuffer, rxLen, mRXBuffer, true);
							// Recognises the self-test reply by bytes 0xFF and 0xCB at indexes 1
							// and 2; other replies are skipped within the 15000 ms budget.
							if (mRXBuffer[1] == (byte) 0xFF
									&& mRXBuffer[2] == (byte) 0xCB)
								break;

						}
					} else {
						FwP.setIsAvailable(false);
						FwP.addTMOFailure();
						SystemLog.log(SystemLog.FMDIAG_TMO, Address);
						return -1;
					}
				}
				FwP.setIsAvailable(true);
				if (incrc(mRXBuffer, 1, rxLen - 3) != mRXBuffer[rxLen - 2]) {
					if (VERBOSE)
						System.out.println("CRC failure from " + Address + "!");
					FwP.addCRCFailure();
					SystemLog.log(SystemLog.FMDIAG_CRC, Address);
					if (mListener != null)
						mListener.sioCRCFailure(Address);
					waitfortimeout_millis(stime, 15000);
					return -2;
				} else {
					boolean somePError = false;
					FwP.addCRCSuccess();
					// A reply of 5 bytes or fewer carries no diagnostic data; it still returns 1
					// and leaves every flag as it was.
					if (rxLen > 5) {
						StringBuilder strBuf = new StringBuilder(24);
						// Hexes bytes from index 3 up to index 14, or up to rxLen if that is
						// lower, giving at most 24 characters.
						for (int i = 3; i <= rxLen && i <= 14; i++) {
							int h = mRXBuffer[i];
							if (h < 0)
								h = h + 256;
							String hex = Integer.toString(h, 16);
							if (hex.length() == 1)
								strBuf.append("0");
							strBuf.append(hex.toUpperCase());
						}
						String diagnoseResult = strBuf.toString();
						SystemLog.log(SystemLog.FMDIAG_OK, Address,
								0, diagnoseResult);
						FwP.setDiagnoseResult(diagnoseResult);

						// Check for errors
						if (mRXBuffer[3] != (byte) 0xFF
								|| mRXBuffer[4] != (byte) 0xFF) {
							// Bad voltage at disarm
							somePError = true;
							FwP.setNoVToSquibAtDisarm(true);
						} else
							FwP.setNoVToSquibAtDisarm(false);
						if (rxLen > 7) {
							// Signed compare: byte 5 must be 0, 1 or 2, so any byte of 0x80 or
							// above counts as an error.
							if (mRXBuffer[5] < 0 || mRXBuffer[5] > 2) {
								// Bad fire voltage at disarm
								somePError = true;
								FwP.setNoFireVAtDisarm(true);
							} else
								FwP.setNoFireVAtDisarm(false);
						} else {
							// Unlike the later checks, a reply too short to hold this byte is
							// reported as a failure.
							somePError = true;
							FwP.setNoFireVAtDisarm(true);
						}
						if (rxLen > 9) {
							if (mRXBuffer[6] != (byte) 0xFF
									|| mRXBuffer[7] != (byte) 0xFF) {
								// Bad resistance meassurement
								somePError = true;
								FwP.setResistanceMeasurementFailure(true);
							} else
								FwP.setResistanceMeasurementFailure(false);
						} else {
							somePError = true;
							FwP.setResistanceMeasurementFailure(true);
						}
						if (rxLen > 10) {
							int h = mRXBuffer[8];
							if (h < 0)
								h += 256;
							// Byte 8 read unsigned must be 41 to 95 inclusive; for example 0x28
							// (40) or 0x60 (96) sets the too-long-rise flag.
							if (h < 41 || h > 95) {
								// Bad voltage rise
								somePError = true;
								FwP.setTooLongVRise(true);
							} else
								FwP.setTooLongVRise(false);
						} else
							FwP.setTooLongVRise(false);
						if (rxLen > 12) {
							if (mRXBuffer[9] != (byte) 0xFF
									|| mRXBuffer[10] != (byte) 0xFF) {
								// Bad voltage at arm
								somePError = true;
								FwP.setNoVToSquibAtArm(true);
							} else
								FwP.setNoVToSquibAtArm(false);
						} else
							FwP.setNoVToSquibAtArm(false);
						if (rxLen > 14) {
							if (mRXBuffer[11] != (byte) 0xFF
									|| mRXBuffer[12] != (byte) 0xFF) {
								// Voltage to all outlets at fire
								somePError = true;
								FwP.setVToAllAtFire(true);
							} else
								FwP.setVToAllAtFire(false);
						} else
							FwP.setVToAllAtFire(false);
						if (rxLen > 16) {
							if (mRXBuffer[13] != (byte) 0xFF
									|| mRXBuffer[14] != (byte) 0xFF) {
								// No voltage to squib at fire on arm
								somePError = true;
								FwP.setNoVToSquibAtFireOnArm(true);
							} else
								FwP.setNoVToSquibAtFireOnArm(false);
						} else
							FwP.setNoVToSquibAtFireOnArm(false);
						// somePError affects only the VERBOSE printout; the return value is 1
						// either way.
						if (somePError == true) {
							if (VERBOSE) {
								System.out.println("*** DIAGNOSE FAILED FOR FM "
										+ Address + " ***");
								printbuf(mRXBuffer, rxLen);
								if (FwP.hasNoFireVAtDisarm() == true)
									System.out.println("No fire V at disarm.");
								if (FwP.hasNoVToSquibAtArm() == true)
									System.out.println("No V to squib at arm.");
								if (FwP.hasNoVToSquibAtDisarm() == true)
									System.out.println("No V to squib at disarm.");
								if (FwP.hasNoVToSquibAtFireOnArm() == true)
									System.out.println("No V to squib at fire on arm.");
								if (FwP.hasResistanceMeasurementFailure() == true)
									System.out.println("Failed to measure R. Connected squibs?");
								if (FwP.hasTooLongVRise() == true)
									System.out.println("Too long V rise time.");
								if (FwP.hasVToAllAtFire() == true)
									System.out.println("Has V to all at fire.");
								System.out.println("**********************************");
							}
						}
					}
					return 1;
				}
			} catch (Exception Exc) {
				SystemLog
						.log(SystemLog.FMDIAG_EXC, Address, 0, Exc.getMessage());
				return -1;
			}
		}
	}

	public boolean setBacklightLevel(int Level) {
		return setBacklightLevel(Level, false);
	}

	/**
	 * Levels above 250 are refused before anything is sent; other values are sent as one byte.
	 * With StoreInEEPROM, a second frame writes the same byte to EEPROM_ADDR_BACKLIGHTLEVEL.
	 * Success then requires both acks within 1000 ms of each send.
	 */
	public boolean setBacklightLevel(int Level, boolean StoreInEEPROM) {
		if (Level > 250)
			return false;
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.setBacklightLevel(" + Level + ").");
			mRXBuffer[0] = STX;
			mRXBuffer[1] = PIC_BACKLIGHT;
			mRXBuffer[2] = (byte) Level;
			mRXBuffer[3] = ETX;
			int StuffedLen = stuff(mRXBuffer, 4, mTXBuffer, false);
			try {
				OutputStream OS = getOutputStream();
				InputStream IS = getInputStream();
				purge(IS, 0);
				long StartTime = SSSTimer.getCurrentNanos();
				OS.write(mTXBuffer, 0, StuffedLen);
				OS.flush();
				int RXLen;
				while (true) { // Keep waiting for reply until you get the right one
					if ((IS.available() > 0) || waitfordata(IS, StartTime, 1000)) {
						RXLen = getreply(IS, mRXBuffer, StartTime, 1000, false);
						if (RXLen == -1)
							return false;
						// The ack must decode to exactly 4 bytes with STX and PIC_BACKLIGHT;
						// anything else is skipped while the budget lasts.
						if (unstuff(mRXBuffer, RXLen, mRXBuffer, false) == 4 && mRXBuffer[0] == STX
								&& mRXBuffer[1] == PIC_BACKLIGHT)
							break;
					} else
						return false;
				}
			} catch (Exception Exc) {
				return false;
			}
			// No purge runs before this second exchange, so leftover bytes from the first reply
			// count toward finding the ack.
			if (StoreInEEPROM == true) {
				mRXBuffer[0] = STX;
				mRXBuffer[1] = PIC_SETEEPROM_BYTES;
				mRXBuffer[2] = EEPROM_ADDR_BACKLIGHTLEVEL;
				mRXBuffer[3] = 1;
				mRXBuffer[4] = (byte) Level;
				mRXBuffer[5] = ETX;
				StuffedLen = stuff(mRXBuffer, 6, mTXBuffer, false);
				try {
					OutputStream OS = getOutputStream();
					long StartTime = SSSTimer.getCurrentNanos();
					OS.write(mTXBuffer, 0, StuffedLen);
					OS.flush();
					InputStream IS = getInputStream();
					int RXLen;
					while (true) { // Keep waiting for reply until you get the right one
						if ((IS.available() > 0) || waitfordata(IS, StartTime, 1000)) {
							RXLen = getreply(IS, mRXBuffer, StartTime, 1000, false);
							if (RXLen == -1)
								return false;
							if (unstuff(mRXBuffer, RXLen, mRXBuffer, false) == 4 && mRXBuffer[0] == STX
									&& mRXBuffer[1] == PIC_SETEEPROM_BYTES)
								return true;
						} else
							return false;
					}
				} catch (Exception Exc) {
					return false;
				}
			} else
				return true;
		} // synchronized
	}

	/**
	 * Pings a module and returns its 16-bit reply ID, -1 on timeout or exception, and -2 on CRC
	 * failure. On success it records the round-trip time, signal levels and battery reading, and
	 * updates pod if one is given. main treats a result of 0 or more as the module being present.
	 */
	public int getFMAck(int Address, int TimeOutMillis, FireworkPod pod) {
		synchronized (mPortLock) {
			int batt = -1;
			if (VERBOSE)
				System.out.println("SIO.getFMAck(" + Address + ", " + TimeOutMillis + ").");
			// For address 500 the two command bytes are 125 and the CAN_GETACK code, as in
			// getChanMeassure.
			int iCommand = (Address << 6 | CAN_GETACK);
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (iCommand / 256);
			mRXBuffer[2] = (byte) (iCommand % 256);
			mRXBuffer[4] = ETX;
			mRXBuffer[3] = outcrc(mRXBuffer, 1, 2);
			int StuffedLen = stuff(mRXBuffer, 5, mTXBuffer, true);
			int rxRSSI = -1;
			int txRSSI = -1;
			try {
				OutputStream OS = getOutputStream();
				InputStream IS = getInputStream();
				purge(IS, 0);
				SystemLog.log(SystemLog.FMACK_SND, Address);
				// All good, read reply
				long StartTimeOut = SSSTimer.getCurrentNanos();
				OS.write(mTXBuffer, 0, StuffedLen);
				OS.flush();

				int RXLen;
				while (true) {
					if ((IS.available() > 0)
							|| waitfordata(IS, StartTimeOut, TimeOutMillis)) { // Read reply
						RXLen = getreply(IS, mRXBuffer, StartTimeOut, TimeOutMillis, true);
						if (RXLen == -1) {
							SystemLog.log(SystemLog.FMACK_TMO, Address);
							// pod may be null, as in the scan in main. Timeouts count as failures
							// only for a module that has been seen before.
							if (pod != null) {
								pod.setPing(-1);
								pod.setIsAvailable(false);
								if (pod.getHasBeenSeen() == true) {
									pod.addTMOFailure();
								}
							}
							return -1;
						}
						RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, true);
						// Signed compare for bytes 0xFF and 0xC1 at indexes 1 and 2.
						if (mRXBuffer[1] == -1
								&& mRXBuffer[2] == -63)
							break;
					} else {
						SystemLog.log(SystemLog.FMACK_TMO, Address);
						if (pod != null) {
							pod.setPing(-1);
							pod.setIsAvailable(false);
							if (pod.getHasBeenSeen() == true) {
								pod.addTMOFailure();
							}
						}
						return -1;
					}
				}
				// Return -2 on CRC failure
				if (incrc(mRXBuffer, 1, RXLen - 3) != mRXBuffer[RXLen - 2]) { 
					if (VERBOSE)
						System.out.println("CRC failure from fm " + Address + "! (" + incrc(mRXBuffer, 1, RXLen - 3) + " != " + mRXBuffer[RXLen - 2] + ")");
					SystemLog.log(SystemLog.FMACK_CRC, Address);
					if (pod != null) {
						pod.setPing(-1);
						// A reply with a bad CRC still shows the module is there, so it is marked
						// available while the ping is set to -1.
						pod.setIsAvailable(true);
						pod.addCRCFailure();
					}
					if (mListener != null)
						mListener.sioCRCFailure(Address);
					waitfortimeout_millis(StartTimeOut, TimeOutMillis);
					return -2;
				}
				int h = mRXBuffer[3];
				int l = mRXBuffer[4];
				if (h < 0)
					h += 256;
				if (l < 0)
					l += 256;
				// Reply ID is big-endian from bytes 3 and 4; for example bytes 0x01 and 0x2C give
				// 300.
				int replyID = (h << 8) | l;
				// Round trip in whole milliseconds, measured from just before the write to after
				// the CRC check.
				setLastAckPingTime(((SSSTimer.getCurrentNanos() - StartTimeOut)) / 1000000);
				// A reply of at least 9 decoded bytes carries received and transmitted signal
				// levels at indexes 5 and 6. At least 10 bytes adds a battery byte at index 7.
				// Shorter replies keep -1 for these, and the pod gets -1.
				if (RXLen >= 9) {
					rxRSSI = mRXBuffer[5];
					txRSSI = mRXBuffer[6];
					if (rxRSSI < 0)
						rxRSSI += 256;
					if (txRSSI < 0)
						txRSSI += 256;
					FireworkPod.countRXLevel(Address, rxRSSI);
					FireworkPod.countTXLevel(Address, txRSSI);
					SystemLog.log(SystemLog.FMACK_OK, Address, replyID, rxRSSI << 8 | txRSSI);
					if (RXLen >= 10) {
						batt = mRXBuffer[7];
						if (batt < 0)
							batt += 256;
						// Battery byte scaled by 142; for example 180 gives 25560.
						batt *= 142;
					}
				} else
					SystemLog.log(SystemLog.FMACK_OK, Address, replyID, 0);
				if (pod != null) {
					pod.setAckReply(replyID);
					pod.setPing(getLastAckPingTime());
					pod.setRSSILevels(rxRSSI, txRSSI);
					pod.setBatteryLevel(batt);
					pod.setIsAvailable(true);
					pod.addCRCSuccess();
				}
				return replyID;
			} catch (Exception Exc) {
				SystemLog.log(SystemLog.FMACK_EXC, Address, 0, Exc.getMessage());
				return -1;
			}
		}
	}

	/**
	 * Requests a module's arming voltage and returns it scaled, or -1 on timeout or exception and
	 * -2 on CRC failure. The scaled value also goes to FwP, which must not be null.
	 */
	public int getFMArmV(int address, FireworkPod FwP) {
		synchronized (mPortLock) {

			int result = -1;
			if (VERBOSE)
				System.out.println("SIO.getFMArmV(" + address + ").");

			int command = (address << 6) | CAN_MEASSUREARM;

			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (command / 256);
			mRXBuffer[2] = (byte) (command % 256);
			mRXBuffer[4] = ETX;
			mRXBuffer[3] = outcrc(mRXBuffer, 1, 2);

			int len = stuff(mRXBuffer, 5, mTXBuffer, true);

			try {
				OutputStream os = getOutputStream();
				InputStream is = getInputStream();
				purge(is, 0);
				SystemLog.log(SystemLog.FMARMV_SND, address);

				int rxLen;
				// All good, read reply
				long stime = SSSTimer.getCurrentNanos();

				os.write(mTXBuffer, 0, len);
				os.flush();
				// Keep trying to read till tmo or some reply arrives!
				while (true) {
					if ((is.available() > 0)
							|| waitfordata(is, stime, MAX_TMO_FMARMV)) {
						rxLen = getreply(is, mRXBuffer, stime,
								MAX_TMO_FMARMV, true);

						if (rxLen == -1) {
							FwP.setIsAvailable(false);
							SystemLog.log(SystemLog.FMARMV_TMO, address);
							// Increment statistic
							if (FwP.getHasBeenSeen() == true)
								FwP.addTMOFailure();
							return -1;
						}
						rxLen = unstuff(mRXBuffer, rxLen, mRXBuffer, true);
						// Recognises the reply by bytes 0xFF and 0xC8 at indexes 1 and 2.
						if (mRXBuffer[1] == (byte) 0xFF
								&& mRXBuffer[2] == (byte) 0xC8) {
							// All good
							break;
						}

					} else {
						FwP.setIsAvailable(false);
						SystemLog.log(SystemLog.FMARMV_TMO, address);
						// Increment statistic
						if (FwP.getHasBeenSeen() == true)
							FwP.addTMOFailure();
						return -1;
					}
				}
				// Marked available before the CRC check, so a CRC failure still leaves the module
				// available.
				FwP.setIsAvailable(true);
				// We got something, it's the reply
				// Check for crc
				if (incrc(mRXBuffer, 1, rxLen - 3) != mRXBuffer[rxLen - 2]) {
					// Return -2 on CRC failure
					if (VERBOSE)
						System.out.println("CRC failure from fm " + address
								+ "! ("
								+ incrc(mRXBuffer, 1, rxLen - 3)
								+ " != "
								+ mRXBuffer[rxLen - 2]
								+ ")");
					FwP.addCRCFailure();
					SystemLog.log(SystemLog.FMARMV_CRC, address);
					if (mListener != null)
						mListener.sioCRCFailure(address);
					waitfortimeout_millis(stime,
							MAX_TMO_FMARMV);
					return -2;
				}
				// It's all good, get the arming voltage
				int h = mRXBuffer[3];
				int l = mRXBuffer[4];
				if (h < 0)
					h = h + 256;
				if (l < 0)
					l = l + 256;

				h = h << 8 | l;
				// Big-endian raw value times 32.24, truncated; for example raw 620 gives 19988.
				result = (int) (((double) h) * 32.24);
				FwP.setArmVoltage(result);
				FwP.addCRCSuccess();
				SystemLog.log(SystemLog.FMARMV_OK, address, result);
			} catch (Exception e) {
				SystemLog.log(SystemLog.FMARMV_EXC, address, 0, e.getMessage());
				return -1;
			}

			return result;
		}
	}

	/**
	 * Requests a module's info strings and returns how many separator-terminated fields were
	 * found, -1 on timeout or exception, and -2 on CRC failure. The first four fields go to
	 * product type, firmware version, protocol version and serial number, in that order. Timeouts
	 * here always count as failures, whether or not the module has been seen.
	 */
	public int getFMInfo(int address, FireworkPod FwP) {
		synchronized (mPortLock) {
			int result = 0;
			if (VERBOSE)
				System.out.println("SIO.getFMInfo(" + address + ").");

			int command = (address << 6) | CAN_GETSLAVEINFO;

			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (command / 256);
			mRXBuffer[2] = (byte) (command % 256);
			mRXBuffer[4] = ETX;
			mRXBuffer[3] = outcrc(mRXBuffer, 1, 2);

			int len = stuff(mRXBuffer, 5, mTXBuffer, true);

			try {
				OutputStream os = getOutputStream();
				InputStream is = getInputStream();
				purge(is, 0);
				SystemLog.log(SystemLog.FMINFO_SND, address);

				int rxLen;
				// All good, read reply
				long stime = SSSTimer.getCurrentNanos();

				os.write(mTXBuffer, 0, len);
				os.flush();
				// Keep trying to read till tmo or some reply arrives!
				while (true) {
					if ((is.available() > 0)
							|| waitfordata(is, stime, MAX_TMO_FMINFO)) {
						rxLen = getreply(is, mRXBuffer, stime, MAX_TMO_FMINFO, true);

						if (rxLen == -1) {
							FwP.setIsAvailable(false);
							SystemLog.log(SystemLog.FMINFO_TMO, address);
							// Increment statistic
							FwP.addTMOFailure();
							return -1;
						}
						rxLen = unstuff(mRXBuffer, rxLen, mRXBuffer, true);
						if (mRXBuffer[1] == (byte) 0xFF
								&& mRXBuffer[2] == (byte) 0xCC) {
							// All good
							break;
						}

					} else {
						FwP.setIsAvailable(false);
						SystemLog.log(SystemLog.FMINFO_TMO, address);
						// Increment statistic
						FwP.addTMOFailure();
						return -1;
					}
				}
				FwP.setIsAvailable(true);
				// We got something, it's the reply
				// Check for crc
				if (incrc(mRXBuffer, 1, rxLen - 3) != mRXBuffer[rxLen - 2]) {
					// Return -2 on CRC failure
					if (VERBOSE)
						System.out.println("CRC failure from fm " + address
								+ "!");
					FwP.addCRCFailure();
					SystemLog.log(SystemLog.FMINFO_CRC, address);
					if (mListener != null)
						mListener.sioCRCFailure(address);
					waitfortimeout_millis(stime, MAX_TMO_FMINFO);
					return -2;
				}
				// It's all good, get the replies
				int from = 3; // RX index to start looking at
				int to = 0; // RX index to stop looking at
				int upto = rxLen - 2; // Don't search beyond outcrc
				int idx = 0;
				String OneReply;
				String AllReplies = null;
				FwP.addCRCSuccess();
				while (true) {
					// Replies are separated by 0x9E
					for (int i = from; i < upto; i++)
						if (mRXBuffer[i] == (byte) '\236') {
							// to keeps its old value when no separator is found, which is what
							// makes the to < from test end the loop.
							to = i;
							break;
						}
					if (to < from) {
						// Last reply reached
						SystemLog.log(SystemLog.FMINFO_OK, address, 0, AllReplies);
						break;
					} else {
						// Every field must end with a 0x9E separator; bytes after the last
						// separator are not read. Two separators in a row give an empty field that
						// is skipped but still advances idx. For example, payload A 0x9E B 0x9E
						// sets product type A and firmware B and returns 2.
						if (to > from) {
							byte[] b = new byte[to - from];
							System.arraycopy(mRXBuffer, from, b, 0, to - from);
							// The String(byte[]) constructor decodes with the platform default
							// charset.
							OneReply = new String(b);
							if (AllReplies != null)
								AllReplies = AllReplies + ", " + OneReply;
							else
								AllReplies = OneReply;
							// Fields beyond the fourth are kept in the log string but not stored
							// in the pod.
							switch (idx) {
								case 0 : {
									FwP.setProductType(OneReply);
									break;
								}
								case 1 : {
									FwP.setFirmwareVersion(OneReply);
									break;
								}
								case 2 : {
									FwP.setSupportedProtocolVersion(OneReply);
									break;
								}
								case 3 : {
									FwP.setSerialNumber(OneReply);
									break;
								}
							}
						}
					}
					idx++;
					from = to + 1;

				}
				// The pod counts as having info once at least one separator was seen, even if
				// every field was empty.
				FwP.setHasReceivedInfo(idx > 0);
				result = idx;
			} catch (Exception e) {
				SystemLog.log(SystemLog.FMINFO_EXC, address, 0, e.getMessage());
				return -1;
			}

			return result;
		}
	}

	/**
	 * Reads the controller's two-byte temperature value and converts it through a logarithmic
	 * formula. It returns -1 on timeout or exception. Unlike getBatteryStatus it has no isOpen
	 * check, so a closed port fails through the exception path. The dead-port handling is the same
	 * as in getBatteryStatus.
	 */
	public int getTemperature() {
		int Temperature = 0;
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.getTemperature().");
			try {
				OutputStream OS = getOutputStream();
				InputStream IS = getInputStream();
				purge(IS);
				SystemLog.log(SystemLog.CHKTEMP_SND);
				long StartTime = SSSTimer.getCurrentNanos();
				OS.write(mCheckTempCommand);
				OS.flush();
				int RXLen;
				while (true) {
					if ((IS.available() > 0) || waitfordata(IS, StartTime, MAX_TMO_TEMP)) {
						RXLen = getreply(IS, mRXBuffer, StartTime, MAX_TMO_TEMP, false);
						if (RXLen == -1) {
							SystemLog.log(SystemLog.CHKTEMP_TMO);
							return -1;
						}
						RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, false);
						if (mRXBuffer[0] == STX && mRXBuffer[1] == PIC_ADMEASSURE)
							break;
					} else {
						SystemLog.log(SystemLog.EVT_SIOISDEAD);
						SystemLog.log(SystemLog.CHKTEMP_TMO);
						try {
							if (VERBOSE)
								System.out.println("Closing and reopening SIO. Failed to get temp.");
							if (DEBUG == false)
								((SerialPort) mSerialPort).close();
							try {
								Thread.sleep(1000);
							} catch (Exception Exc) {
							}
							mSerialPort = openSerialPort();
						} catch (Exception Exc) {
						}
						return -1;
					}
				}
				int Temp1 = mRXBuffer[2];
				int Temp2 = mRXBuffer[3];
				if (Temp1 < 0)
					Temp1 = Temp1 + 256;
				if (Temp2 < 0)
					Temp2 = Temp2 + 256;
				int HexTemp = (Temp1 << 8) | Temp2;

				// 1023 would make the 1023 - HexTemp divisor zero, so it is moved to 1022.
				if (HexTemp == 1023)
					HexTemp = 1022;

				/*
				 * Note that this code quite heavily relies on typecasting of variables! Make sure
				 * ALL variables used result in same type (checks type from left to right) OR make
				 * explicit casting!
				 */
				double temp = 370000.0 / Math.log(220000.0 * HexTemp / (1023.0 - HexTemp) * EPOW3K7DIV29M8);
				// Subtracting 27315 shifts the formula's result before truncating it to an int.
				Temperature = (int) (temp - 27315.0);
				SystemLog.log(SystemLog.CHKTEMP_OK, 1000, Temperature);
			} catch (Exception Exc) {
				SystemLog.log(SystemLog.CHKTEMP_EXC, 0, 0, Exc.getMessage());
				return -1;
			}
			return Temperature;
		}
	}

	/**
	 * Address 1000 is the broadcast address in sendArmFM.
	 */
	public boolean sendArmAllFM() { // address 1000 addresses all field modules
		long StartTime = 0;
		if (VERBOSE) {
			System.out.println("sendArmAllFM():");
			StartTime = SSSTimer.getCurrentNanos();
		}
		// The short circuit makes the second call run only if the first returns false. For address
		// 1000, sendArmFM returns false only when an exception reaches its catch block.
		boolean Armed = sendArmFM(1000) || sendArmFM(1000); // second attempt only if the first one fails
		if (VERBOSE) {
			long SpanInMillis = (SSSTimer.getCurrentNanos() - StartTime) / 1000000;
			System.out.println("Armed all field modules in " + SpanInMillis + " millis.");
		}
		return Armed;
	}

	/**
	 * Addresses below 1000 get a single-module arm that waits up to MAX_TMO_ARMFM for the 0xFF
	 * 0xC6 reply. That reply has no CRC check, and other replies are skipped. Address 1000 or
	 * above writes the prebuilt mArmAllCommand and returns true without reading.
	 */
	public boolean sendArmFM(int Address) {
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.sendArmFM(" + Address + ").");
			try {
				InputStream IS = getInputStream();
				// Purges before either branch, so the broadcast path purges twice: once here and
				// again inside sendRawCmdBuffer.
				purge(IS, 0);
				if (Address < 1000) { //NORMAL ARM PROCEDURE
					int iCommand = (Address << 6 | CAN_ARM);
					mRXBuffer[0] = STX;
					mRXBuffer[1] = (byte) (iCommand / 256);
					mRXBuffer[2] = (byte) (iCommand % 256);
					mRXBuffer[4] = ETX;
					mRXBuffer[3] = outcrc(mRXBuffer, 1, 2);
					int StuffedLength = stuff(mRXBuffer, 5, mTXBuffer, true);
					OutputStream OS = getOutputStream();
					SystemLog.log(SystemLog.FMARM_SND, Address);
					long StartTime = SSSTimer.getCurrentNanos();
					OS.write(mTXBuffer, 0, StuffedLength);
					OS.flush();
					while (true) {
						if ((IS.available() > 0) || waitfordata(IS, StartTime, MAX_TMO_ARMFM)) {
							int rxLen = getreply(IS, mRXBuffer, StartTime, MAX_TMO_ARMFM, true);
							if (rxLen == -1) {
								SystemLog.log(SystemLog.FMARM_TMO, Address);
								return false;
							}
							rxLen = unstuff(mRXBuffer, rxLen, mRXBuffer, true);
							if (mRXBuffer[1] == -1
									&& mRXBuffer[2] == -58) {
								SystemLog.log(SystemLog.FMARM_OK, Address);
								return true;
							}
						} else {
							SystemLog.log(SystemLog.FMARM_TMO, Address);
							return false;
						}
					}
				} else { // Arm all field modules
					SystemLog.log(SystemLog.EVT_ARMALL);
					// The boolean from sendRawCmdBuffer is not used, so this path returns true
					// even if the write failed.
					sendRawCmdBuffer(mArmAllCommand, mArmAllCmdLen);
					return true;
				}
			} catch (Exception Exc) {
				SystemLog.log(SystemLog.FMARM_EXC, Address, 0, Exc.getMessage());
				return false;
			}
		}
	}

	/**
	 * Asks the module at OldAddress to take NewAddress. It returns true on the 0xFF 0xCA reply and
	 * false on timeout or exception. The reply's CRC is not checked.
	 */
	public boolean sendChangeFMAddress(int OldAddress, int NewAddress) {
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.sendChangeFMAddress(" + OldAddress + ", " + NewAddress + ").");
			int iCommand = (OldAddress << 6 | CAN_SETSLAVEADDR);
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (iCommand / 256);
			mRXBuffer[2] = (byte) (iCommand % 256);
			// NewAddress goes out big-endian in two bytes; for example 300 gives 1 and 44, and
			// values above 65535 lose their high bits.
			mRXBuffer[3] = (byte) (NewAddress / 256);
			mRXBuffer[4] = (byte) (NewAddress % 256);
			mRXBuffer[6] = ETX;
			mRXBuffer[5] = outcrc(mRXBuffer, 1, 4);
			int StuffedLen = stuff(mRXBuffer, 7, mTXBuffer, true);
			try {
				OutputStream OS = getOutputStream();
				InputStream IS = getInputStream();
				purge(IS, 0);
				SystemLog.log(SystemLog.FMCHGADDR_SND, OldAddress, NewAddress);
				long StartTime = SSSTimer.getCurrentNanos();
				OS.write(mTXBuffer, 0, StuffedLen);
				OS.flush();
				while (true) {
					if ((IS.available() > 0) || waitfordata(IS, StartTime, MAX_TMO_CHGFMADDR)) {
						int RXLen = getreply(IS, mRXBuffer, StartTime, MAX_TMO_CHGFMADDR, true);
						if (RXLen == -1) {
							SystemLog.log(SystemLog.FMCHGADDR_TMO, OldAddress);
							return false;
						}
						RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, true);
						if (mRXBuffer[1] == -1
								&& mRXBuffer[2] == -54)
							return true;
					} else {
						SystemLog.log(SystemLog.FMCHGADDR_TMO, OldAddress);
						return false;
					}
				}
			} catch (Exception Exc) {
				SystemLog.log(SystemLog.FMCHGADDR_EXC, OldAddress, 0, Exc.getMessage());
				return false;
			}
		}
	}

	/**
	 * Writes Length bytes as they are, with no framing and no reply. It returns false only if
	 * fetching a stream, purging or writing throws. The 0 ms purge drops any pending input and
	 * read-ahead first.
	 */
	public boolean sendRawCmdBuffer(byte[] Buffer, int Length) {
		long StartTime = 0;
		synchronized (mPortLock) {
			if (VERBOSE) {
				System.out.println("Sending raw command buffer (" + Length + " bytes).");
				StartTime = SSSTimer.getCurrentNanos();
			}
			try {
				OutputStream OS = getOutputStream();
				InputStream IS = getInputStream();
				purge(IS, 0);
				OS.write(Buffer, 0, Length);
				OS.flush();
			} catch (Exception Exc) {
				return false;
			}
		} // synchronized
		// Timing is measured after the lock is released, so it includes time spent waiting for the
		// lock.
		if (VERBOSE) {
			long SpanInMillis = (SSSTimer.getCurrentNanos() - StartTime) / 1000000;
			System.out.println("SIO.sendCmdBuffer() returned after " + SpanInMillis + "ms.");
		}
		return true;
	}

	/**
	 * All three broadcast disarms are sent even if the first succeeds. The result is true if any
	 * of them returned true, and the broadcast path returns true unless an exception occurs.
	 */
	public boolean sendDisarmAllFM() {
		boolean Disarmed = false;
		if (sendDisarmFM(1000))
			Disarmed = true;
		if (sendDisarmFM(1000))
			Disarmed = true;
		if (sendDisarmFM(1000))
			Disarmed = true;
		return Disarmed;
	}

	/**
	 * Addresses below 1000 wait for the 0xFF 0xC7 reply, with no CRC check, and return false on
	 * timeout. Addresses 1000 and above take the broadcast path.
	 */
	public boolean sendDisarmFM(int Address) {
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.sendDisarmFM(" + Address + ").");
			int iCommand = (Address << 6 | CAN_DISARM);
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (iCommand / 256);
			mRXBuffer[2] = (byte) (iCommand % 256);
			mRXBuffer[4] = ETX;
			mRXBuffer[3] = outcrc(mRXBuffer, 1, 2);
			int StuffedLen = stuff(mRXBuffer, 5, mTXBuffer, true);
			try {
				OutputStream OS = getOutputStream();
				InputStream IS = getInputStream();
				purge(IS, 0);
				SystemLog.log(SystemLog.FMDISARM_SND, Address);
				long StartTime = SSSTimer.getCurrentNanos();
				OS.write(mTXBuffer, 0, StuffedLen);
				OS.flush();
				// Only single-module disarms require a matching reply; the broadcast reads one
				// frame or times out and ignores the result.
				if (Address < 1000) {
					while (true) {
						if ((IS.available() > 0) || waitfordata(IS, StartTime, MAX_TMO_DISARMFM)) {
							int RXLen = getreply(IS, mRXBuffer, StartTime, MAX_TMO_DISARMFM, true);
							if (RXLen == -1) {
								SystemLog.log(SystemLog.FMDISARM_TMO, Address);
								return false;
							}
							RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, true);
							if (mRXBuffer[1] == -1
									&& mRXBuffer[2] == -57)
								break;
						} else {
							SystemLog.log(SystemLog.FMDISARM_TMO, Address);
							return false;
						}
					}
					SystemLog.log(SystemLog.FMDISARM_OK, Address);
					return true;
				} else { // Disarm all field modules
					// Wait up to 200 ms for a reply
					getreply(IS, mRXBuffer, StartTime, MAX_TMO_DISARMALL, true);
					return true;
				}
			} catch (Exception Exc) {
				SystemLog.log(SystemLog.FMDISARM_EXC, Address, 0, Exc.getMessage());
				return false;
			}
		}
	}

	/**
	 * Sends a fire frame without waiting for any reply; with SendTwice the same stuffed bytes are
	 * written a second time. It returns false only when the first write fails. The second write's
	 * result is not checked.
	 */
	public boolean sendFireNoAck(int Address, int Outlets, int Duration, boolean SendTwice) {
		long StartTime = 0;
		synchronized (mPortLock) {
			if (VERBOSE) {
				System.out.println("SIO.sendFireNoAck(" + Address + ", " + Outlets + ").");
				StartTime = SSSTimer.getCurrentNanos();
			}
			// Command bytes follow the same scheme as the other CAN frames; for address 0 the
			// command value is just the CAN_FIRENOACK code.
			int Command = (Address << 6 | CAN_FIRENOACK);
			// Positive masks are sent as they are. Zero or negative masks keep their low 15 bits
			// with bit 15 set. For example, -32768 becomes 0x8000, and 0 also becomes 0x8000.
			long Mask = (long) Outlets > 0 ? (long) Outlets : ((long) Outlets & 0x7fff) | 0x8000;
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (Command / 256);
			mRXBuffer[2] = (byte) (Command % 256);
			// The mask goes out big-endian; for example 16384 gives bytes 64 and 0. Positive masks
			// above 0xFFFF lose their high bits when cast to byte.
			mRXBuffer[3] = (byte) (Mask / 256);
			mRXBuffer[4] = (byte) (Mask % 256);
			int CommandLength = -1;
			// A negative Duration gives the 7-byte frame. Otherwise, Duration >> 2 goes into
			// byte 5 and the frame grows to 8 bytes, with the CRC just before the ETX.
			if (Duration < 0) {
				// Normal fire command
				mRXBuffer[6] = ETX;
				CommandLength = 7;
			} else {
				// Fire with extra 6 bits!
				Duration = Duration >> 2;
				mRXBuffer[5] = (byte) Duration;
				mRXBuffer[7] = ETX;
				CommandLength = 8;
			}
			// For the 7-byte frame the CRC lands at index 5 and covers bytes 1 to 4; for the
			// 8-byte frame it lands at index 6 and also covers the duration byte.
			mRXBuffer[CommandLength - 2] = outcrc(mRXBuffer, 1, CommandLength - 3);
			CommandLength = stuff(mRXBuffer, CommandLength, mTXBuffer, true);
			try {
				// Duration is logged after the shift, so the log shows the sent value, not the
				// caller's.
				SystemLog.log(SystemLog.EVT_FIRENOACK, Address, Outlets, Duration);
				if (!sendRawCmdBuffer(mTXBuffer, CommandLength))
					return false;
				if (SendTwice == true) {
					SystemLog.log(SystemLog.EVT_FIRENOACK, Address, Outlets, Duration);
					sendRawCmdBuffer(mTXBuffer, CommandLength);
				}
			} catch (Exception Exc) {
				return false;
			}
		} // synchronized
		if (VERBOSE) {
			long SpanInMillis = (SSSTimer.getCurrentNanos() - StartTime) / 1000000;
			System.out.println("SIO.sendFireNoAck() returned after " + SpanInMillis + "ms.");
		}
		return true;
	}

	/**
	 * Sends a fire frame built as in sendFireNoAck and waits up to MAX_TMO_FWACK for the 0xFF 0xC4
	 * reply. It returns true only if that reply's CRC matches. With SendTwice, a timeout triggers
	 * one resend with a fresh timer, counted as a refire; if the resend also times out, a misfire
	 * is counted. A CRC failure returns false without a resend.
	 */
	public boolean sendFireWithAck(int Address, int Outlets, int Duration, boolean SendTwice) {
		synchronized (mPortLock) {
			if (VERBOSE)
				System.out.println("SIO.sendFireWithAck(" + Address + ", " + Outlets + ").");
			int Command = (Address << 6 | CAN_FIREANDACK);
			long Mask = (long) Outlets > 0 ? (long) Outlets : ((long) Outlets & 0x7fff) | 0x8000;
			mRXBuffer[0] = STX;
			mRXBuffer[1] = (byte) (Command / 256);
			mRXBuffer[2] = (byte) (Command % 256);
			mRXBuffer[3] = (byte) (Mask / 256);
			mRXBuffer[4] = (byte) (Mask % 256);
			int CommandLength = -1;
			if (Duration < 0) {
				// Normal fire command
				CommandLength = 7;
				mRXBuffer[6] = ETX;
			} else {
				// Fire with extra 6 bits!
				CommandLength = 8;
				Duration = Duration >> 2;
				mRXBuffer[5] = (byte) Duration;
				mRXBuffer[7] = ETX;
			}
			mRXBuffer[CommandLength - 2] = outcrc(mRXBuffer, 1, CommandLength - 3);
			CommandLength = stuff(mRXBuffer, CommandLength, mTXBuffer, true);
			// Set only by a resend, so a misfire is counted only when the second attempt also
			// fails.
			boolean DidHaveToRefire = false;
			try {
				OutputStream OS = getOutputStream();
				InputStream IS = getInputStream();
				purge(IS, 0);
				SystemLog.log(SystemLog.FMFIREWACK_SND, Address, Outlets, Duration);
				long StartTime = SSSTimer.getCurrentNanos();
				OS.write(mTXBuffer, 0, CommandLength);
				OS.flush();
				while (true) {
					if ((IS.available() > 0) || waitfordata(IS, StartTime, MAX_TMO_FWACK)) {
						int RXLen = getreply(IS, mRXBuffer, StartTime, MAX_TMO_FWACK, true);
						if (RXLen == -1) {
							SystemLog.log(SystemLog.FMFIREWACK_TMO, Address);
							if (SendTwice == true) {
								// Refire!
								SystemLog.log(SystemLog.FMFIREWACK_SND, Address, Outlets, Duration);
								StartTime = SSSTimer.getCurrentNanos();
								// Clearing SendTwice limits the method to one resend.
								SendTwice = false;
								OS.write(mTXBuffer, 0, CommandLength);
								OS.flush();
								FireworkPod.countRefire(Address);
								DidHaveToRefire = true;
								continue;
							}
							if (DidHaveToRefire == true)
								// The refire got no reply either
								FireworkPod.countMissfire(Address);
							return false;
						}
						RXLen = unstuff(mRXBuffer, RXLen, mRXBuffer, true);
						if (mRXBuffer[1] == -1
								&& mRXBuffer[2] == -60) {
							// Check for crc
							if (incrc(mRXBuffer, 1, RXLen - 3) != mRXBuffer[RXLen - 2]) {
								if (VERBOSE)
									System.out.println("CRC failure from fm " + Address + "!");
								SystemLog.log(SystemLog.FMFIREWACK_CRC, Address);
								if (mListener != null)
									mListener.sioCRCFailure(Address);
								waitfortimeout_millis(StartTime, MAX_TMO_FWACK);
								return false;
							}
							SystemLog.log(SystemLog.FMFIREWACK_OK, Address);
							return true;
						}
					} else {
						SystemLog.log(SystemLog.FMFIREWACK_TMO, Address);
						// No reply, refire if allowed
						if (SendTwice == true) {
							// Refire!
							SystemLog.log(SystemLog.FMFIREWACK_SND, Address, Outlets, Duration);
							StartTime = SSSTimer.getCurrentNanos();
							SendTwice = false;
							OS.write(mTXBuffer, 0, CommandLength);
							OS.flush();
							FireworkPod.countRefire(Address);
							DidHaveToRefire = true;
							continue;
						}
						if (DidHaveToRefire == true)
							// The refire got no reply either
							FireworkPod.countMissfire(Address);
						return false;
					}
				}
			} catch (Exception Exc) {
				SystemLog.log(SystemLog.FMFIREWACK_EXC, Address, 0, Exc.getMessage());
				return false;
			}
		}
	}

	/**
	 * Puts the controller into loader mode and streams the lines to it. It first sends ESC ETX
	 * twice and waits up to 10 s for an escaped text reply. Then every character of every line is
	 * sent escaped, followed by escaped CR and LF, and a final escaped text reply is awaited.
	 * Progress is reported as stage 1, 2 and 3 of 3. It returns false on a missing reply or an
	 * IOException; Listener must not be null.
	 */
	public boolean sendFirmwareUpdate(String[] Lines, ProgressListener Listener) {
		int CharBytes = 2;
		synchronized (mPortLock) {
			try {
				OutputStream OS = getOutputStream();
				InputStream IS = getInputStream();
				/*
				 * Send two escaped ETX bytes and wait for the loader's reply.
				 */
				mTXBuffer[0] = ESC;
				mTXBuffer[1] = ETX;
				mTXBuffer[2] = ESC;
				mTXBuffer[3] = ETX;
				// Purge waits 10 ms for stray input before the escape sequence goes out.
				purge(IS);
				OS.write(mTXBuffer, 0, 4);
				OS.flush();
				long StartTime = SSSTimer.getCurrentNanos();
				Listener.progress(this, 1, 3, -1);
				// The expected reply alternates text bytes with ESC, and the pattern matcher below
				// must find it within 10 s of StartTime.
				if (waitfordata(IS, new byte[] {(byte) 'd', ESC, (byte) 'o', ESC,
						(byte) 'w', ESC, (byte) 'n', ESC, (byte) 'l', ESC,
						(byte) '.', ESC, (byte) '.', ESC, (byte) '.'}, StartTime,
						10000) == false)
					return false;
				try {
					// Pauses 2 s after the loader reply before any line is sent.
					Thread.sleep(2000);
				} catch (Exception Exc) {
				}
				// Calculate length of characters
				long TotalCharLength = 0;
				// Total character count is the denominator for progress. If every line is empty it
				// is 0, and the fraction becomes NaN.
				for (int i = 0; i < Lines.length; i++)
					TotalCharLength += Lines[i].length();
				double CharLength = 0;
				Listener.progress(this, 2, 3, 0.0);
				// Send all lines, each character escaped
				int Count;
				for (int r = 0; r < Lines.length; r++) {
					String OneLine = Lines[r];
					int Length = OneLine.length();
					CharLength += Length;
					for (int i = 0; i < Length; i++) {
						// Every character is sent as ESC plus its low 8 bits, so mTXBuffer must
						// hold 2 × length + 4 bytes per line.
						mTXBuffer[i * CharBytes] = ESC;
						mTXBuffer[i * CharBytes + 1] = (byte) OneLine.charAt(i);
					}
					mTXBuffer[Length * CharBytes] = ESC;
					mTXBuffer[Length * CharBytes + 1] = '\r';
					mTXBuffer[Length * CharBytes + 2] = ESC;
					mTXBuffer[Length * CharBytes + 3] = '\n';
					// For the line AB this is 8 bytes: ESC A ESC B ESC CR ESC LF.
					Count = Length * CharBytes + 4;
					// A whole line, write it out
					OS.write(mTXBuffer, 0, Count);
					OS.flush();
					// Some delay
					try {
						// The 50 ms pause and the purge that follows throw away whatever the
						// loader echoes after each line.
						Thread.sleep(50);
					} catch (Exception Exc) {
					}
					// Purge data
					purge(IS);
					// Position, send progress event
					Listener.progress(this, 2, 3, (CharLength / (double) TotalCharLength));
				}
				// Done sending, wait for "starting" reply!
				StartTime = SSSTimer.getCurrentNanos();
				Listener.progress(this, 3, 3, -1);
				if (waitfordata(IS, new byte[] {(byte) 's', ESC,
						(byte) 't', ESC, (byte) 'a', ESC, (byte) 'r', ESC,
						(byte) 't', ESC, (byte) 'i', ESC, (byte) 'n', ESC,
						(byte) 'g', ESC, (byte) '!'}, StartTime,
						10000) == false)
					return false; // Firmware update FAILED!!! 
				purge(IS);
				// The final progress call passes 100, not the 0 to 1 fraction used during sending.
				Listener.progress(this, 3, 3, 100);
				return true;
			} catch (IOException IOExc) {
			}
		}
		return false;
	}

	/**
	 * Returns the next input byte, from the read-ahead buffer if any remain, otherwise by reading
	 * as much as fits into mInBuffer in one call. For example, if a read returns 5 bytes, this
	 * call returns the first and the next four calls are served from memory. When the stream read
	 * gives 0 or -1 that count is returned cast to a byte, so it looks like a data byte to
	 * callers.
	 */
	private byte getnextbyte(InputStream IS) throws IOException {
		byte b;
		if (mInBufferAvailable > 0) { /* Using readahead, that's super-fast ... */
			b = mInBuffer[mInBufferReadPos++];
			// Reaching the write position means the buffer is drained, so all three positions go
			// back to 0 and the next read fills from the start.
			if (mInBufferReadPos == mInBufferWritePos)
				mInBufferWritePos = mInBufferReadPos = mInBufferAvailable = 0;
			else
				mInBufferAvailable--;
			return b;
		} else { /* Not using readahead, read from the stream */
			// Reads at the current write position. This relies on purge having set the read
			// position to 0 before the first call.
			int AvailCount = IS.read(mInBuffer, mInBufferWritePos, mInBuffer.length
					- mInBufferWritePos);
			if (AvailCount > 0) {
				mInBufferWritePos += AvailCount;
				b = mInBuffer[mInBufferReadPos++];
				if (mInBufferReadPos == mInBufferWritePos)
					mInBufferWritePos = mInBufferReadPos = 0;
				else
					mInBufferAvailable = AvailCount - 1; // Keep the rest for read ahead
				/* "Read ahead"-mode */
				return b;
			} else {
				if (VERBOSE)
					System.out.println("Failed to get next byte. Returning " + AvailCount + "!");
				return (byte) AvailCount;
			}
		}
	}

	private int purge(InputStream IS) throws IOException {
		return purge(IS, 10);
	}

	/**
	 * Drops the read-ahead buffer and then discards stream input until nothing arrives within
	 * AwaitMillis of the start. It returns the number of bytes dropped. With 0 it only drains what
	 * is already there; the one-argument form waits 10 ms.
	 */
	private int purge(InputStream IS, int AwaitMillis) throws IOException {
		int Collected = mInBufferAvailable;
		long StartTime = SSSTimer.getCurrentNanos();
		// Reset buffer
		mInBufferWritePos = mInBufferReadPos = mInBufferAvailable = 0;
		// The wait is measured from the start of the purge, not from the last byte, so a steady
		// stream of input is read for at most AwaitMillis.
		while (waitfordata(IS, StartTime, AwaitMillis)) {
			// Reads no more than available() reports and no more than mDevNullBuffer holds, so the
			// read does not block.
			int AvailCount = IS.read(mDevNullBuffer, 0, Math.min(IS.available(), mDevNullBuffer.length));
			if (AvailCount > 0)
				Collected += AvailCount;
		}
		return Collected;
	}

	/**
	 * Reads one frame into Buffer and returns its length including ETX, or -1 on timeout or
	 * exception. Leading bytes are skipped until STX at index 0, or ESC then STX at indexes 0 and
	 * 1 when RequireEscape is set. Bytes are then stored until ETX. Every wait uses the same
	 * StartTime, so the whole frame must arrive within Timeout of the send. For example, ESC STX x
	 * y z ETX returns 6.
	 */
	private int getreply(InputStream IS, byte[] Buffer, long StartTime, long Timeout,
			boolean RequireEscape) {
		int StxPos = 0;
		// The last slot is kept free; a frame that fills the buffer before ETX is abandoned and
		// the search restarts.
		int ListenLen = Buffer.length - 1;
		if (RequireEscape)
			StxPos = 1;
		boolean SkippedStx = false;
		Buffer[0] = 0;
		Buffer[StxPos] = 0;
		int ReadCount;
		try {
			findstx:
			while (true) {
				// With RequireEscape, index 0 must hold ESC before the STX search. Skipped bytes
				// are logged as noesc only once per call.
				if (RequireEscape && Buffer[0] != ESC) {
					if (IS.available() == 0 && waitfordata(IS, StartTime, Timeout) == false)
						return -1;
					Buffer[0] = getnextbyte(IS);
					if (Buffer[0] != ESC) {
						if (SkippedStx == false) {
							SkippedStx = true;
							SystemLog.log(SystemLog.EVT_SIOINDATAERR, 0, 0, "noesc");
						}
						continue;
					}
				}
				if (Buffer[StxPos] != STX) {
					if (IS.available() == 0
							&& waitfordata(IS, StartTime, Timeout) == false)
						return -1;
					Buffer[StxPos] = getnextbyte(IS);
					if (Buffer[StxPos] != STX) {
						if (SkippedStx == false) {
							SkippedStx = true;
							SystemLog.log(SystemLog.EVT_SIOINDATAERR, 0, 0, "nostx");
						}
						// If the byte that failed as STX is itself ESC, it stays in Buffer[StxPos]
						// and index 0 keeps its ESC. The next STX is then accepted, so ESC ESC STX
						// still frames correctly.
						if (RequireEscape && Buffer[StxPos] != ESC)
							Buffer[0] = 0;
						continue;
					}
				}
				// ReadCount starts at the STX index and is incremented before each store, so the
				// first payload byte lands right after STX.
				for (ReadCount = StxPos; ReadCount < ListenLen;) {
					if (IS.available() == 0
							&& waitfordata(IS, StartTime, Timeout) == false)
						return -1;
					ReadCount++;
					Buffer[ReadCount] = getnextbyte(IS);
					// ETX ends the frame at once. A second STX inside it is logged as ++stx and
					// stored like any other byte.
					if (Buffer[ReadCount] == ETX)
						break findstx;
					else if (Buffer[ReadCount] == STX) {
						SystemLog.log(SystemLog.EVT_SIOINDATAERR, 0, 0, "++stx");
						if (RequireEscape && Buffer[ReadCount - 1] == ESC)
							continue;
					}
				}
				// Reached only when ListenLen bytes arrived without ETX; the frame is logged as
				// bof and the ESC/STX search starts over within the same time budget.
				SystemLog.log(SystemLog.EVT_SIOINDATAERR, 0, 0, "bof");
				Buffer[0] = 0;
				Buffer[StxPos] = 0;
			}
		} catch (Exception Exc) {
			SystemLog.log(SystemLog.EVT_EXCEPTION, 0, 0, Exc.getClass().getName() + " : " + Exc.getMessage());
			// Waits out the remaining timeout after an exception, so callers see the same timing
			// as a plain timeout.
			waitfortimeout_millis(StartTime, Timeout);
			return -1;
		}
		return ReadCount + 1;
	}

	private boolean waitfordata(InputStream IS, long StartTime, long TimeOutMillis) {
		return waitfordata(IS, StartTime, TimeOutMillis, 0);
	}

	/**
	 * Returns true as soon as read-ahead or stream data exists; otherwise it polls with
	 * Thread.yield until the time since StartTime passes the limit. The limit is TimeOutMillis
	 * converted to nanoseconds plus TimeOutNanos. A total of 0 means a single check, and a
	 * negative elapsed time also counts as timed out.
	 */
	private boolean waitfordata(InputStream IS, long StartTime, long TimeOutMillis, long TimeOutNanos) {
		long SpanInNanos = 0;
		if (mInBufferAvailable > 0)
			return true; // Read-ahead data is already buffered
		try {
			// Converts milliseconds to nanoseconds; for example 1000 ms becomes 1,000,000,000 ns.
			TimeOutMillis *= 1000000;
			TimeOutNanos += TimeOutMillis;
			// Check if data already is available!
			if (IS.available() == 0) {
				while (true) {
					if (IS.available() > 0)
						return true;
					else if (TimeOutNanos == 0)
						return false;
					try {
						Thread.yield();
					} catch (Exception Exc) {
					}
					SpanInNanos = SSSTimer.getCurrentNanos() - StartTime;
					if (SpanInNanos > TimeOutNanos || SpanInNanos < 0)
						return false; // TimeOut reached!
				}
			} else
				return true;
		} catch (Exception Exc) {
			SystemLog.log(SystemLog.EVT_EXCEPTION, 0, 0, Exc.getClass().getName() + " : " + Exc.getMessage());
			// Waits out the rest of the timeout before returning false, keeping the timing the
			// same as a normal timeout.
			waitfortimeout_nanos(StartTime, TimeOutNanos);
			return false;
		}
	}

	/**
	 * Reads bytes until ExpectedResponse appears contiguously or the timeout since StartTime runs
	 * out. It returns true on a full match and false on timeout or IOException. The matched bytes
	 * are consumed from the stream.
	 */
	private boolean waitfordata(InputStream IS, byte[] ExpectedResponse, long StartTime, long TimeOutMillis) {
		int Count = 0;
		int ExpectedResponseSize = ExpectedResponse.length;
		int ExpectedResponseMaxIndex = ExpectedResponseSize - 1;
		byte[] Tmp = new byte[ExpectedResponseSize];
		try {
			// Check if data already is available!
			while (IS.available() != 0 || waitfordata(IS, StartTime, TimeOutMillis) == true) {
				Tmp[Count] = getnextbyte(IS);
				if (Tmp[Count] == ExpectedResponse[Count]) {
					Count++;
					if (Count > ExpectedResponseMaxIndex) {
						return true;
					}
				} else if (Count > 0) {
					// After a mismatch, the code looks for the first later position in the partial
					// match, the mismatched byte included, from which the rest still matches the
					// start of the expected sequence, and moves that tail to the front. If there
					// is none, matching starts over.
					for (int i = 1; i <= Count; i++) {
						// Example: expecting A B A C and receiving A B A B, the mismatch comes at
						// Count 3. At i = 2, Tmp[2] equals A and the following B matches the
						// expected B, so that B moves to index 1 and Count becomes 2. Matching
						// then resumes at expected index 2.
						if (Tmp[0] == Tmp[i]) {
							int k = i + 1;
							while (k <= Count && ExpectedResponse[k - i] == Tmp[k])
								k++;
							if (k <= Count)
								continue;
							for (k = i + 1; k <= Count; k++)
								Tmp[k - i] = Tmp[k];
							Count -= i - 1;
							break;
						} else if (i == Count) {
							// No later position could restart the match, so everything read so
							// far, including the mismatched byte, is discarded.
							Count = 0;
						}
					}
				}
			}
			return false;
		} catch (IOException IOExc) {
			if (VERBOSE)
				System.err.println("Wait for data got an exception!");
			return false;
		}
	}

	/**
	 * Blocks by yielding until TimeOut milliseconds have passed since StartTime.
	 */
	private void waitfortimeout_millis(long StartTime, long TimeOut) {
		waitfortimeout_nanos(StartTime, TimeOut * 1000000);
	}

	private void waitfortimeout_nanos(long StartTime, long TimeOutNanos) {
		long SpanInNanos = SSSTimer.getCurrentNanos() - StartTime;
		// Also stops when elapsed time is 0 or negative, so a clock that has not advanced or runs
		// backwards does not spin.
		while (SpanInNanos < TimeOutNanos && SpanInNanos > 0) {
			try {
				Thread.yield();
			} catch (Exception Exc) {
			}
			SpanInNanos = SSSTimer.getCurrentNanos() - StartTime;
		}
	}

	/**
	 * Wraps the real output stream and prints every written byte in hex before passing it on; all
	 * other calls are delegated.
	 */
	private class LogOutputStream extends OutputStream {

		OutputStream mMyOutputStream;
		LogOutputStream(OutputStream OS) {
			super();
			mMyOutputStream = OS;
		}
		public void close() throws IOException {
			mMyOutputStream.close();
		}
		public void flush() throws IOException {
			mMyOutputStream.flush();
		}

		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}
		/**
		 * Prints each byte as an unsigned value, for example byte -6 as fa, then writes the whole
		 * range in one call to the wrapped stream.
		 */
		public void write(byte[] buffer, int offset, int count) throws IOException {
			System.out.print(" " + "w[");
			for (int i = offset, k = 0; k < count; i++, k++) {
				int Val = buffer[i];
				if (Val < 0)
					Val += 256;
				System.out.print(Integer.toHexString(Val) + " ");
			}
			System.out.println("]");
			mMyOutputStream.write(buffer, offset, count);
		}
		/**
		 * Single-byte writes print without a newline, so they run into the next line of output.
		 */
		public void write(int onebyte) throws IOException {
			System.out.print(" " + "w" + Integer.toHexString(onebyte));
			mMyOutputStream.write(onebyte);
		}

	}

	/**
	 * Wraps the real input stream and prints the bytes of each successful bulk read in hex; other
	 * methods delegate to the wrapped stream.
	 */
	private class LogInputStream extends InputStream {

		InputStream mMyInputStream;
		LogInputStream(InputStream IS) {
			super();
			mMyInputStream = IS;
		}
		public int available() throws IOException {
			return mMyInputStream.available();
		}
		public void close() throws IOException {
			mMyInputStream.close();
		}
		public void mark(int readlimit) {
			mMyInputStream.mark(readlimit);
		}
		public boolean markSupported() {
			return mMyInputStream.markSupported();
		}

		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}
		/**
		 * Prints only when at least one byte was read, so empty reads and end of stream leave no
		 * trace.
		 */
		public int read(byte[] buffer, int offset, int count) throws IOException {
			int ReadCount = mMyInputStream.read(buffer, offset, count);
			if (ReadCount > 0) {
				System.out.print(" " + "r[");
				for (int i = offset, k = 0; k < ReadCount; i++, k++) {
					int Val = buffer[i];
					if (Val < 0)
						Val += 256;
					System.out.print(Integer.toHexString(Val) + " ");
				}
				System.out.println("]");
			}
			return ReadCount;
		}
		/**
		 * Prints even the -1 end marker, which Integer.toHexString shows as ffffffff.
		 */
		public int read() throws IOException {
			int Val = mMyInputStream.read();
			System.out.print(" " + "r" + Integer.toHexString(Val));
			return Val;
		}
		public void reset() throws IOException {
			mMyInputStream.reset();
		}
		public long skip(long count) throws IOException {
			return mMyInputStream.skip(count);
		}

	}

}
