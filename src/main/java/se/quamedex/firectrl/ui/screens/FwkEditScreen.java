package se.quamedex.firectrl.ui.screens;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListCellRenderer;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.firework.CueTable;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkIgnition;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkPod;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.io.FireButtonListener;
import se.quamedex.firectrl.io.ReturnButtonListener;
import se.quamedex.firectrl.io.SMPTEDecoder;
import se.quamedex.firectrl.io.StopButtonListener;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.firectrl.ui.OnscreenKeyboard;
import se.quamedex.util.ui.FrameTextField;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

public class FwkEditScreen extends AbstractScreen
        implements ActionListener, ChangeListener, FireButtonListener, ListSelectionListener, ReturnButtonListener, StopButtonListener {

    private FrameTextField mTimeFTF = null;
    private JSlider mTimeSlider = null;
    private JButton mBtnRun = null;

    private CueTable mCueTable = null;
    private EditPanel mEditPanel = null;
    private JButton mBtnEditNote;
    private JButton mBtnEditDelay;
    private JButton mBtnEditTime;
    private JButton mBtnEditDuration;

    private Timer mSimTimer = null;
    private long mSimStart = 0;
    private long mSimPaused = 0;
    private int mLastSimIgnIdx = -1;
    private int mCurrentPartIdx = 0;

    private boolean mDisableScrollToTime = false;

    private HeaderPanel mHeaderPanel;
    private FireCtrl mFireCtrl;
    private FireworkStorage mFireworkStorage;

    public FwkEditScreen(HeaderPanel hp, FireCtrl fc, FireworkStorage fwkStorage) {
        super(new SpringLayout());

        mFireCtrl = fc;
        mHeaderPanel = hp;
        mFireworkStorage = fwkStorage;

        init();

        // Register fire button listener
        mFireCtrl.addFireButtonListener(this);

        // Register return button listener
        mFireCtrl.addReturnButtonListener(this);

        // Register stop button listener
        mFireCtrl.addStopButtonListener(this);
    }

    /**
     * actionPerformed() - implements ActionListener
     * Handles events from the run button in FwkEditScreen
     *
     * @param e The event to handle
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == mBtnRun) {
            // Button to run simulation

            // Get resource bundle
            ResourceBundle rsrcBundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
            if (mSimTimer == null) {
                // Starting simulation
                mSimStart = SSSTimer.getCurrentNanos() - mTimeFTF.getValue() * 1000000L;
                mSimPaused = 0;
                if (!mFireCtrl.getFirework().isUsingSMPTETimer()) {
                    // The 7 ms tick rate only sets how often the slider is refreshed. The elapsed
                    // time is read from the clock each tick, so late or missed ticks do not make
                    // the simulation drift.
                    mSimTimer = new Timer(7, new SimulationTask());
                } else {
                    mSimTimer = new Timer(7, new SimulationTaskSMPTE());
                }
                mSimTimer.start();
                mBtnRun.setText(rsrcBundle.getString("fwkStop"));

            } else if (mSimPaused == 0) {
                // Already started but not paused
                mSimPaused = SSSTimer.getCurrentNanos();

                // A paused simulation is represented by a null timer plus a non-zero mSimPaused.
                // Because of this, the next run press starts a new simulation through the first
                // branch, and the resume branch below is reached only when mSimPaused is non-zero
                // and a timer still exists.
                mSimTimer.stop();
                mSimTimer = null; // Stopped
                mBtnRun.setText(rsrcBundle.getString("fwkRun"));

            } else if (mSimPaused != 0) {
                // Paused; resume
                long pausedFor = SSSTimer.getCurrentNanos() - mSimPaused;
                // Moving the start forward by the paused interval keeps the elapsed simulation
                // time the same as it was when the pause began.
                mSimStart += pausedFor;
                mSimPaused = 0;

                if (!mFireCtrl.getFirework().isUsingSMPTETimer()) {
                    mSimTimer = new Timer(7, new SimulationTask());
                } else {
                    mSimTimer = new Timer(7, new SimulationTaskSMPTE());
                }

                mSimTimer.start();
                mBtnRun.setText(rsrcBundle.getString("fwkStop"));
            }
        }
    }

    /**
     * doDelete() - overrides AbstractScreen
     * Asks for confirmation and deletes the selected ignition
     *
     * @return true: If an ignition was selected
     * false: No ignition selected
     */
    @Override
    public boolean doDelete() {
        // The confirmation dialog runs on a separate thread, so the selection is captured now.
        // Otherwise the row could change before the user answers.
        FireworkIgnition IGN = mCueTable.getSelectedIgnition();
        if (IGN != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ResourceBundle rsrcBundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
                    String msg = null;
                    FireworkInterface FWK = mFireCtrl.getFirework();

                    // Mode 1 is automatic timing, so the confirmation text includes the ignition
                    // time. Other modes show only the cue.
                    if (IGN.getMode() == FireworkInterface.CUE_AUTO) {
                        // Automatic ignition, display current time
                        msg = se.quamedex.util.ui.StringBuilder.build(rsrcBundle.getString("fctrlConfirmDeleteIgnFmt"),
                                new String[] {IGN.getCueStr(), FrameTextField.toString((int) IGN.getTime(), FWK.getFPS())});
                    } else {
                        // Non-automatic ignition, current time is irrelevant
                        msg = se.quamedex.util.ui.StringBuilder.build(rsrcBundle.getString("fctrlConfirmDeleteIgnPSFmt"), IGN.getCueStr());
                    }

                    // Show MessageDialog
                    if (GUI.getInstance().getDialog().showExclamation(StringConstants.CONFIRMDELETION, msg, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // Delete selected ignition
                        FWK.del(IGN);
                        // The ignition is cleared after it is removed from the firework, so any
                        // stale reference to it holds no data.
                        IGN.clear();
                        mCueTable.refresh();
                    }
                }
            }).start();
            // True means a deletion was offered, not that one happened. The user may still cancel
            // the dialog.
            return true;
        }

        return false;
    }

    /**
     * fire() - implements FireButtonListener
     * Called whenever the fire button changes state
     *
     * @param masterArmed   The master arm key is on
     * @param masterFire    The FIRE button is pressed
     * @param joystickArmed The joystick is armed
     * @param joystickFire  The FIRE button of the joystick is pressed
     */
    @Override
    public void fire(boolean masterArmed, boolean masterFire, boolean joystickArmed, boolean joystickFire) {
        // Every button listener is registered for the lifetime of this screen. Events must be
        // ignored while another screen is showing.
        if (isVisible()) {
            // Screen visible
            if (masterFire || joystickFire) {

                // Get the time from numeric panel
                int time = mTimeFTF.getValue();

                // Add ignition to firework
                FireworkInterface FWK = mFireCtrl.getFirework();

                // Check number of cues
                if (FWK.getNumIgnitions() < 16000) {
                    // Limit not exceeded
                    int cue = -1;
                    if (FWK.getMode() == FireworkInterface.MODE_AUTO) {
                        // In firework mode 1, ignitions are added as automatic ones at the current
                        // time, in part 0. The add call returns the row, which is used for
                        // scrolling.
                        cue = FWK.add(new FireworkIgnition(FWK, FireworkInterface.CUE_AUTO, 0, time, null, -1, ""));
                        mCueTable.refresh();
                        mCueTable.ensureVisible(cue);

                    } else if (FWK.getMode() == FireworkInterface.MODE_SEMI) {
                        // Determine mode by simulation status
                        int mode = FireworkInterface.CUE_PAUSE;
                        // The new ignition is timed (mode 1) only while the simulation is actually
                        // running. When stopped or paused, it is a pause ignition (mode 2) that
                        // starts a new part.
                        if (mSimTimer != null && mSimPaused == 0) {
                            mode = FireworkInterface.CUE_AUTO;
                        }

                        // Ignition part group index depend on ignition mode
                        FireworkIgnition IGN = new FireworkIgnition(FWK, mode, mCurrentPartIdx, time, null, -1, "");
                        // The insert position is computed before the part index is incremented, so
                        // a pause ignition is placed relative to the current part.
                        cue = FWK.getInsertPositionForTime(mCurrentPartIdx, time);
                        if (mode == FireworkInterface.CUE_PAUSE) {
                            // Increment part index
                            IGN.setPartIdx(IGN.getPartIdx() + 1);
                        }

                        // Add ignition to firework
                        FWK.add(cue, IGN);
                        mCueTable.refresh();
                        mCueTable.ensureVisible(cue);

                    } else if (FWK.getMode() == FireworkInterface.MODE_SINGLE) {
                        // Each new ignition gets its own part after the last one
                        int mode = FireworkInterface.CUE_PAUSE;
                        // In firework mode 3, every ignition is a pause ignition in its own part.
                        // It is numbered one past the part of the last ignition, or 0 when the
                        // list is empty, and always at time 0.
                        int partIdx = 0;
                        int len = FWK.getNumIgnitions();
                        if (len > 0) {
                            FireworkIgnition prevIGN = FWK.getIgnitionAt(len - 1);
                            partIdx = prevIGN.getPartIdx() + 1;
                        }

                        FireworkIgnition IGN = new FireworkIgnition(FWK, mode, partIdx, 0, null, -1, "");
                        cue = FWK.add(IGN);
                        mCueTable.refresh();
                        mCueTable.ensureVisible(cue);
                    }
                }
            }
        }
    }

    /**
     * returnButtonToggled() - implements ReturnButtonListener
     * Called from FireCtrl whenever the return button is toggled
     *
     * @param toggled true if return button was toggled on
     */
    @Override
    public void returnButtonToggled(boolean toggled) {
        if (toggled) {
            // Restart simulation time from 0
            mSimStart = SSSTimer.getCurrentNanos();
            mSimPaused = 0;

            // Set timer slider to 0 if no simulation is running
            if (mSimTimer == null) {
                mTimeSlider.setValue(0);
            }
        }
    }

    /**
     * stopButtonToggled() - implements StopButtonListener
     * Called from FireCtrl whenever the stop button is toggled
     *
     * @param toggled true if stop button was toggled on
     */
    @Override
    public void stopButtonToggled(boolean toggled) {
        // Stop only pauses a running simulation. Clicking the run button reuses its pause logic.
        if (toggled && mSimTimer != null && mSimPaused == 0) {
            // Button was pushed while the simulation is running
            // Emulate run button press to pause it
            mBtnRun.doClick();
        }
    }

    /**
     * init() - method for initializing components
     */
    private void init() {
        // Get layout from super class
        SpringLayout layout = (SpringLayout) getLayout();

        // Component list to use with helper methods
        Component[] componentList;

        // Create FrameTextField for viewing the time
        mTimeFTF = new FrameTextField();
        // The field only shows the time. It is driven by the slider and the simulation.
        mTimeFTF.setName("FrameTextField");
        mTimeFTF.setEditable(false);
        add(mTimeFTF);
        // Get its spring constraints
        SpringLayout.Constraints mtsc = layout.getConstraints(mTimeFTF);
        // Set x and y
        mtsc.setX(Spring.constant(8));
        mtsc.setY(Spring.constant(8));

        // Create time slider
        mTimeSlider = new JSlider(JSlider.HORIZONTAL, 0, 30000, 0);
        mTimeSlider.addChangeListener(this);
        add(mTimeSlider);
        // Set sliders width
        SpringLayout.Constraints stsc = layout.getConstraints(mTimeSlider);
        // The east spring is given a minimum of 50 and a preferred width of 150 so the horizontal
        // layout has a width to work with. The final width is fixed further down.
        stsc.setConstraint(SpringLayout.EAST, Spring.constant(50, 150, Integer.MAX_VALUE));

        // Create simulation run button
        ResourceBundle rsrcBundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
        mBtnRun = new JButton(rsrcBundle.getString("fwkRun"));
        mBtnRun.addActionListener(this);
        // Temp stop button
        JButton tempButton = new JButton(rsrcBundle.getString("fwkStop"));
        add(mBtnRun);
        add(tempButton);

        // Set same size for the two buttons
        componentList = new Component[5];
        componentList[0] = mBtnRun;
        componentList[1] = tempButton;
        SpringLayoutHelper.makeSameWidth(layout, componentList, 2);

        // The sized width has a floor of 100 pixels.
        if (layout.getConstraints(mBtnRun).getWidth().getValue() < 100) {
            // If the resulting two buttons are too small
            SpringLayoutHelper.makeSameWidth(layout, componentList, 2, 100);
        }

        // Remove temp button
        remove(tempButton);

        // Layout these components
        // First time panel
        componentList[0] = mTimeFTF;
        componentList[1] = mTimeSlider;
        componentList[2] = mBtnRun;
        SpringLayoutHelper.layoutHorizontally(layout, componentList, 3, true);

        // Set button position
        SpringLayout.Constraints bsc = layout.getConstraints(mBtnRun);
        // The layout assumes an 800-pixel-wide screen with 8-pixel margins, so the run button's
        // right edge sits at 792.
        bsc.setX(Spring.constant(792 - bsc.getWidth().getValue()));

        // Set final width
        stsc.setWidth(Spring.constant(768 - layout.getConstraints(mTimeFTF).getWidth().getValue() - layout.getConstraints(mBtnRun).getWidth().getValue()));

        // Panel to hold Mode, Controller, Channel
        mEditPanel = new EditPanel(rsrcBundle);
        add(mEditPanel);
        SpringLayout.Constraints epsc = layout.getConstraints(mEditPanel);
        layout.putConstraint(SpringLayout.NORTH, mEditPanel, 8, SpringLayout.SOUTH, mTimeFTF);
        // This centers the edit panel in the 800-pixel width.
        layout.putConstraint(SpringLayout.WEST, mEditPanel, (800 - epsc.getWidth().getValue()) / 2, SpringLayout.WEST, this);

        // Cuetable
        mCueTable = new CueTable(mFireCtrl, true);
        mCueTable.getSelectionModel().addListSelectionListener(this);
        JScrollPane scrollPane = new JScrollPane(mCueTable);
        scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        // The table is given its scroll pane so that ensureVisible can scroll it.
        mCueTable.setScrollPane(scrollPane);
        add(scrollPane);
        SpringLayout.Constraints spsc = layout.getConstraints(scrollPane);
        spsc.setWidth(Spring.constant(784));
        spsc.setX(Spring.constant(8));
        // This south spring has a minimum of 50 and a preferred value of 100. The north and south
        // constraints below then stretch the table to fill the space down to 8 pixels above the
        // bottom.
        spsc.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 100, Integer.MAX_VALUE));

        layout.putConstraint(SpringLayout.NORTH, scrollPane, 8, SpringLayout.SOUTH, mEditPanel);
        // A negative pad places the table's bottom 8 pixels above the panel's bottom.
        layout.putConstraint(SpringLayout.SOUTH, scrollPane, -8, SpringLayout.SOUTH, this);
    }

    /**
     * scrollToTime() - setTime() calls this method to keep the cue table in sync
     *
     * @param time The time to scroll to in the table
     */
    public void scrollToTime(int time) {
        FireworkInterface FWK = mFireCtrl.getFirework();
        int len = FWK.getNumIgnitions();
        if (len > 0) {
            FireworkIgnition IGN = FWK.getIgnitionAt(len - 1);
            // Nothing is scrolled once the time is past the last ignition. The table keeps its
            // position at the end.
            if (IGN != null && IGN.getTime() >= time) {
                // Last ignition is not before the given time
                if (mLastSimIgnIdx == -1) {
                    mLastSimIgnIdx = FWK.getInsertPositionForTime(mCurrentPartIdx, time);
                }
                // The cached index is clamped into 0 to len-1 so that getIgnitionAt below gets a
                // valid row.
                if (mLastSimIgnIdx == -1 || mLastSimIgnIdx >= len) {
                    mLastSimIgnIdx = len - 1;
                }

                int visible = 0;
                IGN = FWK.getIgnitionAt(mLastSimIgnIdx);
                // Within the first second after the tracked ignition, the tracking advances past
                // every ignition already due in the current part or earlier parts. This lets the
                // table follow the show smoothly instead of jumping.
                if (time > IGN.getTime() && time < IGN.getTime() + 1000) {
                    // We are still close in time to the last ignition
                    // Move to next ignition unless in different part of firework
                    int idx = mLastSimIgnIdx + 1;
                    while (idx < len
                            && FWK.getIgnitionAt(idx).getTime() <= time
                            && FWK.getIgnitionAt(idx).getPartIdx() <= mCurrentPartIdx) {
                        idx++;
                    }
                    if (idx < len) {
                        mLastSimIgnIdx = idx;
                    } else {
                        mLastSimIgnIdx = len - 1;
                    }

                    // Find position to make visible
                    visible = mLastSimIgnIdx + (mCueTable.getVisibleItemCount() / 2);
                } else {
                    int pos = FWK.getInsertPositionForTime(mCurrentPartIdx, time);
                    if (pos != -1) {
                        visible = pos + (mCueTable.getVisibleItemCount() / 2);
                    } else {
                        // When there is no insert position for the time, the view scrolls to the
                        // end of the table.
                        visible = mCueTable.getModel().getRowCount();
                    }

                    if (pos != -1) {
                        mLastSimIgnIdx = pos;
                        // Scroll to leading position
                        if (time < IGN.getTime()) {
                            mCueTable.ensureVisible(pos);
                        }
                    }

                }

                mCueTable.ensureVisible(visible);
            }
        }
    }

    /**
     * setVisible() - overrides AbstractScreen, method for displaying the screen
     *
     * @param visible True: show the screen, false: hide the screen
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Get firework
            FireworkInterface fw = mFireCtrl.getFirework();
            // Set FPS
            mTimeFTF.setFPS(fw.getFPS());

            // Reset to beginning of firework
            mTimeFTF.setValue(0);
            mTimeSlider.setValue(0);

            if (fw.getNumIgnitions() > 0) {
                // Last ignition exists
                FireworkIgnition IGN = fw.getIgnitionAt(fw.getNumIgnitions() - 1);
                if (IGN != null) {
                    // The slider's maximum is the last ignition's time plus 10%, but no more than
                    // 15000 ms past it. For example, a last ignition at 60000 ms gives 66000, and
                    // one at 200000 ms gives 215000 rather than 220000.
                    mTimeSlider.setMaximum((int) Math.min(IGN.getTime() * 1.1, IGN.getTime() + 15000));
                }
            } else {
                // An empty firework resets the part and returns the slider to its default 30 s
                // range.
                mCurrentPartIdx = 0;
                mTimeSlider.setMaximum(30000);
            }

            // The delete button depends on this screen's table selection, so it is refreshed
            // whenever the screen is shown.
            mHeaderPanel.setDeleteEnabled(mCueTable.getSelectedIgnition() != null);

            // Update edit panel
            mEditPanel.updateFromIgnition(mCueTable.getSelectedRow(), mCueTable.getSelectedIgnition());

            // Register SMPTE decoder
            if (fw.isUsingSMPTETimer()) {
                // The SMPTE decoder feeds FireCtrl, which supplies getSimTime to
                // SimulationTaskSMPTE.
                SMPTEDecoder.getInstance().addListener(mFireCtrl);
            }
        }

        // Showing happens after the components have been updated. Hiding happens before the
        // simulation is stopped and the data is saved.
        super.setVisible(visible);

        if (!visible) {
            // Stop simulation
            if (mSimTimer != null) {
                mSimTimer.stop();
                mSimTimer = null;
                // Clearing mSimStart marks the simulation as not started. valueChanged treats 0 as
                // no simulation clock.
                mSimStart = 0;
                mSimPaused = 0;
            }

            // Disable edit panel components
            mEditPanel.updateFromIgnition(0, null);

            // Save all fireworks from editscreen
            mFireworkStorage.saveAllFireworks();
        }
    }

    /**
     * setTime() - sets the current time in the time field
     * and keeps the cue table in sync while the screen is visible
     *
     * @param time The new time (in milliseconds)
     */
    public void setTime(long time) {
        // Set time in time field
        if (mTimeFTF.setValue((int) time)) {
            // Changes caused by selecting a row set mDisableScrollToTime, so the table does not
            // scroll away from the row the user just picked.
            if (isVisible() && !mDisableScrollToTime) {
                // Automatically scroll cue table to show correct ignition times coming up
                scrollToTime((int) time);
            }
        }
    }

    /**
     * stateChanged() - implements ChangeListener
     * <p>
     * Handles change event from mTimeSlider
     *
     * @param e The change event
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == mTimeSlider) {
            // Handle change from timer slider
            int time = mTimeSlider.getValue();

            // If simulating, set new simulation start time
            if (mSimTimer != null) {
                // Small forward steps, under 500 ms, are the timer's own updates and leave the
                // clock alone. A backward move or a larger jump is a user drag, so the simulation
                // is re-based to the slider's value.
                if (time < mTimeFTF.getValue() || time > mTimeFTF.getValue() + 500) {
                    // Slider went backward or forward by a large margin;
                    // reset simulation start to match the slider position
                    mSimStart = SSSTimer.getCurrentNanos() - time * 1000000L;
                }
            }

            // Set new time
            setTime(time);
        }
    }

    /**
     * valueChanged() - implements ListSelectionListener
     * <p>
     * Handles events from mCueTable
     *
     * @param e The event
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Only the final selection event is handled. This prevents the edit panel from being
        // rebuilt while a drag selection is in progress.
        if (!e.getValueIsAdjusting()) {
            // Check if we can enable the delete button
            int row = mCueTable.getSelectedRow();
            mHeaderPanel.setDeleteEnabled(row >= 0);

            // Get table row selected
            FireworkIgnition ign = null;
            if (row >= 0) {
                ign = mFireCtrl.getFirework().getIgnitionAt(row);
            }

            // Update edit panel
            mEditPanel.updateFromIgnition(row, ign);

            if (ign != null) {
                // Slider changes made below should not move the table away from the row the user
                // just selected.
                mDisableScrollToTime = true;

                if (ign.getMode() == FireworkInterface.CUE_AUTO) {
                    // Automatic ignition mode - timer should reflect this ignition time
                    if (mSimStart != 0) {
                        // While paused, the pause instant is moved so that the resume math yields
                        // this ignition's time. Resume adds (now minus mSimPaused) to mSimStart,
                        // which gives an elapsed time of ign.getTime() once multiplied.
                        if (mSimPaused != 0) {
                            mSimPaused = mSimStart + ign.getTime();
                        } else {
                            // A running simulation is re-based so that it continues from this
                            // ignition's time.
                            mSimStart = SSSTimer.getCurrentNanos() - ign.getTime() * 1000000L;
                        }
                    }

                    // When not actively simulating, the slider range is narrowed to this
                    // ignition's part. The range runs from this ignition's time to the last
                    // consecutive ignition with the same part index.
                    if (mSimStart == 0 || mSimPaused != 0) {
                        // TimeSlider range shall go to the last ignition in the same part
                        long endTime = ign.getTime();
                        int nextRow = row + 1;
                        // getIgnitionAt is expected to return null past the end, which ends the
                        // loop.
                        FireworkIgnition next = mFireCtrl.getFirework().getIgnitionAt(nextRow++);
                        while (next != null && next.getPartIdx() == ign.getPartIdx()) {
                            endTime = next.getTime();
                            next = mFireCtrl.getFirework().getIgnitionAt(nextRow++);
                        }

                        // The range is at least 1000 ms. If the end equals the ignition's own
                        // time, it is extended by 1 ms so the maximum stays above the value.
                        if (endTime < 1000) {
                            // Set a minimum
                            endTime = 1000;
                        }

                        if (endTime == ign.getTime()) {
                            // Prevent setting extent to 0
                            endTime++;
                        }
                        mTimeSlider.setMaximum((int) endTime);
                    }

                    mTimeSlider.setValue((int) ign.getTime());

                } else {
                    // Direct mode - timer should reflect 0
                    if (mSimStart != 0) {
                        if (mSimPaused != 0) {
                            // The pause instant is set to the start, so a later resume continues
                            // from elapsed time 0.
                            mSimPaused = mSimStart;
                        } else {
                            mSimStart = SSSTimer.getCurrentNanos();
                        }
                    }

                    mTimeSlider.setValue(0);
                }

                mDisableScrollToTime = false;
            }
        }
    }

    /**
     * Simulation timer task that follows the SMPTE time, falling back to the
     * elapsed time since simulation start when no SMPTE time is available
     */
    protected class SimulationTaskSMPTE implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            long newTime = mFireCtrl.getSimTime();
            // A value of 0 or less from the SMPTE source means no usable time code. In that case
            // the local clock is used, the same as in SimulationTask.
            if (newTime <= 0) {
                newTime = (SSSTimer.getCurrentNanos() - mSimStart) / 1000000;
            }

            // The maximum is grown by 10% whenever the time reaches it. Otherwise setValue would
            // clamp and the slider would stop at its end.
            if (mTimeSlider.getMaximum() <= newTime) {
                // Grow slider maximum
                mTimeSlider.setMaximum((int) (newTime * 1.1));
            }
            mTimeSlider.setValue((int) newTime);
        }
    }

    /**
     * Simulation timer task that moves the time slider by the elapsed time since simulation start
     */
    protected class SimulationTask implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Get the time offset
            long newTime = (SSSTimer.getCurrentNanos() - mSimStart) / 1000000;

            // Check slider maximum
            if (mTimeSlider.getMaximum() <= newTime) {
                // Grow slider maximum
                mTimeSlider.setMaximum((int) (newTime * 1.1));
            }

            // Set slider value
            mTimeSlider.setValue((int) newTime);
        }
    }

    /**
     * ModeComboRenderer - Used to render entries in ignition mode combobox
     */
    protected class ModeComboRenderer extends JLabel implements ListCellRenderer {

        protected ModeComboRenderer(int alignment) {
            super();
            // The renderer must be opaque for the combobox list background to paint.
            setOpaque(true);
            setText(" ");
            setHorizontalAlignment(alignment);

            Dimension d = getPreferredSize();
            // The cell height is fixed at 24 pixels, matching the comboboxes. The width comes from
            // the " " text set above.
            setPreferredSize(new Dimension(d.width, 24));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Only the icon is shown. The text is cleared so no label appears beside it.
            setText("");
            IgnitionMode im = null;
            if (value != null) {
                im = (IgnitionMode) value;
            }
            setIcon(im != null ? im.icon : null);
            return this;
        }
    }

    /**
     * Combobox renderer for selecting a pod from the list of pods
     */
    protected class FMCBRenderer extends JLabel implements ListCellRenderer {

        protected FMCBRenderer(int alignment) {
            super();
            setOpaque(true);
            setText(" ");
            setHorizontalAlignment(alignment);

            Dimension d = getPreferredSize();
            setPreferredSize(new Dimension(d.width, 24));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            FireworkPod fmc = null;
            // Item 0 in the pod box is a plain " " string meaning no pod. Anything that is not a
            // pod renders blank.
            if (value instanceof FireworkPod) {
                fmc = (FireworkPod) value;
            }

            setText(fmc != null ? fmc.toString() : " ");

            return this;
        }
    }

    /**
     * CBItem - Used in JComboBox of channel/outlet (both pod and outlet index are needed for renderer)
     */
    protected class CBItem {

        public FireworkPod pod;
        public int index;

        protected CBItem(FireworkPod p, int idx) {
            pod = p;
            index = idx;
        }

        @Override
        public String toString() {
            // Both the pod and the outlet index are needed because the outlet label comes from the
            // pod. Without a pod, the label is empty.
            return pod != null ? pod.getOutlet(index) : "";
        }
    }

    /**
     * Renderer for drawing channel-selection
     */
    protected class FMChanCBRenderer extends JLabel implements ListCellRenderer {

        protected FMChanCBRenderer(int alignment) {
            super();
            setOpaque(true);
            setText(" ");
            setHorizontalAlignment(alignment);

            Dimension d = getPreferredSize();
            setPreferredSize(new Dimension(d.width, 24));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Outlets already used by another ignition are shown in red
            CBItem item = (CBItem) value;
            FireworkPod fmc = item != null ? item.pod : null;
            FireworkIgnition sel_ign = mCueTable.getSelectedIgnition();
            String outletStr = item != null ? item.toString() : "";

            // index is -1 when the combobox renders its closed display. Only list entries in the
            // popup are colored.
            if (index >= 0 && sel_ign != null && fmc != null) {
                FireworkIgnition other_ign = fmc.getIgnitionAt(index);
                // An outlet is marked red if another ignition uses it. That counts as any ignition
                // in a different part, or at a different time, than the selection. One at the same
                // part and time is taken to be the selection itself.
                if (other_ign != null && (other_ign.getPartIdx() != sel_ign.getPartIdx() || other_ign.getTime() != sel_ign.getTime())) {
                    setForeground(Color.red);
                    setBackground(list.getBackground());
                } else {
                    setForeground(list.getForeground());
                    setBackground(list.getBackground());
                }
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }

            setText(outletStr);

            return this;
        }
    }

    /**
     * Panel with components for editing the selected ignition
     */
    protected class EditPanel extends JPanel implements ActionListener, PopupMenuListener {

        // Handles for the objects
        private JLabel mCueLabel;
        private JComboBox mModeCB;
        private JComboBox mFMCB;
        private JComboBox mFMChanCB;

        /**
         * These flags record whether the last popup of each combobox was cancelled. A cancelled
         * pick must not be applied when the popup closes. They are reset each time a popup opens.
         */
        private boolean mModeCBCanceled;
        private boolean mFMCBCanceled;
        private boolean mFMChanCBCanceled;

        private JCheckBox mFlameChkBox;

        /**
         * This is the duration restored when flame is checked again on an ignition still at the
         * 1.0 default.
         */
        private double mLastDuration = 1.0;
        // Items of mModeCB
        private IgnitionMode mIgnModeAuto;
        private IgnitionMode mIgnModeDirect;
        private IgnitionMode mIgnModePause;

        protected EditPanel(ResourceBundle rsrcBundle) {
            super(new SpringLayout());

            epinit(rsrcBundle);
            // The panel starts with every editing control disabled until an ignition is selected.
            updateFromIgnition(-1, null);

            // Set other attributes
            setOpaque(true);
            setBackground(new Color(220, 220, 220));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            Object src = ae.getSource();
            FireworkInterface FWK = mFireCtrl.getFirework();

            if (src == mBtnEditNote) {
                // Get selected ignition
                final FireworkIgnition IGN = mCueTable.getSelectedIgnition();

                if (IGN != null) {
                    // Show dialog on a separate thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Get resource bundle
                            ResourceBundle rsrcBundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
                            // Show dialog
                            String title = se.quamedex.util.ui.StringBuilder.build(rsrcBundle.getString("fwkEditIgnNoteMsgFmt"),
                                    new String[] {IGN.getCueStr(), StringConstants.OK});
                            String newNote = GUI.getInstance().getDialog().showKeyboard(title, IGN.getNote());

                            if (newNote == null) {
                                // Cancelled
                                return;
                            }

                            // Set new note
                            IGN.setNote(newNote);
                            mFireCtrl.getFirework().setDirty(true);

                            // Update cue table
                            mCueTable.refresh();
                            // The row is looked up again because the ignition's index may have
                            // changed while the dialog was open.
                            mCueTable.ensureVisible(FWK.getIndexForIgnition(IGN), true);
                        }
                    }).start();
                }
            } else if (src == mBtnEditDelay) {
                // Get selected ignition
                final FireworkIgnition IGN = mCueTable.getSelectedIgnition();

                // Update selected ignition
                if (IGN != null) {
                    // Show dialog on a separate thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Get resource bundle
                            ResourceBundle rsrcBundle = ResourceBundle.getBundle("FireCtrl", PrefsHandler.getInstance().getLocale());
                            // Format string
                            String dialogTitle = se.quamedex.util.ui.StringBuilder.build(rsrcBundle.getString("fwkEditIgnDelayMsgFmt"),
                                    new String[] {IGN.getCueStr(), StringConstants.OK});
                            // Set up NumberFormat
                            NumberFormat nf = NumberFormat.getNumberInstance(PrefsHandler.getInstance().getLocale());
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(3);
                            nf.setMinimumIntegerDigits(1);

                            // Show dialog
                            String newDelay = GUI.getInstance().getDialog().showKeyboard(dialogTitle, nf.format(IGN.getDelay()), OnscreenKeyboard.EDITFLOAT);

                            if (newDelay == null) {
                                return;
                            }

                            // Convert new delay
                            double delay = -1;
                            try {
                                // Input that cannot be parsed throws, and the ignition is left
                                // unchanged.
                                delay = nf.parse(newDelay).doubleValue();

                                // The delay is set through the firework, so it can update whatever
                                // depends on the ignition's position.
                                FWK.setIgnitionDelay(IGN, delay);
                                mFireCtrl.getFirework().setDirty(true);
                                mCueTable.refresh();
                                mCueTable.ensureVisible(FWK.getIndexForIgnition(IGN), true);
                            } catch (Exception e) {
                                // IGN not modified
                            }
                        }
                    }).start();
                }

            } else if (src == mBtnEditDuration) {
                // Get selected ignition
                final FireworkIgnition IGN = mCueTable.getSelectedIgnition();

                // Update selected ignition
                if (IGN != null) {
                    // Show dialog on a separate thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Get resource bundle
                            ResourceBundle rsrcBundle = ResourceBundle.getBundle("FireCtrl", PrefsHandler.getInstance().getLocale());
                            // Format string
                            String dialogTitle = se.quamedex.util.ui.StringBuilder.build(rsrcBundle.getString("fwkEditIgnDurationMsgFmt"),
                                    new String[] {IGN.getCueStr(), StringConstants.OK});
                            // Set up NumberFormat
                            NumberFormat nf = NumberFormat.getNumberInstance(PrefsHandler.getInstance().getLocale());
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(2);
                            nf.setMinimumIntegerDigits(1);

                            // Show dialog
                            String newDuration = GUI.getInstance().getDialog().showKeyboard(dialogTitle, nf.format(IGN.getDuration()), OnscreenKeyboard.EDITFLOAT);

                            if (newDuration == null) {
                                return;
                            }

                            // Convert new duration
                            double duration = -1;
                            try {
                                duration = nf.parse(newDuration).doubleValue();
                                // The duration is remembered so it can be restored on ignitions
                                // that are re-flagged for flame.
                                mLastDuration = duration;

                                IGN.setDuration(duration);
                                IGN.setUsingDuration(true);
                                mFireCtrl.getFirework().setDirty(true);
                                mCueTable.refresh();
                                mCueTable.ensureVisible(FWK.getIndexForIgnition(IGN), true);
                            } catch (Exception e) {
                                // IGN not modified
                            }
                        }
                    }).start();
                }
            } else if (src == mBtnEditTime) {
                // Get selected ignition
                final FireworkIgnition IGN = mCueTable.getSelectedIgnition();

                // Update selected ignition
                if (IGN != null) {
                    // Show dialog on a separate thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Get resource bundle
                            ResourceBundle rsrcBundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
                            // Format string
                            String dialogTitle = se.quamedex.util.ui.StringBuilder.build(rsrcBundle.getString("fwkEditIgnTimeMsgFmt"),
                                    new String[] {IGN.getCueStr(), StringConstants.OK});

                            // Show dialog
                            String newTime = GUI.getInstance().getDialog().showKeyboard(
                                    dialogTitle,
                                    FrameTextField.toString((int) IGN.getTime(), FWK.getFPS()),
                                    OnscreenKeyboard.EDITTIME + FWK.getFPS());

                            if (newTime == null) {
                                return;
                            }

                            // Convert new time
                            if (FrameTextField.parseTime(newTime, FWK.getFPS()) >= 0) {
                                FrameTextField tmp = new FrameTextField();
                                tmp.setFPS(FWK.getFPS());
                                tmp.setText(newTime);
                                tmp.fireActionPerformed();

                                // Changing the time can reorder the ignitions, so the returned
                                // position is scrolled to rather than the old row.
                                int pos = FWK.setIgnitionTime(IGN, tmp.getValue());
                                mFireCtrl.getFirework().setDirty(true);
                                mCueTable.refresh();
                                mCueTable.ensureVisible(pos, true);
                            }
                        }
                    }).start();
                }
            } else if (src == mFlameChkBox) {
                // Handle mFlameChkBox

                FireworkIgnition IGN = mCueTable.getSelectedIgnition();
                boolean usingDuration = mFlameChkBox.isSelected();
                // The checkbox is enabled only when an ignition is selected, so IGN is not null
                // here.
                IGN.setUsingDuration(usingDuration);
                // Also, if duration is currently set to 1 sec - apply the lastDuration
                if (usingDuration && Math.abs(IGN.getDuration() - 1.0) < 0.01) {
                    IGN.setDuration(mLastDuration);
                }

                // Set firework dirty
                mFireCtrl.getFirework().setDirty(true);
                mBtnEditDuration.setEnabled(usingDuration);

                // Update table
                int row = mCueTable.getSelectedRow();
                if (row >= 0) {
                    mCueTable.refresh();
                    mCueTable.ensureVisible(row, true);
                }
            }

        }

        private void epinit(ResourceBundle rsrcBundle) {
            SpringLayout layout = (SpringLayout) getLayout();

            JLabel cueLabel = new JLabel(rsrcBundle.getString("fwkCue") + ":");
            JLabel modeLabel = new JLabel(rsrcBundle.getString("fwkMode") + ":");

            // Components
            mCueLabel = new JLabel("9999");

            add(cueLabel);
            add(modeLabel);
            add(mCueLabel);

            // Icons and combobox setup
            ClassLoader cl = getClass().getClassLoader();
            // Ignition mode icons
            URL iconURL = null;

            // Create combobox
            mModeCB = new JComboBox();
            mModeCB.setPreferredSize(new Dimension(48, 24));
            mModeCB.setRenderer(new ModeComboRenderer(SwingConstants.CENTER));
            mModeCB.addPopupMenuListener(this);

            // Add to combobox
            iconURL = cl.getResource("se/quamedex/firectrl/rsrc/mode_a.png");
            // The item order must stay Auto, Pause, Direct. updateFromIgnition removes indexes 2
            // and 0 on the assumption that this order holds.
            mIgnModeAuto = new IgnitionMode(new ImageIcon(iconURL), FireworkInterface.CUE_AUTO);
            mModeCB.addItem(mIgnModeAuto);

            iconURL = cl.getResource("se/quamedex/firectrl/rsrc/mode_p.png");
            mIgnModePause = new IgnitionMode(new ImageIcon(iconURL), FireworkInterface.CUE_PAUSE);
            mModeCB.addItem(mIgnModePause);

            iconURL = cl.getResource("se/quamedex/firectrl/rsrc/mode_s.png");
            mIgnModeDirect = new IgnitionMode(new ImageIcon(iconURL), FireworkInterface.CUE_DIRECT);
            mModeCB.addItem(mIgnModeDirect);

            add(mModeCB);

            // Pause button
            Dimension butSize = new Dimension(48, 24);
            mBtnEditDelay = new JButton("");
            iconURL = cl.getResource("se/quamedex/firectrl/rsrc/pause.png");
            mBtnEditDelay.setIcon(new ImageIcon(iconURL));
            mBtnEditDelay.setPreferredSize(butSize);
            mBtnEditDelay.addActionListener(this);

            // Time button
            mBtnEditTime = new JButton("");
            iconURL = cl.getResource("se/quamedex/firectrl/rsrc/time.png");
            mBtnEditTime.setIcon(new ImageIcon(iconURL));
            mBtnEditTime.setPreferredSize(butSize);
            mBtnEditTime.addActionListener(this);

            // Create FMC combobox
            mFMCB = new JComboBox();
            mFMCB.setPreferredSize(new Dimension(80, 24));
            mFMCB.setRenderer(new FMCBRenderer(SwingConstants.CENTER));
            mFMCB.setMaximumRowCount(16);
            mFMCB.addPopupMenuListener(this);
            add(mFMCB);

            // Create Channel combobox
            mFMChanCB = new JComboBox();
            mFMChanCB.setPreferredSize(new Dimension(60, 24));
            mFMChanCB.setRenderer(new FMChanCBRenderer(SwingConstants.CENTER));
            mFMChanCB.setMaximumRowCount(16);
            mFMChanCB.addPopupMenuListener(this);
            add(mFMChanCB);

            // Create mFlameCheckBox
            mFlameChkBox = new JCheckBox(rsrcBundle.getString("fwkFlame"));
            mFlameChkBox.addActionListener(this);
            add(mFlameChkBox);

            // Duration button
            mBtnEditDuration = new JButton("");
            iconURL = cl.getResource("se/quamedex/firectrl/rsrc/duration.png");
            mBtnEditDuration.setIcon(new ImageIcon(iconURL));
            mBtnEditDuration.setPreferredSize(butSize);
            mBtnEditDuration.addActionListener(this);

            // Note button
            mBtnEditNote = new JButton("");
            iconURL = cl.getResource("se/quamedex/firectrl/rsrc/note.png");
            mBtnEditNote.setIcon(new ImageIcon(iconURL));
            mBtnEditNote.setPreferredSize(butSize);
            mBtnEditNote.addActionListener(this);

            // Add buttons
            add(mBtnEditDelay);
            add(mBtnEditTime);

            add(mBtnEditDuration);
            add(mBtnEditNote);

            // Layout components in the panel

            // Set main constraints
            SpringLayout.Constraints sc = layout.getConstraints(cueLabel);
            sc.setX(Spring.constant(10));
            sc.setY(Spring.constant(4));

            Rectangle r;

            // Layout row components horizontally
            Component[] comps = new Component[11];
            int num = 0;
            comps[num++] = cueLabel;
            comps[num++] = mCueLabel;
            comps[num++] = modeLabel;
            comps[num++] = mModeCB;
            comps[num++] = mBtnEditDelay;
            comps[num++] = mBtnEditTime;
            comps[num++] = mFMCB;
            comps[num++] = mFMChanCB;
            comps[num++] = mFlameChkBox;
            comps[num++] = mBtnEditDuration;
            comps[num++] = mBtnEditNote;
            // Whole row
            r = SpringLayoutHelper.layoutHorizontally(layout, comps, num, true);

            // Mode label and combobox
            comps[0] = modeLabel;
            comps[1] = mModeCB;
            layout.putConstraint(SpringLayout.WEST, modeLabel, Spring.constant(120), SpringLayout.WEST, this);
            SpringLayoutHelper.layoutHorizontally(layout, comps, 2, false);

            // Buttons
            comps[0] = mBtnEditDelay;
            comps[1] = mBtnEditTime;
            layout.putConstraint(SpringLayout.WEST, mBtnEditDelay, SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, 4), SpringLayout.EAST, mModeCB);
            SpringLayoutHelper.layoutHorizontally(layout, comps, 2, false);

            // FMC
            comps[0] = mFMCB;
            comps[1] = mFMChanCB;
            layout.putConstraint(SpringLayout.WEST, mFMCB, SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, 4), SpringLayout.EAST, mBtnEditTime);
            SpringLayoutHelper.layoutHorizontally(layout, comps, 2, false);

            // mFlameChkBox & duration button
            comps[0] = mFlameChkBox;
            comps[1] = mBtnEditDuration;
            layout.putConstraint(SpringLayout.WEST, mFlameChkBox, SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, 2), SpringLayout.EAST, mFMChanCB);
            SpringLayoutHelper.layoutHorizontally(layout, comps, 2, false);

            // Set height etc.
            SpringLayout.Constraints esc = layout.getConstraints(this);
            // The panel's height is 4 pixels below the bottom of the row. Its width is the full
            // 800.
            esc.setConstraint(SpringLayout.SOUTH, Spring.constant((int) (r.getMaxY() + 4)));
            esc.setConstraint(SpringLayout.EAST, Spring.constant(800));

            // Set constraint for mBtnEditNote
            layout.putConstraint(SpringLayout.WEST, mBtnEditNote, SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, 4), SpringLayout.EAST, mBtnEditDuration);
        }

        /**
         * popupMenu listener methods
         */
        @Override
        public void popupMenuCanceled(PopupMenuEvent pme) {
            if (pme.getSource() == mModeCB) {
                mModeCBCanceled = true;
            } else if (pme.getSource() == mFMCB) {
                mFMCBCanceled = true;
            } else if (pme.getSource() == mFMChanCB) {
                mFMChanCBCanceled = true;
            }
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
            // Get selected ignition
            FireworkInterface FWK = mFireCtrl.getFirework();
            FireworkIgnition IGN = mCueTable.getSelectedIgnition();
            int selRow = mCueTable.getSelectedRow();

            boolean ign_modified = false;
            if (IGN == null) {
                // With nothing selected, a popup close does nothing.
                return;
            }

            if (pme.getSource() == mModeCB && !mModeCBCanceled) {
                // Set selected ignition mode

                IgnitionMode im = (IgnitionMode) mModeCB.getSelectedItem();
                // Selecting the mode the ignition already has leaves the firework unchanged and
                // not dirty.
                if (im.mode != IGN.getMode()) {
                    // Mode change
                    if (im == mIgnModeAuto) {
                        FWK.setIgnitionMode(IGN, FireworkInterface.CUE_AUTO);
                    } else if (im == mIgnModeDirect) {
                        FWK.setIgnitionMode(IGN, FireworkInterface.CUE_DIRECT);
                    } else if (im == mIgnModePause) {
                        FWK.setIgnitionMode(IGN, FireworkInterface.CUE_PAUSE);
                    }

                    ign_modified = true;
                }

            } else if (pme.getSource() == mFMCB && !mFMCBCanceled) {
                FireworkPod fmc = null;
                int idx = mFMCB.getSelectedIndex();
                // Index 0 is the blank "no pod" entry, so a pod is taken only from index 1
                // upwards.
                if (idx > 0) {
                    fmc = (FireworkPod) mFMCB.getSelectedItem();
                }
                // Keep the current channel if a pod was set before, otherwise use channel 0
                IGN.setPod(fmc, IGN.getPod() != null ? IGN.getPodIdx() : 0);
                mFMChanCB.setEnabled(fmc != null);
                ign_modified = true;
            } else if (pme.getSource() == mFMChanCB && !mFMChanCBCanceled) {
                CBItem item = (CBItem) mFMChanCB.getSelectedItem();
                IGN.setPod(IGN.getPod(), item.index);
                // Outlets from index 4 do not use duration
                if (item.index >= 4) {
                    IGN.setUsingDuration(false);
                }
                ign_modified = true;
            }

            if (ign_modified) {
                // Set dirty flag
                FWK.setDirty(true);

                mCueTable.refresh();
                // Reselect the row so the edit panel is updated
                mCueTable.clearSelection();
                mCueTable.addRowSelectionInterval(selRow, selRow);
            }
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
            if (pme.getSource() == mModeCB) {
                mModeCBCanceled = false;
            } else if (pme.getSource() == mFMCB) {
                mFMCBCanceled = false;
            } else if (pme.getSource() == mFMChanCB) {
                mFMChanCBCanceled = false;
            }
        }

        public void updateFromIgnition(int row, FireworkIgnition IGN) {
            boolean enable = IGN != null;

            // Set enabled
            mBtnEditNote.setEnabled(enable);

            // The Mode
            mModeCB.removeAllItems();
            if (IGN != null) {
                // The selected ignition's part becomes the current part. New ignitions from the
                // fire button and time scrolling both use it.
                mCurrentPartIdx = IGN.getPartIdx();

                FireworkInterface FWK = mFireCtrl.getFirework();
                // If automatic
                if (IGN.getMode() == FireworkInterface.CUE_AUTO) {
                    // Show current position
                    if (FWK.getMode() == FireworkInterface.MODE_SEMI && mSimTimer != null) {
                        mTimeSlider.setValue((int) IGN.getTime());
                    }
                } else {
                    // Time and delay editing apply only to automatic ignitions. Other modes
                    // disable them and show time 0.
                    enable = false;
                    mTimeSlider.setValue(0);
                }

                // Check if the previous or following ignitions prevents certain modes
                FireworkIgnition prev = FWK.getIgnitionAt(row - 1);
                FireworkIgnition foll = FWK.getIgnitionAt(row + 1);

                mModeCB.addItem(mIgnModeAuto);
                mModeCB.addItem(mIgnModePause);
                mModeCB.addItem(mIgnModeDirect);

                // Direct mode is not offered next to an automatic ignition, and Auto is not
                // offered next to a direct one. Index 2 is removed before index 0 so that the
                // first removal does not shift the second.
                if ((prev != null && prev.getMode() == FireworkInterface.CUE_AUTO)
                        || (foll != null && foll.getMode() == FireworkInterface.CUE_AUTO)) {
                    mModeCB.removeItemAt(2);
                }
                if ((prev != null && prev.getMode() == FireworkInterface.CUE_DIRECT)
                        || (foll != null && foll.getMode() == FireworkInterface.CUE_DIRECT)) {
                    mModeCB.removeItemAt(0);
                }

                int len = mModeCB.getItemCount();
                for (int i = 0; i < len; i++) {
                    IgnitionMode im = (IgnitionMode) mModeCB.getItemAt(i);
                    if (im.mode == IGN.getMode()) {
                        mModeCB.setSelectedIndex(i);
                        break;
                    }
                }

                // Mode can be changed only in firework mode 2, and only when there is more than
                // one choice.
                mModeCB.setEnabled(mModeCB.getItemCount() > 1 && FWK.getMode() == FireworkInterface.MODE_SEMI);

                // Fill pod combobox, first item is no pod
                mFMCB.removeAllItems();
                FireworkPod IGNPod = IGN.getPod();
                int pos = -1;

                int numPods = FWK.getNumPods();
                mFMCB.addItem(" ");
                for (int i = 0; i < numPods; i++) {
                    FireworkPod fmc = FWK.getPodAt(i);
                    if (fmc != null) {
                        mFMCB.addItem(fmc);
                        if (fmc == IGNPod) {
                            // The offset of 1 accounts for the blank "no pod" item at index 0.
                            pos = i + 1;
                        }
                    }
                }

                if (pos != -1) {
                    mFMCB.setSelectedIndex(pos);

                } else {
                    mFMCB.setSelectedIndex(0);
                }

                mFMCB.setEnabled(mFMCB.getItemCount() > 1);

                mFMChanCB.removeAllItems();
                pos = -1;
                // All 16 outlet entries are listed, even without a pod. Without a pod they render
                // blank and the box is disabled.
                for (int i = 0; i < 16; i++) {
                    mFMChanCB.addItem(new CBItem(IGNPod, i));

                    if (i == IGN.getPodIdx()) {
                        pos = i;
                    }
                }

                if (pos != -1) {
                    mFMChanCB.setSelectedIndex(pos);
                }

                mFMChanCB.setEnabled(IGNPod != null);

                // Enable the mFlameChkBox if a pod is attached to the ignition and the pod channel is below 4
                mFlameChkBox.setEnabled(IGN.getPod() != null && IGN.getPodIdx() < 4);
                mFlameChkBox.setSelected(IGN.isUsingDuration() && IGN.getPod() != null && IGN.getPodIdx() < 4);
                // The duration button is enabled when mFlameChkBox is checked
                mBtnEditDuration.setEnabled(IGN.isUsingDuration() && IGN.getPod() != null && IGN.getPodIdx() < 4);
            } else {
                mModeCB.setEnabled(false);
                mFMCB.setEnabled(false);
                mFMChanCB.setEnabled(false);
                mFlameChkBox.setEnabled(false);
                mBtnEditDuration.setEnabled(false);
            }

            // Set other components
            mBtnEditDelay.setEnabled(enable);
            mBtnEditTime.setEnabled(enable);

            // Set the strings in the different labels and buttons
            if (IGN != null) {
                // The cue number is set to the table row, so the label reflects the ignition's
                // current position.
                IGN.setCue(row);
                mCueLabel.setText(IGN.getCueStr());

            } else {
                // No ignition selected, clear labels
                mCueLabel.setText(" ");

            }
        }
    }

    /**
     * Ignition mode item with its icon, used in the mode combobox of EditPanel
     */
    protected class IgnitionMode {

        private ImageIcon icon;
        private int mode;

        protected IgnitionMode(ImageIcon ic, int ignMode) {
            icon = ic;
            mode = ignMode;
        }

    }
}
