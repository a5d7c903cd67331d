/*
 * Runs a background thread that listens on the loopback address at PORT and starts one
 * RootDaemonThread for each accepted connection. getInstance supplies one shared instance, whose
 * start may run only once.
 */
package se.quamedex.firectrl.io;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RootDaemon extends Thread {

	public static int PORT = 9362;
		
	private static RootDaemon sInstance = null;
	
	private boolean mIsStarted;
	private ServerSocket mSocket = null;
	private long mTotThreadCount = 0;
	private boolean mContinue = true;
	
	private RootDaemon(){
		super( "Root Daemon");
		mIsStarted = false;
	}
	
	public static RootDaemon getInstance(){
		if ( sInstance == null ){
			sInstance = new RootDaemon();
		}
		return sInstance;
	}
	
	public static void main(String[] args) {
		RootDaemon.getInstance().start();
		
	}
	
	@Override
	public void run() {
				
		try {
			// Only local code (HAL, on 127.0.0.1) asks for root actions.
			mSocket = new ServerSocket( PORT, 50, InetAddress.getByName( "127.0.0.1" ) );
			Socket s = null;
			// mContinue is checked only after accept returns, so after shutdown the loop ends once
			// the next connection arrives. Errors from accepting or starting a handler are ignored
			// and listening goes on.
			while ( mContinue ){
				try {
					s = mSocket.accept();
					mTotThreadCount++;
					new RootDaemonThread( s ).start();
				} catch ( Exception e){					
				}
			}
			
		} catch ( Exception e){
			System.err.println("Root Daemon Exception: " + e.getMessage() );
			e.printStackTrace();
		}
	}
	
	public void shutdown(){
		mContinue = false;
	}

	@Override
	public void start(){
		if ( !mIsStarted ){
			mIsStarted = true;
			super.start();
		} else {
			throw new UnsupportedOperationException("A thread can not be started twice!");			
		}
	}
}
