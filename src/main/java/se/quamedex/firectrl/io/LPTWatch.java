/*
 * Tracks the eight parallel-port input lines as a bit set, debounces them, and turns each
 * confirmed change into a FireCtrl call and a SystemLog entry. Readings arrive through
 * lptStateChanged, either from the native startPolling loop or from other callers such as the
 * input simulator dialog. The native loop runs on a raised-priority thread after a three-second
 * delay. A bit changes only once the same new value has been read twice in a row. stopWatching
 * flips a shared flag, so the next reading returns -1 instead of 2000.
 */
package se.quamedex.firectrl.io;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.hal.HAL;

public final class LPTWatch {
    public final static int D7 = 128;
    public final static int D6 = 64;
    public final static int D5 = 32;
    public final static int D4 = 16;
    public final static int D3 = 8;
    public final static int D2 = 4;
    public final static int D1 = 2;
    public final static int D0 = 1;

    // Definitions of the signals:
    public final static int ARM_KEY = D0;
    public final static int FIRE_BUTTON = D1;
    public final static int STOP_BUTTON = D2;
    public final static int RETURN_BUTTON = D3;
    /**
     * The three joystick signals are active low: a cleared bit means present, armed or firing, as
     * the checks in lptStateChanged show. D4 carries no signal here.
     */
    public final static int JOYSTICK_PRESENT = D5;
    public final static int JOYSTICK_ARM = D6;
    public final static int JOYSTICK_FIRE = D7;

    private PollThread mPoller;
    private FireCtrl mFireCtrl;
    /**
     * Last raw reading; it supplies the first of the two agreeing samples a bit needs before it
     * changes.
     */
    private int mPrevVal;
    /**
     * Debounced state; it is changed only inside lptStateChanged and read by getState.
     */
    private int mState;
    private static LPTWatch sInstance;

    /**
     * Volatile because stopWatching may set it on a different thread from the one calling
     * lptStateChanged, which reads it.
     */
    private static volatile boolean sContinue;
    /**
     * Set only by main; when true, state changes are still tracked, but FireCtrl is not notified
     * and no per-signal log entry is written.
     */
    private static boolean sDebug;

    static {
        try {
            // The library provides startPolling; a load failure is reported only outside demo
            // mode, where the constructor starts no poller.
            System.loadLibrary("lptwatch");
        } catch (UnsatisfiedLinkError e) {
            // Not a problem in demo mode.
            if (!GUI.DEMOMODE) {
                System.err.println("UnsatisfiedLinkError in LPTWatch static init.");
                e.printStackTrace();
            }
        }
        sContinue = true;
        sDebug = false;
    }

    /**
     * By creating an instance, a polling thread is spawned, that will notify the
     * main program whenever certain state transitions occur.
     */
    public LPTWatch(FireCtrl aParent) {
        mFireCtrl = aParent;

        // 0xF0 sets D4 to D7, so the active-low joystick inputs begin inactive and the other
        // signals begin off. Both fields start equal, so the first reading is judged against this
        // baseline.
        mPrevVal = 0xF0;
        mState = 0xF0;

        // Debug mode?
        if (GUI.DEMOMODE) {
            // In demo mode no thread is started, so readings come only from other code calling
            // lptStateChanged.
            return;
        }

        mPoller = new PollThread(this);
        Thread t = new Thread(mPoller);
        t.setPriority(Thread.NORM_PRIORITY + 3);
        t.start();
    }// ctor

    /**
     * Standalone check: with sDebug set, readings are tracked for twenty seconds without FireCtrl
     * calls. Then stopWatching makes the next lptStateChanged return -1, and the process lingers
     * five more seconds.
     */
    public static void main(String[] args) {
        sDebug = true;
        SIO sio = new SIO(false, false);
        HAL hal = new HAL(sio);
        FireCtrl fctrl = new FireCtrl(hal, sio, false);
        LPTWatch w = new LPTWatch(fctrl);
        try {
            Thread.sleep(20000);
        } catch (Exception e) {
        }
        w.stopWatching();

        try {
            Thread.sleep(5000);
        } catch (Exception e) {
        }
    }// main

    public int getState() {
        return mState;
    }// getState

    /**
     * Each bit of the result is the new value where this reading and the previous one agree, otherwise
     * the current state. Example: mState 0xF0, mPrevVal 0xF0, reading 0xF1 gives 0xF0 on the first
     * call; calling again with 0xF1 gives 0xF1.
     */
    public int lptStateChanged(int reading) {
        if (reading != mState) {
            // A bit only changes once the same new value has been seen twice in a row.
            int withSet = reading & mPrevVal;
            int notClearedTwice = reading | mPrevVal;
            // Per bit: set in both this and the previous reading turns it on, clear in both turns
            // it off, and a bit that differs between the two keeps its current state.
            withSet = mState | withSet;

            // This is (mState | (reading & mPrevVal)) & (reading | mPrevVal).
            int newState = (withSet & notClearedTwice);

            // Each changed bit is reported separately, comparing the old mState with newState, so
            // mState must not be overwritten until all of these checks have run.
            if (newState != mState) {
                if (!sDebug) {
                    // Notify FireCtrl class:
                    if ((mState & FIRE_BUTTON) != (newState & FIRE_BUTTON)) {
                        if ((newState & FIRE_BUTTON) != 0) {
                            SystemLog.log(SystemLog.STATE_FIRE, 1);
                            mFireCtrl.setFireStatus(true, true);
                        } else {
                            SystemLog.log(SystemLog.STATE_FIRE, 0);
                            mFireCtrl.setFireStatus(true, false);
                        }
                    }
                    if ((mState & STOP_BUTTON) != (newState & STOP_BUTTON)) {
                        if ((newState & STOP_BUTTON) != 0) {
                            SystemLog.log(SystemLog.STATE_STOP, 1);
                            mFireCtrl.setStopStatus(true);
                        } else {
                            SystemLog.log(SystemLog.STATE_STOP, 0);
                            mFireCtrl.setStopStatus(false);
                        }
                    }
                    if ((mState & RETURN_BUTTON) != (newState & RETURN_BUTTON)) {
                        if ((newState & RETURN_BUTTON) != 0) {
                            SystemLog.log(SystemLog.STATE_RETURN, 1);
                            mFireCtrl.setReturnStatus(true);
                        } else {
                            SystemLog.log(SystemLog.STATE_RETURN, 0);
                            mFireCtrl.setReturnStatus(false);
                        }
                    }
                    // For the active-low joystick bits the cleared bit is the active case, so
                    // these tests use == 0 where the panel bits use != 0.
                    if ((mState & JOYSTICK_PRESENT) != (newState & JOYSTICK_PRESENT)) {
                        if ((newState & JOYSTICK_PRESENT) == 0) {
                            SystemLog.log(SystemLog.STATE_JOYSTICK, 1);
                            mFireCtrl.setJoystickPresent(true);
                        } else {
                            SystemLog.log(SystemLog.STATE_JOYSTICK, 0);
                            mFireCtrl.setJoystickPresent(false);
                        }
                    }
                    if ((mState & JOYSTICK_ARM) != (newState & JOYSTICK_ARM)) {
                        if ((newState & JOYSTICK_ARM) == 0) {
                            SystemLog.log(SystemLog.STATE_JOYARM, 1);
                            mFireCtrl.setArmed(false, true);
                        } else {
                            SystemLog.log(SystemLog.STATE_JOYARM, 0);
                            mFireCtrl.setArmed(false, false);
                        }
                    }
                    if ((mState & JOYSTICK_FIRE) != (newState & JOYSTICK_FIRE)) {
                        if ((newState & JOYSTICK_FIRE) == 0) {
                            SystemLog.log(SystemLog.STATE_JOYFIRE, 1);
                            mFireCtrl.setFireStatus(false, true);
                        } else {
                            SystemLog.log(SystemLog.STATE_JOYFIRE, 0);
                            mFireCtrl.setFireStatus(false, false);
                        }
                    }
                    if ((mState & ARM_KEY) != (newState & ARM_KEY)) {
                        if ((newState & ARM_KEY) != 0) {
                            SystemLog.log(SystemLog.STATE_ARM, 1);
                            mFireCtrl.setArmed(true, true);
                        } else {
                            SystemLog.log(SystemLog.STATE_ARM, 0);
                            mFireCtrl.setArmed(true, false);
                        }
                    }// if
                }// not debugging...
                mState = newState;

            } else {
                // Nothing changed...
                SystemLog.log(SystemLog.EVT_LPT, reading);
            }
            // Recorded whether or not the state changed, so the next reading is judged against
            // this one.
            mPrevVal = reading;
        } // States not matching
        else if (reading != mPrevVal) {
            SystemLog.log(SystemLog.EVT_LPT, reading);
            mPrevVal = reading;
        }

        // The value goes back to every caller, including the native loop through startPolling; it
        // switches from 2000 to -1 once stopWatching has run.
        return sContinue ? 2000 : -1;
    }// lptStateChanged

    public void stopWatching() {
        sContinue = false;
    }

    private class PollThread implements Runnable {

        private LPTWatch mParent;

        private PollThread(LPTWatch parent) {
            mParent = parent;
        }// ctor

        public void run() {
            try {
                // An interrupted sleep is ignored and polling simply starts early.
                Thread.sleep(3000);
            } catch (Exception e) {
            }
            // Blocks in native code while polling runs; its int result is discarded.
            startPolling(mParent);
        }
    }// PollThread

    /**
     * Polls the port natively, reporting each read value back through
     * lptStateChanged on the parent object.
     */
    private native int startPolling(LPTWatch aParent);
}// LPTWatch
