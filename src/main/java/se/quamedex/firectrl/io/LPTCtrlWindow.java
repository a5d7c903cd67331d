/*
 * Provides a small non-modal dialog that simulates the parallel-port inputs by feeding bit
 * patterns into an LPTWatch through lptStateChanged. Check boxes latch a signal on or off, while
 * the three push buttons act as momentary contacts: a mouse press asserts the signal and the
 * release drops it. Every change is sent twice in a row because LPTWatch only accepts a bit after
 * seeing the same reading twice. Each new reading is built from getState, so the other bits are
 * kept. Latching a fire or stop box disables its button, so a click cannot undo the latch.
 */
package se.quamedex.firectrl.io;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.util.ui.SpringLayoutHelper;

/**
 * Check boxes report through actionPerformed and buttons through the mouse listener methods; the
 * watcher passed in receives every simulated signal.
 */
public class LPTCtrlWindow extends JDialog implements ActionListener, MouseListener {
    private JButton mBtnStop, mBtnFire;
    private JButton mBtnJoystickFire;
    private JCheckBox mChkBoxStop, mChkBoxFire, mChkBoxJoyFire, mChkBoxArmed;
    private JCheckBox mChkBoxJoystick, mChkBoxJoyArmed;
    private LPTWatch mLPTWatcher;

    /**
     * Builds all widgets at once but leaves the dialog hidden and non-modal, so the owner must
     * call setVisible to show it, and the rest of the program keeps getting events while it is
     * open.
     */
    public LPTCtrlWindow(LPTWatch parent) {
        super();
        setTitle("Input Simulator");

        mLPTWatcher = parent;
        init();
        setModal(false);
        setResizable(false);
        setVisible(false);
    }

    private void init() {
        SpringLayout layout = new SpringLayout();
        // comps is reused as scratch storage: before each helper call its leading slots are
        // refilled, and the count passed alongside matches the number of slots just filled.
        Component[] comps = new Component[5];
        setLayout(layout);

        // Row 1:
        mChkBoxArmed = new JCheckBox("Master Arm");
        mChkBoxArmed.addActionListener(this);
        add(mChkBoxArmed);
        SpringLayout.Constraints armedCons = layout.getConstraints(mChkBoxArmed);
        armedCons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        armedCons.setY(SpringLayoutHelper.VERTBORDERSPRING);

        mBtnStop = new JButton("Stop");
        mBtnStop.addMouseListener(this);
        add(mBtnStop);
        mBtnFire = new JButton("Fire");
        mBtnFire.addMouseListener(this);
        add(mBtnFire);
        mBtnJoystickFire = new JButton("Fire");
        mBtnJoystickFire.addMouseListener(this);
        add(mBtnJoystickFire);

        comps[0] = mBtnStop;
        comps[1] = mBtnFire;
        comps[2] = mBtnJoystickFire;
        // Runs before the rows are laid out, so the button widths are already in place when
        // layoutHorizontally puts each button beside its check box.
        SpringLayoutHelper.makeSameWidth(layout, comps, 3, 150);

        mChkBoxStop = new JCheckBox("", false);
        mChkBoxStop.addActionListener(this);
        add(mChkBoxStop);
        mChkBoxFire = new JCheckBox("", false);
        mChkBoxFire.addActionListener(this);
        add(mChkBoxFire);
        SpringLayout.Constraints stopCons = layout.getConstraints(mChkBoxStop);
        stopCons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        // Four vertical spacings separate this group from Master Arm, against one spacing between
        // the stop and fire rows.
        stopCons.setY(Spring.sum(
                layout.getConstraint(SpringLayout.SOUTH, mChkBoxArmed),
                SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 4)));

        comps[0] = mChkBoxStop;
        comps[1] = mBtnStop;
        // The bottom edge of the returned rectangle positions the next row; because it is wrapped
        // in Spring.constant, the next row's Y is fixed at the value computed now.
        Rectangle stopRow = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);

        SpringLayout.Constraints fireCons = layout.getConstraints(mChkBoxFire);
        fireCons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        fireCons.setY(Spring.sum(Spring.constant((int) stopRow.getMaxY()), SpringLayoutHelper.VERTSPACESPRING));

        comps[0] = mChkBoxFire;
        comps[1] = mBtnFire;
        Rectangle fireRow = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);

        // Row 2:
        mChkBoxJoystick = new JCheckBox("Joystick");
        mChkBoxJoystick.addActionListener(this);
        add(mChkBoxJoystick);

        mChkBoxJoyArmed = new JCheckBox("Armed");
        mChkBoxJoyArmed.addActionListener(this);
        add(mChkBoxJoyArmed);

        // Unlabeled latch for joystick fire; because the joystick signals are active low,
        // selecting it clears JOYSTICK_FIRE.
        mChkBoxJoyFire = new JCheckBox("", false);
        mChkBoxJoyFire.addActionListener(this);
        add(mChkBoxJoyFire);

        SpringLayout.Constraints joystickCons = layout.getConstraints(mChkBoxJoystick);
        joystickCons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        // Four spacings again set the joystick group apart from the fire row above.
        joystickCons.setY(Spring.sum(Spring.constant((int) fireRow.getMaxY()),
                SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 4)));

        comps[0] = mChkBoxJoystick;
        comps[1] = mChkBoxJoyArmed;
        Rectangle joystickRow = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);

        SpringLayout.Constraints joyFireCons = layout.getConstraints(mChkBoxJoyFire);
        joyFireCons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        joyFireCons.setY(Spring.sum(Spring.constant((int) joystickRow.getMaxY()), SpringLayoutHelper.VERTSPACESPRING));

        comps[0] = mChkBoxJoyFire;
        comps[1] = mBtnJoystickFire;
        SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);

        // Finally - adjust size of this window:
        layout.putConstraint(SpringLayout.SOUTH, getContentPane(), SpringLayoutHelper.VERTBORDERSPRING,
                SpringLayout.SOUTH, mBtnJoystickFire);
        // With the bottom tied to the joystick Fire button and the right edge tied to mBtnFire,
        // pack below can size the content pane from those two buttons plus the border springs;
        // both constraints must be set before pack runs.
        layout.putConstraint(SpringLayout.EAST, getContentPane(), SpringLayoutHelper.HORZBORDERSPRING,
                SpringLayout.EAST, mBtnFire);
        this.pack();
    }

    /**
     * Maps each check box to one signal bit: for the panel inputs a selected box sets the bit, and
     * for the joystick inputs a selected box clears it. With state 0xF0, ticking Master Arm sends
     * 0xF1 twice: the first call only records the reading, and the second raises ARM_KEY and
     * reaches FireCtrl.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == mChkBoxArmed) {
            if (mChkBoxArmed.isSelected()) {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.ARM_KEY);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.ARM_KEY);
            } else {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.ARM_KEY);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.ARM_KEY);
            }
        } else if (evt.getSource() == mChkBoxFire) {
            if (mChkBoxFire.isSelected()) {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.FIRE_BUTTON);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.FIRE_BUTTON);
                // While Fire is latched its button is disabled, so mouseReleased ignores it and
                // cannot clear the latched FIRE_BUTTON bit.
                mBtnFire.setEnabled(false);
            } else {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.FIRE_BUTTON);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.FIRE_BUTTON);
                mBtnFire.setEnabled(true);
            }
        } else if (evt.getSource() == mChkBoxStop) {
            if (mChkBoxStop.isSelected()) {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.STOP_BUTTON);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.STOP_BUTTON);
                mBtnStop.setEnabled(false);
            } else {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.STOP_BUTTON);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.STOP_BUTTON);
                mBtnStop.setEnabled(true);
            }
        } else if (evt.getSource() == mChkBoxJoystick) { // These values are negative-bitted!
            // Unticked means no joystick, which is the set bit; ticking clears JOYSTICK_PRESENT,
            // which LPTWatch reports as a joystick being present.
            if (!mChkBoxJoystick.isSelected()) {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.JOYSTICK_PRESENT);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.JOYSTICK_PRESENT);
            } else {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.JOYSTICK_PRESENT);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.JOYSTICK_PRESENT);
            }
        } else if (evt.getSource() == mChkBoxJoyArmed) { // These values are negative-bitted!
            if (!mChkBoxJoyArmed.isSelected()) {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.JOYSTICK_ARM);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.JOYSTICK_ARM);
            } else {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.JOYSTICK_ARM);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.JOYSTICK_ARM);
            }
        } else if (evt.getSource() == mChkBoxJoyFire) { // These values are negative-bitted!
            if (!mChkBoxJoyFire.isSelected()) {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.JOYSTICK_FIRE);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.JOYSTICK_FIRE);
                // The joystick Fire button works again only once the latch is off; while latched
                // it stays disabled, so its release, which sets the bit, cannot cancel the latch.
                mBtnJoystickFire.setEnabled(true);
            } else {
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.JOYSTICK_FIRE);
                mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.JOYSTICK_FIRE);
                mBtnJoystickFire.setEnabled(false);
            }
        }
    }// actionPerformed

    /**
     * Only press and release matter; the other MouseListener callbacks are required by the
     * interface and do nothing.
     */
    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mouseClicked(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
        // A disabled button still gets mouse events; it must not touch the latched bit.
        if (!evt.getComponent().isEnabled()) {
            return;
        }
        // Pressing asserts the signal: FIRE_BUTTON and STOP_BUTTON are set, while the active-low
        // JOYSTICK_FIRE is cleared; each write is doubled for the same reason as in
        // actionPerformed.
        if (evt.getSource() == mBtnFire) {
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.FIRE_BUTTON);
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.FIRE_BUTTON);
        } else if (evt.getSource() == mBtnStop) {
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.STOP_BUTTON);
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.STOP_BUTTON);
        } else if (evt.getSource() == mBtnJoystickFire) {
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.JOYSTICK_FIRE);
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.JOYSTICK_FIRE);
        }
    }

    /**
     * Releasing undoes what mousePressed did, so a signal is held only while the button is down;
     * the same enabled check keeps a latched signal in place.
     */
    public void mouseReleased(MouseEvent evt) {
        if (!evt.getComponent().isEnabled()) {
            return;
        }
        if (evt.getSource() == mBtnFire) {
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.FIRE_BUTTON);
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.FIRE_BUTTON);
        } else if (evt.getSource() == mBtnStop) {
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.STOP_BUTTON);
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() & ~LPTWatch.STOP_BUTTON);
        } else if (evt.getSource() == mBtnJoystickFire) {
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.JOYSTICK_FIRE);
            mLPTWatcher.lptStateChanged(mLPTWatcher.getState() | LPTWatch.JOYSTICK_FIRE);
        }
    }
}// Class
