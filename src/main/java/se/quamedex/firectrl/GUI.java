/*
 * Starts the program and provides its single main window. main reads the DEBUG and VERBOSE flags,
 * prepares the home directory and locale, and loads the Synth look and feel from the Default.xml
 * resource, exiting with a distinct code if that fails. It then picks demo mode on any host other
 * than Linux and sets the key store properties. After that it builds SIO, HAL, FireCtrl, LPTWatch
 * and FireworkStorage in that order, and builds the frame on the Swing event thread. The
 * constructor registers the frame as a static singleton, mounts the ContentPanel and the
 * BaseDialog glass pane, sizes the window and starts the transfer daemon. paint draws a timed
 * overlay message posted by showAlertMessage, using the SSSTimer clock.
 */
package se.quamedex.firectrl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.synth.SynthLookAndFeel;

import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.io.FwkTransferDaemon;
import se.quamedex.firectrl.io.LPTCtrlWindow;
import se.quamedex.firectrl.io.LPTWatch;
import se.quamedex.firectrl.io.SIO;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.BaseDialog;
import se.quamedex.firectrl.ui.ContentPanel;
import se.quamedex.util.HostInfo;

public class GUI extends JFrame implements MouseMotionListener
{
	/**
	 * Used only in demo mode, as setVisible(!FULLSCREEN), so the frame is shown there.
	 */
	private static final boolean FULLSCREEN = false;
	public static final int HEIGHT = 600;
	public static final int WIDTH = 800;
	private static GraphicsDevice sGraphicsDevice = null;
	private static DisplayMode sDisplayMode = null;
	/**
	 * Null until the constructor runs on the event thread; the alert timer repaints through it.
	 */
	private static GUI sInstance = null;
	/**
	 * Assigned in main before the frame is built, because the constructor reads it to choose size,
	 * title and visibility.
	 */
	public static boolean DEMOMODE = false;
	private static String sHomeDir = null;

	private BufferStrategy mBufferStrategy = null;
	/**
	 * Overlay text and its posting time in SSSTimer nanoseconds; paint resets both once five
	 * seconds have passed.
	 */
	private String mOLMsgStr = null;
	private long mOLMsgStart = 0;
	private BaseDialog mBaseDialog = null;
	/**
	 * Static, so getContentPanel returns null until a GUI has been constructed.
	 */
	private static ContentPanel sContentPanel;
	private FwkTransferDaemon mTransferDaemon;
	private SerialInterface mSIO;

	private GUI(GraphicsDevice gd, FireCtrl firectrl, SerialInterface sio, HAL hal, FireworkStorage fwkstg)
	{
		super();
		
		GUI.sGraphicsDevice = gd;
		this.mSIO = sio;
		sInstance = this;

		sContentPanel = new ContentPanel(this, firectrl, sio, hal, fwkstg);

		this.setLayout(new SpringLayout());
		this.add(sContentPanel);

		this.mBaseDialog = new BaseDialog();
		this.setGlassPane(this.mBaseDialog);

		try
		{
			// Worked sizes: outside demo mode the frame is (0, -25, 800, 622); in demo mode on OSX
			// it is 800 by 622, and on other demo hosts 806 by 632.
			int YOFF = (DEMOMODE) ? 0 : -25;
			int OSADJUST = (!HostInfo.isRunningOnOSX) ? 32 : 22; // Not OSX => 32, OSX => 22
			int OSWADJUST = (DEMOMODE && !HostInfo.isRunningOnOSX) ? 806 : WIDTH;
			int OSHADJUST = (DEMOMODE) ? HEIGHT + OSADJUST : HEIGHT + 22;
			
			if (GUI.DEMOMODE) 
			{
				this.setTitle("FireControl 1.0 - BUILD " + BUILD.VERSION);
				// Set handler to properly exit demo mode
				this.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						GUI.this.doQuit();
					}						
				});
			}
			
			this.setBounds(0, YOFF, OSWADJUST, OSHADJUST);
			// In demo mode the frame stays hidden here, and main shows it after placing it beside
			// the LPT window.
			this.setVisible(!DEMOMODE);
			if (!DEMOMODE)this.setAlwaysOnTop(true);
			this.setResizable(false);
			
			this.mTransferDaemon = new FwkTransferDaemon(firectrl, fwkstg);
			
			this.mTransferDaemon.start();
			
			// A backlight level above 250 is lowered to 160; this is skipped when there is no
			// serial interface.
			if (this.mSIO != null && mSIO.getBacklightLevel() > 250)
			{
				mSIO.setBacklightLevel(160, true);
			}
			
			hal.reniceMe();
		}
		catch (Exception e)
		{
			// Any failure during setup prints the trace and ends the whole process through doQuit.
			e.printStackTrace();
			this.doQuit();
		}
	}
	
	/**
	 * Closes the serial interface when not in demo mode and exits the application.
	 */
	public void doQuit()
	{
		// In demo mode the serial interface is left open and the process simply exits.
		if (!DEMOMODE && this.mSIO != null)
		{
			this.mSIO.close();
			this.mSIO = null;
		}

		System.exit(0);
	}
	
	public static ContentPanel getContentPanel()
	{
		return(sContentPanel);
	}

	public BaseDialog getDialog()
	{
		return(this.mBaseDialog);
	}
	
	/**
	 * Computed once and cached, and always ending in a separator so callers can append "share".
	 * Windows gives user.home/FireCtrl/, OSX gives user.home/Library/Application
	 * Support/FireCtrl/, and any other host gives the fixed /usr/local/firectrl/ without using
	 * user.home.
	 */
	public static String getHomeDir()
	{
		if (sHomeDir == null)
		{
			sHomeDir = System.getProperty("user.home") + File.separator;

			if (HostInfo.isRunningOnWindows) sHomeDir += "FireCtrl" + File.separator;
			else if (HostInfo.isRunningOnOSX) sHomeDir += "Library" + File.separator + "Application Support" + File.separator + "FireCtrl" + File.separator;
			else sHomeDir = "/usr/local/firectrl/";
		}
		
		return(sHomeDir);
	}
	
	public static GUI getInstance()
	{
		return(sInstance);
	}
	
	/**
	 * STARTUP!
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		boolean DEBUG = false;
		boolean VERBOSE = false;
		
		// Flags match by substring, so "-DEBUG" counts. Because of the else-if, an argument
		// containing both words sets only DEBUG.
		for (int argCount = 0; argCount < args.length; argCount++)
		{
			if (args[argCount].contains("DEBUG"))
			{
				DEBUG = true;
			}
			else if (args[argCount].contains("VERBOSE"))
			{
				VERBOSE = true;
			}
		}

		File file = new File(GUI.getHomeDir());
		
		if (file != null && !file.exists())
		{
			file.mkdirs();
		}
		
		// Init prefs handler to create prefs object if not already existing
		PrefsHandler.getInstance();
		
		// The default locale is set before any Swing component is created, so components built
		// later pick it up.
		Locale.setDefault(PrefsHandler.getInstance().getLocale());

		// Set look and feel

		SynthLookAndFeel laf = new SynthLookAndFeel();

		try
		{
			// Default.xml is read from the classpath root, and the resources it names are resolved
			// relative to GUI.class.
			InputStream config = GUI.class.getClassLoader().getResourceAsStream("Default.xml");
			if (config == null) {
				System.err.println("Missing configuration file");
				System.exit(-1);
			}
			laf.load(config, GUI.class);
		}
		catch (ParseException e1)
		{
			System.err.println("Bad configuration file:");
			e1.printStackTrace(System.err);
			System.exit(-2);
		}

		try
		{
			UIManager.setLookAndFeel(laf);
		}
		catch (UnsupportedLookAndFeelException e)
		{
			System.err.println("Cannot change to Synth");
			System.exit(-3);
		}

		final GraphicsDevice[] DEVICES = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		
		// Decided after getHomeDir has run, which does not depend on this flag.
		DEMOMODE = !HostInfo.isRunningOnLinux;
		
		// The key store password is the one given with -Djavax.net.ssl.keyStorePassword, else changeit.
		if (DEMOMODE)
		{
			if (HostInfo.isRunningOnOSX) // Running in an application bundle
			{
				// The OSX key store path is relative to the working directory, inside the
				// application bundle.
				System.setProperty("javax.net.ssl.keyStore", "./FireCtrl.app/Contents/Resources/Java/rsakeys");
				System.setProperty("javax.net.ssl.keyStorePassword", System.getProperty("javax.net.ssl.keyStorePassword", "changeit"));
				File shareDir = new File(GUI.getHomeDir() + "share");
				// Copies the bundled beep.wav into the home share directory once. The copy is read
				// in a single call into a buffer sized by available(), and any failure leaves no
				// copy and is ignored.
				File beepFile = new File(GUI.getHomeDir() + "share", "beep.wav");
				
				if (!beepFile.exists())
				{
					File sourceBeepFile = new File("./FireCtrl.app/Contents/Resources/Java/beep.wav");
					
					if (sourceBeepFile.exists()) {
						try {
							if (!shareDir.exists()) shareDir.mkdirs();
							
							FileOutputStream fos = new FileOutputStream(beepFile);
							FileInputStream fis = new FileInputStream(sourceBeepFile);
							byte [] b = new byte[fis.available()];
							
							fis.read(b);
							
							fos.write(b);
							fos.flush();
							
							fis.close();
							fos.close();
						} catch (Exception e) {
						}
					}
				}
			}
			else
			{
				// Backslashes from a Windows user.home are turned into forward slashes.
				System.setProperty("javax.net.ssl.keyStore", (System.getProperty("user.home") + "/FireCtrl/share/rsakeys").replace('\\', '/'));
				System.setProperty("javax.net.ssl.keyStorePassword", System.getProperty("javax.net.ssl.keyStorePassword", "changeit"));
			}
		}
		else
		{
			System.setProperty("javax.net.ssl.keyStore", "/usr/local/firectrl/share/rsakeys");
			System.setProperty("javax.net.ssl.keyStorePassword", System.getProperty("javax.net.ssl.keyStorePassword", "changeit"));
		}
		
		// MUST be created BEFORE the FireCtrl instance.
		final SIO sio = new SIO(DEMOMODE || DEBUG, VERBOSE);
		final HAL hal = new HAL(sio);
		
		File eeprom = new File(GUI.getHomeDir() + "share", "eeprom.bin");
		
		// A pending eeprom.bin is loaded into the HAL and then deleted, so it is applied only
		// once.
		if (eeprom.exists())
		{
			hal.initEEPROMFromFile(eeprom);
			eeprom.delete();
		}
		
		// MUST be created BEFORE any GUI instance.
		final FireCtrl firectrl = new FireCtrl(hal, sio, VERBOSE);
		final LPTWatch lptwatcher = new LPTWatch(firectrl);
		final FireworkStorage fwkstg = new FireworkStorage();

		// The frame is built only when at least one screen exists, and it uses the first one.
		if (DEVICES != null && DEVICES.length > 0)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					GUI MyGUI = new GUI(DEVICES[0], firectrl, sio, hal, fwkstg);
					Dimension resolution = Toolkit.getDefaultToolkit().getScreenSize();
					Rectangle windowSize = MyGUI.getBounds();
					
					if (GUI.DEMOMODE)
					{
						LPTCtrlWindow lpt = new LPTCtrlWindow(lptwatcher);
						// Centres the frame and the LPT window side by side with a 16 pixel gap.
						// For example, a 1920 by 1080 screen, a 300 wide LPT window and a 632 high
						// frame give horizontalPos (1920-1100-16)/2 = 402 and yPos (1080-632)/3 =
						// 149.
						int totalWidth = GUI.WIDTH + lpt.getWidth(); 
						int horizontalPos = ((resolution.width - totalWidth - 16) / 2);
						int yPos = (resolution.height - MyGUI.getHeight()) / 3;
	
						windowSize.setLocation(windowSize.x + horizontalPos, yPos);
						MyGUI.setBounds(windowSize);
						MyGUI.setVisible(!GUI.FULLSCREEN);
						
						Rectangle lptSize = lpt.getBounds();
						
						lptSize.setLocation(windowSize.x + windowSize.width + 16, yPos);
						lpt.setBounds(lptSize);
						lpt.setVisible(true);
					}
					else
					{
						// Reapply the fixed window bounds once the frame has been set up
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								MyGUI.setBounds(0, -25, GUI.WIDTH, 622);
							}});
					}
				}
			});
		}
	}

	public void mouseDragged(MouseEvent arg0)
	{
	}

	public void mouseMoved(MouseEvent me)
	{
	}

	private void myRenderer()
	{
		this.repaint();
	}

	private void myRenderer(Graphics g)
	{
		this.paintComponents(g);
	}

	/**
	 * The overlay is drawn after super.paint so that it sits on top. Expiry is only noticed on a
	 * later paint, which clears the fields.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		
		if (this.mOLMsgStr != null)
		{
			if (SSSTimer.getCurrentNanos() < (this.mOLMsgStart + 5000000000L)) // 5 seconds after posting to now
			{
				int strWidth;
				// Worked layout: for text 400 pixels wide, strPosX = (800-400)/2 = 200, the box
				// spans x 180 to 620 and y 254 to 356, and the baseline is at 336. Centring uses
				// WIDTH, not the actual frame width.
				int strPosY = 264;
				Font origFont = g.getFont();
				Color origColor = g.getColor();
				Font bigFont = origFont.deriveFont(72.0f);
				FontMetrics fm = g.getFontMetrics(bigFont);
				
				strWidth = fm.stringWidth(this.mOLMsgStr);
				
				int strPosX = (WIDTH - strWidth) / 2;
				
				// The fill has alpha 175, so the content underneath shows through.
				g.setColor(new Color(220, 220, 230, 175));
				g.fill3DRect(strPosX - 20, strPosY - 10, strWidth + 40, 102, true);

				g.setFont(bigFont);
				g.setColor(Color.DARK_GRAY);
				g.drawString(this.mOLMsgStr, strPosX, strPosY + 72);
				
				// Restores the original colour and font so later painting is unaffected.
				g.setColor(origColor);
				g.setFont(origFont);
			} 
			else
			{
				this.mOLMsgStr = null;
				this.mOLMsgStart = 0;
			}
		}
	}

	/**
	 * A new message replaces any current one and restarts its five second window. The one-shot
	 * Swing timer repaints on the event thread after 5000 ms, so paint sees the elapsed time and
	 * drops the message.
	 */
	public void showAlertMessage(String msg)
	{
		this.mOLMsgStr = msg;
		this.mOLMsgStart = SSSTimer.getCurrentNanos();
		this.repaint();
		
		ActionListener taskPerformer = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				GUI.getInstance().repaint();
			}
		};
		
		Timer t = new Timer(5000, taskPerformer);
		
		t.setRepeats(false);
		t.start();
	}
}
