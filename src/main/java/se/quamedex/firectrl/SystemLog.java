/*
 * Keeps a preallocated ring of 20480 log entries, plus a 1024-entry side ring that preserves
 * EVT_LPT entries as the main ring overwrites them, and can snapshot or dump both as text. Each
 * log call takes the next slot through getNextEntry, which stamps it and marks it used, and then
 * fills in the code and info fields, so logging allocates no entries. copy takes a snapshot under
 * the sLogList lock: side-ring entries first, then the main ring from oldest to newest. dump
 * writes that snapshot to a gzip file as semicolon-separated lines built by Entry.toString,
 * preceded by signal statistics read from FireworkPod.
 */
package se.quamedex.firectrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import se.quamedex.firectrl.firework.FireworkPod;
import se.quamedex.firectrl.ui.HeaderPanel;

public class SystemLog {
	/**
	 * The low 16 bits of a code classify it: bit 0 marks an event, bit 1 a state, bits 2 and 3 an
	 * operation's start or end, and bits 4 to 6 the kind of failure. The high 16 bits name the
	 * specific event, state or operation.
	 */
	public static final int EVENT        = 0x00000001;
	public static final int STATE        = 0x00000002;
	public static final int OPSTART      = 0x00000004;
	public static final int OPDONE       = 0x00000008;
	/**
	 * For example FMACK_TMO is 0x00080000 | 0x18 = 0x00080018, so it tests true for both done and
	 * timeout.
	 */
	public static final int OPTIMEOUT    = 0x00000018;  // Include done mask
	public static final int OPCRCFAIL    = 0x00000028;  // Include done mask
	public static final int OPEXCEPTION  = 0x00000048;  // Include done mask
	/**
	 * These bits are clear in a plain done code such as FMACK_OK (0x00080008), which is how
	 * toString tells success from the three failures.
	 */
	public static final int OPERRMASK   = 0x00000070;   // Includes time, crc and exception

	/**
	 * Events, states and the operation groups below reuse the same high bits: EVT_CUE, STATE_ARM
	 * and CHKBATTERY all hold 0x00010000 in the high half, so only the low bits tell them apart.
	 */
	public static final int EVT_CUE          = 0x00010000 | EVENT;
	public static final int EVT_SIOISDEAD    = 0x00020000 | EVENT;
	public static final int EVT_SIOINDATAERR = 0x00040000 | EVENT;
	public static final int EVT_SIOCLOSED    = 0x00080000 | EVENT;
	public static final int EVT_SENDRAWDATA  = 0x00100000 | EVENT;
	public static final int EVT_LPT          = 0x00200000 | EVENT;
	public static final int EVT_FIRENOACK    = 0x00400000 | EVENT;
	public static final int EVT_ARMALL       = 0x00800000 | EVENT;
	public static final int EVT_SELECTFWK    = 0x01000000 | EVENT;
	public static final int EVT_EXCEPTION    = 0x02000000 | EVENT;
	public static final int EVT_SCREENCHANGE = 0x04000000 | EVENT;
	public static final int EVT_SMPTEJUMP    = 0x08000000 | EVENT;
	public static final int EVT_CANBAUDCHANGE= 0x10000000 | EVENT;

	public static final int STATE_ARM        = 0x00010000 | STATE;
	public static final int STATE_FIRE       = 0x00020000 | STATE;
	public static final int STATE_STOP       = 0x00040000 | STATE;
	public static final int STATE_RETURN     = 0x00080000 | STATE;
	public static final int STATE_JOYSTICK   = 0x00100000 | STATE;
	public static final int STATE_JOYARM     = 0x00200000 | STATE;
	public static final int STATE_JOYFIRE    = 0x00400000 | STATE;
	public static final int STATE_FULLYARMED = 0x00800000 | STATE;
	public static final int STATE_SMPTE      = 0x01000000 | STATE;
	public static final int STATE_SMPTEINSYNC= 0x02000000 | STATE;

	/**
	 * Operation groups carry neither the EVENT nor the STATE bit; each is combined with OPSTART,
	 * OPDONE or an error code to form the suffixed constants below.
	 */
	public static final int CHKBATTERY   = 0x00010000;
	public static final int CHKTEMP      = 0x00020000;
	public static final int COPYLOG      = 0x00040000;
	public static final int FMACK        = 0x00080000;
	public static final int FMARM        = 0x00100000;
	public static final int FMARMV       = 0x00200000;
	public static final int FMCHGADDR    = 0x00400000;
	public static final int FMDIAG       = 0x00800000;
	public static final int FMDISARM     = 0x01000000;
	public static final int FMFIREWACK   = 0x02000000;
	public static final int FMINFO       = 0x04000000;
	public static final int FMTEST       = 0x08000000;

	public static final int CHKBATTERY_SND   = CHKBATTERY | OPSTART;
	public static final int CHKBATTERY_TMO   = CHKBATTERY | OPTIMEOUT;
	public static final int CHKBATTERY_EXC   = CHKBATTERY | OPEXCEPTION;
	public static final int CHKBATTERY_OK    = CHKBATTERY | OPDONE;

	public static final int CHKTEMP_SND      = CHKTEMP | OPSTART;
	public static final int CHKTEMP_TMO      = CHKTEMP | OPTIMEOUT;
	public static final int CHKTEMP_EXC      = CHKTEMP | OPEXCEPTION;
	public static final int CHKTEMP_OK       = CHKTEMP | OPDONE;

	/**
	 * copy writes these around each snapshot, and the done record carries the snapshot size in
	 * info1.
	 */
	public static final int COPYLOG_START    = COPYLOG | OPSTART;
	public static final int COPYLOG_DONE     = COPYLOG | OPDONE;

	public static final int FMACK_SND        = FMACK | OPSTART;
	public static final int FMACK_TMO        = FMACK | OPTIMEOUT;
	public static final int FMACK_CRC        = FMACK | OPCRCFAIL;
	public static final int FMACK_EXC        = FMACK | OPEXCEPTION;
	public static final int FMACK_OK         = FMACK | OPDONE;

	public static final int FMARM_SND        = FMARM | OPSTART;
	public static final int FMARM_TMO        = FMARM | OPTIMEOUT;
	public static final int FMARM_CRC        = FMARM | OPCRCFAIL;
	public static final int FMARM_EXC        = FMARM | OPEXCEPTION;
	public static final int FMARM_OK         = FMARM | OPDONE;

	public static final int FMARMV_SND       = FMARMV | OPSTART;
	public static final int FMARMV_TMO       = FMARMV | OPTIMEOUT;
	public static final int FMARMV_CRC       = FMARMV | OPCRCFAIL;
	public static final int FMARMV_EXC       = FMARMV | OPEXCEPTION;
	public static final int FMARMV_OK        = FMARMV | OPDONE;

	public static final int FMCHGADDR_SND    = FMCHGADDR | OPSTART;
	public static final int FMCHGADDR_TMO    = FMCHGADDR | OPTIMEOUT;
	public static final int FMCHGADDR_CRC    = FMCHGADDR | OPCRCFAIL;
	public static final int FMCHGADDR_EXC    = FMCHGADDR | OPEXCEPTION;
	public static final int FMCHGADDR_OK     = FMCHGADDR | OPDONE;

	public static final int FMDIAG_SND       = FMDIAG | OPSTART;
	public static final int FMDIAG_TMO       = FMDIAG | OPTIMEOUT;
	public static final int FMDIAG_CRC       = FMDIAG | OPCRCFAIL;
	public static final int FMDIAG_EXC       = FMDIAG | OPEXCEPTION;
	public static final int FMDIAG_OK        = FMDIAG | OPDONE;

	public static final int FMDISARM_SND     = FMDISARM | OPSTART;
	public static final int FMDISARM_TMO     = FMDISARM | OPTIMEOUT;
	public static final int FMDISARM_CRC     = FMDISARM | OPCRCFAIL;
	public static final int FMDISARM_EXC     = FMDISARM | OPEXCEPTION;
	public static final int FMDISARM_OK      = FMDISARM | OPDONE;

	public static final int FMFIREWACK_SND   = FMFIREWACK | OPSTART;
	public static final int FMFIREWACK_TMO   = FMFIREWACK | OPTIMEOUT;
	public static final int FMFIREWACK_CRC   = FMFIREWACK | OPCRCFAIL;
	public static final int FMFIREWACK_EXC   = FMFIREWACK | OPEXCEPTION;
	public static final int FMFIREWACK_OK    = FMFIREWACK | OPDONE;

	public static final int FMINFO_SND       = FMINFO | OPSTART;
	public static final int FMINFO_TMO       = FMINFO | OPTIMEOUT;
	public static final int FMINFO_CRC       = FMINFO | OPCRCFAIL;
	public static final int FMINFO_EXC       = FMINFO | OPEXCEPTION;
	public static final int FMINFO_OK        = FMINFO | OPDONE;

	public static final int FMTEST_SND       = FMTEST | OPSTART;
	public static final int FMTEST_TMO       = FMTEST | OPTIMEOUT;
	public static final int FMTEST_CRC       = FMTEST | OPCRCFAIL;
	public static final int FMTEST_EXC       = FMTEST | OPEXCEPTION;
	public static final int FMTEST_OK        = FMTEST | OPDONE;

	/**
	 * Entry is an inner class, so every instance needs an enclosing SystemLog, which is why
	 * entries are built through sInstance.
	 */
	public class Entry {
		public int what;
		public int info1;
		public int info2;
		public int info3;
		public String msg;
		/**
		 * This is false only for slots not yet written; copy reads it on the next slot to tell
		 * whether a ring has wrapped.
		 */
		public boolean used;
		/**
		 * Holds the SSSTimer.getCurrentNanos value taken at construction or at reuse in
		 * getNextEntry; toString prints it divided by 1000.
		 */
		public long when;

		/**
		 * Goes through the full constructor, which marks the entry used, and then clears used so
		 * the entry counts as an empty slot.
		 */
		protected Entry() {
			this(0, 0, 0, 0, null);
			used = false;
		}

		/**
		 * With null, the fields keep their Java defaults (zero, null msg, when 0) and the entry is
		 * unused; the static initializer fills both rings this way.
		 */
		protected Entry(Entry e) {
			if (e != null)
				copyFrom(e);
			else
				used = false;
		}

		protected Entry(int what, int info1, int info2, int info3, String msg) {
			this.what = what;
			this.info1 = info1;
			this.info2 = info2;
			this.info3 = info3;
			this.msg = msg;
			used = true;
			when = SSSTimer.getCurrentNanos();
		}

		/**
		 * Copies every field, including used and when, so an LPT entry moved into the side ring
		 * keeps its original time.
		 */
		public void copyFrom(Entry e) {
			this.what = e.what;
			this.info1 = e.info1;
			this.info2 = e.info2;
			this.info3 = e.info3;
			this.msg = e.msg;
			this.used = e.used;
			this.when = e.when;
		}

		@Override
		public String toString() {
			// Builds one line of the form time;name;phase;info1;info2;info3;msg ending in CRLF,
			// and names that match no case fall back to the decimal value of the high or low half.
			// Several branches write msg, info2 or info3 into this entry itself, so formatting
			// changes the entry; dump only formats copies.
			StringBuffer buff = new StringBuffer();

			String sWhat, sWhere;
			boolean appendMsg = false;
			boolean noAppendInfo = false;
			int opMask = what & 0xFFFF0000;
			int typeMask = what & 0x0000FFFF;
			sWhat = Integer.toString(opMask);
			sWhere = Integer.toString(typeMask);
			// The EVENT bit is tested before STATE and the operation bits, and because the high
			// halves overlap, this order decides how a code is read.
			if ((what & EVENT) != 0) {
				switch (what) {
					case EVT_CUE:
						sWhat = "evt_cue";
						break;
					case EVT_SIOISDEAD:
						sWhat = "evt_deadsio";
						break;
					case EVT_SIOINDATAERR:
						sWhat = "evt_badindata";
						appendMsg = true;
						break;
					case EVT_SIOCLOSED:
						sWhat = "evt_sioclosed";
						break;
					case EVT_SENDRAWDATA:
						sWhat = "evt_sendraw";
						break;
					case EVT_LPT:
						sWhat = "evt_lptchg";
						appendMsg = true;
						msg = "";
						// Bits 0 to 3 of info1 are active when set, but bits 5 to 7 are active
						// when clear. For example info1 = 0x03 gives "armed, fire, joystick,
						// joy_armed, joy_fire", while 0xE1 gives just "armed".
						if ((info1 & 0x01) != 0)
							msg = "armed";
						else
							msg = "not armed";
						if ((info1 & 0x02) != 0)
							msg = msg + ", fire";
						if ((info1 & 0x04) != 0)
							msg = msg + ", stop";
						if ((info1 & 0x08) != 0)
							msg = msg + ", return";
						if ((info1 & 0x20) == 0)
							msg = msg + ", joystick";
						if ((info1 & 0x40) == 0)
							msg = msg + ", joy_armed";
						if ((info1 & 0x80) == 0)
							msg = msg +", joy_fire";
						break;
					case EVT_FIRENOACK:
						sWhat = "evt_firenoack";
						break;
					case EVT_ARMALL:
						sWhat = "evt_armall";
						break;
					case EVT_SELECTFWK:
						sWhat = "evt_selfwk";
						appendMsg = true;
						break;
					case EVT_EXCEPTION:
						sWhat = "evt_exception";
						appendMsg = true;
						break;
					case EVT_SCREENCHANGE:
						sWhat = "evt_screen";
						appendMsg = true;
						msg = "";
						// Only info1 matters for a screen change. info2 and info3 are zeroed so
						// stale slot values print as 0, and a screen matching no case leaves an
						// empty message.
						info3 = info2 = 0;
						switch (info1) {
							case HeaderPanel.MSTATE_MAIN:
								msg = "home";
								break;
							case HeaderPanel.MSTATE_SETTINGS:
								msg = "settings";
								break;
							case HeaderPanel.MSTATE_FWK_BROWSE:
								msg = "fwk_browse";
								break;
							case HeaderPanel.MSTATE_FWK_EDIT:
								msg = "fwk_edit";
								break;
							case HeaderPanel.MSTATE_FWK_SHOOT:
								msg = "fwk_shoot";
								break;
							case HeaderPanel.MSTATE_FWK_PODS:
								msg = "fwk_test";
								break;
							case HeaderPanel.MSTATE_SHUTDOWN:
								msg = "shutdown";
								break;
						}
						break;
					case EVT_SMPTEJUMP:
						sWhat = "evt_smptejump";
						break;
					case EVT_CANBAUDCHANGE:
						sWhat = "evt_baudchange";
						break;
				}
				sWhere = "";
			} else if ((what & STATE) != 0) {
				switch (what) {
					case STATE_ARM:
						sWhat = "state_arm";
						break;
					case STATE_FIRE:
						sWhat = "state_fire";
						break;
					case STATE_STOP:
						sWhat = "state_stop";
						break;
					case STATE_RETURN:
						sWhat = "state_return";
						break;
					case STATE_JOYSTICK:
						sWhat = "state_joy";
						break;
					case STATE_JOYARM:
						sWhat = "state_joyarm";
						break;
					case STATE_JOYFIRE:
						sWhat = "state_joyfire";
						break;
					case STATE_FULLYARMED:
						sWhat = "state_fullarm";
						break;
					case STATE_SMPTE:
						sWhat = "state_smpte";
						break;
					case STATE_SMPTEINSYNC:
						sWhat = "state_smpteok";
						break;
				}
				sWhere = "";
			} else {
				// OPSTART wins over any other low bits. Otherwise a code with no error bits is
				// "done", and failures are tested in the order timeout, exception, crc, each also
				// needing its done bit.
				if ((what & OPSTART) != 0) {
					sWhere = "start";
					// log(int) leaves the slot's old info values in place, so the group cases
					// below zero some of them on start records.
					noAppendInfo = true;
				} else if ((what & OPERRMASK) == 0) {
					sWhere = "done";
				} else if ((what & OPTIMEOUT) == OPTIMEOUT) {
					sWhere = "tmo";
				} else if ((what & OPEXCEPTION) == OPEXCEPTION) {
					sWhere = "exc";
					appendMsg = true;
				} else if ((what & OPCRCFAIL) == OPCRCFAIL) {
					sWhere = "crc";
				}

				switch(opMask) {
					case CHKBATTERY:
						sWhat = "op_chkbatt";
						if (noAppendInfo) {
							// The check and copy groups clear all three info fields, while FMACK,
							// FMARMV, FMINFO and FMTEST start records keep info1.
							info2 = info3 = info1 =0;
						}
						break;
					case CHKTEMP:
						sWhat = "op_chktemp";
						if (noAppendInfo) {
							info2 = info3 = info1 = 0;
						}
						break;
					case COPYLOG:
						sWhat = "op_copylog";
						if (noAppendInfo) {
							info2 = info3 = info1 = 0;
						}
						break;
					case FMACK:
						sWhat = "op_rcvfmack";
						// Only a successful FMACK is decoded here, and the break at the end of
						// this block skips the start-record clearing below.
						if (((what & OPDONE) != 0) && ((what & OPERRMASK) == 0)) {
							// mask has a bit set for each of the low 16 bits of info2 that is
							// clear; bits 16 and up are dropped.
							int i, mask = ~info2 & 0xFFFF;
							// No bit list when all bits are set: the slot's old message must not show.
							msg = null;
							// For a mask no larger than 0xFFFF the leading-zero count is 16 to 31,
							// and 32 means no bit is set, so no list is built.
							i = Integer.numberOfLeadingZeros(mask);
							if (i<32) {
								msg = Character.toString((char)('1' + i));
								// Each pass takes the highest remaining bit, turns its
								// leading-zero count into a character offset from '1', and clears
								// that bit with XOR. Entries are therefore listed from the highest
								// clear bit of info2 downward.
								int tmpMask = mask ^ Integer.highestOneBit(mask);
								appendMsg = true;
								while (tmpMask != 0) {
									i = Integer.numberOfLeadingZeros(tmpMask);
									msg = msg + ", " + Character.toString((char)('1' + i));
									tmpMask = tmpMask ^ Integer.highestOneBit(tmpMask);
								}
							}
							// info3 packs two levels, in bits 8 to 15 and bits 0 to 7, each shown
							// as minus half its value. For example info3 = 0x5064 gives 80 and
							// 100, so the head is "dBm-40.0/-50.0 ", placed before any bit list.
							if (info3 != 0) {
								String sHead = "";
								int min = (info3 >> 8) & 0xFF;
								int max = info3 & 0xFF;
								sHead = "dBm" + ((min * -1.0) / 2.0) + "/" + ((max * -1.0) / 2.0) + " ";
								if (msg != null)
									msg = sHead + msg;
								else
									msg = sHead;
								appendMsg = true;
							}
							break;
						}
						if (noAppendInfo) {
							info2 = info3 = 0;
						}
						break;
					case FMARM:
						sWhat = "op_sndfmarm";
						break;
					case FMARMV:
						sWhat = "op_rcvarmv";
						if (noAppendInfo) {
							info2 = info3 = 0;
						}
						break;
					case FMCHGADDR:
						sWhat = "op_sndchgaddr";
						break;
					case FMDIAG:
						sWhat = "op_snddiag";
						// For diag, info and test, only a successful result shows msg; failure and
						// start records print the info fields alone.
						if (((what & OPDONE) != 0) && ((what & OPERRMASK) == 0)) {
							appendMsg = true;
						}
						break;
					case FMDISARM:
						sWhat = "op_snddisarm";
						break;
					case FMFIREWACK:
						sWhat = "op_sndfwack";
						break;
					case FMINFO:
						sWhat = "op_rcvfminfo";
						if (((what & OPDONE) != 0) && ((what & OPERRMASK) == 0)) {
							appendMsg = true;
						} else if (noAppendInfo) {
							info3 = info2 = 0;
						}
						break;
					case FMTEST:
						sWhat = "op_rcvfmohm";
						if (((what & OPDONE) != 0) && ((what & OPERRMASK) == 0)) {
							appendMsg = true;
						} else if (noAppendInfo) {
							info3 = info2 = 0;
						}
						break;
				}
			}
			// when is divided by 1000 before printing, and the info fields print even when they
			// hold values left over from a recycled slot.
			buff.append((when / 1000)).append(";").append(sWhat).append(";").append(sWhere).append(";");
			buff.append(info1).append(";").append(info2).append(";").append(info3).append(";");
			if (appendMsg) {
				// msg may be null, for instance on a slot that never received a message.
				if (msg != null) {
					buff.append(msg);
				}
			}
			buff.append("\r\n");
			return buff.toString();
		}
	}

	/**
	 * Both rings are allocated once at class load and reused, so logging never grows them.
	 */
	private static final int MAXLOGSIZE=20480;
	private static final ArrayList<Entry> sLogList;
	private static final int MAXLPTLOGSIZE=1024;
	private static final ArrayList<Entry> sLPTLogList;
	/**
	 * Index of the next slot to write. Once a ring has wrapped, the slot at this index is also its
	 * oldest entry.
	 */
	private static int sLogListIndex = 0;
	private static int sLPTLogListIndex = 0;
	/**
	 * This must stay above the static block: static initializers run in text order, and the block
	 * needs sInstance to create inner Entry objects.
	 */
	private static final SystemLog sInstance = new SystemLog();

	static {
		sLogList = new ArrayList<Entry>(MAXLOGSIZE);
		for (int i=0; i<MAXLOGSIZE; i++) {
			sLogList.add(sInstance.copyEntry(null));
		}

		sLPTLogList = new ArrayList<Entry>(MAXLPTLOGSIZE);
		for (int i=0; i<MAXLPTLOGSIZE; i++) {
			sLPTLogList.add(sInstance.copyEntry(null));
		}
	}

	private SystemLog() {
	}

	public static ArrayList<Entry> copy() {
		return copy(null);
	}

	/**
	 * Returns copied entries in this order: the side ring oldest first, then the main ring oldest
	 * first, then a closing COPYLOG_DONE entry. A list passed in is cleared and reused; otherwise
	 * a new one is made.
	 */
	public static ArrayList<Entry> copy(ArrayList<Entry> list) {
		int size;

		// Holding the sLogList lock stops main-ring writes while the copy runs, and the log calls
		// made inside still work because Java monitors are reentrant.
		synchronized (sLogList) {
			// Log the copy request
			log(COPYLOG_START);
			// Figure out how many entries to copy
			if (!sLogList.get(sLogListIndex).used)
				size = sLogListIndex;
			else if (!sLPTLogList.get(sLPTLogListIndex).used)
				size = MAXLOGSIZE + sLPTLogListIndex;
			else
				size = MAXLOGSIZE + MAXLPTLOGSIZE;

			// size counts the entries copied. If the next main slot is unused, the main ring has
			// not wrapped and holds sLogListIndex entries: after 499 earlier writes, the start
			// record moves the index to 500, so size is 500. Otherwise the main ring is full and
			// the side ring adds its index or its full 1024. The extra 1 leaves room for the
			// closing entry.
			if (list == null)
				list = new ArrayList<Entry>(size+1);
			else {
				list.ensureCapacity(size+1);
				list.clear();
			}

			// A used slot at the index means the ring has wrapped, so the part from the index to
			// the end is older than the part before it.
			if (sLPTLogList.get(sLPTLogListIndex).used)
				for (int i=sLPTLogListIndex; i<MAXLPTLOGSIZE; i++)
					list.add(sInstance.copyEntry(sLPTLogList.get(i)));
			for (int i=0; i<sLPTLogListIndex; i++)
				list.add(sInstance.copyEntry(sLPTLogList.get(i)));
			if (sLogList.get(sLogListIndex).used)
				for (int i=sLogListIndex; i<MAXLOGSIZE; i++)
					list.add(sInstance.copyEntry(sLogList.get(i)));
			for (int i=0; i<sLogListIndex; i++)
				list.add(sInstance.copyEntry(sLogList.get(i)));

			// This closing entry exists only in the returned list; log then records the same event
			// in the ring itself.
			list.add(sInstance.createEntry(COPYLOG_DONE, size));

			// Log the done copying
			log(COPYLOG_DONE, size);
		}
		return list;
	}

	/**
	 * Entry is an inner class, so copies and new entries are made through these instance methods
	 * on sInstance.
	 */
	private Entry copyEntry(Entry e) {
		return new Entry(e);
	}

	private Entry createEntry(int what, int info1) {
		return new Entry(what, info1, 0, 0, "");
	}

	/**
	 * Writes a gzip text file, named from the current local time to the second, into the logs
	 * directory under GUI.getHomeDir, then prunes that directory. Any exception ends the dump
	 * quietly.
	 */
	public static void dump(String serialNumber, String version) {
		try {
			File dir = new File(GUI.getHomeDir() + "logs");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			File f = new File(dir, sf.format(cal.getTime())+".gz");
			// If the name is taken, the time advances one second at a time until a free name is
			// found, so dumps made in the same second get distinct files.
			while (f.exists()) {
				cal.setTimeInMillis(cal.getTimeInMillis()+1000);
				f = new File(dir, sf.format(cal.getTime())+".gz");
			}
			// Closing bw at the end closes the whole chain of streams, which also writes the gzip
			// trailer.
			FileOutputStream fos = new FileOutputStream(f);
			GZIPOutputStream gos = new GZIPOutputStream(fos);
			OutputStreamWriter w = new OutputStreamWriter(gos, "UTF-8");
			BufferedWriter bw = new BufferedWriter(w);

			// Taking the snapshot itself adds COPYLOG_START and COPYLOG_DONE records to the ring.
			ArrayList<Entry> list = copy();
			int i;
			bw.write("# FireCtrl syslog dump\r\n");
			bw.write("# Serial number: " + serialNumber + "\r\n");
			bw.write("# Software version: " + version + "\r\n\r\n");
			boolean firstFM = false;
			// Each of the 1000 indexes has 256-bucket histograms, where bucket i counts readings
			// at level i. A row is written only when both rx and tx have readings, and the column
			// header goes before the first row.
			for (int fm=0; fm<1000; fm++) {
				long count = 0;
				long rxlev, rxcnt, txcnt, txlev;
				rxlev = rxcnt = txcnt = txlev = count = 0;
				int rxmin, rxmax, txmin, txmax;
				// The minimums start at 256, above any bucket index, so the first reading sets
				// them.
				rxmin = txmin = 256;
				rxmax = txmax = 0;
				for (i=0; i<256; i++) {
					if ((count = FireworkPod.RXLEVELCOUNT[fm][i]) > 0) {
						rxcnt += count;
						// This builds a weighted sum for the average. For example, counts of 3 at
						// level 80 and 1 at level 90 give rxcnt 4 and rxlev 330, so the average
						// prints as -(330/2)/4 = -41.25, with min -40 and max -45.
						rxlev += (count * i);
						rxmin = Math.min(rxmin, i);
						rxmax = Math.max(rxmax, i);
					}
					if ((count = FireworkPod.TXLEVELCOUNT[fm][i]) > 0) {
						txcnt += count;
						txlev += (count * i);
						txmin = Math.min(txmin, i);
						txmax = Math.max(txmax, i);
					}
				}
				if (rxcnt > 0 && txcnt > 0) {
					if (!firstFM) {
						firstFM = true;
						bw.write("# FM;RXMIN;RXAVG;RXMAX;TXMIN;TXAVG;TXMAX;FIRE;REFIRE;MISSFIRE\r\n");
					}
					// Levels print as minus half the bucket index, the same scaling Entry.toString
					// uses for info3. %f follows the default locale.
					bw.write(String.format(
							"%03d;%s;%s;%s;%s;%s;%s;%d;%d;%d\r\n",
							fm,
							String.format("%f", -1.0 * ((double)rxmin/2.0)),
							String.format("%f", -1.0 * ((((double)rxlev / 2.0) / (double)rxcnt))),
							String.format("%f", -1.0 * (((double)rxmax / 2.0))),
							String.format("%f", -1.0 * (((double)txmin / 2.0))),
							String.format("%f", -1.0 * (((double)txlev / 2.0) / (double)txcnt)),
							String.format("%f", -1.0 * (((double)txmax / 2.0))),
							FireworkPod.FIRECOUNT[fm],
							FireworkPod.REFIRECOUNT[fm],
							FireworkPod.MISSFIRECOUNT[fm]
					));
				}
			}
			if (firstFM) {
				bw.write("\r\n");
			}
			for (i=0; i<list.size(); i++)
				bw.write(list.get(i).toString());
			bw.close();

			// Remove the oldest log when there are more than 20
			File files[] = dir.listFiles();
			// At most one file is removed per dump: the one with the oldest modification time,
			// found by starting from files[0] and scanning down to index 1.
			if (files!=null && files.length>20) {
				long rem = files[0].lastModified();
				int index = 0;
				for (i=files.length-1; i>0; i--) {
					if (files[i].lastModified()<rem) {
						rem = files[i].lastModified();
						index = i;
					}
				}
				files[index].delete();
			}
		} catch (Exception e) {
			// Ignore
		} 
	}

	/**
	 * Hands out the slot at the write index and advances the index, wrapping at MAXLOGSIZE. If
	 * that slot still held an EVT_LPT entry, it is first copied into the side ring, so LPT history
	 * outlives the main ring. The slot is then stamped and marked used, and the caller writes the
	 * rest.
	 */
	private static Entry getNextEntry() {
		Entry lpt = null, ret;

		synchronized (sLogList) {
			ret = sLogList.get(sLogListIndex++);
			if (sLogListIndex == MAXLOGSIZE) {
				sLogListIndex = 0;
			}
		}
		// Keep overwritten LPT events in their own log
		if (ret.used && ret.what == EVT_LPT) {
			synchronized (sLPTLogList) {
				lpt = sLPTLogList.get(sLPTLogListIndex++);
				lpt.copyFrom(ret);
				if (sLPTLogListIndex == MAXLPTLOGSIZE)
					sLPTLogListIndex = 0;
			}
		}
		// The stamp is set after the LPT copy so the preserved entry keeps its old time.
		ret.when = SSSTimer.getCurrentNanos();
		ret.used = true;
		return ret;
	}

	/**
	 * Only what is written here; info1 to info3 and msg keep whatever the recycled slot held.
	 */
	public static void log(int what) {
		getNextEntry().what = what;
	}

	/**
	 * Booleans are stored as 1 or 0 in the info fields.
	 */
	public static void log(int what, boolean flag) {
		log(what, flag?1:0);
	}

	public static void log(int what, boolean flag1, boolean flag2) {
		log(what, flag1?1:0, flag2?1:0);
	}

	/**
	 * Clears info2 and info3 but leaves msg from the slot's previous use.
	 */
	public static void log(int what, int info1) {
		Entry e = getNextEntry();
		e.what = what;
		e.info1 = info1;
		e.info2 = 0;
		e.info3 = 0;
	}

	public static void log(int what, int info1, int info2) {
		Entry e = getNextEntry();
		e.what = what;
		e.info1 = info1;
		e.info2 = info2;
		e.info3 = 0;
}

	public static void log(int what, int info1, int info2, int info3) {
		Entry e = getNextEntry();
		e.what = what;
		e.info1 = info1;
		e.info2 = info2;
		e.info3 = info3;
	}

	/**
	 * info3 is not cleared here, so it keeps the recycled slot's value.
	 */
	public static void log(int what, int info1, int info2, String msg) {
		Entry e = getNextEntry();
		e.what = what;
		e.info1 = info1;
		e.info2 = info2;
		e.msg = msg;
	}
}
