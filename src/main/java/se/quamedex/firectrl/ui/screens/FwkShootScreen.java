package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.CueTable;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkIgnition;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.io.FireButtonListener;
import se.quamedex.firectrl.io.ReturnButtonListener;
import se.quamedex.firectrl.io.SMPTEDecoder;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.io.StopButtonListener;
import se.quamedex.util.ui.FrameTextField;
import se.quamedex.util.ui.SpringLayoutHelper;

/**
 * Drives the live shoot view: time and countdown fields, a progress bar and the cue table, and
 * dispatches ignition groups on fire, return and stop button events.
 */
public class FwkShootScreen extends AbstractScreen implements
  ActionListener, FireButtonListener, ListSelectionListener,
  ReturnButtonListener, StopButtonListener
{
  private FrameTextField mTimeFTF = null;
  private FrameTextField mCountdownFTF = null;
  private JProgressBar mFwkProgress = null;
  private CueTable mCueTable = null;
  private Timer mScrollTimer = null;
  private Timer mTimeTimer = null;
  /**
   * Incremented after every dispatch and reset to 0 on show and on return, so each fire press
   * sends the next group in order.
   */
  private int mNextCmdListToDispatch = 0; // index in arraylist for next ignition group to fire
  /**
   * -1 means no countdown started yet; setTime leaves the countdown field alone until this is 0 or
   * more.
   */
  private long mNextTimeToFire = -1;
  private boolean mNeedsUpdate = false;
  private FireCtrl mFireCtrl = null;
  private SerialInterface mSIO = null;

  public FwkShootScreen(FireCtrl fireCtrl, SerialInterface serialInt)
  {
    super(new SpringLayout());
    mFireCtrl = fireCtrl;
    mSIO = serialInt;
    init();
    mFireCtrl.addFireButtonListener(this);
    mFireCtrl.addReturnButtonListener(this);
    mFireCtrl.addStopButtonListener(this);
    mFireCtrl.setShootScreen(this);
  }

  public void actionPerformed(ActionEvent evt)
  {
  }

  /**
   * Stops and releases the time and scroll timers if they are running.
   */
  private void killGUITimers()
  {
    // Both timers are created and cleared together, so checking one covers both.
    if ( mTimeTimer != null )
    {
      mTimeTimer.stop();
      mScrollTimer.stop();
      mTimeTimer = null;
      mScrollTimer = null;
    }
  }

  // the timers tick faster in DEMOMODE
  private void setupGUITimers()
  {
    if ( mTimeTimer == null )
    {
      // Time refreshes every 50 ms (10 in demo mode) and scrolling every 200 ms (40); coalescing
      // drops queued ticks when the event thread lags.
      mTimeTimer = new Timer(GUI.DEMOMODE ? 10 : 50, new TimeTask(mFireCtrl));
      mTimeTimer.setCoalesce(true);
      mTimeTimer.start();
      mScrollTimer = new Timer(GUI.DEMOMODE ? 40 : 200, new ScrollTask(mFireCtrl));
      mScrollTimer.setCoalesce(true);
      mScrollTimer.start();
    }
  }

  public void fire(boolean masterArmed, boolean masterFire, boolean joystickArmed, boolean joystickFire)
  {
    if (isVisible())
    {
      if (masterFire || joystickFire)
      {
        // Only use fire button in configs where we does _NOT_ use a SMPTE timer ever (which is any
        // combination where the SMPTE timer is not enabled)
        FireworkInterface FWK = mFireCtrl.getFirework();
        // SMPTE fireworks are paced by timecode, so manual fire presses are ignored for them.
        if (FWK.isUsingSMPTETimer())
        {
          // This is a FWK with a SMPTE Timer, so ignore the fire start/stop button
          return;
        }

        // if the fctrl is paused, we must not handle the fire signal (don't dispatch ignitions)
        // if fctrl is firing and the active fwk cannot suppress coalescing of
        // multiple contact closures, then just pretend we never got this fire signal
        if (  !(mFireCtrl.isPaused() ||
                (mFireCtrl.isFiring() && !FWK.isAllowingCoalescing())) )
        {
          // dispatch the next list of ShootCommands to the fctrl's queue;
          // the returned list may be null
          ArrayList list = FWK.getShootCommandList(mNextCmdListToDispatch++);
          if (list != null)
          {
            // The second argument is true for every mode except auto.
            mFireCtrl.enqueue(list, FWK.getMode() != FireworkInterface.MODE_AUTO);
          }
        }
        setupGUITimers();
      }
    }
  }

  // Returnbuttonlistener interface methods
  public void returnButtonToggled(boolean pos)
  {
    // reset the ignitions and begin re-scrolling the table from scratch
    if (!pos) return;
    FireCtrl fctrl = mFireCtrl;
    // Rewinding is allowed only when stopped or paused, never mid-shoot.
    if (fctrl.isPaused() || !fctrl.isFiring())
    {
      FireworkInterface FWK = fctrl.getFirework();
      FireworkIgnition ignition = null;
      for (int i = 0; i < FWK.getNumIgnitions(); i++)
      {
        ignition = FWK.getIgnitionAt(i);
        if (ignition != null)
        {
          ignition.setFired(false);
          ignition.setSkipped(false);
        }
      }
      // kill the GUI timers that were probably running prior to pause if
      // the FWK does not use the SMPTE timer to be sync'd up with
      if (!FWK.isUsingSMPTETimer())
      {
        killGUITimers();
        mNextCmdListToDispatch = 0; // reset ignition data for the fireworks fire command
      }
      // for FWK's that use the SMPTE timer, we retrigger the shoot re-play
      else
      {
        mNextCmdListToDispatch = 0; // reset ignition data for the fireworks fire command
        mFireCtrl.resetSMPTETime(); // reset SMPTE time
        // A SMPTE firework immediately re-queues its first group after the rewind, matching what
        // setVisible does on show.
        ArrayList list = FWK.getShootCommandList(mNextCmdListToDispatch++);
        if (list != null)
        {
          mFireCtrl.enqueue(list, FWK.getMode() != FireworkInterface.MODE_AUTO);
        }
      }
      setTime(mFireCtrl.getSimTime());
      mCueTable.startAtRow(0);
      mCueTable.ensureVisible(0, true);
    }
  }

  public void stopButtonToggled(boolean pos)
  {
    if (pos)
    {
      FireworkInterface FWK = mFireCtrl.getFirework();
      if (!FWK.isUsingSMPTETimer())
      {
        killGUITimers();
      }
      // if we are shooting a FWK with a SMPTE Timer source, we don't kill the GUI timers.
      // If the FWK uses the static timer and the time since the last SMPTE update is past
      // the deadline, we stop SMPTE syncing to abort the stuck FWK.
      else
      {
        // Only the SMPTE sync timer is aborted, and only after more than 1e9 ns (one second, if the
        // duration is in nanoseconds) without a SMPTE update.
        if ((FWK.getTimer() == FireworkInterface.TIMER_SMPTE_SYNC) &&
            (mFireCtrl.getDurationSinceLastSMPTEUpdate() > 1000000000L))
        {
          mFireCtrl.stopSyncingSMPTE();
        }
      }
    }
  }

  private void init()
  {
    SpringLayout layout = (SpringLayout)getLayout();
    SpringLayout.Constraints SC = null;

    // now, here we have a few stacked FrameTextFields above our JTable using SpringLayout
    mTimeFTF = new FrameTextField();
    mTimeFTF.setName("FrameTextField");
    mTimeFTF.setEditable(false);
    add(mTimeFTF);
    SC = layout.getConstraints(mTimeFTF);
    SC.setX(Spring.constant(8));
    SC.setY(Spring.constant(8));

    mCountdownFTF = new FrameTextField();
    mCountdownFTF.setName("FrameTextField");
    mCountdownFTF.setEditable(false);
    add(mCountdownFTF);
    SC = layout.getConstraints(mCountdownFTF);

    // The initial maximum of 30000 is replaced by setMaxProgress.
    mFwkProgress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 30000);
    add(mFwkProgress);

    // give the progress bar's east edge a minimum of 50 and a preferred value of 150,
    // while allowing large values
    layout.getConstraints(mFwkProgress).setConstraint(SpringLayout.EAST, Spring.constant(50, 150, Integer.MAX_VALUE));
    // Only the first three slots are filled; the count 3 limits the helper to them.
    Component[] topRow = new Component[5];
    topRow[0] = mTimeFTF;
    topRow[1] = mCountdownFTF;
    topRow[2] = mFwkProgress;
    SpringLayoutHelper.layoutHorizontally(layout, topRow, 3, true);

    // then, size the progress bar to fill the rest of the row beside the text fields
    SC = layout.getConstraints(mFwkProgress);
    // Width is 768 minus twice the time field width, e.g. a 200 px field leaves 368 px for the
    // bar.
    SC.setWidth(Spring.constant( 768 - (2 * layout.getConstraints(mTimeFTF).getWidth().getValue()) ));

    mCueTable = new CueTable(mFireCtrl, false);
    mCueTable.getSelectionModel().addListSelectionListener(this);

    JScrollPane theTablePane = new JScrollPane(mCueTable);
    theTablePane.setBorder(BorderFactory.createLoweredBevelBorder());
    mCueTable.setScrollPane(theTablePane);
    add(theTablePane);

    SC = layout.getConstraints(theTablePane);
    SC.setWidth(Spring.constant(784));
    SC.setX(Spring.constant(8));
    SC.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 100, Integer.MAX_VALUE));

    // tie the north of the JTable to the south of the time FTF, and the south of the JTable
    // to the south of this object, both offset by the same constant gap
    int shift = GUI.DEMOMODE ? 12 : 14;
    layout.putConstraint(SpringLayout.NORTH, theTablePane, shift, SpringLayout.SOUTH, mTimeFTF);
    layout.putConstraint(SpringLayout.SOUTH, theTablePane, -1 * shift, SpringLayout.SOUTH, this);
  }

  // sets the progress bar maximum on the event dispatch thread
  public void setMaxProgress(int ms)
  {
    // Copied into finals so the runnable can use them; may be called off the event thread.
    final int MAX = ms;
    final JProgressBar PROGRESS = mFwkProgress;
    SwingUtilities.invokeLater(
      new Runnable()
      {
        public void run()
        {
          PROGRESS.setMaximum(MAX);
          PROGRESS.repaint();
        }
      }
    );
  }

  public void setNeedsUpdate(boolean flag)
  {
    mNeedsUpdate = flag;
  }

  // set the amount of time until the next ignition
  public void setNextTimeToFire(long ms)
  {
    if (mNextTimeToFire != ms)
    {
      mNextTimeToFire = ms;
      long countdwn = mNextTimeToFire-mFireCtrl.getSimTime();
      // Clamped at 0 so an overdue ignition shows zero rather than a negative count.
      if (countdwn < 0) countdwn = 0;
      mCountdownFTF.setValue((int)countdwn);
    }
  }

  public void setVisible(boolean flag)
  {
    if (flag == true) // if we are preparing to be seen
    {
      // prepare the display for the current firework
      FireworkInterface FWK = mFireCtrl.getFirework();
      mNextCmdListToDispatch = 0; // reset ignition data for the fireworks fire command

      mTimeFTF.setFPS(FWK.getFPS());
      mTimeFTF.setTimeMod(100);
      mCountdownFTF.setTimeMod(mTimeFTF.getTimeMod());
      mTimeFTF.setValue(0);

      mCountdownFTF.setFPS(FWK.getFPS());
      // Assumes the firework has at least one ignition; an empty one throws here.
      mCountdownFTF.setValue((int)FWK.getIgnitionAt(0).getTime());
      mFwkProgress.setValue(0);
      mCueTable.startAtRow(0);

      // compile the shoot command list of transmitted bytestrings if it has not been compiled before
      if (FWK.getShootCommandList(0) == null)
      {
        FWK.compileShootCommands(mSIO);
      }
      final boolean USING_SMPTE = FWK.isUsingSMPTETimer();
      System.gc();
      // tell FireCtrl that it can now update us about time and stuff.
      mFireCtrl.updateShootScreen(true);

      // start the GUI timers if the firework is being fired or uses the SMPTE timer
      if (mFireCtrl.isFiring() || USING_SMPTE)
      {
        setupGUITimers();
      }

      // SMPTE Timer FWK: dispatch the first ShootCommand group and listen for SMPTE time
      if (USING_SMPTE)
      {
        // Always true here because the index was just reset above.
        if ( mNextCmdListToDispatch == 0 )
        {
          // run first command group and off we go.
          ArrayList list = FWK.getShootCommandList(mNextCmdListToDispatch++);
          if (list != null)
          {
            mFireCtrl.enqueue(list, FWK.getMode() != FireworkInterface.MODE_AUTO);
          }
        }
        SMPTEDecoder.getInstance().addListener(mFireCtrl);
      }
    }
    super.setVisible(flag);
    // Runs after super.setVisible(false); the FireCtrl is told to stop updating before the timers
    // are killed.
    if (!flag)
    {
      mFireCtrl.updateShootScreen(false);
      killGUITimers();
      if (!mFireCtrl.isFiring())
      {
        System.gc();
      }
    }
  }


  public void setTime(long ms)
  {
    // only update the rest of the interface if the time field accepted the value
    if (mTimeFTF.setValue((int)ms))
    {
      if (isVisible())
      {
        // Times beyond the maximum pin the bar full instead of passing an out-of-range value.
        if (mFwkProgress.getMaximum() >= ms)
        {
          mFwkProgress.setValue((int)ms);
        }
        else
        {
          // set the progress-bar to the max value
          mFwkProgress.setValue(mFwkProgress.getMaximum());
        }
        // update the countdown timer as well, if a countdown has been started previously
        if (mNextTimeToFire >= 0)
        {
          long countdwn = mNextTimeToFire-ms;
          if (countdwn < 0) countdwn = 0;
          mCountdownFTF.setValue((int)countdwn);
        }
      }
    }
  }

  public void valueChanged(ListSelectionEvent e)
  {
    if (!e.getValueIsAdjusting())
    {
    }
  }

  protected class TimeTask implements ActionListener
  {
    private FireCtrl firectrl;

    protected TimeTask(FireCtrl fctrl)
    {
      firectrl = fctrl;
    }

    public void actionPerformed(ActionEvent e)
    {
      FwkShootScreen.this.setTime(firectrl.getSimTime());
    }
  }

  protected class ScrollTask implements ActionListener
  {
    private FireCtrl firectrl;

    protected ScrollTask(FireCtrl fctrl)
    {
      firectrl = fctrl;
    }

    // only scroll the table while firing or when an update has been requested
    public void actionPerformed(ActionEvent e)
    {
      // mNeedsUpdate allows one scroll while not firing, then is cleared.
      if (!firectrl.isFiring() && !mNeedsUpdate)
      {
        return;
      }

      int row = firectrl.getFirework().getLastHandledIgnitionIdx();

      // start one row before the last handled ignition; go back to the top
      // once the last ignition has been handled
      if (row >= 1)
      {
        if (row < firectrl.getFirework().getNumIgnitions()-1)
        {
          row--;
        }
        else
        {
          row = 0;
        }
      }
      else if (row < 0)
      {
        row = 0;
      }

      mCueTable.startAtRow(row);
      mNeedsUpdate = false;
    }
  }
}
