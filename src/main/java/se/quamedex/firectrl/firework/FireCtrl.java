/*
 * Coordinates a firework show. It holds arm and fire-button state from the master panel and an
 * optional joystick, a list of timed shoot commands, and a show clock that runs either from the
 * local nanosecond timer or from incoming SMPTE time. enqueue runs leading zero-time commands at
 * once, stores the rest and starts the clock. A high-priority shooter thread waits on
 * mShootThreadSignal, runs each due command, then sleeps until the next cue or until setSMPTETime
 * wakes it. Arming sends arm-all over the serial link and schedules two timer tasks, one repeating
 * arm-all and one reading pod arm voltages until every pod is armed. Button and arm changes are
 * passed to registered listeners.
 */
package se.quamedex.firectrl.firework;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.io.ArmListener;
import se.quamedex.firectrl.io.FireButtonListener;
import se.quamedex.firectrl.io.ReturnButtonListener;
import se.quamedex.firectrl.io.SMPTEDecoder;
import se.quamedex.firectrl.io.SMPTEListener;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.io.StopButtonListener;
import se.quamedex.firectrl.ui.screens.FwkShootScreen;

/**
 * Receives SMPTE callbacks. The constructor stores itself in a static field, so getInstance
 * returns the most recently constructed controller.
 */
public class FireCtrl implements SMPTEListener
{
    /**
     * Bit mask tested against the feature bitmap read from the HAL. For example, features 0x03
     * give true and 0x02 give false in hasFeatureWriteEnabled.
     */
    public static final int FEATURE_WRITE_ENABLED = 0x01;

    //
    //
    //                              M  E  M  B  E  R      V  A  R  I  A  B  L  E  S
    //
    //

    //
    // Firework
    //
    private FireworkInterface   mCurrentFwk    = null;

    //
    // Joystick and hardware
    //
    private boolean             mIsJoystickArmed    = false;
    /**
     * Fire-button states are kept per source, so releasing one button while the other is still
     * held is not reported to listeners (see setFireStatus).
     */
    private boolean             mIsJoystickFirePressed  = false;
    /**
     * When false, joystick arm and fire events are ignored, and isArmed depends on the master
     * switch alone.
     */
    private boolean             mIsJoystickPresent      = false;
    /**
     * Bitmap from HAL.getInstalledFeatures, reloaded by refreshInstalledFeatures; only
     * FEATURE_WRITE_ENABLED is tested here.
     */
    private int                 mEnabledFeatures;

    //
    // Master control and hardware (buttons on main panel, external control)
    //
    private boolean             mIsMasterArmed      = false;
    private boolean             mIsMasterFirePressed    = false;
    /**
     * True while ArmTask and ArmCheckTask are scheduled. Repeated master-arm calls then neither
     * resend arm-all nor schedule the tasks a second time.
     */
    private boolean             mIsArmScheduled         = false;

    //
    // UI Stuff
    //
    private boolean             mUpdateShootScreen      = false;
    /**
     * Each listener list keeps insertion order, and the add methods skip a listener that is
     * already present.
     */
    private ArrayList<FireButtonListener>   mFireBtnListeners   =   new ArrayList<FireButtonListener> (5);
    private ArrayList<ReturnButtonListener> mReturnBtnListeners =   new ArrayList<ReturnButtonListener>(5);
    private ArrayList<StopButtonListener>   mStopBtnListeners   =   new ArrayList<StopButtonListener>(5);
    private ArrayList<ArmListener>          mArmListeners       =   new ArrayList<ArmListener>(5);


    //
    // Tasks
    //
    private ArmTask                         mArmTask;
    /**
     * Periodic task that reads pod arm voltages and sets mIsFullyArmed; it stops itself once its
     * job is done.
     */
    private ArmCheckTask                    mArmCheckTask;


    //
    // Chronology / Shoot Stuff
    //
    private ArrayList<FireworkShootCommand> mShootCommands      = null;
    /**
     * Position of the next command in mShootCommands to examine. The shooter thread advances it,
     * and it goes back to 0 whenever the list is dropped or fully processed.
     */
    private int                             mCurrentCmdIndex    = 0;
    private Thread                          mShooterThread      = null;
    private ShooterThreadRunnable           mShooterThreadRunnable  = null;
    /**
     * Serves both as the lock for the command list, index and clock fields and as the wait/notify
     * channel that wakes the shooter thread.
     */
    private Object                          mShootThreadSignal  = new Object();
    /**
     * Set by ArmCheckTask once no pod reports a low arm voltage; cleared whenever the master arm
     * state changes.
     */
    private boolean                         mIsFullyArmed       = false;


    /**
     * When true, show time comes from SMPTE time instead of mSimStart/mSimPaused, and the shooter
     * thread ignores the pause state.
     */
    private boolean                         mIsOnSMPTE          = false;
    /**
     * When true, getSimTime extrapolates forward from the last SMPTE time using the local timer.
     * When false, time only advances as new SMPTE values arrive.
     */
    private boolean                         mIsSMPTEAutoSync    = false;

    /**
     * Enables the console trace of the shooter thread and SMPTE wake-ups.
     */
    private final boolean                   VERBOSE;
    /**
     * Nanosecond timestamp at which the simulated clock started, or 0 for not started; isFiring
     * tests it for non-zero.
     */
    private long                            mSimStart;
    /**
     * Nanosecond timestamp at which the clock was paused, or 0 while running; getSimTime freezes
     * at this point while it is set.
     */
    private long                            mSimPaused;

    //
    // SMPTE Stuff
    //
    private long                            mSMPTETime          = -1;
    /**
     * Local nanosecond time at which mSMPTETime was last set, or -1 when none has arrived since a
     * reset or since syncing stopped.
     */
    private long                            mLastSMPTEUpdate    = -1;
    /**
     * SMPTE time in ms of the next pending cue. Long.MAX_VALUE means none, so setSMPTETime never
     * wakes the shooter; 0 makes every incoming SMPTE time wake it.
     */
    private long                            mNextSMPTETimeThatTriggersACue  = Long.MAX_VALUE;
    /**
     * Guards mSMPTETime and mLastSMPTEUpdate so readers always see a matching pair.
     */
    private Object                          mSMPTELock          = new Object();





    //
    // Sounds
    //
    private Clip                    mBeep   = null;

    //
    // Screens
    //
    private FwkShootScreen          mShootScreen;

    //
    // Sub-components
    //
    private HAL                     mHAL;
    private SerialInterface         mSIO;
    private static FireCtrl         sInstance;


    //
    //
    //                                      M  E  T  H  O  D  S
    //
    //
    /**
     * The instance that GUI.main built.
     */
    public static FireCtrl getInstance()
    {
        return sInstance;
    }

    /**
     * The shooter thread starts here and at once waits, because mShootCommands is still null. The
     * beep is loaded afterwards; on any failure mBeep stays null, and skipped cues then play no
     * sound.
     */
    public FireCtrl(HAL hal, SerialInterface sio, boolean verbose)
    {
        sInstance = this;

        VERBOSE = verbose;

        mHAL = hal;
        mSIO = sio;

        // Needs mHAL, so it must follow the assignment above.
        refreshInstalledFeatures();

        this.mArmTask           =   new ArmTask(this);
        this.mArmCheckTask      =   new ArmCheckTask(this, mSIO);

        mSimPaused              =   0;
        mSimStart               =   0;

        // Initialize shooter thread and runnable:
        mShooterThreadRunnable  = new ShooterThreadRunnable(this, mSIO);
        mShooterThread          = new Thread(mShooterThreadRunnable);
        mShooterThread.setName("Fwk Shooter Thread");
        mShooterThread.setPriority(Thread.MAX_PRIORITY);
        mShooterThread.start();



        // Load our beep:
        try
        {
            mBeep = AudioSystem.getClip();

            String path = "file:///" + GUI.getHomeDir() + "share/beep.wav";
            path        = path.replace('\\', '/');

            URL url     = new URL(path);
            if(url != null)
            {
                AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(url);
                mBeep.open(audioInputStream);
            }
            else
            {
                mBeep = null;
            }
        }
        catch (Exception e)
        {
            if(GUI.DEMOMODE) { e.printStackTrace(); }
            mBeep = null;
        }

    }

    private FwkShootScreen  getShootScreen()
    {
        return this.mShootScreen;
    }

    public void        setShootScreen(FwkShootScreen  shootScreen)
    {
        this.mShootScreen = shootScreen;
    }

    public boolean hasFeatureWriteEnabled()
    {
        return (this.mEnabledFeatures & this.FEATURE_WRITE_ENABLED) != 0;
    }

    public void refreshInstalledFeatures()
    {
        this.mEnabledFeatures = this.mHAL.getInstalledFeatures();
    }

    /**
     * Duplicates, judged by the listener's equals, are ignored, so a listener registered twice is
     * notified only once per event.
     */
    public void addArmListener(ArmListener listener)
    {
        if(!mArmListeners.contains(listener))
        {
            mArmListeners.add(listener);
        }
    }

    public void removeArmListener(ArmListener listener)
    {
        mArmListeners.remove(listener);
    }

    public void addFireButtonListener(FireButtonListener listener)
    {
        if(!mFireBtnListeners.contains(listener))
        {
            mFireBtnListeners.add(listener);
        }
    }

    public void removeFireButtonListener(FireButtonListener listener)
    {
        mFireBtnListeners.remove(listener);
    }

    public void addReturnButtonListener(ReturnButtonListener listener)
    {
        if(!mReturnBtnListeners.contains(listener))
        {
            mReturnBtnListeners.add(listener);
        }
    }

    public void removeReturnButtonListener(ReturnButtonListener listener)
    {
        mReturnBtnListeners.remove(listener);
    }

    public void addStopButtonListener(StopButtonListener listener)
    {
        if(!mStopBtnListeners.contains(listener))
        {
            mStopBtnListeners.add(listener);
        }
    }

    public void removeStopButtonListener(StopButtonListener listener)
    {
        mStopBtnListeners.remove(listener);
    }


    public long getDurationSinceLastSMPTEUpdate()
    {
        // Nanoseconds since the last SMPTE time arrived, or -1 if none arrived since
        // resetSMPTETime or stopSyncingSMPTE.
        return mLastSMPTEUpdate != -1 ? SSSTimer.getCurrentNanos() - mLastSMPTEUpdate : -1;
    }


    /**
     * Returns show time in ms. Off SMPTE, a paused clock returns the frozen elapsed time and an
     * unstarted clock returns 0. Otherwise it returns the elapsed time; for example, a start at
     * 5,000,000,000 ns and now at 7,500,000,000 ns give 2500. On SMPTE it returns the last SMPTE
     * time, plus, with auto-sync, the ms since that time arrived.
     */
    public long getSimTime()
    {
        if(!mIsOnSMPTE)
        {
            if(mSimPaused != 0)
            {
                // Multiplying by 1.0/1000000.0 turns nanoseconds into ms, and the cast truncates
                // the fraction.
                return (long)((mSimPaused - mSimStart) * (1.0/1000000.0));
            }

            if(mSimStart == 0)
            {
                return 0;
            }

            return (long)((SSSTimer.getCurrentNanos() - mSimStart) * (1.0/1000000.0));
        }
        else
        {
            synchronized (mSMPTELock)
            {

                if(mIsSMPTEAutoSync && mLastSMPTEUpdate != -1L)
                {
                    // For example, SMPTE time 10000 ms received 40 ms ago gives 10040.
                    return mSMPTETime + (long)((SSSTimer.getCurrentNanos() - mLastSMPTEUpdate) * (1.0/1000000.0));
                }
                else
                {
                    return mSMPTETime;
                }

            }
        }
    }

    /**
     * Folds the extrapolated ms into mSMPTETime and clears the update stamp. getSimTime then
     * returns that frozen value, and hasActiveSMPTESource reports false.
     */
    public void stopSyncingSMPTE()
    {
        //
        // Atomic operation:
        //
        synchronized (mSMPTELock)
        {
            if(mIsSMPTEAutoSync && mLastSMPTEUpdate != -1L)
            {
                mSMPTETime += (long)((SSSTimer.getCurrentNanos() - mLastSMPTEUpdate) * (1.0/1000000.0));
                mLastSMPTEUpdate = -1L;
            }
        }
    }

    public void resetSMPTETime()
    {
        synchronized (mSMPTELock)
        {
            // setSMPTETime takes this same lock again, which Java allows; its update stamp is then
            // overwritten with -1 below. Its wake-up check stays off when mIsOnSMPTE is false or
            // smpteTimeMs is below the next cue.
            setSMPTETime(0);
            mLastSMPTEUpdate = -1;
            // With no pending cue, later SMPTE times do not wake the shooter until enqueue or the
            // shooter sets a new cue.
            mNextSMPTETimeThatTriggersACue = Long.MAX_VALUE;
        }
    }

    public boolean hasActiveSMPTESource()
    {
        long durationSinceLastSMPTEUpdate = this.getDurationSinceLastSMPTEUpdate();
        // Active means a SMPTE time arrived less than one second (1,000,000,000 ns) ago and a cue
        // is pending. For example, an update 0.4 s ago with a cue at 12000 gives true; an update
        // 1.2 s ago gives false.
        return durationSinceLastSMPTEUpdate >= 0 && durationSinceLastSMPTEUpdate < 1000000000 && mNextSMPTETimeThatTriggersACue < Long.MAX_VALUE;
    }

    public boolean isActiveSMPTEListener()
    {
        return true;
    }

    public void setSMPTETime(long smpteTimeMs)
    {
        // The arrival time is taken before locking, so waiting for the lock doesn't shift the
        // stamp used for extrapolation.
        long nowNanos = SSSTimer.getCurrentNanos();

        //
        // Atomic operation:
        //
        synchronized (mSMPTELock)
        {
            mSMPTETime          = smpteTimeMs;
            mLastSMPTEUpdate    = nowNanos;
        }

        // For example, with the next cue at 12000, incoming 12010 wakes the shooter thread and
        // 11990 does not.
        if(mIsOnSMPTE && smpteTimeMs >= mNextSMPTETimeThatTriggersACue)
        {
            synchronized (mShootThreadSignal)
            {
                if(VERBOSE)
                { System.out.printf("%d: SMPTE time %d >= %d. Notifying shooter thread to wake up.\n", SSSTimer.getCurrentNanos(), smpteTimeMs, mNextSMPTETimeThatTriggersACue);}

                mShootThreadSignal.notify();
            }
        }
    }

    /**
     * The SMPTE decoder callbacks below take no action here.
     */
    public void samplesReady()
    {}

    public void smpteErrorOccured(int errorCode)
    {}

    public void smpteStatusChanged(boolean isReady, int frameSet)
    {}

    // This method only appends commands.
    public void enqueue(ArrayList<FireworkShootCommand> commands)
    {
        enqueue(commands, true);
    }

    /**
     * commands must hold at least one entry, since get(0) is read first. The whole method runs
     * under mShootThreadSignal, so the shooter thread never iterates the list while it changes.
     * With append, copies of the commands are merged into the current list and mCurrentCmdIndex is
     * left as is. Without append, the given list object itself replaces the current one.
     */
    public void enqueue(ArrayList<FireworkShootCommand> commands, boolean append)
    {
        synchronized (mShootThreadSignal)
        {
            // Check if any of the commands are set to 0 at this point:
            int firstIndexToExecute = 0;
            
            // Off SMPTE, the current show time is passed with each copied command; on SMPTE the
            // offset is 0.
            long offset = mIsOnSMPTE ? 0 : getSimTime();
            
            long now    = SSSTimer.getCurrentNanos();

            // We execute any commands that we've received and that are scheduled to occur at 00:00:00:00
            // Right away...
            if(commands.get(0).getTime() == 0)
            {
                // Only the leading run of zero-time commands is executed, with now -1 and
                // nowOffset 0. For example, times [0, 0, 500] run two commands and leave
                // firstIndexToExecute at 2.
                for(firstIndexToExecute = 0; firstIndexToExecute < commands.size() && commands.get(firstIndexToExecute).getTime() == 0; firstIndexToExecute++)
                {
                    mShooterThreadRunnable.executeShootCommand(-1, 0, commands.get(firstIndexToExecute));
                }

                if(mUpdateShootScreen)
                {
                    FwkShootScreen screen = getShootScreen();
                    if(screen != null) { screen.setNeedsUpdate(true); }    // Send a repaint request to the shoot screen if we're on it
                }

                // Every command was zero-time: nothing is stored, the clock is not started and the
                // shooter is not notified.
                if(firstIndexToExecute == commands.size())
                {
                    return;
                }
            }

            // Show the time of the first command that is still to be executed
            if(mUpdateShootScreen)
            {
                FwkShootScreen screen = getShootScreen();
                if(screen != null) { screen.setNextTimeToFire(commands.get(firstIndexToExecute).getTime()); }
            }

            if(append)
            {
                if(mShootCommands != null)
                {
                    mShootCommands.ensureCapacity(mShootCommands.size() + commands.size());
                }
                else
                {
                    // Capacity is at least 128, so small batches can be appended later without
                    // regrowing.
                    int initialCapacity = Math.max(128, commands.size());
                    mShootCommands      = new ArrayList<FireworkShootCommand>(initialCapacity);
                }

                for(int i = firstIndexToExecute; i < commands.size(); i++)
                {
                    Firework.addShootCommandToList(new FireworkShootCommand(commands.get(i), offset), mShootCommands);
                }
            }
            else
            {
                // In replace mode the executed zero-time entries stay in the list, so the index
                // starts just past them.
                mShootCommands      = commands;
                mCurrentCmdIndex    = firstIndexToExecute;
            }

            // Update the progress bar max:
            if(mUpdateShootScreen && mShootCommands != null)
            {
                FwkShootScreen screen = getShootScreen();
                // The progress maximum is the time of the last list entry, cast to int.
                if(screen != null) { screen.setMaxProgress((int)mShootCommands.get(mShootCommands.size()-1).getTime()); }
            }

            if(!mIsOnSMPTE && mSimStart == 0)
            {
                mSimStart   = now;

                // 0 means "not started", so a timer reading of exactly 0 is stored as 1 to keep
                // isFiring true.
                if(mSimStart == 0)
                {
                    mSimStart = 1;
                }

                mSimPaused   = 0;
            }


            // Signal the Shooter thread:
            if(!mIsOnSMPTE)
            {
                mShootThreadSignal.notify();
            }
            else
            {
                // Any incoming SMPTE time wakes the shooter thread until it has found the next cue
                mNextSMPTETimeThatTriggersACue = 0L;
            }
        }
    }


    public FireworkInterface getFirework()
    {
        return mCurrentFwk;
    }

    /**
     * Changing the show during a shoot stops it first. When the clock is running off SMPTE, stop
     * pauses it and return then resets it. On SMPTE without a running clock, the list is dropped
     * and the shooter is woken. After that the SMPTE mode is set for the new show, and the
     * previous show's ignitions are unmarked.
     */
    public void setFirework(FireworkInterface fwk)
    {
        if(fwk != null)
        {
            SystemLog.log(SystemLog.EVT_SELECTFWK, 0, 0, fwk.getName());
        }

        // If there's a shoot going on, notify the shooter thread to stop and reset it
        if(fwk != mCurrentFwk && (isFiring() || mIsOnSMPTE))
        {
            // setReturnStatus only resets the shoot while mUpdateShootScreen is true, so it is
            // forced on for the stop/return pair and then restored.
            boolean tmpUpdateScreen = mUpdateShootScreen;
            mUpdateShootScreen = true;

            if(isFiring())
            {
                setStopStatus(true);
                setReturnStatus(true);
            }
            else if(mIsOnSMPTE)
            {
                synchronized (mShootThreadSignal)
                {
                    mCurrentCmdIndex = 0;
                    mShootCommands   = null;
                    mShootThreadSignal.notify();
                }
            }

            mUpdateShootScreen = tmpUpdateScreen;
        }

        if(fwk != null && fwk.isUsingSMPTETimer())
        {
            synchronized (mSMPTELock)
            {
                // Runs while mIsOnSMPTE may still be false, so the reset cannot wake the shooter
                // thread.
                resetSMPTETime();
                mIsOnSMPTE              = true;
                // The SMPTE sync timer enables auto-sync extrapolation of SMPTE time.
                mIsSMPTEAutoSync        = fwk.getTimer() == FireworkInterface.TIMER_SMPTE_SYNC;
            }
        }
        else
        {
            // When leaving SMPTE mode, this controller is removed from the SMPTE decoder's
            // listeners.
            SMPTEDecoder.getInstance().removeListener(this);

            mIsOnSMPTE              = false;
            mIsSMPTEAutoSync        = false;
        }

        if(mCurrentFwk != null)
        {
            // Clears the fired and skipped marks on the old show's ignitions before it is
            // replaced.
            for(int i = 0; i < mCurrentFwk.getNumIgnitions(); i++)
            {
                mCurrentFwk.getIgnitionAt(i).setFired(false);
                mCurrentFwk.getIgnitionAt(i).setSkipped(false);
            }
        }


        mCurrentFwk = fwk;
    }

    public boolean isArmed()
    {
        // With a joystick present, both the joystick and the master switch must be armed;
        // otherwise the master switch alone decides.
        if(mIsJoystickPresent)
        {
            return mIsJoystickArmed && isMasterArmed();
        }
        else
        {
            return isMasterArmed();
        }
    }

    public boolean isFiring()
    {
        // True from the first enqueue off SMPTE until a return or the end of the list, and still
        // true while paused.
        return mSimStart != 0;
    }

    public boolean isPaused()
    {
        return mSimPaused != 0;
    }

    public boolean isFullyArmed()
    {
        return mIsFullyArmed;
    }

    public void setFullyArmed(boolean isFullyArmed)
    {
        SystemLog.log(SystemLog.STATE_FULLYARMED, isFullyArmed);

        mIsFullyArmed = isFullyArmed;

        // Listeners are notified only when fully armed becomes true; clearing it is only logged.
        if(isFullyArmed)
        {
            this.sendArmStatus();
        }
    }

    public boolean isMasterArmed()
    {
        return mIsMasterArmed;
    }

    /**
     * Any change of the master state clears fully armed. Joystick arm events are dropped when no
     * joystick is present. Arming sends arm-all once and schedules ArmTask and ArmCheckTask unless
     * they are already scheduled. Disarming always stops both tasks and sends disarm-all when a
     * serial interface exists.
     */
    public void setArmed(boolean armedFromMasterControl, boolean isArmed)
    {
        if(armedFromMasterControl)
        {
            if(isArmed != this.mIsMasterArmed)
            {
                this.setFullyArmed(false);
            }

            this.mIsMasterArmed = isArmed;
        }
        else
        {
            if(this.mIsJoystickPresent)
            {
                this.mIsJoystickArmed = isArmed;
            }
            else
            {
                return;
            }
        }

        this.sendArmStatus();

        SerialInterface sio = this.mSIO;
        
        if(isMasterArmed())    // The joystick being armed is irrelevant in arm all
        {
            // Without a serial interface the tasks are never scheduled, so ArmTask may use mSIO
            // without a null check.
            if((sio != null) && !mIsArmScheduled)
            {
                sio.sendArmAllFM();
                SSSTimer.getInstance().schedule(mArmTask, 3000000000L, 10000000000L, "Arming Task");
                SSSTimer.getInstance().schedule(mArmCheckTask, 1000000000L, 1000000000L, "Arm Check Task");
                mIsArmScheduled = true;
            }
        }
        else
        {
            SSSTimer.getInstance().stop(mArmTask);
            SSSTimer.getInstance().stop(mArmCheckTask);
            mIsArmScheduled = false;

            if(sio != null)
            {
                sio.sendDisarmAllFM();
            }
        }
    }

    /**
     * Passes the raw master and joystick arm flags, not the combined isArmed result.
     */
    private void sendArmStatus()
    {
        ArmListener listener = null;

        for(int i = 0; i < mArmListeners.size(); i++)
        {
            listener = mArmListeners.get(i);
            listener.armStatusChanged(this.isMasterArmed(), this.mIsJoystickArmed);
        }
    }

    /**
     * Captures the whole primary screen to a PNG named by epoch seconds, so two captures in the
     * same second overwrite each other. Demo mode writes to the working directory. Any failure is
     * only printed.
     */
    private void captureScreenShot()
    {
        try
        {
            //
            // Create ScreenShot:
            //
            Robot robot =   new Robot();
            Dimension screenSize    =   Toolkit.getDefaultToolkit().getScreenSize();

            BufferedImage image =   robot.createScreenCapture(new Rectangle(0, 0, screenSize.width, screenSize.height));

            //
            // Get current timestamp
            //
            long timeNow    = System.currentTimeMillis() / 1000; // We need it in seconds

            String  baseDir         = "/usr/local/firectrl/share/";

            if(GUI.DEMOMODE)
            {
                baseDir = "./";
            }

            ImageIO.write(image, "png", new File(baseDir + timeNow + ".png"));
        }
        catch (Exception e)
        {
            System.err.println("Exception caught: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Records which source pressed or released fire, and resumes a paused shoot when fire is
     * pressed. Listeners get all four arm and fire flags. The try block encloses the loop, so an
     * exception from one listener skips the listeners after it.
     */
    public void setFireStatus(boolean fromMasterControl, boolean isFired)
    {
        boolean dontNotify = false;

        
        if(fromMasterControl)
        {
            mIsMasterFirePressed    = isFired;

            // Releasing the master fire button while the joystick fire button is still held
            // is not passed on to the listeners
            if(!isFired && mIsJoystickFirePressed)
            {
                dontNotify = true;
            }
        }
        else
        {
            if(!mIsJoystickPresent)
            {
                return;    // Do nothing, joystick is not even present
            }

            mIsJoystickFirePressed  = isFired;

            // Same here: releasing the joystick fire button while the master fire button is still held
            // is not passed on to the listeners
            if(!isFired && mIsMasterFirePressed)
            {
                dontNotify = true;
            }
        }

        // If we were running but paused, and the fire button is being pushed, then continue
        if(isFired && isFiring() && isPaused())
        {
            synchronized (mShootThreadSignal)
            {
                // Shifts the start forward by the pause length so elapsed time resumes where it
                // stopped. For example, a start at 10e9 and a pause at 14e9 (4000 ms), resumed at
                // 20e9, give a start of 16e9, and getSimTime reads 4000 at that moment.
                mSimStart = SSSTimer.getCurrentNanos() - (mSimPaused - mSimStart);
                mSimPaused    = 0;
                mShootThreadSignal.notify();
            }
        }

        if(!dontNotify)
        {
            try
            {
                FireButtonListener listener = null;

                for(int i = 0; i < mFireBtnListeners.size(); i++)
                {
                    listener = mFireBtnListeners.get(i);
                    listener.fire(mIsMasterArmed, mIsMasterFirePressed, mIsJoystickArmed, mIsJoystickFirePressed);
                }
            }
            catch(Exception e)
            {
                if(GUI.DEMOMODE)
                {
                    System.err.println("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

    }

    public boolean isJoystickPresent()
    {
        return mIsJoystickPresent;
    }

    public void setJoystickPresent(boolean joystickPresent)
    {
        mIsJoystickPresent = joystickPresent;
        // The master state is unchanged, so fully armed is kept. Listeners are still notified, and
        // arm-all is sent only if the arm tasks are not already scheduled.
        setArmed(true, isMasterArmed());    // We simulate a click on the arm button when we find a joystick
    }

    /**
     * A press resets the shoot only while it is paused and this controller drives the shoot
     * screen. Listeners are notified on press and release alike.
     */
    public void setReturnStatus(boolean isReturned)
    {
        if(isReturned)
        {
            synchronized (mShootThreadSignal)
            {

                if(isPaused() && mUpdateShootScreen)    // Only the Firectrl currently associated with the screen can actually alter the firing state
                {
                    mSimPaused = 0;
                    mSimStart  = 0;

                    mCurrentCmdIndex = 0;
                    mShootCommands   = null;
                }
            }
        }

        ReturnButtonListener listener = null;

        for(int i = 0; i < mReturnBtnListeners.size(); i++)
        {
            listener = mReturnBtnListeners.get(i);
            listener.returnButtonToggled(isReturned);
        }

        // GC hint after returning from a shoot
        if(isReturned && !mIsOnSMPTE)
        {
            System.gc();
            System.gc();
        }
    }

    /**
     * With forceStop, a running shoot is paused and the shooter is woken so it goes back to
     * waiting. If nothing is running, or the shoot is already paused, a return press and release
     * follows and the stop listeners are skipped. Without forceStop, only the listeners are told.
     */
    public void setStopStatus(boolean forceStop)
    {

        if(forceStop)
        {
            synchronized (mShootThreadSignal)
            {
                if(isFiring() && ! isPaused())    // A running shoot is paused and the listeners are notified
                {
                    mSimPaused = SSSTimer.getCurrentNanos();
                    mShootThreadSignal.notify();
                }
                else
                {
                    // Nothing running: just reset
                    setReturnStatus(true);
                    // The calls take mShootThreadSignal again, which is reentrant.
                    setReturnStatus(false);

                    // The listeners are not notified in this case
                    return;
                }
            }
        }

        StopButtonListener listener = null;

        for(int i = 0; i < mStopBtnListeners.size(); i++)
        {
            listener = mStopBtnListeners.get(i);
            listener.stopButtonToggled(forceStop);
        }
    }

    public void updateShootScreen(boolean updateShootScreen)
    {
        // Gates every shoot-screen update and the reset in setReturnStatus.
        mUpdateShootScreen = updateShootScreen;
    }

    public String getHostName()
    {
        return mHAL.getHostName();
    }

    /**
     * Timer task that resends arm-all on each tick while the master switch is armed.
     */
    private class ArmTask implements Runnable
    {
        private FireCtrl    mFireCtrl;

        protected ArmTask(FireCtrl controller)
        {
            this.mFireCtrl = controller;
        }

        public void run()
        {
            if(mFireCtrl.isMasterArmed())
            {
                mSIO.sendArmAllFM();
            }
        }

    }

    /**
     * Body of the shooter thread: it waits for work, runs due commands in order and paces its
     * sleeps to the next cue.
     */
    private class ShooterThreadRunnable implements Runnable
    {
        private FireCtrl        mFireCtrl;
        private SerialInterface mLocalSIO;


        private ShooterThreadRunnable(FireCtrl controller, SerialInterface sio)
        {
            mFireCtrl   = controller;
            mLocalSIO   = sio;
        }

        /**
         * Operation -1 sends a raw buffer, 1 requests an arm level, 4 fires with an ack when less
         * than 50 ms late, and 5 fires without one. When not armed, -1, 4 and 5 are marked skipped
         * and beep if visible. Operation 1 and unknown operations are never marked. A fire is
         * marked as fired even without a serial interface.
         */
        protected void executeShootCommand(long now, long nowOffset, FireworkShootCommand currentCommand)
        {
            FireworkPod pod = null;

            boolean didFire     = false;
            boolean didSkip     = false;

            pod = currentCommand.getPod();

            switch(currentCommand.getOperation())
            {
                case -1:
                    // Raw command buffer; when not armed it is skipped and only beeps
                    if(! isArmed())
                    {
                        didSkip     = true;
                        if(currentCommand.isVisible())
                        {
                            if(mBeep != null)
                            {
                                // Rewinding first lets each skipped cue replay the beep from the
                                // start.
                                mBeep.setMicrosecondPosition(0);
                                mBeep.start();
                            }
                        }
                    }
                    else
                    {
                        if(mLocalSIO != null)
                        {
                            SystemLog.log(SystemLog.EVT_SENDRAWDATA, currentCommand.getCommandDataLen());
                            mLocalSIO.sendRawCmdBuffer(currentCommand.getCommandData(), currentCommand.getCommandDataLen());
                        }
                        didFire = true;
                    }
                    break;
                case 1:
                    // Arm level request, sent as long as we are armed
                    if(isArmed() && mLocalSIO != null)
                    {
                        mLocalSIO.getFMAck(pod.getChannel(), SerialInterface.MAX_TMO_ACK, pod);
                    }
                    break;
                case 4:
                    if(isArmed())
                    {
                        if(mLocalSIO != null)
                        {
                            // Less than 50ms late: fire with ack, otherwise without
                            if(nowOffset < 50)
                            {
                                mLocalSIO.sendFireWithAck(pod.getChannel(), currentCommand.getOutlets(), currentCommand.getDuration(), pod.isRadioPod());
                            }
                            else
                            {
                                mLocalSIO.sendFireNoAck(pod.getChannel(), currentCommand.getOutlets(), currentCommand.getDuration(), false);
                            }
                        }
                        didFire = true;
                    }
                    else
                    {
                        didSkip     = true;

                        if(currentCommand.isVisible())
                        {
                            if(mBeep != null)
                            {
                                mBeep.setMicrosecondPosition(0);
                                mBeep.start();
                            }
                        }
                    }
                    break;
                case 5:
                    if(isArmed())
                    {
                        if(mLocalSIO != null)
                        {
                            // The radio flag is set only for a radio pod that is less than 50 ms
                            // late: 30 ms late gives true, 80 ms late gives false, and a non-radio
                            // pod is always false.
                            mLocalSIO.sendFireNoAck(pod.getChannel(), currentCommand.getOutlets(), currentCommand.getDuration(), pod.isRadioPod() && nowOffset < 50);
                        }
                        didFire = true;
                    }
                    else
                    {
                        didSkip     = true;

                        if(currentCommand.isVisible())
                        {
                            if(mBeep != null)
                            {
                                mBeep.setMicrosecondPosition(0);
                                mBeep.start();
                            }
                        }
                    }
                    break;
                default:
                    // Do nothing :-)
                    break;
            }

            if(didFire)
            {
                currentCommand.markAsFired();
            }
            else if(didSkip)
            {
                currentCommand.markAsSkipped();
            }
        }

        /**
         * Each pass reads the show time, runs every due command under the lock, records the next
         * cue, and then sleeps or spins until it is due.
         */
        @Override
        public void run()
        {
            long    now     = 0;
            boolean didFire = false;
            FireworkShootCommand    currentCommand   = null;

            long    nextTargetTime                  = 0;
            long    now_minus_fudge               = 0;
            long    deltaUntilNextCommand           = 0;
            long    nowOffset                       = 0;    // Delay in ms between now and the tick

            while(true)
            {
                // Sleep if we don't have anything to do or if we're on hold
                if(((!mIsOnSMPTE && ((mSimStart == 0) || (mSimPaused != 0))) || mShootCommands == null))
                {
                    if(VERBOSE) { System.out.println("Sim not started, or paused or there are no commands ... waiting."); }

                    // The condition is re-checked in a loop so spurious wake-ups and notifications
                    // for other reasons go back to waiting; it is checked under the lock that
                    // enqueue notifies under, so no notification falls between check and wait.
                    synchronized (mShootThreadSignal)
                    {
                        while(((!mIsOnSMPTE && ((mSimStart == 0) || (mSimPaused != 0))) || mShootCommands == null))
                        {
                            try
                            {
                                mShootThreadSignal.wait();
                            }
                            catch (InterruptedException e)
                            {}
                        }
                    }

                    if(VERBOSE) { System.out.println("Woohoo! Its time to rock!"); }
                }

                // Show time in ms, from getSimTime.
                now                 = mFireCtrl.getSimTime();
                now_minus_fudge     = now - 250;    // Cues more than 250ms late are skipped
                deltaUntilNextCommand  = -1;
                didFire             = false;        // State var.

                if(VERBOSE)
                {
                    System.out.printf("%d: Time now is %d\t", SSSTimer.getCurrentNanos(), now);
                }

                //
                // Start of Command Processing Loop.
                // Synchronized so that no cues are added to the ArrayList while we're looping over it.
                //
                synchronized (mShootThreadSignal)
                {
                    // Cleared by another thread (show change, return) since the check above: wait again.
                    if(mShootCommands == null)
                    {
                        continue;
                    }

                    // The size is read once. enqueue needs the lock held here, so the list cannot
                    // grow during the loop.
                    int numShootCommands = mShootCommands.size();
                    if(mCurrentCmdIndex < mShootCommands.size())
                    {
                        for(; mCurrentCmdIndex < numShootCommands; mCurrentCmdIndex++)
                        {
                            currentCommand = mShootCommands.get(mCurrentCmdIndex);

                            // For example, at now 1000 with cues at 700, 990 and 1200: 700 is not
                            // above 750, so it is skipped unless it is operation 1. 990 runs with
                            // nowOffset 10. 1200 becomes the next target, about 200 ms away.
                            if(currentCommand.getTime() <= now)
                            {
                                nowOffset = now - currentCommand.getTime();
                                SystemLog.log(SystemLog.EVT_CUE, (int)nowOffset);
                                if(VERBOSE)
                                {
                                    System.out.printf("Cue: %d (+%d)\n", currentCommand.getTime(), nowOffset);
                                }

                                // Only fire commands within the 250ms window; arm level requests are always executed
                                if(currentCommand.getTime() > now_minus_fudge || currentCommand.getOperation() == 1)
                                {
                                    executeShootCommand(now, nowOffset, currentCommand);
                                }
                                else
                                {
                                    currentCommand.markAsSkipped();
                                }

                                // As long as we keep executing commands, this is set to true so that the UI is updated.
                                didFire = true;

                                // Time is read again after each command, because sends take time
                                // and later cues must be judged against the real current time.
                                now         = mFireCtrl.getSimTime();
                                now_minus_fudge     = now - 250;
                                if(VERBOSE)
                                {
                                    System.out.printf("%d: Time now is %d\t", SSSTimer.getCurrentNanos(), now);
                                }
                            }
                            else
                            {
                                nextTargetTime = currentCommand.getTime();
                                deltaUntilNextCommand = nextTargetTime - mFireCtrl.getSimTime();

                                // Tells setSMPTETime when an incoming time should wake this thread
                                // again.
                                mNextSMPTETimeThatTriggersACue = nextTargetTime;

                                // Only set the next time if we actually have executed something in this pass
                                if(didFire && mUpdateShootScreen)
                                {
                                    FwkShootScreen screen = mFireCtrl.getShootScreen();
                                    {
                                        if(screen != null)
                                        {
                                            screen.setNextTimeToFire(nextTargetTime);
                                        }
                                    }
                                }

                                break;    // Wait for the next command to be due
                            }
                        }
                    }
                    else // If we don't have any more commands, free all resources (and reset UI)
                    {
                        // Check if we have an electrotech-controlled firework
                        String          name            = mFireCtrl.getFirework().getName();
                        // The list is exhausted. The clock stops and the index resets. getFirework
                        // must be non-null here. The list is dropped unless the show's name equals
                        // "ELECTROTECH", in which case the marks are cleared and the clock
                        // restarts at once, so the sequence repeats.
                        boolean         electrotech     = false;
                        if(name != null)
                        {
                            electrotech = (name.compareTo("ELECTROTECH") == 0);
                        }

                        mSimPaused   = 0;
                        mSimStart    = 0;

                        mCurrentCmdIndex = 0;

                        mNextSMPTETimeThatTriggersACue  = Long.MAX_VALUE;

                        if(!electrotech)
                        {
                            mShootCommands   = null;
                        }
                        else
                        {
                            // Electrotech sequences are kept: reset the marks and start over.
                            for(int i = 0; i < mShootCommands.size(); i++)
                            {
                                mShootCommands.get(i).resetFiredAndSkippedMarks();
                            }

                            mSimStart  = SSSTimer.getCurrentNanos();
                        }

                        if(mUpdateShootScreen)
                        {
                            FwkShootScreen screen = mFireCtrl.getShootScreen();
                            if(screen != null)
                            {
                                screen.setNextTimeToFire(0L);
                            }
                        }
                    }
                }

                //
                // End of Command Processing Loop
                //

                // Here we check if we did fire... and also if we're updating the shoot screen:
                if(didFire && mUpdateShootScreen)    // We can't update if we're not set to update the screen
                {
                    FwkShootScreen screen = mFireCtrl.getShootScreen();
                    if(screen != null) { screen.setNeedsUpdate(true); }
                }

                // Work out how long to sleep until the next cue
                if(deltaUntilNextCommand > 2) // 2ms or below is busy-waited
                {
                    if(!mIsOnSMPTE)
                    {
                        // Sleeps half the remaining time plus 1, capped at 101 ms, so wake-ups
                        // close in on the cue. For example, 300 ms left gives 101, 40 gives 21 and
                        // 3 gives 2.
                        deltaUntilNextCommand = 1 + Math.min(100, (deltaUntilNextCommand >> 1));
                    }
                    else if(mIsSMPTEAutoSync)
                    {
                        deltaUntilNextCommand = 1 + Math.min(100, (deltaUntilNextCommand >> 1));
                    }
                    else
                    {
                        // Without auto-sync the SMPTE time only changes when new SMPTE time arrives
                        if(deltaUntilNextCommand < 20)
                        {
                            // A wait of 0 has no timeout, so the thread sleeps until a notify
                            // arrives.
                            deltaUntilNextCommand = 20;
                        }
                        else
                        {
                            // Wait until setSMPTETime() signals that the next cue is due
                            deltaUntilNextCommand = 0;
                        }
                    }

                }
                else if(deltaUntilNextCommand >= 0)    // 0..2ms until the next command: busy wait, except for non-sync SMPTE
                {
                    if(mIsOnSMPTE && !mIsSMPTEAutoSync)
                    {
                        // We want at least 20 ms wait time for non-sync SMPTE. Thus, we set the deltaUntil to 20
                        deltaUntilNextCommand = 20;
                    }
                    else
                    {
                        // -1 means loop again without sleeping; the next pass either runs the cue
                        // or, with no list left, goes back to waiting.
                        deltaUntilNextCommand = -1;
                    }
                }

                // If there's still time left, sleep
                if(deltaUntilNextCommand >= 0)
                {
                    if(VERBOSE)
                    { System.out.printf("Sleeping for %d ms.\n", deltaUntilNextCommand);}
                    
                    try
                    {
                        // The wait holds the same monitor that setSMPTETime, enqueue and the stop
                        // and fire paths notify, so any of them can cut the sleep short.
                        synchronized (mShootThreadSignal)
                        {
                            mShootThreadSignal.wait(deltaUntilNextCommand);
                        }
                    }
                    catch (InterruptedException e)
                    {}

                    if(VERBOSE)
                    { System.out.printf("Waking up!.\n"); }
                }
                else
                {
                    if(VERBOSE)
                    { System.out.printf("Busy waiting for next cue ...\n"); }
                }

            } // End of While(true) (Thread)

        }

    }

    /**
     * On each tick it reads every pod's arm voltage. For example, readings 14000 and 12000 leave
     * it running, while 14000 and -1 set fully armed. With no show or no pods, it sets fully armed
     * on the first tick.
     */
    private class ArmCheckTask implements Runnable
    {
        private FireCtrl            mFireCtrl;
        private SerialInterface     mLocalSIO;

        protected ArmCheckTask(FireCtrl controller, SerialInterface sio)
        {
            mFireCtrl   = controller;
            mLocalSIO   = sio;
        }

        public void run()
        {
            FireworkPod podToTest           = null;
            FireworkInterface fwk           = this.mFireCtrl.getFirework();

            // Set when any pod reports an arm voltage below 13500
            boolean somePodNotArmed         = false;

            // Once all pods are armed, this task is stopped
            boolean cancelTask              = false;
            int     podIndex                 = 0;

            // We're only interested when the master switch is armed
            // and we're not already fully armed. Thus, if either of these is false,
            // we cancel this task.
            if(!this.mFireCtrl.isMasterArmed() || this.mFireCtrl.isFullyArmed())
            {
                cancelTask = true;
            }
            else
            {
                // Read the arm voltage of every pod in the firework
                while((fwk != null) && (podIndex < fwk.getNumPods()))
                {
                    podToTest = fwk.getPodAt(podIndex);
                    int fmArmV = mLocalSIO.getFMArmV(podToTest.getChannel(), podToTest);

                    // Negative readings are ignored; a reading from 0 up to 13499 marks a pod as
                    // not yet armed.
                    if(fmArmV >= 0 && fmArmV < 13500)
                    {
                        somePodNotArmed = true;
                    }

                    podIndex++;
                }

                // The master switch is checked again because the voltage reads take time and it
                // may have been disarmed meanwhile.
                if(this.mFireCtrl.isMasterArmed() && !somePodNotArmed)
                {
                    // Set fully armed:
                    this.mFireCtrl.setFullyArmed(true);
                    cancelTask = true;
                }

            }

            if(cancelTask)
            {
                // Cancel task. We have done our job
                SSSTimer.getInstance().stop(mArmCheckTask);
            }
        }
    }

}
