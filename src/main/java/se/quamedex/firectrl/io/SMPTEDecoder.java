package se.quamedex.firectrl.io;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.prefs.PrefsHandler;

public class SMPTEDecoder extends Thread {

	private static final byte CEILVALUE	 						=   120;
	private static final byte FLOORVALUE 						=  -120;
	private static final boolean VERBOSE 						= false;
	public static final byte MAX_THRESHOLD 						=    64;
	private static final int[] FRAMESIZE 						= new int [] {882,735};
	private static final int[][] SYNCBYTEWIDTH = new int [][] {
		new int[]{120, 135},
		new int[]{100, 113}
	};
	private static final int[] ONEFLANKLIMIT 					= new int[]{8,7};
	private static final int[] FPS 						= new int[] {25, 30};

	private static final SMPTEDecoder sDecoder 					= new SMPTEDecoder();
	private static short[] sSamplesRaw 							= new short[1000];
	private static short[] sSamplesFiltered 					= new short[1000];
	private static short[] sSamplesSquare 						= new short[1000];
	private static short sSamplesWriteIndex 					= -1;
	private static boolean sIsWaitingForSamples					= false;
	private static SMPTEListener sSamplesRequestor 				= null;

	/** The filters that may be used by the decoder. */
	private final ArrayList<Filter> mFilters;
	private boolean mIsChasing 									= false;
	/** A TargetDataLine. */
	private TargetDataLine mDataLine;
	private static byte[] mChaseData;										// Frame of sample data to hunt for the synch bits in
	private final byte[] mAudioData;										// Raw stereo audio data read from the line
	private final byte[] mSourceData;										// Audio data to decoder
	private int mSourceReadFrom;											// Decoder will start reading from this position in mSourceData
	private int mSourceWriteTo;												// Decoder has written data up to (but not incl.) this position in
																			// mSourceData
	// threshold is a positive and negative value, that we compare the sample values to
	// if it is less than this value, we have a negative value (false)
	// if it is more than this value, we have a posivite value (true)
	private byte mThresholdPos;
	private byte mThresholdNeg;
	
	private boolean mDecodeLeft;
	private boolean mRequireValidBiPhase;
	/** List of SMPTEListeners. */
	private ArrayList<SMPTEListener> mListeners 				= new ArrayList<SMPTEListener>(5);
	
	/** Used to store the 80 decoded bits of a frame: 0-3 = frame units, 8-9 = frame tens, ..., 64-79 = sync word. */
	private int[] mFrameBits;
	/** 0 for 25 fps, 1 for 30 fps. */
	private int mFrameSet;
	/** The filter to filter all samples with. */
	private Filter mFilter;
	private boolean mStopDecoding = false;
	private int fpos = 40;
	
	protected SMPTEDecoder() {
		
		// Populate filter list (using local "inner" classes)
		mFilters = new ArrayList<Filter>(10);
		mFilters.add(new Butterworth1());		// 6.71455826,        -0.7055290938,1.5080466884 "(BP1) 1200-2400 Hz Butterworth"			
		mFilters.add(new Butterworth2());		// 42.72489165,       -0.6166774256,2.4372688042,-3.9778312576, 3.1151444746 "(BP2) 1200-2400 Hz Butterworth"
		mFilters.add(new Butterworth828());		// 4.277299216,       -0.5468823211,1.404462115 "(BP1) 800-2800 Hz Butterworth"
		mFilters.add(new Butterworth828_2());	// 17.44572945,       -0.4476808266,1.919584529,-3.4170271448, 2.9225197153 "(BP2) 800-2800 Hz Butterworth"
		mFilters.add(new Butterworth828_4());	// 289.5036912,       -0.2201292677,1.8946268257,-7.3890358137, 17.022019545,-25.319566759,24.899487903,-15.807164495,5.9192226707 "(BP4) 800-2800 Hz Butterworth"
		mFilters.add(new Lowpass1());			// 12.86717671,      -0.3824030731,1.071534567 "(LP1) 2400 Hz Butterworth"
		mFilters.add(new Lowpass2());			// 155.5602036,      -0.1604951873,0.9258333974,-2.0954672659, 2.2272749863 "(LP2) 2400 Hz Butterworth"
	
		// Holds up to 4096 stereo sample pairs per read.
		mAudioData = new byte[8192];
		// Ring buffer for one-channel samples. runDecoder compacts it when the write index wraps.
		mSourceData = new byte[22050]; // one second of raw audio at 22050 hz
		mFrameBits = new int[80];
		
		PrefsHandler aPrefs = PrefsHandler.getInstance();
		this.setThreshold(aPrefs.getSMPTEThreshold());	
		this.setFrameSet(aPrefs.getSMPTEFPS());
		this.setDecodeLeftChannel(aPrefs.getSMPTEDecodeLeftChannel());
		this.setActiveFilter(aPrefs.getSMPTEFilter());
		
		// Create a AudioFormat
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 22050.0f, 8, 2, 2, 22050.0f, true);
		DataLine.Info dataLineInfo = new DataLine.Info (TargetDataLine.class, audioFormat);
		
		// Check if line supported
		if (AudioSystem.isLineSupported(dataLineInfo)) {
			
			// Open a TargetDataLine
			try {
				// Disable if running in test mode
				if(GUI.DEMOMODE == false) {
					// Open the DataLine
					mDataLine = (TargetDataLine) AudioSystem.getLine(dataLineInfo);
					mDataLine.open(audioFormat, mDataLine.getBufferSize());
					mDataLine.start();
				}
			}
			catch (LineUnavailableException e) {
				System.out.println("Unable to open the line: " + e);
			}
			catch (SecurityException se) {
				System.out.println(se.toString());
			}
			catch (Exception ez) {
				System.out.println(ez.toString());
			}
		}
	}
	
	/**
	 * Returns the shared SMPTEDecoder singleton.
	 * @return An instance of the SMPTEDecoder.
	 */	
	public static SMPTEDecoder getInstance() {
		// The singleton thread is started lazily on first use. Locking prevents a second start()
		// call, which would throw.
		synchronized(sDecoder) {
			if(sDecoder.isAlive() == false) {
				sDecoder.start();
			}
		}
		return sDecoder;	
	}
	
	/**
	 * Returns the supported filter at the given index.
	 * @param index The index of the filter to get.
	 * @return The filter at the given position, or null if the index is out of bounds.
	 */
	public Filter getFilterAt(int index) {
		return ((getFilterCount() > index) ? mFilters.get(index) : null);
	}
	
	/**
	 * Returns the number of supported filters.
	 * @return The number of supported filters.
	 */
	public int getFilterCount() {
		return mFilters.size();
	}
	
	public Filter getActiveFilter() {
		return mFilter;
	}
	
	public void setActiveFilter(int index) {
		this.setActiveFilter(this.getFilterAt(index));	
	}
	
	/**
	 * Sets the active filter. This is the filter that the raw data is filtered
	 * with before decoding. If the filter is not found, the second filter in the list (BP2 1200-2400 Hz Butterworth) is set by default
	 * @param name A String representing the name of one of the built in Filters (see "getFilterAt")
	 */
	public void setActiveFilter(String name) {
		for(int f = 0;f < getFilterCount();f++) {
			Filter aFilter = getFilterAt(f);
			if(aFilter.getName().compareTo(name) == 0) {
				this.setActiveFilter(aFilter);
				return;
			}
		}
		// Index 1 is used as the fallback when no name matches.
		this.setActiveFilter(getFilterAt(1));
	}
	
	/**
	 * Sets the active filter. This is the filter that the raw data is filtered
	 * with before decoding. The input must NOT be null.
	 * @param filter A Filter. Vital that the #filter method operates on single bytes! (See the "Filter" interface)
	 */
	public void setActiveFilter(Filter filter) {
		mFilter = filter;
		PrefsHandler.getInstance().setSMPTEFilter(filter.getName());
	}
	
	public boolean isDecodingLeftChannel() {
		return mDecodeLeft;
	}
	
	public void setDecodeLeftChannel(boolean state) {
		mDecodeLeft = state;
		PrefsHandler.getInstance().setSMPTEDecodeLeftChannel(state);
	}
	
	public boolean isRequiringValidBiPhaseMarking() {
		return mRequireValidBiPhase;
	}
	
	public void setRequireValidBiPhaseMarking(boolean state) {
		mRequireValidBiPhase = state;
	}

	public int getFrameSet() {
		return mFrameSet;
	}
	
	/**
	 * Only 0 (25 fps) and 1 (30 fps) are valid, since they index FRAMESIZE, ONEFLANKLIMIT,
	 * SYNCBYTEWIDTH and FPS. Other values are ignored.
	 */
	public void setFrameSet(int newFrameSet) {
		if(newFrameSet < 0 || newFrameSet > 1) {
			return;
		}
		mFrameSet = newFrameSet;
		// A new chase buffer is allocated for the frame rate.
		mChaseData = new byte[(mFrameSet == SMPTEListener.FRAMESET_25FPS) ? 1100 : 920];	// Make broad allocations
		PrefsHandler.getInstance().setSMPTEFPS(newFrameSet); 
	}
	
	public int getFrameSize() {
		return FRAMESIZE[getFrameSet()];
	}

	public void addListener(SMPTEListener listener) {
		// Add listener to the list of SMPTEListeners
		synchronized(mListeners) {
			if(!mListeners.contains(listener)) {
				mListeners.add(listener);
				if (hasActiveListeners()) {
					// Cleared before notifying so the woken thread does not exit the decode loop
					// at once.
					mStopDecoding = false;
					// wake up decoder; it checks for active listeners and waits under this lock,
					// so the notification cannot fall between the check and the wait
					mListeners.notify();
				}
			}
		}
	}
	
	public boolean hasListener(SMPTEListener listener) {
		synchronized(mListeners) {
			return mListeners.contains(listener);
		}
	}
	
	public void removeListener(SMPTEListener listener) {
		synchronized(mListeners) {
			mListeners.remove(listener);
			// Stops the decode loop when no active listener remains.
			mStopDecoding = !hasActiveListeners();
		}
	}
	
	/**
	 * Reads amount stereo sample pairs from the line and stores the selected channel, filtered,
	 * into aTarget starting at afrom. It wraps to index 0 when aTarget's end is reached. Returns
	 * the index after the last sample written. With no line open, it reads from the file instead.
	 */
	private int getMoreData(byte[] aTarget, int afrom, int amount) {

		if(amount <= 0) {
			return afrom;
		}
		
		// Read/filter data from DataLine if available

		if (mDataLine != null) {
			
			try {
				
				int ys = aTarget.length;							// target array size
				// The format is 8 bit stereo, so every sample pair is two bytes: left at even
				// offsets and right at odd ones. amount must stay at or below 4096 so amount*2
				// fits in mAudioData.
				int xs = amount*2;									// source array size - two channels per sample
				int  pos = afrom;
				// read source audio data
				xs = mDataLine.read(mAudioData, 0, xs);
				// take care of buffer under runs
				while(xs < (amount*2)) {
					if (xs == -1) {
						xs = 0;
					}
					int xsread = mDataLine.read(mAudioData, xs, (amount*2)-xs);
					if(xsread > 0) {
						xs += xsread;
					}
				}
				// check if we need to split operation
				if(pos <= (ys-amount)) {
					// no, we can do it all within one run - get the selected channel
					int sourceIndex = (mDecodeLeft ? 0 : 1);
					// read data into aTarget
					Filter aFilter = getActiveFilter();
					if(aFilter != null) {
						while(sourceIndex < xs) {
							aTarget[pos] = aFilter.filter(mAudioData[sourceIndex]);
							pos++;
							sourceIndex += 2;	// skip the other channel's byte
						}
					} else {
						// No aFilter, use raw data (sampled data)
						while(sourceIndex < xs) {
							aTarget[pos] = mAudioData[sourceIndex];
							pos++;
							sourceIndex += 2;	// skip the other channel's byte
						}
					}
					pos = afrom + amount;
				} else {
					// we need to split operation into two runs
					// pos now points to afrom
					ys = ys - afrom;				// set number of remaining available slots to fill
					xs = amount - ys;				// set number of remaining samples to read
					ys += pos;
					
					int sourceIndex = (mDecodeLeft ? 0 : 1);

					Filter aFilter = getActiveFilter();
					if(aFilter != null) {
						while(pos < ys) {
							aTarget[pos] = aFilter.filter(mAudioData[sourceIndex]);
							pos++;
							sourceIndex += 2;	// skip the other channel's byte
						}
						pos = 0;
						while(pos < xs) {
							aTarget[pos] = aFilter.filter(mAudioData[sourceIndex]);
							pos++;
							sourceIndex += 2;	// skip the other channel's byte
						}
					} else {
						// No aFilter, use raw data (sampled data)
						while(pos < ys) {
							aTarget[pos] = mAudioData[sourceIndex];
							pos++;
							sourceIndex += 2;	// skip the other channel's byte
						}
						pos = 0;
						while(pos < xs) {
							aTarget[pos] = mAudioData[sourceIndex];
							pos++;
							sourceIndex += 2;	// skip the other channel's byte
						}
					}
					pos = xs;
				}
				return pos;
				
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		} 

		// no DataLine available, use file instead
		return getMoreFileData(aTarget, afrom, amount);
		
	}

	/**
	 * Fallback source. It reopens timecode.wav on every call and skips to fpos. fpos starts at 40
	 * and resets to 40 when the end is reached, so playback loops. The file bytes are treated as
	 * unsigned 8 bit mono samples. Returns -1 if the file is missing or nothing was read.
	 */
	private int getMoreFileData(byte[] aTarget, int afrom, int amount) {
	
		File aFile = new File("timecode.wav");
		
		int  pos = afrom;
		int aTarget_len = aTarget.length;
		int retval = -1;
		
		if(aFile.exists()) {
			try {
				// Create a new audio data input stream
				FileInputStream dis = new FileInputStream(aFile);
				// check if we have reached the end of the file
				if(fpos < dis.available()) {
					dis.skip(fpos);									// skip until we find the right pos

					if(afrom <= (aTarget_len-amount)) {
						// no, we can do it all within one run
						int read = dis.read(aTarget, afrom, amount);
						if(read > 0) {
							for (int p = 0; p < read; p++) {
								// File samples are unsigned 8 bit, so they are shifted to signed
								// before filtering.
								aTarget[pos] = mFilter.filter(us2s(aTarget[pos]));
								pos++;
							}
							fpos = fpos + read;
							retval = afrom + read;
						}
					} else {
						int dif = aTarget_len - afrom;
						int read = dis.read(aTarget, afrom, dif);
						if(read > 0) {
							fpos = fpos + read;
							for (int p = 0; p < read; p++) {
								aTarget[pos] = mFilter.filter(us2s(aTarget[pos]));
								pos++;
							}
							int read2 = dis.read(aTarget, 0, amount-read);
							if(read2 > 0) {
								fpos = fpos + read2;
								retval = read2;
								for (int p = 0; p < read2; p++) {
									aTarget[p] = mFilter.filter(us2s(aTarget[p]));
								}
							}
						}
					}
				} else {
					fpos = 40;
				}
				dis.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return retval;
	}

	public short[] getSamplesRaw() {
		return sSamplesRaw;
	}
	
	public short[] getSamplesFiltered() {
		return sSamplesFiltered;
	}
	
	public short[] getSamplesSquared() {
		return sSamplesSquare;
	}

	/**
	 * If chasing, capture starts at once. Otherwise it waits until the next resync. The
	 * requestor's samplesReady() is called from the decoder thread once index 0 is written.
	 */
	public void startCaptureDemoSamples(SMPTEListener aReq) {
		// capture one frame of samples, now if chasing, otherwise after the next resync
		if(mIsChasing) {
			sSamplesWriteIndex = (short)(FRAMESIZE[getFrameSet()] - 1);
		} else {
			sIsWaitingForSamples = true;
		}
		sSamplesRequestor = aReq;
	}
	
	public int getThreshold() {
		return mThresholdPos;
	}
	
	/**
	 * Only 1..119 is accepted, keeping the threshold below the ±120 output levels.
	 */
	public void setThreshold(int value) {
		if(value > 0 && value < 120) {
			mThresholdPos = (byte)Math.abs(value);
			mThresholdNeg = (byte)(-1 * mThresholdPos);
			PrefsHandler.getInstance().setSMPTEThreshold(value);
		}
	}
	
	/**
	 * Hunts for the sync word in a fresh block of mChaseData and leaves mSourceData starting at
	 * bit 0 of the next frame. Returns 0 once aligned, or -1 when decoding is stopped or no more
	 * data can be read.
	 */
	private int chase() {
		mIsChasing = true;
		
		// continously read data
		
		while(mStopDecoding == false && getMoreData(mChaseData, 0, mChaseData.length) >= 0) {

			// mChaseData is sized a bit over one frame (1100 vs 882 samples at 25 fps, 920 vs 735
			// at 30 fps), so a complete sync word plus its edges always fits in one block.
			int lastIndex = mChaseData.length - 1;
			byte firstBit = mChaseData[0];
			int sampleCount = 0;
			int syncBitWidth = 0;
			int consecBits = 0;						// consecutive short flanks (half-bits of ones)
			boolean syncZeroSeen = false;
			boolean isSyncWidthValid = false;
			int readIndex = 0;
			int oneFlankLimit = ONEFLANKLIMIT[mFrameSet];
			byte aBit;
			// Skip the leading run of equal samples so flank widths are measured from a real edge,
			// not from the block start.
			do {
				aBit = mChaseData[++readIndex]; 
			} while((aBit == firstBit) && (readIndex < lastIndex));		// Sync on a 0 -> 1 or 1 -> 0 edge

			byte lastBit = aBit;
			int lastBitFlankAt = readIndex;
			while(readIndex < lastIndex) {
				while(++readIndex <= lastIndex) {
					sampleCount++;
					aBit = mChaseData[readIndex];
					if(aBit != lastBit) {
						// A one is two short flanks and a zero is one long flank. At 25 fps a bit
						// is 22050/25/80 ≈ 11 samples, so a half-one is about 5.5 samples and the
						// limit is 8. At 30 fps a bit is about 9.2 samples and the limit is 7.
						if(readIndex - lastBitFlankAt < oneFlankLimit) {
							// short flank, ie half of a one
							if(++consecBits == 24) {
								// twelve ones in a row - check that they span the width of the sync word
								syncBitWidth = sampleCount - syncBitWidth;
								if(syncBitWidth > SYNCBYTEWIDTH[mFrameSet][0] && syncBitWidth < SYNCBYTEWIDTH[mFrameSet][1]) {
									isSyncWidthValid = true;
								} else {
									consecBits = 0;
									syncZeroSeen = false;
									isSyncWidthValid = false;
								}
							} else {
								// The sync word ends with 0 then 1. After a valid twelve-ones run,
								// one long flank sets syncZeroSeen, and two further short flanks
								// complete the final one. The current sample is therefore the
								// first sample of the next frame's bit 0.
								if(syncZeroSeen && consecBits == 2) {
									// Found sync flag
									// Copy the bytes we've already read over to the data array
									int toCopy = lastIndex - readIndex + 1;
									System.arraycopy(mChaseData, readIndex, mSourceData, 0, toCopy);
									
									// Put the bytes NOT read into the data array
									mSourceWriteTo = getMoreData(mSourceData, toCopy, 1000 - toCopy);
									mSourceReadFrom = 0;
									mIsChasing = false;
									return 0;
								}
								if(consecBits == 1) {
									syncBitWidth = sampleCount;
								}
							}
						} else {
							// long flank, ie a zero
							consecBits = 0;
							if(isSyncWidthValid) {
								// A second zero after the ones means this was not the 0-1 tail of
								// a sync word, so the search starts over.
								if(syncZeroSeen) {
									syncZeroSeen = false;
									isSyncWidthValid = false;
								} else {
									syncZeroSeen = true;
								}
							}
						}
						lastBit = aBit;
						lastBitFlankAt = readIndex;
					}
				}
			}
		}
		mIsChasing = false;
		return -1;
	}

	/**
	 * Decodes one 80 bit frame from mSourceData.
	 * @return The time code in ms, -1 if more data is needed, or -2 if the sync was lost.
	 */
	private long decode() {

		int afrom = mSourceReadFrom;
		int   ato = mSourceWriteTo;
		
		// first check if we have a full frame to read
		if((ato-afrom) < FRAMESIZE[mFrameSet]) {
			return -1;
		}
		
		byte lastBit = mSourceData[afrom];
		int lastBitFlankAt = afrom;
		int consBitCount = 0;
		boolean halfOnePending = false;
		int bitIndex = 0;
		int onesCount = 0;
		int oneFlankLimit = ONEFLANKLIMIT[mFrameSet];
		
		while(++afrom < ato) {
			consBitCount++;
			byte aBit = mSourceData[afrom]; 
			if(aBit != lastBit) {
				int bitWidth = afrom - lastBitFlankAt;	// width of the current flank
				if(bitWidth < oneFlankLimit) {
					// a one consists of two short flanks
					if(halfOnePending) {
						mFrameBits[bitIndex++] = 1;
						onesCount++;
						halfOnePending = false;
					}
					else
					{
						halfOnePending = true;
					}
				}
				else
				{
					// A flank of 20 or more samples is much wider than a zero (about 11 or 9
					// samples), so the signal is treated as dropped or misaligned.
					if(bitWidth >= 20) {
						// too wide to be a bit - sync lost
						mSourceReadFrom = afrom;
						return -2;
					}
					mFrameBits[bitIndex++] = 0;
					halfOnePending = false;
				}

				if(bitIndex == 80) {
					// ok, all bits read; validate sync word and bi-phase marking
					if(hasValidFrame() && (!mRequireValidBiPhase || (onesCount%2) == 0)) {
						long ft = getFrameFT(); // Frame Tens
						long fu = getFrameFU(); // Frame Units
						long st = getFrameST(); // Seconds Tens
						long su = getFrameSU(); // Seconds Units
						long mt = getFrameMT(); // Minutes Tens
						long mu = getFrameMU(); // Minutes Units
						long ht = getFrameHT(); // Hours Tens
						long hu = getFrameHU(); // Hours Units
						
						mSourceReadFrom = afrom;
						// Digits are BCD fields of the frame. Example at 25 fps, 01:02:03 frame
						// 12: 3600000 + 120000 + 3000 + 12*1000/25 (480) = 3723480 ms.
						return (ht * 36000000L) + (hu * 3600000L)	// Hours
							+ (mt * 600000L) + (mu * 60000L)		// Minutes
							+ (st * 10000L) + (su * 1000L)			// Seconds
							+ (ft * 10 + fu) * 1000L / FPS[mFrameSet];	// Frames
					}
					return -2;
				}
				lastBit = aBit;
				lastBitFlankAt = afrom;
			}
		}
		return -1;
	}

	/**
	 * Frame tens uses bits 8 and 9 and yields 0, 1 or 2. If both bits are set, it returns 1. Hour
	 * tens below works the same way.
	 */
	private long getFrameFT() {
		if(mFrameBits[8] != 0) {
			return 1;
		}
		if(mFrameBits[9] != 0) {
			return 2;
		}
		return 0;
	}
	/**
	 * Bits 0..3 form a BCD digit with bit 0 as the least significant. When bit 3 is set only bit 0
	 * is consulted, so the result stays within 0..9. The other unit getters follow the same
	 * pattern.
	 */
	private long getFrameFU() {
		if(mFrameBits[3] == 0) {
			if(mFrameBits[2] == 0) {
				if(mFrameBits[1] == 0) {
					if(mFrameBits[0] != 0) {
						return 1;
					} else {
						return 0;
					}
				} else {
					if(mFrameBits[0] != 0) {
						return 3;
					} else {
						return 2;
					}
				}
			} else {
				if(mFrameBits[1] == 0) {
					if(mFrameBits[0] != 0) {
						return 5;
					} else {
						return 4;
					}
				} else {
					if(mFrameBits[0] != 0) {
						return 7;
					} else {
						return 6;
					}
				}
			}
	    } else {
			if(mFrameBits[0] != 0) {
	    		return 9;
	    	} else {
	    		return 8;
	    	}
	    }
	}
	private long getFrameHT() {
		if(mFrameBits[56] != 0) {
			return 1;
		}
		if(mFrameBits[57] != 0) {
			return 2;
		}
		return 0;
	}
	private long getFrameHU() {
		if(mFrameBits[51] == 0) {
			if(mFrameBits[50] == 0) {
				if(mFrameBits[49] == 0) {
					if(mFrameBits[48] != 0) {
						return 1;
					} else {
						return 0;
					}
				} else {
					if(mFrameBits[48] != 0) {
						return 3;
					} else {
						return 2;
					}
				}
			} else {
				if(mFrameBits[49] == 0) {
					if(mFrameBits[48] != 0) {
						return 5;
					} else {
						return 4;
					}
				} else {
					if(mFrameBits[48] != 0) {
						return 7;
					} else {
						return 6;
					}
				}
			}
	    } else {
	    	if(mFrameBits[48] != 0) {
	    		return 9;
	    	} else {
	    		return 8;
	    	}
	    }
	}
	/**
	 * Three-bit tens field, value 0..5. Seconds tens below works the same way.
	 */
	private long getFrameMT() {
		if(mFrameBits[42] == 0) {
			if(mFrameBits[41] == 0) {
				if(mFrameBits[40] != 0) {
					return 1;
				} else {
					return 0;
				}
			} else {
				if(mFrameBits[40] != 0) {
					return 3;
				} else {
					return 2;
				}
			}
		} else {
			if(mFrameBits[40] != 0) {
	    		return 5;
	    	} else {
	    		return 4;
	    	}
		}
	}
	private long getFrameMU() {
		if(mFrameBits[35] == 0) {
			if(mFrameBits[34] == 0) {
				if(mFrameBits[33] == 0) {
					if(mFrameBits[32] != 0) {
						return 1;
					} else {
						return 0;
					}
				} else {
					if(mFrameBits[32] != 0) {
						return 3;
					} else {
						return 2;
					}
				}
			} else {
				if(mFrameBits[33] == 0) {
					if(mFrameBits[32] != 0) {
						return 5;
					} else {
						return 4;
					}
				} else {
					if(mFrameBits[32] != 0) {
						return 7;
					} else {
						return 6;
					}
				}
			}
	    } else {
			if(mFrameBits[32] != 0) {
	    		return 9;
	    	} else {
	    		return 8;
	    	}
	    }
	}
	private long getFrameST() {
		if(mFrameBits[26] == 0) {
			if(mFrameBits[25] == 0) {
				if(mFrameBits[24] != 0) {
					return 1;
				} else {
					return 0;
				}
			} else {
				if(mFrameBits[24] != 0) {
					return 3;
				} else {
					return 2;
				}
			}
		} else {
			if(mFrameBits[24] != 0) {
	    		return 5;
	    	} else {
	    		return 4;
	    	}
		}
	}
	private long getFrameSU() {
		if(mFrameBits[19] == 0) {
			if(mFrameBits[18] == 0) {
				if(mFrameBits[17] == 0) {
					if(mFrameBits[16] != 0) {
						return 1;
					} else {
						return 0;
					}
				} else {
					if(mFrameBits[16] != 0) {
						return 3;
					} else {
						return 2;
					}
				}
			} else {
				if(mFrameBits[17] == 0) {
					if(mFrameBits[16] != 0) {
						return 5;
					} else {
						return 4;
					}
				} else {
					if(mFrameBits[16] != 0) {
						return 7;
					} else {
						return 6;
					}
				}
			}
	    } else {
			if(mFrameBits[16] != 0) {
	    		return 9;
	    	} else {
	    		return 8;
	    	}
	    }
	}
	
	/**
	 * Returns true if bits 64-79 of the frame hold the expected sync word.
	 */	
	private boolean hasValidFrame() {
		// use only the syncbits at the indexes
		return ( (mFrameBits[64] == 0) && (mFrameBits[65] == 0) && (mFrameBits[66] == 1) && (mFrameBits[67] == 1) && (mFrameBits[68] == 1) && (mFrameBits[69] == 1) && 
				(mFrameBits[70] == 1) && (mFrameBits[71] == 1) && (mFrameBits[72] == 1) && (mFrameBits[73] == 1) && (mFrameBits[74] == 1) && (mFrameBits[75] == 1) && 
				(mFrameBits[76] == 1) && (mFrameBits[77] == 1) && (mFrameBits[78] == 0) && (mFrameBits[79] == 1) );
	}

	public void run() {

		try {
			// Start-up delay before the first listener check.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}

		while(true) {
			// The decoder runs while any listener reports itself active, and otherwise parks on
			// mListeners.
			if (hasActiveListeners()) {
				sendSMPTEStatusToListeners(true);	// notify about start
				runDecoder();
			} else {
				// wait until someone needs us
				sendSMPTEStatusToListeners(false);	// notify about stop
				try {
					synchronized(mListeners) {
						// Woken by addListener once an active listener exists.
						if (!hasActiveListeners())
							mListeners.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Runs under the mListeners lock, which callers may already hold, as Java monitors are
	 * re-entrant.
	 */
	private boolean hasActiveListeners() {
		synchronized(mListeners) {
			if (mListeners.size() > 0) {
				for (int i = mListeners.size()-1; i>=0; --i){
					if (mListeners.get(i).isActiveSMPTEListener())
						return true;
				}
			}
			else
				return false;
		}
		return false;
	}
	
	public void runDecoder() {

		// first sync the decoder

		sendSyncStatusToListeners(false);				// not in sync

		// Nothing is decoded until chase() has aligned mSourceData to a frame start.
		if(chase() == -1) {
			return;
		}

		sendSyncStatusToListeners(true);				// in sync

		long incode = decode();
		int    keptReadFrom = 0;
		long    lastAccepted = -1000, lastTime = -1000;
		// incode is the result of the previous decode(): a time in ms, -1 for more data, or -2 for
		// lost sync.
		while (!mStopDecoding) {
			
			if(incode >= 0) {
				
				// Remembered so that the -1 branch can restore the read position after a refill.
				keptReadFrom = mSourceReadFrom;

				// accept the time code if it follows shortly after the last accepted one,
				// or after the last decoded one
				boolean dispatch = false;
				long lAcceptedDiff = incode - lastAccepted;
				
				// A code is passed to listeners only if it is 0..499 ms after the last accepted
				// code, or after the last decoded code. This lets two consecutive consistent codes
				// re-establish the timeline after a jump, while isolated glitches are dropped.
				if( (lAcceptedDiff >= 0) && (lAcceptedDiff < 500) ) {
					lastAccepted = incode;
					lastTime = incode;
					dispatch = true;
				} else {
					long lDiff = incode - lastTime;
					if( (lDiff >= 0) && (lDiff < 500) ) {
						lastAccepted = incode;
						dispatch = true;
					} else {
						SystemLog.log(SystemLog.EVT_SMPTEJUMP, (int)lAcceptedDiff, 0);
					}
					lastTime = incode;
				} 

	            synchronized(mListeners){
	            	
					if((dispatch) && (mListeners.size()>0)) {
						for (int i = mListeners.size()-1; i>=0; --i){
							mListeners.get(i).setSMPTETime(incode);							
						}
					}
	            	
					if (!hasActiveListeners())
						break;
				} 
				
			} else if(incode == -1) {		// end-of-stream - read more data

				// Reads one more frame of samples after the current write position. The returned
				// index may wrap below mSourceReadFrom.
				int newWriteTo = getMoreData(mSourceData, mSourceWriteTo, FRAMESIZE[mFrameSet]);
				if(newWriteTo < 0) {
					break;
				}
				
				mSourceWriteTo = newWriteTo;
				mSourceReadFrom = keptReadFrom;
				// Wrapped data is made contiguous. The head is moved up by the tail length, then
				// the tail is copied to index 0. This keeps decode()'s linear scan from
				// mSourceReadFrom to mSourceWriteTo valid. The first copy must come first, or it
				// would overwrite the head.
				if(mSourceWriteTo < mSourceReadFrom) {
	            	int toCopy = mSourceData.length - mSourceReadFrom;
	            	System.arraycopy(mSourceData, 0, mSourceData, toCopy, mSourceWriteTo);
	            	System.arraycopy(mSourceData, mSourceReadFrom, mSourceData, 0, toCopy);
	            	mSourceReadFrom = keptReadFrom = 0;
	            	mSourceWriteTo = mSourceWriteTo + toCopy;
	            }
				
			} else if(incode == -2) {		// sync lost - resync
						
				sendSyncStatusToListeners(false);				// resync
				
				if(chase() == -1) {
					break;
				}
				// chase() started a new read position, which a refill must keep
				keptReadFrom = mSourceReadFrom;
				
				sendSyncStatusToListeners(true);
				
				if (sIsWaitingForSamples) {
					// wants dump of demoSamples - 
					sIsWaitingForSamples = false;
					// Filters write captured samples from this index down to 0, so one frame fills
					// the arrays back to front.
					sSamplesWriteIndex = (short)(FRAMESIZE[getFrameSet()] - 1);	// set write index to last position of arrays
				}					
			}
			
			incode = decode();
		}

	}

	private void sendSMPTEStatusToListeners(boolean status) {
		SystemLog.log(SystemLog.STATE_SMPTE, status);
		synchronized(mListeners) {
			if(mListeners.size()>0) {
				for (int i = mListeners.size()-1; i>=0; --i){
					mListeners.get(i).smpteStatusChanged(status, mFrameSet);
				}
			}
		}
	}

	private void sendSyncStatusToListeners(boolean status) {
		SystemLog.log(SystemLog.STATE_SMPTEINSYNC, status);
		int errCode = status ? SMPTEListener.STATUS_OK : SMPTEListener.STATUS_OUT_OF_SYNC;
		synchronized(mListeners) {
			if(mListeners.size()>0) {
				for (int i = mListeners.size()-1; i>=0; --i){
					mListeners.get(i).smpteErrorOccured(errCode);
				}
			}
		}
	}
	
	/**
	 * Converts an unsigned 8 bit sample to its signed representation.
	 */
	private static byte us2s(byte u) {
		int uu = u;
		if(uu < 0) {
			uu += 128;
		}
		else
		{
			uu -= 128;
		}
		return (byte)uu;
	}
	
	/**
	 * Base class for all filters. Holds the x and y value buffers shared by the filters.
	 */
	abstract class AbstractFilter implements Filter {

		/** The x value buffer. */
		protected double[] mXV = new double[9];
		/** The y value buffer. */
		protected double[] mYV = new double[9];
		/** The last value asserted. */
		protected int mPositive = 0;
		/** The name of this filter. */
		private String mName = "";

		/**
		 * Base class constructor. Sets the name of this filter.
		 * @param name The name to associate with this filter.
		 */
		protected AbstractFilter(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		public abstract byte filter(final byte in);

		public String toString() {
			return getName();
		}
		
	}

	
	class DummyListener implements SMPTEListener {
		
		public DummyListener() {
		}
		
		public void smpteStatusChanged(boolean status, int frameSet) {
		}

		public void setSMPTETime(long time) {
		}

		public void smpteErrorOccured(int errCode) {
		}

		public boolean isActiveSMPTEListener() {
			return true;
		}

		public void samplesReady() {
		}
		
	}


    interface Filter {
		final byte[] VALUES = new byte[]{FLOORVALUE,CEILVALUE};

		public abstract byte filter(byte sample);

		public String getName();
	}
    
    // 6.71455826,  -0.7055290938,1.5080466884 "(BP1) 1200-2400 Hz Butterworth"
    class Butterworth1 extends AbstractFilter {
		final static double GAIN = 6.71455826;
	    public Butterworth1() {
			super("BP1 1200 2400");
		}
		public byte filter(final byte in) {
			 mXV[0] = mXV[1]; mXV[1] = mXV[2]; 
			 // Direct-form difference equation. The input is divided by GAIN to normalise passband
			 // gain, and the y history feeds back with the listed coefficients. The history arrays
			 // belong to each filter instance, so switching filters starts from its own old state.
			 mXV[2] = in / GAIN;
			 mYV[0] = mYV[1]; mYV[1] = mYV[2]; 
			 mYV[2] =   (mXV[2] - mXV[0])
				 		+ (-0.7055290938 * mYV[0]) + (1.5080466884 * mYV[1]);
			 // Hysteresis: output changes only when the filtered value crosses ±threshold. Values
			 // in between keep the previous level, which suppresses chatter near zero. The other
			 // filters do the same.
			 if(mYV[2] < mThresholdNeg) {
				 mPositive=0; 
			 } else {
				 if(mYV[2] > mThresholdPos) {
					 mPositive=1; 	
				 }
			 }
			 // Sample capture for display is active while the index is 0 or more. The shared
			 // static arrays hold 1000 entries, which is enough for one 882-sample frame.
			 if(sSamplesWriteIndex >= 0) {
				 sSamplesRaw[sSamplesWriteIndex] = in; // raw data
				 sSamplesFiltered[sSamplesWriteIndex] = (short)mYV[2]; // filtered data
				 sSamplesSquare[sSamplesWriteIndex] = Filter.VALUES[mPositive];
				 sSamplesWriteIndex--;
				 if(sSamplesWriteIndex == -1 && sSamplesRequestor != null) {
					 sSamplesRequestor.samplesReady();
					 sSamplesRequestor = null;
				 }
			 }
			 return Filter.VALUES[mPositive];
		}
	}
    // 42.72489165,-0.6166774256,2.4372688042,-3.9778312576, 3.1151444746 "(BP2) 1200-2400 Hz Butterworth"
    class Butterworth2 extends AbstractFilter {
		final static double GAIN = 42.72489165;
	    public Butterworth2() {
			super("BP2 1200 2400");
		}
		public byte filter(final byte in) {
			mXV[0] = mXV[1]; mXV[1] = mXV[2]; mXV[2] = mXV[3]; mXV[3] = mXV[4];
			mXV[4] = in / GAIN;
			mYV[0] = mYV[1]; mYV[1] = mYV[2]; mYV[2] = mYV[3]; mYV[3] = mYV[4]; 
			mYV[4] =   (mXV[0] + mXV[4]) - (2 * mXV[2])
						+ (-0.6166774256 * mYV[0]) + (2.4372688042 * mYV[1])
						+ (-3.9778312576 * mYV[2]) + (3.1151444746 * mYV[3]);
			if(mYV[4] < mThresholdNeg) {
				mPositive=0; 
			} else {
				if(mYV[4] > mThresholdPos) {
					mPositive=1;	
				}
			 }
			if(sSamplesWriteIndex >= 0) {
				 sSamplesRaw[sSamplesWriteIndex] = in; // raw data
				 sSamplesFiltered[sSamplesWriteIndex] = (short)mYV[2]; // filtered data
				 sSamplesSquare[sSamplesWriteIndex] = Filter.VALUES[mPositive];
				 sSamplesWriteIndex--;
				 if(sSamplesWriteIndex == -1 && sSamplesRequestor != null) {
					 sSamplesRequestor.samplesReady();
					 sSamplesRequestor = null;
				 }
			}
			return Filter.VALUES[mPositive];
		}
	}
    
    // 4.277299216,       -0.5468823211,1.404462115 "(BP1) 800-2800 Hz Butterworth"
    class Butterworth828 extends AbstractFilter {
		final static double GAIN = 4.277299216;
	    public Butterworth828() {
			super("BP1 800 2800");
		}
		public byte filter(final byte in) {
			 mXV[0] = mXV[1]; mXV[1] = mXV[2]; 
			 mXV[2] = in / GAIN;
			 mYV[0] = mYV[1]; mYV[1] = mYV[2]; 
			 mYV[2] =   (mXV[2] - mXV[0])
				 		+ (-0.5468823211 * mYV[0]) + (1.404462115 * mYV[1]);
			 if(mYV[2] < mThresholdNeg) {
				 mPositive=0; 
			 } else {
				 if(mYV[2] > mThresholdPos) {
					 mPositive=1;	
				 }
			 }
			 if(sSamplesWriteIndex >= 0) {
				 sSamplesRaw[sSamplesWriteIndex] = in; // raw data
				 sSamplesFiltered[sSamplesWriteIndex] = (short)mYV[2]; // filtered data
				 sSamplesSquare[sSamplesWriteIndex] = Filter.VALUES[mPositive];
				 sSamplesWriteIndex--;
				 if(sSamplesWriteIndex == -1 && sSamplesRequestor != null) {
					 sSamplesRequestor.samplesReady();
					 sSamplesRequestor = null;
				 }
			 }
			 return Filter.VALUES[mPositive];
		}
	}    
    
    // 17.44572945,-0.4476808266,1.919584529,-3.4170271448, 2.9225197153 "(BP2) 800-2800 Hz Butterworth"
    class Butterworth828_2 extends AbstractFilter {
		final static double GAIN = 17.44572945;
	    public Butterworth828_2() {
			super("BP2 800 2800");
		}
		public byte filter(final byte in) {
			mXV[0] = mXV[1]; mXV[1] = mXV[2]; mXV[2] = mXV[3]; mXV[3] = mXV[4];
			mXV[4] = in / GAIN;
			mYV[0] = mYV[1]; mYV[1] = mYV[2]; mYV[2] = mYV[3]; mYV[3] = mYV[4]; 
			mYV[4] =   (mXV[0] + mXV[4]) - (2 * mXV[2])
						+ (-0.4476808266 * mYV[0]) + (1.919584529 * mYV[1])
						+ (-3.4170271448 * mYV[2]) + (2.9225197153 * mYV[3]);
			if(mYV[4] < mThresholdNeg) {
				mPositive=0; 
			} else {
				if(mYV[4] > mThresholdPos) {
					mPositive=1;	
				}
			 }
			 if(sSamplesWriteIndex >= 0) {
				 sSamplesRaw[sSamplesWriteIndex] = in; // raw data
				 sSamplesFiltered[sSamplesWriteIndex] = (short)mYV[2]; // filtered data
				 sSamplesSquare[sSamplesWriteIndex] = Filter.VALUES[mPositive];
				 sSamplesWriteIndex--;
				 if(sSamplesWriteIndex == -1 && sSamplesRequestor != null) {
					 sSamplesRequestor.samplesReady();
					 sSamplesRequestor = null;
				 }
			 }
			return Filter.VALUES[mPositive];
		}
	}
    // 289.5036912,-0.2201292677,1.8946268257,-7.3890358137, 17.022019545,-25.319566759,24.899487903,-15.807164495,5.9192226707 "(BP4) 800-2800 Hz Butterworth"
    class Butterworth828_4 extends AbstractFilter {
		final static double GAIN = 289.5036912;
		public Butterworth828_4() {
			super("BP4 800 2800");
		}
		public byte filter(final byte in) {
			mXV[0] = mXV[1]; mXV[1] = mXV[2]; mXV[2] = mXV[3]; mXV[3] = mXV[4];
			mXV[4] = mXV[5]; mXV[5] = mXV[6]; mXV[6] = mXV[7]; mXV[7] = mXV[8];
			mXV[8] = in / GAIN;
			mYV[0] = mYV[1]; mYV[1] = mYV[2]; mYV[2] = mYV[3]; mYV[3] = mYV[4]; 
			mYV[4] = mYV[5]; mYV[5] = mYV[6]; mYV[6] = mYV[7]; mYV[7] = mYV[8]; 
			mYV[8] = (mXV[0] + mXV[8]) - 4*(mXV[2] + mXV[6]) + 6*mXV[4]
				+ (-0.2201292677 * mYV[0]) + (1.8946268257 * mYV[1])
				+ (-7.3890358137 * mYV[2]) + (17.022019545 * mYV[3])
				+ (-25.319566759 * mYV[4]) + (24.899487903 * mYV[5])
				+ (-15.807164495 * mYV[6]) + (5.9192226707 * mYV[7]);

			if(mYV[8] < mThresholdNeg) {
				mPositive=0; 
			 } else {
				 if(mYV[8] > mThresholdPos) {
					 mPositive=1;
				 }
			 }
			 if(sSamplesWriteIndex >= 0) {
				 sSamplesRaw[sSamplesWriteIndex] = in; // raw data
				 sSamplesFiltered[sSamplesWriteIndex] = (short)mYV[2]; // filtered data
				 sSamplesSquare[sSamplesWriteIndex] = Filter.VALUES[mPositive];
				 sSamplesWriteIndex--;
				 if(sSamplesWriteIndex == -1 && sSamplesRequestor != null) {
					 sSamplesRequestor.samplesReady();
					 sSamplesRequestor = null;
				 }
			 }
			 return Filter.VALUES[mPositive];
			}
		}
    
    // 12.86717671,      -0.3824030731,1.071534567 "(LP1) 2400 Hz Butterworth"
    class Lowpass1 extends AbstractFilter {
		final static double GAIN = 12.86717671;
	    public Lowpass1() {
			super("LP1 2400");
		}
		public byte filter(final byte in) {
			 mXV[0] = mXV[1]; mXV[1] = mXV[2]; 
			 mXV[2] = in / GAIN;
			 mYV[0] = mYV[1]; mYV[1] = mYV[2]; 
			 mYV[2] =   (mXV[0] + mXV[2]) + 2 * mXV[1]	
				 		+ (-0.3824030731 * mYV[0]) + (1.071534567 * mYV[1]);
			 if(mYV[2] < mThresholdNeg) {
				 mPositive=0; 
			 } else {
				 if(mYV[2] > mThresholdPos) {
					 mPositive=1;
				 }
			 }
			 if(sSamplesWriteIndex >= 0) {
				 sSamplesRaw[sSamplesWriteIndex] = in; // raw data
				 sSamplesFiltered[sSamplesWriteIndex] = (short)mYV[2]; // filtered data
				 sSamplesSquare[sSamplesWriteIndex] = Filter.VALUES[mPositive];
				 sSamplesWriteIndex--;
				 if(sSamplesWriteIndex == -1 && sSamplesRequestor != null) {
					 sSamplesRequestor.samplesReady();
					 sSamplesRequestor = null;
				 }
			 }
			 return Filter.VALUES[mPositive];
		}
	}
    
    // 155.5602036,      -0.1604951873,0.9258333974,-2.0954672659, 2.2272749863 "(LP2) 2400 Hz Butterworth"
    class Lowpass2 extends AbstractFilter {
		final static double GAIN = 155.5602036;
	    public Lowpass2() {
			super("LP2 2400");
		}
		public byte filter(final byte in) {
			mXV[0] = mXV[1]; mXV[1] = mXV[2]; mXV[2] = mXV[3]; mXV[3] = mXV[4];
			mXV[4] = in / GAIN;
			mYV[0] = mYV[1]; mYV[1] = mYV[2]; mYV[2] = mYV[3]; mYV[3] = mYV[4]; 
			mYV[4] =   (mXV[0] + mXV[4]) + 4 * (mXV[1] + mXV[3]) + 6 * mXV[2]
						+ (-0.1604951873 * mYV[0]) + (0.9258333974 * mYV[1])
						+ (-2.0954672659 * mYV[2]) + (2.2272749863 * mYV[3]);
			if(mYV[4] < mThresholdNeg) {
				mPositive=0; 
			 } else {
				 if(mYV[4] > mThresholdPos) {
					 mPositive=1;
				 }
			 }
			 if(sSamplesWriteIndex >= 0) {
				 sSamplesRaw[sSamplesWriteIndex] = in; // raw data
				 sSamplesFiltered[sSamplesWriteIndex] = (short)mYV[2]; // filtered data
				 sSamplesSquare[sSamplesWriteIndex] = Filter.VALUES[mPositive];
				 sSamplesWriteIndex--;
				 if(sSamplesWriteIndex == -1 && sSamplesRequestor != null) {
					 sSamplesRequestor.samplesReady();
					 sSamplesRequestor = null;
				 }
			 }
			 return Filter.VALUES[mPositive];
		}
	}    
    
    /**
     * Starts the decoder with a dummy listener and runs until the decoder thread stops.
     * @param args Command line arguments. Ignored   
     */
	public static void main(String[] args) {	
		System.out.println("Starting main ...");
		final SMPTEDecoder decoder = SMPTEDecoder.getInstance();
		decoder.addListener(decoder.new DummyListener());
		while(decoder.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		System.out.println("Exiting from main ...");
	}

}
