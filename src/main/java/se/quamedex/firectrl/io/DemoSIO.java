/*
 * Simulates the firework controller link for demo mode: each query returns made-up values after a
 * short Thread.sleep that stands in for response time, and a single shared Random injects
 * occasional timeouts, CRC errors and faulty outlets. The arm and disarm calls record an armed
 * flag and timestamps, which getFMArmV reads to ramp a pod's arm voltage up or down. The battery
 * reading is derived from the time since the first battery query and repeats in a five-hour cycle.
 * getFMAck, getChanMeassure and getFMDiagnose write their simulated results straight into the
 * FireworkPod they are given.
 */
package se.quamedex.firectrl.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkIgnition;
import se.quamedex.firectrl.firework.FireworkPod;

/**
 * This class handles the I/O with the firework controller, when in demo mode,
 * in which case communication is simulated.
 * 
 */
public class DemoSIO extends AbstractSIO {

    /**
     * Lazily created by getInstance and then handed out on every later call.
     */
    private static DemoSIO sInstance = null;
    /**
     * Only stored and read back by the baud rate accessors; no simulated reply depends on it.
     */
    private SerialInterface.CAN_BaudRate mCANBaudRate = SerialInterface.CAN_BaudRate.LOW_SPEED;

    /**
     * Seeding with the current time gives a different failure pattern on each run.
     */
    protected DemoSIO() {

        // Random number generator
        mRand = new Random(System.currentTimeMillis());
    }

    /**
     * Creates and returns a reference to this object
     * 
     * @param debug
     *            Not used
     * @return This object
     */
    public static SerialInterface getInstance(boolean debug) {
        // After the first call the same instance is returned, whatever debug is.
        if (sInstance != null) {
            return sInstance;
        }

        sInstance = new DemoSIO();

        return sInstance;

    }

    /**
     * The simulated link never fails, so the listener is never called.
     */
    public void addSerialInterfaceListener(SerialInterfaceListener l) {
    }

    /**
     * Returns the last value set, or LOW_SPEED if none was set.
     */
    public SerialInterface.CAN_BaudRate getCANBaudRate() {
        return mCANBaudRate;
    }

    public void setCANBaudRate(SerialInterface.CAN_BaudRate baudRate) {
        mCANBaudRate = baudRate;
    }

    @Override
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public int getBacklightLevel() {
        return 160;
    }

    @Override
    public int getBatteryStatus() {

        SystemLog.log(SystemLog.CHKBATTERY_SND);

        // Zero marks that no battery check has happened yet, so the drain cycle starts at the
        // first query.
        if (mFirstBattCheck == 0) {
            mFirstBattCheck = System.currentTimeMillis();
        }

        final long DRAINTIME = 1000 * 60 * 60 * 5; // Time for battery to drain,
                                                   // and then begin to
                                                   // overcharge
        final int MAX = 26000;
        final int MIN = 21800;

        // The modulo restarts the drain every five hours (18,000,000 ms, which fits in an int), so
        // the reading jumps back to MAX.
        final long uptime = (System.currentTimeMillis() - mFirstBattCheck) % DRAINTIME;

        // Falls linearly from MAX to MIN over the cycle; for example, 2.5 hours in gives 26000 -
        // 0.5 * 4200 = 23900. Math.max keeps the result from dropping below MIN.
        final int res = Math.max(MIN, (int) (MAX - ((uptime / (double) DRAINTIME) * (MAX - MIN))));

        SystemLog.log(SystemLog.CHKBATTERY_OK, res);

        return res;
    }

    @Override
    public int getChanMeassure(int fm, FireworkPod pod) {

        try {
            Thread.sleep(50);
        }
        catch (final Exception ie) {
        }

        final int ret = 1;

        // nextInt can be negative, but the remainder is zero about once in 1000 calls; the early
        // return leaves the pod's previous readings untouched.
        if (mRand.nextInt() % 1000 == 0) {// 1
                                          // failure
                                          // in
                                          // 1000
            return -2;
        }
        // Clears earlier readings before the 16 outlets are filled in again.
        pod.resetOutputResistance();
        pod.resetOutletStatus();

        for (int i = 0; i < 16; i++) {

            boolean hassquib = false;

            final FireworkIgnition ign = pod.getIgnitionAt(i);

            // An outlet with an ignition normally reports status 1, and rarely 10. An outlet
            // without one normally reports 8, and rarely 4, which is also counted as having a
            // squib.
            if (ign != null) {
                if (mRand.nextInt() % 150 != 0) {// 1 failure in 150

                    pod.setOutletStatus(i, 1);
                    hassquib = true;
                } else {
                    pod.setOutletStatus(i, 10);
                }
            } else if (mRand.nextInt() % 150 == 0) {// 1 failure in 150
                pod.setOutletStatus(i, 4);
                hassquib = true;
            } else {
                pod.setOutletStatus(i, 8);
            }

            // Only outlets reporting a squib get a resistance. A value divisible by 200 gives 13,
            // or 26 when the quotient by 200 is divisible by 10, so 26 is a tenth of the rare cases.
            if (hassquib) {
                final int ohm = mRand.nextInt();

                // Rarely simulate a raised resistance
                if (ohm % 200 == 0) {
                    if ((ohm / 200) % 10 == 0) {
                        pod.setOutputResistance(i, 26);
                    }
                    else {
                        pod.setOutputResistance(i, 13);
                    }
                } else {
                    pod.setOutputResistance(i, 1);
                }
            }
        }

        return ret;
    }

    public int getEEPROMBytes(byte[] buffer, int addr, int len) {
        return 0;
    }

    @Override
    public int getFMAck(int fm, int maxwait, FireworkPod pod) {

        SystemLog.log(SystemLog.FMACK_SND, fm);

        // Addresses divisible by 10, such as 0, 10 and 20, are treated as radio pods, with slower
        // replies and their own failure rate.
        final boolean isradio = (fm % 10 == 0);

        try {
            Thread.sleep(isradio ? 47 : 17);
        }
        catch (final Exception ie) {
        }

        // -1: timeout, -2: CRC failure
        int ret = -1;

        // The reply depends on whether the current firework holds a pod at this address, not on
        // the pod argument. It is -1 when there is no firework or no such pod, otherwise 65535, or
        // -2 about once in 500.
        if (FireCtrl.getInstance().getFirework() != null) {

            ret = (FireCtrl.getInstance().getFirework().getPod(fm) != null ? (mRand.nextInt() % 500 != 0 ? 65535 : -2)
                : -1);
        }

        // Radio pods can also time out about once in 100 calls, even after a good or CRC-failed
        // reply.
        if (isradio && mRand.nextInt() % 100 == 0) { // 1
                                                     // failure
                                                     // in
                                                     // 100
            ret = -1;
        }

        if (ret == -1) {

            SystemLog.log(SystemLog.FMACK_TMO, fm);

            // On a timeout the pod is marked unavailable, with ping and RSSI set to -1.
            if (pod != null) {
                pod.setPing(-1);
                pod.setRSSILevels(-1, -1);
                pod.setIsAvailable(false);
                pod.addTMOFailure();
            }

        } else if (ret == -2) {

            SystemLog.log(SystemLog.FMACK_CRC, fm);

            if (pod != null) {
                pod.setPing(getLastAckPingTime());
                pod.setIsAvailable(true);
                pod.addCRCFailure();
            }

        } else if (pod != null) {

            pod.setAckReply(-1);

            pod.setPing(getLastAckPingTime());

            if (isradio) {

                // The signed remainders give RX levels of 47 to 65 and TX levels of 44 to 72.
                pod.setRSSILevels((56 + (mRand.nextInt() % 10)), (58 + (mRand.nextInt() % 15)));

                FireworkPod.countRXLevel(fm, pod.getRadioRXLevel());
                FireworkPod.countTXLevel(fm, pod.getRadioTXLevel());

                // RX and TX levels are packed into one logged value, with RX in the upper byte.
                SystemLog.log(SystemLog.FMACK_OK, fm, ret, (((pod.getRadioRXLevel() << 8) | (pod.getRadioTXLevel()))));

                // Each good radio ack drains the pod battery by 2 to 20. At 9000 or below it is
                // reset to 25000, so the level keeps cycling.
                if (pod.getBatteryLevel() > 9000) {
                    pod.setBatteryLevel(pod.getBatteryLevel() - (1 + 10 + (mRand.nextInt() % 10)));
                }
                else {
                    pod.setBatteryLevel(25000);
                }
            } else {
                SystemLog.log(SystemLog.FMACK_OK, fm, ret, 0);

                pod.setRSSILevels(-1, -1);
                // Wired pods report no RSSI or battery level.
                pod.setBatteryLevel(-1);
            }

            pod.setIsAvailable(true);
            pod.addCRCSuccess();
        } else {
            SystemLog.log(SystemLog.FMACK_OK, fm, ret, 0);
        }

        return ret;
    }

    @Override
    public int getFMArmV(int fm, FireworkPod pod) {

        try {
            Thread.sleep(25);
        }
        catch (final Exception ie) {
        }

        final int MAXV = 28000;
        final long ARMTIME = 3000;
        final long DISARMTIME = 1000;

        // Ramps up linearly over ARMTIME after arming. For example, 1500 ms after arming gives 0.5
        // * 28000 = 14000.
        if (mIsArmed) {

            final long sincearm = (System.currentTimeMillis() - mLastArm);

            if (sincearm > ARMTIME) {
                pod.setArmVoltage(MAXV);
            } else {
                pod.setArmVoltage((int) ((sincearm / (double) ARMTIME) * MAXV));
            }
        } else {
            // Ramps down over DISARMTIME. For example, 250 ms after disarming gives 28000 - 7000 =
            // 21000. If the pod was never disarmed, mLastDisarm is 0, so the time is large and the
            // result is 0.
            final long sincedisarm = (System.currentTimeMillis() - mLastDisarm);

            if (sincedisarm < DISARMTIME) {
                pod.setArmVoltage(MAXV - (int) ((sincedisarm / (double) DISARMTIME) * MAXV));
            } else {
                pod.setArmVoltage(0);
            }
        }

        return pod.getArmVoltage();
    }

    @Override
    public int getFMInfo(int fm, FireworkPod pod) {
        pod.setProductType("PRODTYPE");
        pod.setSerialNumber("223");
        pod.setFirmwareVersion("1.27");

        pod.setHasReceivedInfo(true);

        return 0;
    }

    @Override
    public int getFMDiagnose(int fm, FireworkPod pod) {

        try {
            Thread.sleep(4750);
        }
        catch (final Exception ie) {
        }

        int ret = -1;

        // Without a firework the pod is left unchanged and -1 is returned after the full sleep.
        if (FireCtrl.getInstance().getFirework() != null) {

            pod.setNoFireVAtDisarm(false);
            pod.setNoVToSquibAtArm(false);
            pod.setNoVToSquibAtDisarm(false);
            pod.setNoVToSquibAtFireOnArm(false);
            // Only the resistance failure flag varies, set about once in 50 calls.
            pod.setResistanceMeasurementFailure(mRand.nextInt() % 50 == 0);
            pod.setTooLongVRise(false);
            pod.setVToAllAtFire(false);

            pod.setDiagnoseResult("FFFFFFFFFFFFFFFF");

            ret = (mRand.nextInt() % 1000 != 0 ? 1 : -2);
        }

        return ret;
    }

    @Override
    public long getLastAckPingTime() {
        // The remainder is taken before the multiply, giving -7 to 7 times 4, so results run from
        // -24 to 32 in steps of 4.
        return (4 + (mRand.nextInt() % 8 * 4));
    }

    @Override
    public int getTemperature() {

        SystemLog.log(SystemLog.CHKTEMP_SND);

        final int temperature = 5900;

        SystemLog.log(SystemLog.CHKTEMP_OK, temperature);

        return temperature;
    }

    @Override
    public boolean sendArmAllFM() {
        // mLastArm is only taken on a change from disarmed, so a repeated arm-all does not restart
        // the voltage ramp.
        if (!mIsArmed) {
            mLastArm = System.currentTimeMillis();
        }

        mIsArmed = true;
        // Address 1000 makes sendArmFM log the all-pods event rather than a single pod arm.
        return sendArmFM(1000);
    }

    @Override
    public boolean sendArmFM(int fm) {

        // Addresses below 1000 are logged as single pod arms.
        if (fm < 1000) {
            SystemLog.log(SystemLog.FMARM_SND, fm);
            SystemLog.log(SystemLog.FMARM_OK);
        } else {
            SystemLog.log(SystemLog.EVT_LPT);
        }

        return false;
    }

    @Override
    public boolean sendChangeFMAddress(int from, int to) {

        SystemLog.log(SystemLog.FMCHGADDR_SND, from, to);
        SystemLog.log(SystemLog.FMCHGADDR_OK, from);

        return false;
    }

    @Override
    public boolean sendDisarmAllFM() {
        // Like arming, the timestamp is only taken on a real change of state.
        if (mIsArmed) {
            mLastDisarm = System.currentTimeMillis();
            mIsArmed = false;
        }
        return sendDisarmFM(1000);
    }

    @Override
    public boolean sendDisarmFM(int fm) {

        SystemLog.log(SystemLog.FMDISARM_SND, fm);
        SystemLog.log(SystemLog.FMDISARM_OK, fm);

        return false;
    }

    @Override
    public boolean sendFireNoAck(int fm, int outlets, int duration, boolean firetwice) {

        SystemLog.log(SystemLog.EVT_SENDRAWDATA, fm, outlets, duration);

        // A double fire recurses once with firetwice false, so two send events are logged.
        if (firetwice) {
            sendFireNoAck(fm, outlets, duration, false);
        }

        return false;
    }

    @Override
    public boolean sendFireWithAck(int fm, int outlets, int duration, boolean refire) {

        SystemLog.log(SystemLog.FMFIREWACK_SND, fm, outlets, duration);

        try {
            Thread.sleep(55);
        }
        catch (final Exception ie) {
        }

        // refire is kept only when the absolute random value is below 256, about once in several
        // million calls.
        if (refire && Math.abs(mRand.nextInt()) >= 256) {// Only rarely simulate
                                                         // a missing
                                                         // acknowledge
            refire = false;
        }

        if (!refire) {
            SystemLog.log(SystemLog.FMFIREWACK_OK, fm);
        } else {
            // The retry passes refire false, so at most one timeout and one retry are logged.
            SystemLog.log(SystemLog.FMFIREWACK_TMO, fm);
            sendFireWithAck(fm, outlets, duration, false);
        }

        return false;
    }

    /**
     * The firmware lines are not read. The listener gets step 1, then 1001 fractions from 0.0 to
     * 1.0 about 10 ms apart, then step 3 twice, taking about 18 seconds in all.
     */
    public boolean sendFirmwareUpdate(String[] firmware, ProgressListener pl) {

        pl.progress(this, 1, 3, -1);

        try {
            Thread.sleep(3000);
        }
        catch (final Exception ie) {
        }

        for (int i = 0; i <= 1000; i++) {
            pl.progress(this, 2, 3, i / 1000.0);

            try {
                Thread.sleep(10);
            }
            catch (final Exception ie) {
            }
        }

        pl.progress(this, 3, 3, -1);

        try {
            Thread.sleep(5000);
        }
        catch (final Exception ie) {
        }

        pl.progress(this, 3, 3, 100.0);

        return true;
    }

    @Override
    public boolean setBacklightLevel(int level) {
        // Delegates with persistent set to false.
        return setBacklightLevel(level, false);
    }

    @Override
    public boolean setBacklightLevel(int level, boolean persistent) {
        return false;
    }

    public int setEEPROMBytes(byte[] buffer, int addr, int len) {
        return 0;
    }

    /**
     * mIsArmed, mLastArm and mLastDisarm are written by the arm and disarm calls and read by
     * getFMArmV.
     */
    private boolean mIsArmed = false;
    private long mLastArm = 0;
    private long mLastDisarm = 0;
    /**
     * Set on the first getBatteryStatus call, as the start of the drain cycle.
     */
    private long mFirstBattCheck = 0;

    @Override
    public boolean sendRawCmdBuffer(byte[] buffer, int cmdlen) {
        return true;
    }

    private final boolean VERBOSE = false;
    /**
     * Shared by every simulated reply. nextInt may be negative, so the % checks see signed
     * remainders.
     */
    private Random mRand;
}
