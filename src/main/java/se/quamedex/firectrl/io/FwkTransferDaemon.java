package se.quamedex.firectrl.io;

import java.nio.ByteBuffer;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.prefs.PrefsHandler;

/**
 * An SSL listener thread. Each completed handshake gets its own FwkTransferThread, and the
 * listener can only be started once.
 */
public class FwkTransferDaemon extends Thread implements HandshakeCompletedListener, WebServerInterface
{
	private int mPort	= 8080;
	
	private boolean mIsStarted	= false;
	private SSLServerSocket mSocket	= null;
	private long mTotThreadCount	= 0;
	private boolean mContinue	= true;
	
	private FireCtrl mFireCtrl;
	private FireworkStorage mFireworkStorage;
	
	/**
	 * Instantiates a new web server thread that listens a certain port for file transfers and access restriction
	 * @param firectrl The firecontroller
	 * @param fwkstorage The fireworkstorage instance to use
	 */
	public FwkTransferDaemon(FireCtrl firectrl, FireworkStorage fwkstorage)
	{
		super("Web Server Thread");
		mFireCtrl	= firectrl;
		mFireworkStorage	= fwkstorage;
	}
	
	/**
	 * Implements the authentication method. Remote access has to be allowed and
	 * the password has to match the web password in the preferences
	 * @return true if the user is authenticated
	 */
	public boolean authenticate(String user, String pass)
	{
		if (PrefsHandler.getInstance().getAllowsRemoteAccess())
		{
			if (pass != null)
			{
				// Plain string equality against the stored password. A null user is accepted
				// because the user name is never checked.
				if (pass.compareTo(PrefsHandler.getInstance().getWWWPassword()) == 0)
					return true;
			}
		}
		
		return false;
	}
	
	public ByteBuffer getAvailableRequestBuffer()
	{
		// No request buffers are kept
		return null;
	}

	public synchronized void requestThreadExited(FwkTransferThread rT)
	{
		mTotThreadCount--;
	}
	
	public void run()
	{
		try
		{
			setPriority(Thread.NORM_PRIORITY - 1);
			
			/*
			 * Only continue if things are properly setup and configured by PrefsHandler
			 */
			
			// We have to wait for a user to turn on the Remote Web access permission
			while (!PrefsHandler.getInstance().getAllowsRemoteAccess())
			{
				if (mContinue)
				{
					try { Thread.sleep(1000); }
					catch (Exception exc) {}
				}
				else
				{	// Exits this thread am afraid
					return;
				}
			}
			// shutdown() only clears the flag, so a thread blocked in accept() stops only after
			// the next connection.
			if (!mContinue)
				return;
			
			SSLServerSocketFactory sslServerSocketfactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
			// To get available ciphers
            String[] defaultCiphers = sslServerSocketfactory.getDefaultCipherSuites();
            String[] availableCiphers = sslServerSocketfactory.getSupportedCipherSuites();
			
			// Compare the supported ciphers with the default ones
            for (int i=0; i<availableCiphers.length; ++i){
                boolean found = false;
                for (int ii=0; ii<defaultCiphers.length; ++ii){
                	if (defaultCiphers[ii].compareTo(availableCiphers[i]) == 0)
                	{
                		found = true;
                		break;
                	}
                }
            }
			
			// The server uses the default SSL factory and needs a server keystore configured in
			// the JVM.
			mSocket	= (SSLServerSocket)sslServerSocketfactory.createServerSocket(mPort);
			mSocket.setNeedClientAuth(false);
			
			if (GUI.DEMOMODE)
			{	// Publish the service through DNS-SD
				if(DNSSDHandler.getInstance() != null) DNSSDHandler.getInstance().registerFireCtrl(mPort);
			}

			SSLSocket sslSocket	= null;
			// Remote access can be switched off at any time, so the permission is checked again
			// before each accept.
			while (mContinue)
			{
				// We have to wait for a user to turn on the Remote Web access permission
				while (!PrefsHandler.getInstance().getAllowsRemoteAccess())
				{
					if (mContinue)
					{
						try { Thread.sleep(1000); }
						catch (Exception exc) {}
					}
					else
					{	// Exits this thread am afraid
						return;
					}
				}
				if (!mContinue)
					return;
				
				try
				{
					/*
					 * Loop that constantly listens to incomming requests.
					 */
					sslSocket	= (SSLSocket)mSocket.accept();

					/*
					* Not sure if this is needed. Should be handled by the setting auth for the socket?
					*/
					if (!PrefsHandler.getInstance().getAllowsRemoteAccess())
					{ // shutdown the socket
						// Connections accepted while access is off are dropped before any
						// handshake.
						sslSocket.close();
						sslSocket	= null;
						continue;
					}
					
					/*
					 * Handle this from the callback sslSocket.addHandshakeCompletedListener();
					*/
					sslSocket.addHandshakeCompletedListener(this);
					// Request handling continues in handshakeCompleted once the handshake
					// finishes.
					sslSocket.startHandshake();
					// From here on the connection belongs to its FwkTransferThread.
					sslSocket	= null;
		        }
				catch (Exception e)
		        {
		           System.err.println("Exception: " + e.getMessage());
		        	if (sslSocket != null)
		        	{ // a failed handshake leaves the accepted socket to us
		        		try { sslSocket.close(); }
		        		catch (Exception f) { }
		        	}
		        	e.printStackTrace();
		        	// The pause after a failure keeps an error that repeats from spinning the
		        	// loop.
		        	try { Thread.sleep(5000); }
		        	catch (Exception f) { }
		        }
			}
		}
		catch (Exception exc)
		{
			// This should not happend so have the outer loop terminate irregulary
			throw new RuntimeException(exc);
		}
		finally
		{
			if (mSocket != null)
			{
				try { mSocket.close(); }
				catch (Exception exc) {}
			}
		}
	}

	public void handshakeCompleted(HandshakeCompletedEvent event)
	{
		if (event.getSocket() != null)
		{
			// The listener is removed so that later renegotiations do not spawn a second thread
			// for the same socket.
			event.getSocket().removeHandshakeCompletedListener(this);
			synchronized (this) { mTotThreadCount++; }
			FwkTransferThread thread	= new FwkTransferThread(mFireCtrl, this, event.getSocket(), event.getSession(), mFireworkStorage);
			thread.setPriority(NORM_PRIORITY - 2);
			thread.start();
		}
	}
	
	public void shutdown()
	{
		mContinue	= false;
	}

	/**
	 * Starts the Thread into life
	 */
	public void start()
	{
		if (!mIsStarted)
		{
			mIsStarted	= true;
			super.start();
		}
		else
		{
			// Guarding here fails with a clear message instead of the IllegalThreadStateException
			// Thread would throw.
			throw new UnsupportedOperationException("A thread can not be started twice!");
		}
	}

}
