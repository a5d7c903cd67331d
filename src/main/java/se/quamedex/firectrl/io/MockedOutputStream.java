/*
 * Simulates the device side of the serial link. Bytes written by the host are gathered into a
 * frame until an ETX byte arrives, then the frame is unstuffed and dispatched by its command code.
 * CAN frames (first byte ESC) and PIC frames are told apart and answered by handlers that build
 * canned reply frames, stuffing them and, for CAN, adding a CRC. Each reply is scheduled for
 * delivery to the paired MockedInputStream after a fixed delay, and one worker thread delivers all
 * replies in order of their due times. Every 257 output bytes the write rate is sampled, and a GUI
 * warning is shown when it is too high.
 */
package se.quamedex.firectrl.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.FireworkIgnition;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkPod;

public class MockedOutputStream extends OutputStream {
	
	/**
	 * Holds the bytes of the frame being received, from its first byte up to ETX; a frame must fit
	 * in these 4096 bytes, since the write position only goes back to zero after an ETX.
	 */
	private byte[] outBuffer = new byte[4096];
	/**
	 * Index of the next free slot in outBuffer; reset to 0 once a frame ending in ETX is handled.
	 */
	private int mOutPos = 0;
	private MockedInputStream mIS;
	/**
	 * True once STX has been seen in the current frame; a second STX before that frame's ETX
	 * throws.
	 */
	private boolean mHasSTX;
	private ScheduledExecutorService mExecutor = null;
	/**
	 * Counts bytes over all frames and is never reset; it decides when write() takes a rate
	 * sample.
	 */
	private long mTotalOutputBytes = 0;
	private int mOutDataRateGranularity = 0; 
	/**
	 * Timestamp of every rate sample; only the newest two are compared.
	 */
	private ArrayList<Long> mOutDataRateTiming = null;
	/**
	 * Raw counts returned for AD channel 1 (temperature) and channel 0 (battery) requests.
	 */
	private int mTempCheckCount = 128;
	private int mBattCheckCount = 500;
	
	public MockedOutputStream( MockedInputStream is ){
		super();
		
		mIS = is;
		mHasSTX = false;		
		// A single worker thread runs every scheduled reply, so two replies never reach the input
		// stream at the same time.
		mExecutor = Executors.newScheduledThreadPool( 1 ); // use 1 thread.
		
		mOutDataRateGranularity = 257; // we check data rate every 257 bytes.
		mOutDataRateTiming = new ArrayList<Long>( 1024 );		
	}
	
	@Override
	public void close() throws IOException {
		// Replies already scheduled are still delivered; then the worker thread ends.
		mExecutor.shutdown();
	}

	@Override
	public void flush() throws IOException {
		// nothing to do here
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		write( bytes, 0, bytes.length);		
	}

	@Override
	public void write(byte[] bytes, int pos, int length) throws IOException {
		// Each byte goes through write(int), so framing and rate checks run per byte; pos + length
		// must stay within the array.
		for ( int i=0, j = pos; i < length; i++, j++ ){
			write( bytes[ j ]);
		}		
	}

	@Override
	public void write(int val) throws IOException {
		
		outBuffer[ mOutPos++ ] = (byte) val;	
		
		// check bandwidth...
		if ( (mTotalOutputBytes % mOutDataRateGranularity) == 0 ){
			// check transmission time...
			long tNow = System.currentTimeMillis();
			mOutDataRateTiming.add( tNow );
			int index = mOutDataRateTiming.size();
			if ( index > 1 ){
				// Samples fall on byte counts 0, 257, 514 and so on; dt is the time between the
				// last two samples, raised to 1 ms when zero so the division below cannot fail.
				long dt = tNow - mOutDataRateTiming.get( index - 2 );
				if ( dt == 0 ){
					dt = 1;
				}
				
				// This is 1,028,000 / dt: dt = 100 ms gives 10280 and triggers the warning, while
				// dt = 109 ms gives 9431 and does not, so the warning appears when 257 bytes take
				// 108 ms or less.
				long bitsPerSecond = (long) ((mOutDataRateGranularity * 1000L * 8L * 0.5) / dt);
				
				if ( bitsPerSecond > 9500 ){
					GUI.getInstance().getDialog().showMessage("Firing Rate Exceeded", "The maximum firing rate of 120 field modules per second has been exceeded. Some field modules will not fire.");
				}
									
			}			
		}
		
		mTotalOutputBytes++;
		
		// STX
		if ( val == SerialInterface.STX ){
			if ( mHasSTX ){
				throw new RuntimeException( "Double STX found in data stream.");
			} else {
				mHasSTX = true;
			}
		}
						
		// ETX
		if ( outBuffer[ mOutPos - 1 ] == SerialInterface.ETX ){
			// handle the command
			if ( handleCommand( outBuffer, 0, mOutPos )){
				// handleCommand returns true on every path, so each ETX ends the frame and both
				// the position and the STX flag are reset for the next one.
				mOutPos = 0;
				mHasSTX = false;
			}			
		}
		
	}
	
	/**
	 * Unstuffs the frame in place, then dispatches on its command: for CAN frames the low five
	 * bits of the third byte, for PIC frames the second byte. Arm, disarm and baud-rate commands
	 * get no reply, and unknown codes are only printed. A handler's IOException is printed and the
	 * method still returns true.
	 */
	private boolean handleCommand( byte[] data, int pos, int length ){
		// CAN frames start with 27
		boolean isCAN = data[ pos ] == SerialInterface.ESC;
		int dataLength = AbstractSIO.unstuff( data, length, data, isCAN );
		
		try {
			if ( isCAN ){
				// Byte 2 is sign-extended, but the shifted byte 1 leaves the low eight bits to
				// byte 2 alone, so cmd & 0x1f is its low five bits; bytes 0x12, 0xC4 give 0xC4 &
				// 0x1F = 4.
				int cmd =  ( data[ pos + 1 ] << 8 ) | data[ pos + 2 ];
				switch ( cmd & 0x001f ) {
					case SerialInterface.CAN_GETACK:{ // get ack					
						handleGetAck( data, pos, dataLength );
					}
					break;
					case SerialInterface.CAN_FIREANDACK:{ // fire with ack
						handleFireWithAck( data, pos, dataLength);
					}
					break;
					case SerialInterface.CAN_FIRENOACK:{ // fire no ack
						handleFireNoAck( data, pos, dataLength );						
					}
					break;
					case SerialInterface.CAN_ARM:{
					}
					break;
					case SerialInterface.CAN_DISARM:{
					}
					break;
					case SerialInterface.CAN_MEASSURECHANS:{ // meassure channels...		
						handleMeassureChans(  data, pos, dataLength );
					}
					break;
					case SerialInterface.CAN_MEASSUREARM:{ // get arming voltage
						handleGetArmV(  data, pos, dataLength );
					}
					break;
					case SerialInterface.CAN_SELFDIAG:{ // get slave diags...					
						handleGetSlaveDiag(  data, pos, dataLength );
					}
					break;
					case SerialInterface.CAN_GETSLAVEINFO:{ // get slave info...						
						handleGetSlaveInfo(  data, pos, dataLength );
					}
					break;
					case SerialInterface.CAN_SETBAUDRATE:{
					}
					break;
					
					default:{
						// failed to handle can command
						
						System.out.println( "Failed to handle CAN command " + ( cmd & 0x001f ) + "!" );
						
					}
				}
			} else {
				switch ( data[ pos+1 ]){
				
					case SerialInterface.PIC_ADMEASSURE:{ // read AD value
						handleReadADValue( data, pos, dataLength );
					}
					break;
					
					case SerialInterface.PIC_GETEEPROM_BYTES:{ // read EEPROM			
						handleReadEEPROM( data, pos, dataLength );
					}
					break;
					
					case SerialInterface.PIC_SETBAUDRATE:{
					}
					break;
					
					default:{
						// failed to handle pic command
						System.out.println( "Failed to handle PIC command " + ( data[ pos+1 ]) + "!" );
					}
				}
				
			}
		} catch (IOException e) {			
			e.printStackTrace();
		}		

		return true;
	}
	
	/**
	 * Decodes the address and outlet list without using the results and sends no reply.
	 */
	private void handleFireNoAck( byte[] data, int pos, int dataLength ) throws IOException {
		decodeFMAddress( data, pos );
		decodeFMOutlets( data, pos );
	}
	
	/**
	 * Replies after 45 ms with a 7-byte frame: STX, four header bytes starting 0xFF 0xC4, CRC,
	 * ETX, stuffed in CAN mode.
	 */
	private void handleFireWithAck( byte[] data, int pos, int dataLength ) throws IOException {
		decodeFMAddress( data, pos );
		decodeFMOutlets( data, pos );
		
		// schedule ack...		
		byte[] buffer = new byte[ 32 ];
		
		int len = 7;
		// header
		buffer[ 0 ] = SerialInterface.STX;
		buffer[ 1 ] = (byte)255;
		buffer[ 2 ] = (byte)0xC4;
		buffer[ 3 ] = (byte)255;
		buffer[ 4 ] = (byte)255;
		
		// The CRC sits in the byte just before ETX and is computed by incrc starting at offset 1,
		// after STX.
		buffer[ len - 2 ] = AbstractSIO.incrc( buffer, 1, len-3 );
		buffer[ len - 1 ] = SerialInterface.ETX;
		
		// stuff package...
		byte[] destination = new byte[ buffer.length ];
		// Only the first destLen bytes of destination are passed on to the input stream.
		int destLen = AbstractSIO.stuff( buffer, len, destination, true );
		
		mExecutor.schedule( new O2IRunnable( mIS, destination, destLen ), 45, TimeUnit.MILLISECONDS );	
	}
	
	private void handleGetAck( byte[] data, int pos, int dataLength ) throws IOException{
		// Only the address modulo 10 matters: an address ending in 0 (such as 20) gets four extra
		// voltage bytes, an 11-byte frame after 60 ms; others (such as 23) get 7 bytes after 27
		// ms.
		int addr = decodeFMAddress( data, pos ) % 10;
		
		boolean withVoltage = addr == 0; 
		int timeTillResponse = withVoltage ? 60 : 27;
	
		// schedule ack...		
		byte[] buffer = new byte[ 32 ];
		
		int len = withVoltage ? 11 : 7;
		// header
		buffer[ 0 ] = SerialInterface.STX;
		buffer[ 1 ] = (byte)0xFF;
		buffer[ 2 ] = (byte)0xC1;
		buffer[ 3 ] = (byte)0xFF;
		buffer[ 4 ] = (byte)0xFF;
		
		// voltage...
		if ( withVoltage ){
			buffer[ 5 ] = (byte)0x80;
			buffer[ 6 ] = (byte)0x80;
			buffer[ 7 ] = (byte)100;
			buffer[ 8 ] = (byte)100;
		}
		
		buffer[ len - 2 ] = AbstractSIO.incrc( buffer, 1, len-3 );
		buffer[ len - 1 ] = SerialInterface.ETX;
		
		// stuff package...
		byte[] destination = new byte[ buffer.length ];
		int destLen = AbstractSIO.stuff( buffer, len, destination, true );
		
		mExecutor.schedule( new O2IRunnable( mIS, destination, destLen ), timeTillResponse, TimeUnit.MILLISECONDS );		
	}
	
	/**
	 * Answers any request after 46 ms with a fixed 7-byte frame whose payload is 0x03, 0x2C; the
	 * request contents are not read.
	 */
	private void handleGetArmV( byte[] data, int pos, int dataLength ) throws IOException{
		byte[] buffer = new byte[ 32 ];
		
		int len = 7;
		// header
		buffer[ 0 ] = SerialInterface.STX;
		buffer[ 1 ] = (byte)0xFF;
		buffer[ 2 ] = (byte)0xC8;
		buffer[ 3 ] = 0x03;
		buffer[ 4 ] = 0x2C;
		
		buffer[ len - 2 ] = AbstractSIO.incrc( buffer, 1, len-3 );
		buffer[ len - 1 ] = SerialInterface.ETX;
		
		// stuff package...
		byte[] destination = new byte[ buffer.length ];
		int destLen = AbstractSIO.stuff( buffer, len, destination, true );
		
		mExecutor.schedule( new O2IRunnable( mIS, destination, destLen ), 46, TimeUnit.MILLISECONDS );	
	}

	/**
	 * Replies after 10 seconds with 17 bytes: bytes 3 to 14 are 0xFF except byte 5 = 0x01 and byte
	 * 8 = 70, then CRC at 15 and ETX at 16.
	 */
	private void handleGetSlaveDiag( byte[] data, int pos, int dataLength ) throws IOException{
		byte[] buffer = new byte[ 64 ];
		
		int len = 17;
		buffer[ 0 ] = SerialInterface.STX;
		buffer[ 1 ] = (byte)0xFF;
		buffer[ 2 ] = (byte)0xCB;
		
		for ( int i=3; i < 15; i++){
			buffer[ i ] = (byte)0xFF;			
		}
		buffer[5] = 0x01;
		
		buffer[ 8 ] = 70;
		
		buffer[ len - 2 ] = AbstractSIO.incrc( buffer, 1, len-3 );
		buffer[ len - 1 ] = SerialInterface.ETX;
		// stuff package...
		byte[] destination = new byte[ buffer.length ];
		int destLen = AbstractSIO.stuff( buffer, len, destination, true );
		mExecutor.schedule( new O2IRunnable( mIS, destination, destLen ), 10, TimeUnit.SECONDS );	
		
	}
	
	/**
	 * Replies after 120 ms with four fixed version strings; their total length must fit the
	 * 128-byte buffer.
	 */
	private void handleGetSlaveInfo( byte[] data, int pos, int dataLength ) throws IOException{
		byte[] buffer = new byte[ 128 ];
		
		int len = 7;// we fill in rest below
		buffer[ 0 ] = SerialInterface.STX;
		buffer[ 1 ] = (byte)0xFF;
		buffer[ 2 ] = (byte)0xCC;
		
		// version text...
		String ver[] = new String[]{
				"443B0300",
				"443BA00400A",
				"0101",
				"00000123"
		};
		
		int offset = 3;
		for ( int i=0; i<ver.length; i++){
			byte[] a = ver[ i ].getBytes();
			System.arraycopy( a, 0, buffer, offset, a.length);
			buffer[ offset + a.length ] = (byte)0x9E;
			offset += a.length + 1;
		}
		
		// Each string is followed by a 0x9E separator, so offset ends at 3 + 9 + 12 + 5 + 9 = 38
		// and len is 40, with CRC at 38 and ETX at 39.
		len = offset + 2;
		
		buffer[ len - 2 ] = AbstractSIO.incrc( buffer, 1, len-3 );
		buffer[ len - 1 ] = SerialInterface.ETX;
		// stuff package...
		byte[] destination = new byte[ buffer.length ];
		int destLen = AbstractSIO.stuff( buffer, len, destination, true );
		mExecutor.schedule( new O2IRunnable( mIS, destination, destLen ), 120, TimeUnit.MILLISECONDS );				
	}
	
	/**
	 * Replies after 120 ms with a 21-byte frame: 16 per-outlet status bytes at 3 to 18, preset to
	 * 0xFF, then CRC at 19 and ETX at 20.
	 */
	private void handleMeassureChans( byte[] data, int pos, int dataLength ) throws IOException{
		byte[] buffer = new byte[ 128 ];		
		int len = 21;
		// header
		buffer[ 0 ] = SerialInterface.STX;
		buffer[ 1 ] = (byte)0xFF;
		buffer[ 2 ] = (byte)0xC9;
		
		for ( int i=0; i < 16; i++ ){
			buffer[ i + 3 ] = (byte)0xFF;
		}
							
		// iterate outlet disgnostics of whole module...
		final int addr = decodeFMAddress( data, pos );
		FireworkInterface FI = null;
		if ( FI != null ){
			FireworkPod fp = FI.getPod( addr );
			if ( fp != null ){
				for ( int i=0; i < 16; i++){
					FireworkIgnition fi = fp.getIgnitionAt( i );
					if ( fi != null ){						
						buffer[ 3 + i ] = (byte)( fi.isUsingDuration() ? 0xFD : 0x02 );						
					}
				}
				
			}
		}				
		
		buffer[ len - 2 ] = AbstractSIO.incrc( buffer, 1, len-3 );
		buffer[ len - 1 ] = SerialInterface.ETX;
		
		// stuff package...
		byte[] destination = new byte[ buffer.length ];
		int destLen = AbstractSIO.stuff( buffer, len, destination, true );		
		mExecutor.schedule( new O2IRunnable( mIS, destination, destLen ), 120, TimeUnit.MILLISECONDS );	
	}
	
	/**
	 * PIC replies carry no CRC and are stuffed in non-CAN mode; the third request byte picks the
	 * channel, and any other channel gets no reply. Counts go out high byte first, so 500 becomes
	 * 0x01, 0xF4 and 128 becomes 0x00, 0x80.
	 */
	private void handleReadADValue( byte[] data, int pos, int dataLength ) throws IOException{
		
		byte[] buffer = new byte[ 32 ];		
		int len = 0;// set below when the channel is known
		buffer[ 0 ] = SerialInterface.STX;
		buffer[ 1 ] = SerialInterface.PIC_ADMEASSURE;
		
		if ( data[ pos + 2 ] == 0 ){ // voltage...
			buffer[ 2 ] = (byte)(( mBattCheckCount / 256) & 0xFF);
			buffer[ 3 ] = (byte)( mBattCheckCount & 0xFF );
			buffer[ 4 ] = SerialInterface.ETX;
			len = 5;
		} else if (data[ pos + 2 ] == 1 ){ // temperature
			buffer[ 2 ] = (byte)((mTempCheckCount / 256) & 0xFF);
			buffer[ 3 ] = (byte)(mTempCheckCount & 0xFF);
			buffer[ 4 ] = SerialInterface.ETX;
			len = 5;
		}

		if ( len > 0 ){
			// stuff package...
			byte[] destination = new byte[ buffer.length ];
			int destLen = AbstractSIO.stuff( buffer, len, destination, false );
			mExecutor.schedule( new O2IRunnable( mIS, destination, destLen ), 5, TimeUnit.MILLISECONDS );	
		}
				
	}
	
	/**
	 * Echoes the two address bytes from the request; only the backlight-level address is answered,
	 * with 0xA0 after 50 ms.
	 */
	private void handleReadEEPROM( byte[] data, int pos, int dataLength ) throws IOException{
		byte[] buffer = new byte[ 32 ];		
		int len = 0;
		
		buffer[ 0 ] = SerialInterface.STX;
		buffer[ 1 ] = SerialInterface.PIC_GETEEPROM_BYTES;
		
		buffer[ 2 ] = data[ pos + 2 ];
		buffer[ 3 ] = data[ pos + 3 ];
		
		if ( data[ pos + 2 ] == SerialInterface.EEPROM_ADDR_BACKLIGHTLEVEL ){
			buffer[ 4 ] = (byte)0xA0; // backlight level 160
			buffer[ 5 ] = SerialInterface.ETX;	
			len = 6;
		}			
		
		if ( len > 0 ){
			// stuff package...
			byte[] destination = new byte[ buffer.length ];
			int destLen = AbstractSIO.stuff( buffer, len, destination, false );		
			mExecutor.schedule( new O2IRunnable( mIS, destination, destLen ), 50, TimeUnit.MILLISECONDS );
		}
	}
	
	/**
	 * Ignores pos and reads bytes 1 and 2 directly, matching the offset 0 that write passes. The
	 * two bytes form an unsigned 16-bit value whose top ten bits are the address: 0x01, 0x47 gives
	 * 0x0147 = 327, and 327 >> 6 = 5.
	 */
	private int decodeFMAddress( byte[] data, int pos ){
		int ret = 0;
		int hi = data[ 1 ];
		int lo = data[ 2 ];
		
		if ( hi < 0){
			hi += 256;
		}		
		if ( lo < 0 ){
			lo += 256;
		}
		
		ret = (hi << 8) | lo; // unsigned...
		ret = ret >> 6;
		return ret;
	}
	
	/**
	 * Lists the set bits of the 16-bit mask from bytes 3 and 4, highest first, or "none!" for
	 * zero. numberOfLeadingZeros counts over 32 bits, so bit 15 gives 16 and bit 0 gives 31, and
	 * '1' plus these yields the characters 'A' to 'P'; mask 0x8001 gives "A, P".
	 */
	private String decodeFMOutlets( byte[] data, int pos){
		int hi = data[ pos + 3 ];
		int lo = data[ pos + 4 ];
		if ( hi < 0){
			hi += 256;
		}		
		if ( lo < 0 ){
			lo += 256;
		}
		int mask = ( hi << 8 ) | lo;
		String ret = "none!";
		
		int sb = Integer.numberOfLeadingZeros( mask );
		
		if ( sb < 32 ){
									
			ret = Character.toString( (char)( '1' + sb ));			
			// Clearing the highest set bit on each pass ends the loop after one step per set bit.
			mask = mask ^ Integer.highestOneBit( mask );
			while ( mask != 0 ){				
				sb = Integer.numberOfLeadingZeros( mask );
				ret += ", " + Character.toString( (char)( '1' + sb ));
				mask = mask ^ Integer.highestOneBit( mask );
			}
		}
		
		return ret;		
	}
	
	/**
	 * Delivers one reply later; the constructor copies the first len bytes so the input stream
	 * gets exactly the stuffed frame.
	 */
	class O2IRunnable implements Callable<Object>{
		private MockedInputStream is = null;
		private byte[] data = null;
		
		public O2IRunnable( MockedInputStream stream, byte[] bytes, int len ){
			is = stream;
			data = new byte[ len ];
			System.arraycopy( bytes, 0, data, 0, len);
		}
		
		/**
		 * Runs on the executor thread once the scheduled delay has passed.
		 */
		public Object call() throws Exception {				
			
			is.makeAvailable( data, data.length );
			return null;
		}		
	}
}
