package se.quamedex.firectrl.hal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingUtilities;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.io.RootDaemon;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.io.XMLUpdateParser;
import se.quamedex.util.HostInfo;

/**
 * A class the GUI uses to interact with the HW abstraction layer.
 */
public class HAL
{
    /**
     * Length of the sample history in milliseconds: 18,000,000 ms is five hours. Each log keeps at
     * most this span of samples before the oldest entry is recycled.
     */
    public static final long LOGCYCLE = 18000000L;
    public static final int  BATTINTERVAL = 30000;
    public static final int  TEMPINTERVAL = 15000;
    /**
     * 18,000,000 / 30,000 gives 600 battery samples, enough to cover LOGCYCLE at one sample per
     * BATTINTERVAL.
     */
    public static final int  MAXBATTVALS = (int)(LOGCYCLE / BATTINTERVAL);
    /**
     * 18,000,000 / 15,000 gives 1200 temperature samples. Changing either interval changes the
     * ring size, because it is derived here.
     */
    public static final int  MAXTEMPVALS = (int)(LOGCYCLE / TEMPINTERVAL);
    
    /**
     * Used as a bounded FIFO. sampleBatteryStatus recycles index 0 once the size reaches
     * MAXBATTVALS. All access is synchronized on this list.
     */
    private ArrayList<Value> mBattValues = new ArrayList<Value>(MAXBATTVALS); // size MAXBATTVALS
    /**
     * Bounded FIFO of temperature samples, capped at MAXTEMPVALS. Access is synchronized on this
     * list.
     */
    private ArrayList<Value> mTempValues = new ArrayList<Value>(MAXTEMPVALS); // size MAXTEMPVALS
    private ArrayList<VoltageChangeListener> mVoltageChangeListeners = new ArrayList<VoltageChangeListener>(2);
    private ArrayList<TempChangeListener>    mTempChangeListeners = new ArrayList<TempChangeListener>(2);
    private long mCurrentVoltage = 0L;
    private long mCurrentTemp = 0L;
    private String mDemoHostName = "FCDEMO";
    private int mDemoLineInLevel = 25;
    private boolean mLANEnabled = false;
    private String mLANMAC = null;
    private String mLANIP = null;
    private boolean mHasDeterminedLANInterface = false;
    private String mLANInterface = "eth0";
    private boolean mWLANAssociated = false;
    private boolean mWLANEnabled = false;
    private String mWLANMAC = null;
    private String mWLANIP = null;
    private String mWLANAP = null;
    /**
     * Keyed by MAC address. An AP seen again in a later scan is updated in place, not added twice
     * to mAPList.
     */
    private HashMap<String, AccessPoint> mAPHash = new HashMap<String, AccessPoint>(16);
    /**
     * Insertion-ordered view of the same AccessPoint objects held in mAPHash. Readers lock this
     * list, but updateNearbyAPList appends to it without locking.
     */
    private ArrayList<AccessPoint> mAPList = new ArrayList<AccessPoint>(8);
    private SerialInterface        mSIO;
    private static HAL             sInstance;
    
    /**
     * The sampling tasks are scheduled on the Swing event thread. The first sample runs after the
     * 1000 initial delay, so the current temperature and voltage stay 0 until then.
     */
    public HAL(SerialInterface thesio)
    {
        sInstance = this;
        mSIO = thesio;
        TempTask TEMPTASK = new TempTask(this);
        VoltageTask VOLTTASK = new VoltageTask(this);
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // The period is given in nanoseconds: 15,000 ms * 1,000,000 is 15 s. The long cast
                // keeps the product from overflowing int.
                SSSTimer.getInstance().schedule(TEMPTASK, 1000L, (long)TEMPINTERVAL * 1000000L, "Temperature Task");
                SSSTimer.getInstance().schedule(VOLTTASK, 1000L, (long)BATTINTERVAL * 1000000L, "Voltage Task");
            }
        });
    }
    
    /**
     * The instance that GUI.main built.
     */
    public static HAL getInstance()
    {
        return sInstance;
    }
    
    /**
     * The new listener is called at once with the last sampled value, so it does not have to wait
     * for the next timer tick. Null listeners are ignored.
     */
    public void addTempChangeListener(TempChangeListener tcl)
    {
        if (tcl != null) {
            mTempChangeListeners.add(tcl);
            tcl.tempChanged(getCurrentTemp());
        }
    }
    
    /**
     * Same contract as addTempChangeListener: the listener is registered, then immediately told
     * the current voltage.
     */
    public void addVoltageChangeListener(VoltageChangeListener vcl)
    {
        if (vcl != null) {
            mVoltageChangeListeners.add(vcl);
            vcl.voltageChanged(getCurrentVoltage());
        }
    }
    
    /**
     * Download the update description for this unit from the update server
     * and parse it.
     *
     * @return the result of parsing the downloaded update file
     */
    public String checkForSoftwareUpdate() throws IOException
    {
        // Both streams are declared outside the try so the finally block can close whichever of
        // them was opened.
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = new URL("https", "updates.example",
                "/downloads/firectrl/updates/updates.php?serial=" + getSerialNumber()).openStream();

            byte[] buf = new byte[1024];
            int len;
            // The download overwrites update/update.xml under the home directory. That directory
            // must already exist, or the FileOutputStream constructor fails.
            String updfilename = GUI.getHomeDir() + File.separator + "update" + File.separator + "update.xml";
            File updfile = new File(updfilename);

            fos = new FileOutputStream(updfile);
            // read returns -1 only at end of stream. A zero-length read just sleeps 50 ms and
            // loops instead of ending the copy.
            len = is.read(buf);
            while (len >= 0) {
                if (len > 0) {
                    fos.write(buf, 0, len);
                } else {
                    try { Thread.sleep(50L); } catch (Exception x) { }
                }
                len = is.read(buf);
            }
            // fos is still open here and is only closed in finally. Any buffered bytes must
            // already be on disk when the parser reads the file.
            return XMLUpdateParser.parse(updfile);
        } catch (IOException ioe) {
            // The cause is wrapped in a new IOException, so callers see one extra level of
            // nesting.
            throw new IOException(ioe);
        } finally {
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (Exception x) { }
        }
    }

    /**
     * Get the name of the LAN interface (eth0, eth1, etc.)
     *
     * @return the interface name, "eth0" if no configured one was found
     */
    public String getEthInterfaceName()
    {
        // The interface is detected once per HAL instance. Later calls return the cached name even
        // if the network config files change.
        if (!mHasDeterminedLANInterface) {
            mHasDeterminedLANInterface = true;
            // The first ifcfg-ethN file found for N in 0..9 wins, so eth0 takes priority over
            // higher numbers.
            for (int i = 0; i < 10; i++) {
                if (new File("/etc/sysconfig/networking/devices/ifcfg-eth" + i).exists()) {
                    // found one!
                    mLANInterface = "eth" + i;
                    return mLANInterface;
                }
            }
            mLANInterface = "eth0"; // default!
        }
        return mLANInterface;
    }
    
    /**
     * A utility method to obtain the set of connected external USB hard drive
     * devices.
     *
     * @return List of Strings naming connected devices, or null if none were
     * found in demo mode on OSX.
     */
    public List<String> getExtDrives()
    {
        // In real mode, a daemon or socket failure returns this list empty, never null. Only the
        // OSX demo branch returns null.
        List<String> outlist = new ArrayList<String>(32);

        if (GUI.DEMOMODE) {
            File[] drives;
            String sizeExtra = "";

            if (HostInfo.isRunningOnOSX) {
                File volsDir = new File("/Volumes");

                drives = volsDir.listFiles();
                if (drives == null || drives.length == 0) {
                    return null;
                }
                for (int i = 0; i < drives.length; i++) {
                    File f = drives[i];

                    String drivepath = f.getPath();
                    try {
                        long fsize = f.getTotalSpace();
                        // Volumes larger than 16 GiB are treated as internal disks and skipped.
                        if (fsize > 16L * 1024L * 1024L * 1024L) {
                            // don't list drives bigger than this size!
                            continue;
                        }
                        // Rounds up to whole MiB: adding 1048575 before dividing by 1048576 turns
                        // 1 byte into 1MB and 1 MiB + 1 byte into 2MB.
                        sizeExtra = "\t" + Long.toString((fsize + 1048575L) / 1048576L) + "MB";
                    } catch (NoSuchMethodError nsme) {
                        // Running under Java version 1.5; can't get this information.
                        // so just do a simple test if "/Volumes/<foo>/System" exists
                        File checkSystem = new File(f, "System");

                        // Fallback when getTotalSpace is unavailable: a volume with a System
                        // folder is taken to be the boot disk and skipped.
                        if (checkSystem.exists()) {
                            // It's not an external drive!
                            continue;
                        } else {
                            sizeExtra = "\t ";
                        }
                    }
                    // sizeExtra is reassigned on every kept volume, so it never carries over from
                    // a previous drive.
                    outlist.add(drivepath + sizeExtra);
                }
                if (outlist.size() == 0) {
                    return null;
                }
            } else {
                drives = File.listRoots();
                for (int i = 0; i < drives.length; i++) {
                    long fsize;
                    
                    try {
                        fsize = drives[i].getTotalSpace();
                        // Roots reporting 0 bytes, such as empty drive bays, or more than 8 GiB
                        // are skipped. This limit is lower than the 16 GiB used on OSX.
                        if (fsize == 0L || fsize > 8L * 1024L * 1024L * 1024L) {
                            continue;
                        }
                        sizeExtra = "\t    [" + Long.toString((fsize + 1048575L) / 1048576L) + "MB]";
                    } catch (Exception ee) {
                    }
                    outlist.add(drives[i].getPath() + sizeExtra);
                }
            }
            return outlist;
        } else {
            // Real situation
            try {
                // The local root daemon protocol: the daemon sends a greeting line, then answers one
                // command line with the payload lines.
                final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
                Charset utf8 = null;

                try {
                    utf8 = Charset.forName("UTF-8");
                } catch (Exception e) {
                    // UTF-8 is always supported
                }
                BufferedWriter out =
                    new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
                BufferedReader in =
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), utf8));
                String line;

                out.write("GETEXTDRIVES");
                out.newLine();
                out.flush();
                // The first reply line is the daemon's greeting and is discarded.
                line = in.readLine(); // first, get the greeting line
                line = in.readLine(); // then fetch the first drive descriptor
                // Drive descriptors arrive one per line until an <END> line or until the daemon
                // closes the socket.
                while (line != null && line.compareTo("<END>") != 0) {
                    outlist.add(line);
                    line = in.readLine();
                }
                socket.close();
            } catch (Exception e) {
            }
            return outlist;
        }
    }

    /**
     * Mount an external USB drive.
     *
     * @param drivename The external drive descriptor that was previously obtained
     * by a call to getExtDrives()
     * 
     * @return The absolute path to the directory where the drive was mounted, or null if it
     * failed to mount.
     */
    public String mountExtDrive(final String drivename)
    {
        if (GUI.DEMOMODE) {
            // In demo mode the descriptor itself serves as the mount point.
            return drivename;
        }
        
        String mp = null;
        
        try {
            final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
            Charset utf8 = null;

            try {
                utf8 = Charset.forName("UTF-8");
            } catch (Exception ee) {
                // UTF-8 is always supported
            }
            BufferedWriter out =
                new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
            BufferedReader in =
                new BufferedReader(new InputStreamReader(socket.getInputStream(), utf8));

            out.write("MOUNT " + drivename);
            out.newLine();
            out.flush();
            // The first line is the greeting. The second carries the mount path or a FAILURE
            // message.
            String result = in.readLine(); // skip the greeting
            result = in.readLine();
            // If the daemon closes early, result is null. The NullPointerException is swallowed
            // and the method returns null.
            mp = result.trim();
            socket.close();
        } catch (Exception e) {
        }
        // Any reply containing FAILURE is reported as a failed mount.
        return (mp == null || mp.contains("FAILURE")) ? null : mp;
    }
    
    /**
     * Fire-and-forget: no reply is read, and the method returns true even if the socket could not
     * be opened.
     */
    public boolean unmountPath(final String thepath)
    {
        if (GUI.DEMOMODE) {
            return true;
        }
        try {
            final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
            Charset utf8 = null;
            
            try {
                utf8 = Charset.forName("UTF-8");
            } catch (Exception ee) {
                // UTF-8 is always supported
            }
            BufferedWriter out =
                new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
            // No reply is read before closing. Whether the unmount succeeded is unknown to the
            // caller.
            out.write("UNMOUNT " + thepath);
            out.newLine();
            out.flush();
            socket.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Launch & run the update installer.
     *
     * @return true if successful update, false if it failed
     */
    public boolean runUpdateInstaller()
    {
        boolean retval = false;
        String line;

        if (GUI.DEMOMODE) {
            return true;
        }
        try {
            final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
            Charset utf8 = null;

            try {
                utf8 = Charset.forName("UTF-8");
            } catch (Exception ee) { // never going to happen...
            }
            BufferedWriter out =
                new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
            BufferedReader in =
                new BufferedReader(new InputStreamReader(socket.getInputStream(), utf8));

            out.write("RUNUPDATE");
            out.newLine();
            out.flush();
            // The first reply line is the greeting and is ignored. Only the second line decides
            // success.
            line = in.readLine();   // 1st line
            line = in.readLine();   // 2nd line
            socket.close();
            // A comparison that ignores case means "system updated" also counts. A null second
            // line throws and yields false.
            if (line.compareToIgnoreCase("SYSTEM UPDATED") == 0) {
                retval = true;
            }
        } catch (Exception e) {
        }
        return retval;
    }

    /**
     * Get the current temperature measured inside the FCC.
     *
     * @return The most recently sampled temperature
     **/
    public long getCurrentTemp()
    {
        // Holds 0 until the first TempTask run, and otherwise the last value from the serial
        // interface.
        return mCurrentTemp;
    }
    
    public long getCurrentVoltage()
    {
        return mCurrentVoltage;
    }

    /**
     * Get the current host name
     *
     * @return the host name, or "unknown" if it could not be determined
     */
    public String getHostName()
    {
        String hostname = "unknown";

        try {
            if (!GUI.DEMOMODE) {
                Process hnHID = Runtime.getRuntime().exec(new String[] { "/bin/uname", "-n" });
                InputStream hnis = hnHID.getInputStream();

                // The whole output is read with available() after the process exits. This assumes
                // the short uname output is fully buffered by then. The trailing newline is cut.
                hnHID.waitFor();
                byte[] buf = new byte[hnis.available()];
                hnis.read(buf);
                hostname = new String(buf).trim();
            } else {
                hostname = mDemoHostName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostname;
    }

    /**
     * Set a new host name for the system via the root daemon.
     *
     * @param newname the new host name
     *
     * @param installAndRun if true, the timer and serial interface are shut
     * down and the daemon is asked to re-run the init levels (INIT35).
     *
     * @return true if the request was sent, false in demo mode
     */
    public boolean setHostName(final String newname, boolean installAndRun)
    {
        if (GUI.DEMOMODE) {
            mDemoHostName = newname;
            // Demo mode only records the name locally and returns false, although nothing failed.
            return false;
        }
        try {
            final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
            Charset utf8 = null;

            try {
                utf8 = Charset.forName("UTF-8");
            } catch (Exception ee) {
                // UTF-8 is always supported
            }
            BufferedWriter out =
                new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
            out.write("HOSTNAME " + newname);
            out.newLine();
            // The timer and serial port are shut down before INIT35 is sent, so the daemon's
            // re-init does not find them still in use. Once this is done, this HAL no longer
            // samples.
            if (installAndRun) {
                SSSTimer.getInstance().exit();
                if (mSIO != null) {
                    mSIO.close();
                }
                out.write("INIT35");
                out.newLine();
            }
            out.flush();
            socket.close();
        } catch (Exception e) {
            // Unlike most daemon calls here, a failure is rethrown unchecked, because with
            // installAndRun the timer and serial port may already be closed.
            throw new RuntimeException(e);
        }
        return true;
    }

    /**
     * Get the current line-in levels, if possible. This method uses amixer to
     * query the line-in level. In demo mode, or if the query fails, dummy
     * values are returned.
     *
     * @return A String such as "0 15 31 50% -16.50dB": a status flag (0 when
     * read from amixer, 1 for dummy values), the level, the maximum level 31,
     * the gain in percent and the gain in dB.
     */
    public String getLineInLevelInfo()
    {
        // ask the alsamixer for the level
        String mixOutput;

        if (GUI.DEMOMODE) {
            // Indexed by level 0..31. Both arrays must keep exactly 32 entries, or an out-of-range
            // mDemoLineInLevel throws.
            String[] percents = { "0%", "3%", "6%", "10%", "13%", "16%", "19%", "23%", "26%", "29%", "32%",
                           "35%", "39%", "42%", "45%", "48%", "52%", "55%", "58%", "61%", "65%", "68%",
                           "71%", "74%", "77%", "81%", "84%", "87%", "90%", "94%", "97%", "100%", };
            String[] dbs = { "-34.50dB", "-33.00dB", "-31.50dB", "-30.00dB", "-28.50dB", "-27.00dB",
                             "-25.50dB", "-24.00dB", "-22.50dB", "-21.00dB", "-19.50dB", "-18.00dB",
                             "-16.50dB", "-15.00dB", "-13.50dB", "-12.00dB", "-10.50dB", "-9.00dB",
                             "-7.50dB", "-6.00dB", "-4.50dB", "-3.00dB", "-1.50dB", "0.00dB",
                             "1.50dB", "3.00dB", "4.50dB", "6.00dB", "7.50dB", "9.00dB",
                             "10.50dB", "12.00dB", };
            // A leading 1 marks dummy data, as for any parse failure below.
            return "1 " + mDemoLineInLevel + " 31 " + percents[mDemoLineInLevel] + " " + dbs[mDemoLineInLevel];
        }
        try {
            Process alsai = Runtime.getRuntime().exec(
                new String[] { "/usr/bin/amixer", "sget", "Line,0" });
            InputStream is = alsai.getInputStream();

            try {
                alsai.waitFor();
            } catch (InterruptedException ie) {
            }
            byte[] buf = new byte[is.available()];

            is.read(buf);
            mixOutput = new String(buf);
            // Index 0 also counts as not found. The markers never start amixer output, so this is
            // equivalent to -1 in practice.
            int index = mixOutput.indexOf("Limits");

            if (index <= 0) {
                return "1 1 31 3% -33.00dB";
            }
            // Each search starts after the previous hit, so only the Front Left channel's Playback
            // line is used.
            index = mixOutput.indexOf("Front Left", index);
            if (index <= 0) {
                return "1 1 31 3% -33.00dB";
            }
            index = mixOutput.indexOf("Playback", index);
            if (index <= 0) {
                return "1 1 31 3% -33.00dB";
            }
            mixOutput = mixOutput.substring(index);
            // Expects "Playback N [P%] [XdB] ...". mixes[1] is the level, and the brackets are
            // stripped from the next two tokens. Output in any other shape throws an unchecked
            // exception from here.
            String mixes[] = mixOutput.split(" ");
            // e.g. Playback 15 [50%] [-16.50dB] [on]
            return "0 " + mixes[1] + " 31 " + mixes[2].substring(1, mixes[2].length()-1) + " " + mixes[3].substring(1, mixes[3].length() - 1);
        } catch (java.io.IOException ie) {
            System.out.println("Got IOException: " + ie.getMessage());
            ie.printStackTrace();
            return "1 1 31 3% -33.00dB";
        }
    }

    /**
     * Attempts to immediately change the line-in gain.
     *
     * @param newval New level, between 0 and 31.
     *
     * @return A string describing the new line-in level, equivalent to
     * getLineInLevelInfo()
     * @see getLineInLevelInfo()
     */
    public String setLineInLevel(final int newval)
    {
        if (GUI.DEMOMODE) {
            // The demo level is not range-checked. A value outside 0..31 makes the following
            // getLineInLevelInfo throw.
            mDemoLineInLevel = newval;
        } else {
            try {
                // Sets both channels to the same level and also unmutes and enables capture.
                // Failures are silent, and the returned info reflects what amixer then reports.
                Process alsai = Runtime.getRuntime().exec(new String[] { "/usr/bin/amixer", "sset", "Line,0", newval + "," + newval, "unmute", "cap" });
                try {
                    alsai.waitFor();
                } catch (InterruptedException ie) {
                }
            } catch (java.io.IOException ie) {
            }
        }
        return getLineInLevelInfo();
    }

    /**
     * Get the current Linux kernel's version/revision
     *
     * @return for example 2.6.27.41-41.fc10.i586
     */
    public String getKernelRelease()
    {
        String kRelease = "unknown";

        try {
            if (!GUI.DEMOMODE) {
                Process unameHID = Runtime.getRuntime().exec(new String[] { "/bin/uname", "-r" });
                InputStream unameis = unameHID.getInputStream();
                unameHID.waitFor();
                byte[] buf = new byte[unameis.available()];
                unameis.read(buf);
                kRelease = new String(buf);
            } else {
                kRelease = "2.6.27.41-41.fc10.i586";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return kRelease;
    }

    public AccessPoint getNearbyAPAt(int idx)
    {
        AccessPoint ret = null;

        synchronized(mAPList) {
            // An index past the end yields null, not an exception. A negative index
            // still throws from get, though.
            if (mAPList.size() > idx) {
                ret = mAPList.get(idx);
            }
        }
        return ret;
    }

    public int getNearbyAPCount()
    {
        int ret = 0;

        synchronized(mAPList) {
            ret = mAPList.size();
        }
        return ret;
    }

    /**
     * Initialize the EEPROM with byte values from the given file.
     *
     * @param eepromFile file with one EEPROM byte description per line
     */
    public void initEEPROMFromFile(File eepromFile)
    {
        if (eepromFile != null && eepromFile.exists()) {
            String eepromLine = null;
            BufferedReader fileReader;
            try {
                fileReader = new BufferedReader(new FileReader(eepromFile));
                eepromLine = fileReader.readLine();
                // Each line is handed to the serial interface unparsed. Without a serial
                // interface, nothing is written and the file is just closed.
                while (mSIO != null && eepromLine != null) {
                    mSIO.setEEPROMBytes(eepromLine);
                    eepromLine = fileReader.readLine();
                }
                fileReader.close();
            } catch (IOException e) {
            }
        }
    }

    public boolean isLANEnabled()
    {
        // mLANMAC doubles as the "queried once" flag. If ifconfig shows no HWaddr, it stays null
        // and every call re-runs ifconfig.
        if (mLANMAC == null) {
            getLANInfo();
        }
        return mLANEnabled;
    }

    /**
     * Determine if the WLAN is associated with the installed AP.
     *
     * @return true if this system is associated with the installed AP
     */
    public boolean isWLANAssociated()
    {
        // getWLANInfo never sets mWLANMAC, so every WLAN getter calls it each time and gets the
        // field defaults.
        if (mWLANMAC == null) {
            getWLANInfo();
        }
        return mWLANAssociated;
    }

    /**
     * Returns true if WLAN is enabled, i.e., "up"
     *
     * @return true if the WLAN interface is enabled
     */
    public boolean isWLANEnabled()
    {
        if (mWLANMAC == null) {
            getWLANInfo();
        }
        return mWLANEnabled;
    }

    /**
     * Attempts to bring up or take down the LAN or WLAN interfaces
     *
     * @param wlan true for the WLAN interface, false for the LAN interface
     * @param enabled true to bring the interface up, false to take it down
     *
     * @return true if the daemon reported success (always true in demo mode)
     */
    public boolean setEthEnabled(boolean wlan, final boolean enabled)
    {
        try {
            boolean result = true;

            if (!GUI.DEMOMODE) {
                String interfaceName = getEthInterfaceName();

                result = false;
                try {
                    Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
                    Charset utf8 = null;

                    try {
                        utf8 = Charset.forName("UTF-8");
                    } catch (Exception ee) {
                        // UTF-8 is always supported
                    }
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
                    BufferedReader  inp = new BufferedReader(new InputStreamReader(socket.getInputStream(), utf8));
                    String line;

                    // WLAN always uses ath0, while LAN uses the detected ethN name.
                    out.write((enabled ? "IFUP" : "IFDOWN") + (wlan ? " ath0" : (" " + interfaceName)));
                    out.newLine();
                    out.flush();
                    line = inp.readLine();           // the greeting
                    line = inp.readLine();
                    // The second reply line must be exactly OK. A null line throws and leaves
                    // result false.
                    result = (line.compareTo("OK") == 0);
                    socket.close();
                } catch (Exception e) {
                    System.err.println("setEthEnabled caught an exception: " + e.getMessage());
                    e.printStackTrace();
                }
                if (wlan) {
                    getWLANInfo();
                } else {
                    getLANInfo();
                    // Wait for enabledness
                    for (int i = 0; i < 15; i++) {
                        if (mLANEnabled == enabled) {
                            break;
                        }
                        try { Thread.sleep(2000L); } catch (Exception x) { }
                        getLANInfo();
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Query the LAN interface about MAC & IP.
     *
     * @return true if the interface could be queried
     */
    public boolean getLANInfo()
    {
        Process netHID = null;
        InputStream netis = null;

        try {
            if (!GUI.DEMOMODE) {
                String interfaceName = getEthInterfaceName();

                netHID = Runtime.getRuntime().exec(new String[] { "/sbin/ifconfig", interfaceName });
                netis = netHID.getInputStream();
                netHID.waitFor();
                byte[] buf = new byte[netis.available()];
                netis.read(buf);
                String netConfig = new String(buf);

                // Relies on classic net-tools ifconfig text, "HWaddr xx:xx:xx:xx:xx:xx" and "inet
                // addr:... Bcast:". Newer ifconfig formats leave the MAC null and report the LAN
                // as disabled.
                int start = netConfig.indexOf("HWaddr");
                if (start > 0) {
                    start = netConfig.indexOf(" ", start) + 1;
                    if (start > 0) {
                        // 17 characters is the length of a colon-separated MAC, for example
                        // aa:bb:cc:dd:ee:ff.
                        mLANMAC = netConfig.substring(start, start + 17).trim();
                        mLANMAC = mLANMAC.toLowerCase();
                    }
                }
                // indexOf returns -1 when the label is missing, which becomes 9, so the "> 9" test
                // means "label found".
                start = netConfig.indexOf("inet addr:") + 10;
                if (start > 9) {
                    // The -1 drops the space before Bcast. Without Bcast (for example
                    // loopback-style output), end is -2 and the IP is marked as an error.
                    int end = netConfig.indexOf("Bcast:", start) - 1;
                    if (end > 0) {
                        mLANIP = netConfig.substring(start, end).trim();
                        mLANEnabled = true;
                    } else {
                        mLANIP = "ifconfig error!";
                    }
                } else {
                    mLANIP = " ";
                    // If inet addr is missing but Bcast is present, mLANEnabled is left unchanged.
                    mLANEnabled = false;
                }
            } else {
                // choose dummy values
                mLANMAC = "aa:bb:cc:dd:ee:ff";
                mLANIP = "192.168.2.107";
                mLANEnabled = true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Query the WLAN interface about MAC & IP.
     *
     * @return always false; no WLAN data is collected
     */
    public boolean getWLANInfo()
    {
        return false;
    }

    public boolean getWLANStatus()
    {
        Process wlanHID = null;
        InputStream wlanis = null;

        try {
            if (!GUI.DEMOMODE) {
                // This queries eth1, whereas other WLAN commands use ath0. It only ever clears the
                // association flag, never sets it.
                wlanHID = Runtime.getRuntime().exec(new String[] { "/sbin/iwconfig", "eth1" });
                wlanis = wlanHID.getInputStream();
                wlanHID.waitFor();
                byte[] buf = new byte[wlanis.available()];
                wlanis.read(buf);
                String wlanConfig = new String(buf);
                if (wlanConfig.indexOf("unassociated") != -1) {
                    if (mWLANAssociated) {
                    }
                    mWLANAssociated = false;
                }
            } else {
                mWLANAP = "00:de:ad:be:ef:00";
                mWLANAssociated = true;
                mWLANIP = "192.168.2.150";
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getWLANAP()
    {
        if (mWLANMAC == null) {
            getWLANInfo();
        }
        return mWLANAP;
    }

    public String getLANIP()
    {
        if (mLANMAC == null) {
            getLANInfo();
        }
        return mLANIP;
    }

    public String getWLANIP()
    {
        if (mWLANMAC == null) {
            getWLANInfo();
        }
        return mWLANIP;
    }

    public String getLANMAC()
    {
        if (mLANMAC == null) {
            getLANInfo();
        }
        return mLANMAC;
    }

    public String getWLANMAC()
    {
        if (mWLANMAC == null) {
            getWLANInfo();
        }
        return mWLANMAC;
    }

    public int getSerialNumber()
    {
        if (GUI.DEMOMODE) {
            return 0;
        }
        if (mSIO != null) {
            byte[] sernbrdata = new byte[3];
            // Serial number layout at EEPROM offset 252: two big-endian bytes, then a marker byte
            // that must be 1.
            if (mSIO.getEEPROMBytes(sernbrdata, 252) > 0) {
                int s, t, u;
                s = sernbrdata[0];
                t = sernbrdata[1];
                u = sernbrdata[2];
                // Bytes are signed in Java. Adding 256 turns, for example, -1 into 255 before
                // combining.
                if (s < 0) s += 256;
                if (t < 0) t += 256;
                if (u < 0) u += 256;
                s <<= 8;
                s |= t;
                // Valid only if the marker is 1. -1 means a bad layout, and MIN_VALUE means the
                // EEPROM could not be read.
                if (u == 1) {
                    return s;
                }
                return -1;
            }
        }
        return Integer.MIN_VALUE;
    }

    public void setSerialNumber(int newnbr)
    {
        if (GUI.DEMOMODE) {
            return;
        }
        // Only 1..65535 is written.
        if (newnbr > 0 && newnbr < 65536) {
            if (mSIO != null) {
                byte[] sernbrdata = new byte[3];
                int b1, b2;
                
                // For example, 300 gives b1 = 1 and b2 = 44, plus marker 1.
                b1 = newnbr / 256;
                b2 = newnbr % 256;
                sernbrdata[0] = (byte)b1;
                sernbrdata[1] = (byte)b2;
                sernbrdata[2] = 1;
                mSIO.setEEPROMBytes(sernbrdata, 252);
            }
        }
    }

    /**
     * This method sets the system time, given values in UTC. Nota bene!
     *
     * @param year 4 digits. 2009. etc. Not 09 or 98 or 87
     * @param month as in Calendar.{JANUARY,...} + 1 (see Calendar class)
     * @param day the day within the month 01..31
     * @param hour the hour 00..23
     * @param minute the minute 00..59
     * @param second the second 00..59
     */
    public void setSystemTime(int year, int month, int day, int hour, int minute, int second)
    {
        // MMDDhhmmCCYY.ss layout, for example 2009-03-05 14:07:09 becomes 030514072009.09. Fields
        // are not range-checked.
        String timeStamp = String.format("%02d%02d%02d%02d%04d.%02d", month, day, hour, minute, year, second);

        if (GUI.DEMOMODE) {
            System.out.println("Supposed to set UTC system time to: " + timeStamp);
        } else {
            try {
                final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
                Charset utf8 = null;

                try {
                    utf8 = Charset.forName("UTF-8");
                } catch (Exception ee) {
                    // UTF-8 is always supported
                }
                BufferedWriter out =
                    new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
                BufferedReader in =
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), utf8));

                out.write("SETTIME " + timeStamp);
                out.newLine();
                out.flush();
                // Both reply lines are read but ignored. Only exceptions are logged.
                String line = in.readLine();
                line = in.readLine();
                socket.close();
            } catch (Exception e) { // just log the exception msg.
                SystemLog.log(SystemLog.EVT_EXCEPTION, 0, 0, "setSystemTime exception " + e.getClass().getName() + " : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetch <em>a copy of</em> the internal most current temperature data from
     * this device.
     *
     * @return A new List of Value instances representing the data.
     */
    public List<Value> getTempLog()
    {
        List<Value> temps = null;

        synchronized(mTempValues) {
            Value v, vv;
            // Copies each Value under the lock, so callers can keep the list while the sampler
            // keeps recycling entries.
            int len = mTempValues.size();
            temps = new ArrayList<Value>(len);
            for (int i = 0; i < len; i++) {
                v = mTempValues.get(i);
                vv = new Value(v);
                temps.add(vv);
            }
        }
        return temps;
    }

    /**
     * Fetch <em>a copy of</em> the internal most current battery voltage data
     * from the device.
     *
     * @return A List of Value instances representing the data.
     */
    public List<Value> getVoltageLog()
    {
        List<Value> voltages = null;

        synchronized(mBattValues) {
            Value v, vv;
            int len = mBattValues.size();
            voltages = new ArrayList<Value>(len);
            for (int i = 0; i < len; i++) {
                v = mBattValues.get(i);
                vv = new Value(v);
                voltages.add(vv);
            }
        }
        return voltages;
    }
    
    /**
     * Sent even in demo mode. Returns true once the command is written, without waiting for a
     * reply.
     */
    public boolean reniceMe()
    {
        try {
            final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
            Charset utf8 = null;
            
            try {
                utf8 = Charset.forName("UTF-8");
            } catch (Exception ee) {
                // UTF-8 is always supported
            }
            BufferedWriter out =
                new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
            out.write("RENICE");
            out.newLine();
            out.flush();
            socket.close();
        } catch (Exception xx) {
            return false;
        }
        return true;
    }

    public boolean restart()
    {
        if (GUI.DEMOMODE) {
            // do nothing!
            return false;
        }
        try {
            final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
            Charset utf8 = null;
            
            try {
                utf8 = Charset.forName("UTF-8");
            } catch (Exception ee) {
                // UTF-8 is always supported
            }
            BufferedWriter out =
                new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
            // The timer and serial port are stopped before RESTART is sent, so nothing keeps
            // polling hardware during the restart.
            SSSTimer.getInstance().exit();
            if (mSIO != null) {
                mSIO.close();
            }
            out.write("RESTART");
            out.newLine();
            out.flush();
            socket.close();
        } catch (Exception xx) {
            throw new RuntimeException(xx);
        }
        return true;
    }
    
    public boolean shutdown()
    {
        if (GUI.DEMOMODE) {
            // In demo mode, shutdown only quits the application.
            GUI.getInstance().doQuit();
            return false;
        }
        try {
            final Socket socket = new Socket("127.0.0.1", RootDaemon.PORT);
            Charset utf8 = null;

            try {
                utf8 = Charset.forName("UTF-8");
            } catch (Exception ee) {
                // UTF-8 is always supported
            }
            BufferedWriter out =
                new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), utf8));
            // Same ordering as restart, but connection failures are swallowed, and true is
            // returned even if SHUTDOWN was never sent.
            SSSTimer.getInstance().exit();
            if (mSIO != null) {
                mSIO.close();
            }
            out.write("SHUTDOWN");
            out.newLine();
            out.flush();
            socket.close();
        } catch (Exception xx) {
        }
        return true;
    }

    /**
     * A method to run the "iwlist" utility & parse its results into the list
     * of nearby Access Points.
     *
     * @return the number of nearby APs parsed
     */
    public int updateNearbyAPList()
    {
        final String cellStr = "Cell ";
        final String addrStr = "Address: ";
        final String chanStr = "Channel:";
        final String encrStr = "Encryption key:";
        final String ratesStr = "Bit Rates:";
        final String mbsStr = "Mb/s";
        final String qualStr = "Quality=";
        final String sigStr = "Signal ";
        final String lastbStr = "Last beacon: ";
        final String msAgoStr = "ms ago";
        final String finishStr = "Scan completed ";
        
        int cellStart, addrStart;
        int cellNbr = 0;
        int apCount = 0;
        String inpData = null;
        
        if (GUI.DEMOMODE) {
            return apCount;
        }
        try {
            // Get the info from the OS via calling iwlist
            Process iwliHID = Runtime.getRuntime().exec(new String[] { "/sbin/iwlist", "ath0", "scanning" });
            InputStream iwlis = iwliHID.getInputStream();
            iwliHID.waitFor();
            byte[] buf = new byte[iwlis.available()];
            iwlis.read(buf);
            inpData = new String(buf);
            
            // assert that scanning went according to spec
            if (inpData.indexOf(finishStr) == -1 || inpData.indexOf(cellStr + "01 ") == -1) {
                return apCount;
            }
            // now let's jump through a bunch of hurdles to extract the cell data!
            
            int inpLen = inpData.length();
            cellStart = 0;
            while (true) {
                // first, find the start of the NEXT cell record
                String strNbr = Integer.toString(++cellNbr);
                
                // Cell numbers are zero-padded to two digits, matching iwlist's "Cell 01", "Cell
                // 02" and so on. Numbers of 100 or more are not padded further.
                if (cellNbr < 10) {
                    strNbr = "0" + strNbr;
                }
                // The search resumes from the previous cell start, and the loop ends at the first
                // missing number.
                cellStart = inpData.indexOf(cellStr + strNbr + " ", cellStart);
                if (cellStart == -1) {
                    break;
                }
                // now that we've found it... let's proceed to rip the info out!
                String mac;
                String essid;
                int chan;
                boolean encr;
                String rate;
                double quality;
                long lastBeaconAgeMillis;
                
                // mac
                addrStart = inpData.indexOf(addrStr, cellStart);
                // All later field searches start at cellStart, not at the next cell. A field
                // missing from this cell is taken from a following cell. If addrStr is missing,
                // addrStart is -1 and the range check still passes.
                if (addrStart + 30 > inpLen) {
                    break;
                }
                // Takes 17 characters after "Address: ", the length of a colon-separated MAC.
                mac = inpData.substring(addrStart + addrStr.length(), addrStart + addrStr.length() + 17);
                
                // essid
                int strStrt = inpData.indexOf("ESSID:" + "\"", cellStart);
                if (strStrt == -1) break;
                // The 7 skips past ESSID:" to the first name character. An ESSID containing a
                // quote is cut short.
                int strEnd = inpData.indexOf("\"", strStrt + 7);
                if (strEnd == -1) break;
                essid = inpData.substring(strStrt + 7, strEnd);
                
                // channel & encryption state
                strStrt = inpData.indexOf(chanStr, cellStart);
                if (strStrt == -1) break;
                strEnd = strStrt + chanStr.length();
                // Collects the channel digits. A missing number makes parseInt throw, which
                // becomes a RuntimeException below.
                while (inpData.charAt(strEnd) >= '0' && inpData.charAt(strEnd) <= '9') {
                    strEnd++;
                }
                chan = Integer.parseInt(inpData.substring(strStrt + chanStr.length(), strEnd));
                strStrt = inpData.indexOf(encrStr, cellStart);
                if (strStrt == -1) break;
                // Checks the character after "Encryption key:" plus one more position. 'n' of "on"
                // means encrypted, and "off" gives 'f'.
                encr = inpData.charAt(strStrt + encrStr.length() + 1) == 'n';
                
                // bitrate
                strStrt = inpData.indexOf(ratesStr, cellStart);
                if (strStrt == -1) break;
                strEnd = inpData.indexOf(mbsStr, strStrt);
                if (strEnd == -1) break;
                // The -1 drops the space before Mb/s. Only the first listed rate is kept, for
                // example " 54".
                rate = inpData.substring(strStrt + ratesStr.length(), strEnd - 1);
                
                // quality
                strStrt = inpData.indexOf(qualStr, cellStart);
                if (strStrt == -1) break;
                int qStrEnd = inpData.indexOf(sigStr, strStrt + qualStr.length());
                if (qStrEnd == -1) break;
                String qStr = inpData.substring(strStrt + qualStr.length(), qStrEnd).trim();
                strEnd = qStr.indexOf("/");
                if (strEnd == -1) break;
                String numerator, denominator;
                
                numerator = qStr.substring(0, strEnd);
                denominator = qStr.substring(strEnd + 1);
                // For example, "42/70" gives 0.6. A zero denominator gives Infinity or NaN, not an
                // exception.
                quality = Double.parseDouble(numerator) / Double.parseDouble(denominator);
                
                // last beacon
                strStrt = inpData.indexOf(lastbStr, cellStart);
                if (strStrt >= 0) {
                    strStrt += lastbStr.length();
                    strEnd = inpData.indexOf(msAgoStr, strStrt);
                    if (strEnd >= 0) {
                        // An age in milliseconds; AccessPoint turns it into a time stamp.
                        lastBeaconAgeMillis = Long.parseLong(inpData.substring(strStrt, strEnd));
                    } else {
                        lastBeaconAgeMillis = -1;
                    }
                } else {
                    lastBeaconAgeMillis = -1L;
                }
                
                // then store it all
                AccessPoint ap = mAPHash.get(mac);
                
                if (ap == null) {
                    // we haven't got it -> add a new one!
                    ap = new AccessPoint(mac, essid, chan, encr, rate, quality, lastBeaconAgeMillis);
                    mAPHash.put(mac, ap);
                    mAPList.add(ap);
                } else {
                    // we have updated info!
                    ap.setChannel(chan);
                    ap.setEncrypted(encr);
                    ap.setESSID(essid);
                    ap.setLastBeaconFromAge(lastBeaconAgeMillis);
                    ap.setQuality(quality);
                    ap.setRate(rate);
                }
                // Counts the cells parsed in this scan, including APs already known. APs that have
                // disappeared are never removed from the list or map.
                apCount = cellNbr;
            } // while
        } catch (Exception e) {
            // Unlike the other HAL queries, a parse or exec failure is rethrown unchecked to the
            // caller.
            throw new RuntimeException(e);
        }
        return apCount;
    }
    
    public void sampleBatteryStatus()
    {
        if (mSIO != null) {
            mCurrentVoltage = mSIO.getBatteryStatus();
            // A negative reading marks a failed read. Up to three attempts are made, and a
            // negative value can still be stored and broadcast.
            if (mCurrentVoltage < 0L) {
                // bad situation -> try again
                mCurrentVoltage = mSIO.getBatteryStatus();
            }
            if (mCurrentVoltage < 0L) {
                // bad situation -> try again
                mCurrentVoltage = mSIO.getBatteryStatus();
            }
            Value newval = null;
            
            synchronized(mBattValues) {
                // Once full, the oldest sample object is reused rather than allocated. This keeps
                // the size fixed at MAXBATTVALS.
                if (mBattValues.size() == MAXBATTVALS) {
                    // Remove the oldest
                    newval = mBattValues.remove(0);
                    newval.what = mCurrentVoltage;
                    // Timestamps are milliseconds on the SSSTimer clock, not wall time.
                    newval.when = SSSTimer.getCurrentNanos() / 1000000L;
                } else {
                    newval = new Value(mCurrentVoltage, SSSTimer.getCurrentNanos() / 1000000L);
                }
                mBattValues.add(newval);
                newval = null;
            }

            // Listeners run on the timer thread, not the Swing thread, and outside the lock.
            for (int i = 0; i < mVoltageChangeListeners.size(); i++) {
                mVoltageChangeListeners.get(i).voltageChanged(mCurrentVoltage);
            }
        }
    }
    
    public void sampleTempStatus()
    {
        if (mSIO != null) {
            mCurrentTemp = mSIO.getTemperature();
            Value newval = null;
            
            synchronized(mTempValues) {
                // The same recycle-oldest ring scheme as the battery log, capped at MAXTEMPVALS.
                if (mTempValues.size() == MAXTEMPVALS) {
                    // Remove the oldest
                    newval = mTempValues.remove(0);
                    newval.what = mCurrentTemp;
                    newval.when = SSSTimer.getCurrentNanos() / 1000000L;
                } else {
                    newval = new Value(mCurrentTemp, SSSTimer.getCurrentNanos() / 1000000L);
                }
                mTempValues.add(newval);
                newval = null;
            }

            for (int i = 0; i < mTempChangeListeners.size(); i++) {
                mTempChangeListeners.get(i).tempChanged(mCurrentTemp);
            }
        }
    }

    public int getInstalledFeatures()
    {
        if (GUI.DEMOMODE) {
            return 1;
        }
        if (mSIO != null) {
            byte[] featdata = new byte[2];
            
            // Feature bits are a big-endian 16-bit word at EEPROM offset 250. A short read returns
            // 0.
            if (mSIO.getEEPROMBytes(featdata, 250) == featdata.length) {
                int s, t;

                s = featdata[0];
                t = featdata[1];
                if (s < 0) s += 256;
                if (t < 0) t += 256;
                s <<= 8;
                s |= t;
                return s;
            }
        }
        return 0; // no success
    }
    
    protected class VoltageTask implements Runnable
    {
        private HAL         mHAL;

        protected VoltageTask(HAL hal)
        {
            super();
            mHAL = hal;
        }

        /**
         * Exceptions are swallowed so that one failed sample does not stop the periodic task.
         */
        public void run()
        {
            try {
                mHAL.sampleBatteryStatus();
            } catch (Exception ee) {
            }
        }
    }

    protected class TempTask implements Runnable
    {
        private HAL         mHAL;

        protected TempTask(HAL hal)
        {
            super();
            mHAL = hal;
        }

        /**
         * Exceptions are swallowed so that the periodic task survives a failed serial read.
         */
        public void run()
        {
            try {
                mHAL.sampleTempStatus();
            } catch (Exception ee) {
            }
        }
    } // class TempTask

    /**
     * Class Value is a holder for a temperature or battery voltage sample.
     * It also includes the timestamp when the sample was taken, in
     * milliseconds.
     */
    public class Value
    {
        /** The temperature or the battery voltage */
        public long what;
        /** timestamp in milliseconds */
        public long when;
        
        protected Value(long theWhat, long theWhen)
        {
            what = theWhat;
            when = theWhen;
        }
        
        /**
         * Copy constructor used by the log getters, so the returned samples are independent of the
         * live ring.
         */
        protected Value(Value theThat)
        {
            what = theThat.what;
            when = theThat.when;
        }
    }

    public class AccessPoint
    {
        private String  mMAC;
        private String  mESSID;
        private int     mChannel;
        private boolean mEncryption;
        private String  mBitRate;
        private double  mQuality;
        private long    mLastBeacon;

        protected AccessPoint(String mac, String essid, int chan, boolean enc, String rate, double qual, long lastbeacmillis)
        {
            mMAC = mac;
            setESSID(essid);
            setChannel(chan);
            setEncrypted(enc);
            setRate(rate);
            setQuality(qual);
            setLastBeaconFromAge(lastbeacmillis);
        }

        public String getMAC()
        {
            return mMAC;
        }

        public String getESSID()
        {
            return mESSID;
        }

        public int getChannel()
        {
            return mChannel;
        }

        public boolean isEncrypted()
        {
            return mEncryption;
        }

        public String getRate()
        {
            return mBitRate;
        }

        public double getQuality()
        {
            return mQuality;
        }

        public long getLastBeacon()
        {
            return mLastBeacon;
        }

        void setESSID(String essid)
        {
            mESSID = (essid != null) ? essid : " ";
        }

        void setChannel(int chan)
        {
            mChannel = chan;
        }

        void setEncrypted(boolean encr)
        {
            mEncryption = encr;
        }

        void setRate(String rate)
        {
            mBitRate = (rate != null) ? rate : " ";
        }

        void setQuality(double qual)
        {
            mQuality = qual;
        }

        void setLastBeaconFromAge(long age)
        {
            // A non-negative age in milliseconds becomes a stamp on the SSSTimer nanosecond
            // clock. A negative age (-1 for unknown) is stored unchanged.
            mLastBeacon = (age >= 0) ? (SSSTimer.getCurrentNanos() - age * 1000000L) : age;
        }

        @Override
        public String toString()
        {
            return getESSID() + ": " + getChannel() + " " + getRate() + "Mb/s " + getQuality();
        }
    } // class AccessPoint
}
