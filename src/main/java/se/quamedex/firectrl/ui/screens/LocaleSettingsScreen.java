/*
 * Provides a Swing settings screen that edits the language, temperature unit, clock mode and time
 * zone held by the PrefsHandler singleton, and can set the system clock through a HAL. The
 * constructor builds every control once and places it with SpringLayout. Changes reach the
 * listeners in actionPerformed and valueChanged, which pick the branch by event source and write
 * each change to the preferences at once; preferences are saved when the screen is hidden. While
 * the screen is shown, a one-second timer redraws the time zone table so its clock column stays
 * current. The date/time pickers stay hidden until the change button is pressed, and OK converts
 * the picked wall time into fields sent to the HAL.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.util.ui.BaseTable;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

/**
 * Acts as the single listener for all its buttons, radio buttons and the language combo, and for
 * the time zone table's row selection.
 */
public class LocaleSettingsScreen extends AbstractScreen implements ActionListener, ListSelectionListener {
    /**
     * Dispatches on the identity of the event source. A radio button fires on every click, so the
     * isSelected checks limit each write to the button that is now selected.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == mTempUnitCelcius) {
            if (mTempUnitCelcius.isSelected()) {
                PrefsHandler.getInstance().setTempUnit(PrefsHandler.TEMP_UNIT_CELCIUS);
            }
        } else if (e.getSource() == mTempUnitFahrenheit) {
            if (mTempUnitFahrenheit.isSelected()) {
                PrefsHandler.getInstance().setTempUnit(PrefsHandler.TEMP_UNIT_FAHRENHEIT);
            }
        } else if (e.getSource() == mClockMode12h) {
            if (mClockMode12h.isSelected()) {
                PrefsHandler.getInstance().setClockMode(PrefsHandler.CLOCK_MODE_12H);
            }
        } else if (e.getSource() == mClockMode24h) {
            if (mClockMode24h.isSelected()) {
                PrefsHandler.getInstance().setClockMode(PrefsHandler.CLOCK_MODE_24H);
            }
        } else if (e.getSource() == mLocalesCombo) {
            // The selected item can be null when the combo has no selection, so the write is
            // skipped in that case.
            LocaleWrapper wrapper = (LocaleWrapper) mLocalesCombo.getSelectedItem();
            if (wrapper != null) {
                PrefsHandler.getInstance().setLocale(wrapper.getLocale());
            }
        } else if (e.getSource() == mChangeDateTimeBtn) {
            SpringLayout layout = (SpringLayout)getLayout();

            // Moves the table's bottom edge to 20 pixels above the year picker, so the date and
            // time pickers shown below get room of their own.
            layout.putConstraint(SpringLayout.SOUTH, mTZScroller, Spring.constant(-20), SpringLayout.NORTH, mYearCombo);

            Calendar c = Calendar.getInstance(PrefsHandler.getInstance().getTimeZone());
            // Clamps to index 0 when the current year in the preferred zone is before mBaseYear. A
            // year past the end of the list fails the check below, and the year combo keeps its
            // previous selection.
            int yearIndex = Math.max(c.get(Calendar.YEAR)-mBaseYear, 0);
            int monthIndex = c.get(Calendar.MONTH);
            int dayIndex   = c.get(Calendar.DATE)-1;
            int hourIndex  = c.get(Calendar.HOUR_OF_DAY);
            int minuteIndex= c.get(Calendar.MINUTE);
            int secondIndex= c.get(Calendar.SECOND);
            if (yearIndex < mYearCombo.getItemCount()) {
                mYearCombo.setSelectedIndex(yearIndex);
            }
            // Calendar.MONTH is zero-based, which matches the month array. DATE minus one gives 0
            // to 30, and hour, minute and second are 0 to 23 and 0 to 59. Each of these is always
            // a valid index into its 31-, 24- or 60-entry combo.
            mMonthCombo.setSelectedIndex(monthIndex);
            mDayCombo.setSelectedIndex(dayIndex);
            mHourCombo.setSelectedIndex(hourIndex);
            mMinuteCombo.setSelectedIndex(minuteIndex);
            mSecondCombo.setSelectedIndex(secondIndex);
            // The change button and the OK/Cancel pair share one spot, so exactly one of them is
            // visible at a time.
            mChangeDateTimeBtn.setVisible(false);
            mApplyChangedDateTimeBtn.setVisible(true);
            mCancelDateTimeChangeBtn.setVisible(true);
            mYearCombo.setVisible(true);
            mMonthCombo.setVisible(true);
            mDayCombo.setVisible(true);
            mHourCombo.setVisible(true);
            mMinuteCombo.setVisible(true);
            mSecondCombo.setVisible(true);
        } else if (e.getSource() == mCancelDateTimeChangeBtn) {
            SpringLayout layout = (SpringLayout)getLayout();

            // Restores the anchor that init sets, with the table ending above the change button
            // again now that the pickers are hidden.
            layout.putConstraint(SpringLayout.SOUTH, mTZScroller, SpringLayoutHelper.VERTSPACESPRINGNEG, SpringLayout.NORTH, mChangeDateTimeBtn);

            mApplyChangedDateTimeBtn.setVisible(false);
            mCancelDateTimeChangeBtn.setVisible(false);
            mChangeDateTimeBtn.setVisible(true);
            mYearCombo.setVisible(false);
            mMonthCombo.setVisible(false);
            mDayCombo.setVisible(false);
            mHourCombo.setVisible(false);
            mMinuteCombo.setVisible(false);
            mSecondCombo.setVisible(false);
        } else if (e.getSource() == mApplyChangedDateTimeBtn) {
            // Reads the pickers before they are hidden. The layout and visibility are then reset
            // in the same way as for Cancel.
            applyDateTimeChange();

            SpringLayout layout = (SpringLayout)getLayout();

            layout.putConstraint(SpringLayout.SOUTH, mTZScroller, SpringLayoutHelper.VERTSPACESPRINGNEG, SpringLayout.NORTH, mChangeDateTimeBtn);

            mApplyChangedDateTimeBtn.setVisible(false);
            mCancelDateTimeChangeBtn.setVisible(false);
            mChangeDateTimeBtn.setVisible(true);
            mYearCombo.setVisible(false);
            mMonthCombo.setVisible(false);
            mDayCombo.setVisible(false);
            mHourCombo.setVisible(false);
            mMinuteCombo.setVisible(false);
            mSecondCombo.setVisible(false);
        }
    }

    private void init() {
        // Loads the "FireCtrl" bundle, which supplies every label on this screen.
        ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl");

        SpringLayout layout = (SpringLayout)getLayout();

        mLocalesLabel = new JLabel(bundle.getString("prefsLangLabel") + ":");
        add(mLocalesLabel);

        mLocalesCombo = new JComboBox();
        // The order matters: index 0 is English and index 1 is Swedish, and the preference
        // matching below relies on those indices.
        mLocalesCombo.addItem(new LocaleWrapper(new Locale("en")));
        mLocalesCombo.addItem(new LocaleWrapper(new Locale("sv")));
        // The listener is attached before the selection is set. JComboBox fires an action event on
        // setSelectedIndex, so the call below also runs actionPerformed and writes the chosen
        // locale back. A stored language other than en or sv is therefore replaced by English.
        mLocalesCombo.addActionListener(this);
        mLocalesCombo.setRenderer(new LocaleCBRenderer(JLabel.LEFT));
        mLocalesCombo.setFont(sLangFont);
        add(mLocalesCombo);

        PrefsHandler ph = PrefsHandler.getInstance();
        Locale l = ph.getLocale();
        // Matches on the language code only, so any country variant of en or sv selects the same
        // entry.
        if (l.getLanguage().startsWith("en")) {
            mLocalesCombo.setSelectedIndex(0);
        } else if (l.getLanguage().startsWith("sv")) {
            mLocalesCombo.setSelectedIndex(1);
        } else {
            mLocalesCombo.setSelectedIndex(0);
        }

        SpringLayout.Constraints labelC = layout.getConstraints(mLocalesLabel);
        // Pins the language label at an absolute offset of 25 by 50 pixels. Every control in the
        // left column is placed relative to it.
        labelC.setX(Spring.constant(25));
        labelC.setY(Spring.constant(50));
        layout.putConstraint(SpringLayout.NORTH, mLocalesCombo, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mLocalesLabel);
        // Fixes the combo's right edge at 200 pixels from the panel's left edge. The table column
        // is then placed 50 pixels beyond that.
        layout.putConstraint(SpringLayout.EAST, mLocalesCombo, Spring.constant(200), SpringLayout.WEST, this);

        // Init Temperature Unit UI.

        mTempUnitLabel = new JLabel(bundle.getString("fctrlTemperatureUnits")+":");
        add(mTempUnitLabel);

        // Each button's initial state comes from the stored unit. If the stored value matches
        // neither constant, both buttons start unselected.
        mTempUnitCelcius = new JRadioButton("C", ph.getTempUnit() == PrefsHandler.TEMP_UNIT_CELCIUS);
        mTempUnitCelcius.addActionListener(this);
        add(mTempUnitCelcius);

        mTempUnitFahrenheit = new JRadioButton("F", ph.getTempUnit() == PrefsHandler.TEMP_UNIT_FAHRENHEIT);
        mTempUnitFahrenheit.addActionListener(this);
        add(mTempUnitFahrenheit);

        // The group makes the two units mutually exclusive, so a click fires only on the newly
        // chosen button.
        ButtonGroup btnGroup = new ButtonGroup();
        btnGroup.add(mTempUnitCelcius);
        btnGroup.add(mTempUnitFahrenheit);

        // Init Clock Mode UI.

        mClockModeLabel = new JLabel(bundle.getString("fctrlClockMode")+":");
        add(mClockModeLabel);

        mClockMode12h = new JRadioButton("12H", ph.getClockMode() == PrefsHandler.CLOCK_MODE_12H);
        mClockMode12h.addActionListener(this);
        add(mClockMode12h);

        mClockMode24h = new JRadioButton("24H", ph.getClockMode() == PrefsHandler.CLOCK_MODE_24H);
        mClockMode24h.addActionListener(this);
        add(mClockMode24h);

        ButtonGroup btnGroup2 = new ButtonGroup();
        btnGroup2.add(mClockMode12h);
        btnGroup2.add(mClockMode24h);


        // Put temperature unit below language combo box.
        layout.putConstraint(SpringLayout.NORTH, mTempUnitLabel, SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,3), SpringLayout.SOUTH, mLocalesCombo);
        // Three vertical spacings above the section separate it from the language combo. The
        // buttons line up with the combo, and Fahrenheit sits 80 pixels to the right of Celsius.
        layout.putConstraint(SpringLayout.WEST,  mTempUnitLabel, 0, SpringLayout.WEST, mLocalesLabel);
        layout.putConstraint(SpringLayout.NORTH, mTempUnitCelcius, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mTempUnitLabel);
        layout.putConstraint(SpringLayout.WEST,  mTempUnitCelcius, 0, SpringLayout.WEST, mLocalesCombo);
        layout.putConstraint(SpringLayout.NORTH, mTempUnitFahrenheit, 0, SpringLayout.NORTH, mTempUnitCelcius);
        layout.putConstraint(SpringLayout.WEST,  mTempUnitFahrenheit, Spring.constant(80), SpringLayout.WEST, mLocalesCombo);

        // Put clock mode below temperature unit.
        layout.putConstraint(SpringLayout.NORTH, mClockModeLabel, SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,3), SpringLayout.SOUTH, mTempUnitFahrenheit);
        layout.putConstraint(SpringLayout.WEST,  mClockModeLabel, 0, SpringLayout.WEST, mTempUnitLabel);
        layout.putConstraint(SpringLayout.NORTH, mClockMode12h, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mClockModeLabel);
        layout.putConstraint(SpringLayout.WEST,  mClockMode12h, 0, SpringLayout.WEST, mLocalesCombo);
        layout.putConstraint(SpringLayout.NORTH, mClockMode24h, 0, SpringLayout.NORTH, mClockMode12h);
        layout.putConstraint(SpringLayout.WEST,  mClockMode24h, Spring.constant(80), SpringLayout.WEST, mLocalesCombo);

        // Init TimeZone UI.

        mTZLabel = new JLabel(bundle.getString("timezone")+":");
        add(mTZLabel);
        // The right-hand column starts at the same height as the language label.
        layout.putConstraint(SpringLayout.WEST, mTZLabel, Spring.constant(50), SpringLayout.EAST, mLocalesCombo);
        layout.putConstraint(SpringLayout.NORTH, mTZLabel, 0, SpringLayout.NORTH, mLocalesLabel);

        // The table exists before mTZList is filled. Its model reports zero rows while the list is
        // still null.
        mTZTable = new TZTable();
        mTZTable.getSelectionModel().addListSelectionListener(this);
        mTZScroller = new JScrollPane(mTZTable);
        mTZScroller.setBorder(BorderFactory.createLoweredBevelBorder());
        mTZTable.setScrollPane(mTZScroller);
        add(mTZScroller);

        // These provisional east and south springs are replaced by the putConstraint calls below.
        SpringLayout.Constraints tzC = layout.getConstraints(mTZScroller);
        tzC.setConstraint(SpringLayout.EAST, Spring.constant(50, 150, Integer.MAX_VALUE));
        tzC.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 150, Integer.MAX_VALUE));

        // Init Date/Time change UI.

        initDateTimeEditorControls(layout, bundle);

        // Setup table below labels.

        layout.putConstraint(SpringLayout.NORTH, mTZScroller, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mTZLabel);
        layout.putConstraint(SpringLayout.WEST,  mTZScroller, 0, SpringLayout.WEST, mTZLabel);
        layout.putConstraint(SpringLayout.EAST,  mTZScroller, Spring.constant(-25), SpringLayout.EAST, this);
        // This anchor refers to mChangeDateTimeBtn, so initDateTimeEditorControls must run before
        // it. The actionPerformed branches switch this same edge between this anchor and the year
        // picker.
        layout.putConstraint(SpringLayout.SOUTH, mTZScroller, SpringLayoutHelper.VERTSPACESPRINGNEG, SpringLayout.NORTH, mChangeDateTimeBtn);

        // Init time zone stuff.

        String tzIds[] = TimeZone.getAvailableIDs();
        TimeZone tz = null;

        // Time zones that fail to load are reported and skipped.

        mTZList = new ArrayList<TimeZone>(tzIds.length+1);
        for (int i = 0; i<tzIds.length; i++) {
            try {
                tz = TimeZone.getTimeZone(tzIds[i]);
                if (tz != null) {
                    // Zones whose IDs start with these prefixes are left out of the list and never
                    // reach the table.
                    if (tz.getID().startsWith("Etc/") || tz.getID().startsWith("SystemV/")) {
                        // Skip stuff we don't care about.
                    } else {
                        mTZList.add(tz);
                    }
                }

            } catch (Exception e) {
                // A zone that throws is reported and skipped, and the loop goes on with the next
                // ID.
                System.out.println("Failed to get info for TimeZone: " + tzIds[i]);
                continue;
            }
        }

        for (int i = 0; i<mTZList.size(); i++) {
            // The stored zone is found by exact ID match.
            if (mTZList.get(i).getID().compareTo(ph.getTimeZone().getID()) == 0) {
                final int finalI = i;
                // Scroll to and select the current time zone later on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Scrolls to the row seven below, then the row seven above, then the row
                        // itself, so the selection lands with some context around it. For row 3,
                        // ensureVisible runs on 10, then 0, then 3. Selecting the row also
                        // triggers valueChanged, which stores the same zone again.
                        mTZTable.ensureVisible(Math.min(finalI + 7, mTZTable.getModel().getRowCount()-1));
                        mTZTable.ensureVisible(Math.max(finalI - 7, 0));
                        mTZTable.ensureVisible(finalI);
                        mTZTable.clearSelection();
                        mTZTable.addRowSelectionInterval(finalI, finalI);
                    }
                });


                // Only the first match is used. If no ID matches, no row is selected.
                break;
            }
        }
    }

    private void initDateTimeEditorControls(SpringLayout layout, ResourceBundle bundle) {
        // Builds the change button, the OK/Cancel pair and six hidden picker combos, then anchors
        // them to the panel's bottom-right area.
        mChangeDateTimeBtn = new JButton(bundle.getString("fctrlChangeDateTime")+"...");
        add(mChangeDateTimeBtn);
        mChangeDateTimeBtn.addActionListener(this);

        mCancelDateTimeChangeBtn = new JButton(StringConstants.CANCEL);
        add(mCancelDateTimeChangeBtn);
        mCancelDateTimeChangeBtn.addActionListener(this);
        mCancelDateTimeChangeBtn.setVisible(false);

        mApplyChangedDateTimeBtn = new JButton(StringConstants.OK);
        add(mApplyChangedDateTimeBtn);
        mApplyChangedDateTimeBtn.addActionListener(this);
        mApplyChangedDateTimeBtn.setVisible(false);

        // Gives the change button a fixed 306-pixel width, with equal minimum, preferred and
        // maximum values.
        layout.getConstraints(mChangeDateTimeBtn).setWidth(Spring.constant(306, 306, 306));
        SpringLayoutHelper.makeSameWidth(layout, new Component[]{ mCancelDateTimeChangeBtn, mApplyChangedDateTimeBtn}, 2, 150);
        layout.putConstraint(SpringLayout.EAST, mChangeDateTimeBtn, Spring.constant(-25), SpringLayout.EAST, this);
        // The change button and OK share this spot, 25 pixels from the right edge and 50 pixels
        // above the bottom. They never show together, and Cancel sits one horizontal spacing to
        // the left of OK.
        layout.putConstraint(SpringLayout.SOUTH, mChangeDateTimeBtn, Spring.constant(-50), SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.EAST, mApplyChangedDateTimeBtn, Spring.constant(-25), SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.SOUTH, mApplyChangedDateTimeBtn, Spring.constant(-50), SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.EAST, mCancelDateTimeChangeBtn, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, mApplyChangedDateTimeBtn);
        layout.putConstraint(SpringLayout.SOUTH, mCancelDateTimeChangeBtn, SpringLayoutHelper.SPRINGZERO, SpringLayout.SOUTH, mApplyChangedDateTimeBtn);


        // Holds one entry per year from mBaseYear up to 2019, or to nine years past the current
        // year when that is later, so the current year is always in the list.
        int endYear = Math.max(2020, Calendar.getInstance().get(Calendar.YEAR)+10);
        // The index of a year is its offset from mBaseYear, so index 3 holds mBaseYear + 3.
        // applyDateTimeChange adds the index back to mBaseYear.
        String[] years = new String[endYear-mBaseYear];
        for (int i = mBaseYear; i<endYear; i++) {
            years[i-mBaseYear] = String.format("%d", i);
        }
        mYearCombo = new JComboBox(years);
        mYearCombo.setRenderer(new DateComboRenderer(JLabel.LEFT));
        add(mYearCombo);
        layout.getConstraints(mYearCombo).setHeight(Spring.constant(32));
        layout.getConstraints(mYearCombo).setWidth(Spring.constant(90));
        mYearCombo.setVisible(false);

        String[] months = new String[12];
        for (int i = 1; i<=12; i++) {
            // Reads bundle keys fctrlMonthString1 to fctrlMonthString12 in order, so index 0 is
            // the first month. This matches Calendar.MONTH.
            months[i-1] = bundle.getString("fctrlMonthString" + i);
        }
        mMonthCombo = new JComboBox(months);
        mMonthCombo.setRenderer(new DateComboRenderer(JLabel.LEFT));
        add(mMonthCombo);
        layout.getConstraints(mMonthCombo).setHeight(Spring.constant(32));
        layout.getConstraints(mMonthCombo).setWidth(Spring.constant(80));
        mMonthCombo.setVisible(false);

        String[] days = new String[31];
        // Always lists 31 days whatever the month. Calendar is lenient by default, so a day past
        // the month's end rolls into the next month when applied.
        for (int i = 1; i<32; i++) {
            days[i-1] = String.format("%02d", i);
        }
        mDayCombo = new JComboBox(days);
        mDayCombo.setRenderer(new DateComboRenderer(JLabel.LEFT));
        add(mDayCombo);
        layout.getConstraints(mDayCombo).setHeight(Spring.constant(32));
        layout.getConstraints(mDayCombo).setWidth(Spring.constant(60));
        mDayCombo.setVisible(false);

        String[] hours = new String[24];
        for (int i = 0; i<24; i++) {
            hours[i] = String.format("%02d", i);
        }
        mHourCombo = new JComboBox(hours);
        mHourCombo.setRenderer(new DateComboRenderer(JLabel.LEFT));
        add(mHourCombo);
        layout.getConstraints(mHourCombo).setHeight(Spring.constant(32));
        layout.getConstraints(mHourCombo).setWidth(Spring.constant(60));
        mHourCombo.setVisible(false);

        String[] minutes = new String[60];
        for (int i = 0; i<60; i++) {
            minutes[i] = String.format("%02d", i);
        }
        mMinuteCombo = new JComboBox(minutes);
        mMinuteCombo.setRenderer(new DateComboRenderer(JLabel.LEFT));
        add(mMinuteCombo);
        layout.getConstraints(mMinuteCombo).setHeight(Spring.constant(32));
        layout.getConstraints(mMinuteCombo).setWidth(Spring.constant(60));
        mMinuteCombo.setVisible(false);

        String[] seconds = new String[60];
        for (int i = 0; i<60; i++) {
            seconds[i] = String.format("%02d", i);
        }
        mSecondCombo = new JComboBox(seconds);
        mSecondCombo.setRenderer(new DateComboRenderer(JLabel.LEFT));
        add(mSecondCombo);
        layout.getConstraints(mSecondCombo).setHeight(Spring.constant(32));
        layout.getConstraints(mSecondCombo).setWidth(Spring.constant(60));
        mSecondCombo.setVisible(false);

        // Layout year, month, day
        layout.putConstraint(SpringLayout.WEST, mYearCombo, 0, SpringLayout.WEST, mTZLabel);
        layout.putConstraint(SpringLayout.SOUTH, mYearCombo, Spring.constant(-20), SpringLayout.NORTH, mChangeDateTimeBtn);
        SpringLayoutHelper.layoutHorizontally(layout, new Component[]{ mYearCombo, mMonthCombo, mDayCombo }, 3, true);

        // Layout hour, minute, seconds
        layout.putConstraint(SpringLayout.EAST, mSecondCombo, Spring.constant(-25), SpringLayout.EAST, this);
        // The seconds picker is anchored 25 pixels from the right edge with its bottom aligned to
        // the day picker. Minute and hour are chained leftward from it.
        layout.putConstraint(SpringLayout.SOUTH, mSecondCombo, Spring.constant(0), SpringLayout.SOUTH, mDayCombo);
        SpringLayoutHelper.layoutHorizontally(layout, new Component[]{ mSecondCombo, mMinuteCombo, mHourCombo }, 3, true, true);

    }

    private void applyDateTimeChange() {

        // Turns combo indices back into values: year is mBaseYear plus index, month stays
        // zero-based, and day is index plus one.
        int year   = mBaseYear + mYearCombo.getSelectedIndex();
        int month  = mMonthCombo.getSelectedIndex();
        int day    = 1 + mDayCombo.getSelectedIndex();
        int hour   = mHourCombo.getSelectedIndex();
        int minute = mMinuteCombo.getSelectedIndex();
        int second = mSecondCombo.getSelectedIndex();

        TimeZone tz = PrefsHandler.getInstance().getTimeZone();
        Calendar c = Calendar.getInstance(tz);
        // Interprets the picked fields as wall time in the preferred zone. Milliseconds keep their
        // current value, and only whole seconds are read back.
        c.set(year, month, day, hour, minute);
        c.set(Calendar.SECOND, second);

        // Subtracts the zone's offset once more, so that reading the fields in the zone's calendar
        // gives UTC wall time. For example, 12:00 picked in a UTC+1 zone is 11:00 UTC; minus one
        // hour is 10:00 UTC, which this calendar reads as 11:00. So the HAL receives 11:00.
        c.setTimeInMillis( c.getTimeInMillis() - tz.getOffset(c.getTimeInMillis()) );

        year   = c.get(Calendar.YEAR);
        // The HAL call takes a one-based month, so Calendar's zero-based value is shifted by one.
        month  = c.get(Calendar.MONTH) + 1;
        day    = c.get(Calendar.DATE);
        hour   = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);

        mHAL.setSystemTime(year,month,day,hour,minute,second);
    }

    protected LocaleSettingsScreen(HAL hal) {
        // init casts getLayout() to SpringLayout, so the layout passed here is required.
        super(new SpringLayout());
        // mHAL is set before init runs, and field initialisers such as mBaseYear have already run
        // at this point.
        mHAL = hal;

        init();
    }

    @Override
    public void setVisible(boolean vis) {
        // Starts the refresh timer only when none exists, so repeated show calls do not stack
        // timers. Swing timers fire on the event thread.
        if (vis && mTimeRefreshTimer == null) {

            // Setup timer to refresh our clock table every 1000 msec.
            ActionListener task = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Saves the selected row across refresh and selects it again afterwards.
                    // Reselecting runs valueChanged, which stores the same zone.
                    int curRow = mTZTable.getSelectedRow();
                    mTZTable.refresh();
                    if (curRow >= 0) {
                        mTZTable.addRowSelectionInterval(curRow, curRow);
                    }
                }
            };
            mTimeRefreshTimer = new Timer(1000, task);
            mTimeRefreshTimer.start();
        }
        // Acts only on a real visible-to-hidden change: it stops the timer and saves the
        // preferences once. Hiding an already hidden screen does nothing.
        if (!vis && isVisible()) {

            if (mTimeRefreshTimer != null) {
                mTimeRefreshTimer.stop();
                mTimeRefreshTimer = null;
            }

            PrefsHandler.getInstance().save();
        }

        super.setVisible(vis);
    }

    public void valueChanged(ListSelectionEvent e) {
        // Ignores intermediate events while a selection is still changing, so only the final row
        // is stored.
        if (e.getValueIsAdjusting()) {
            return;
        }
        int row = mTZTable.getSelectedRow();
        if (row >= 0) {

            // The selected row is used directly as an index into mTZList.
            TimeZone tz = mTZList.get(row);
            if (tz != null) {
                PrefsHandler.getInstance().setTimeZone(tz);
            }
        }
    }

    /**
     * Pairs a Locale with its label and flag icon for the language combo; toString supplies the
     * displayed text.
     */
    private class LocaleWrapper {
        private Locale mLocale;
        private String mLanguage;
        private ImageIcon mIcon;

        private LocaleWrapper(Locale l) {
            mLocale = l;
            // Names the language in that language itself and upper-cases its first character.
            // "English" is then replaced by "US English".
            mLanguage = mLocale.getDisplayLanguage(mLocale);
            mLanguage = mLanguage.toUpperCase().charAt(0) + mLanguage.substring(1);

            if (mLanguage.compareTo("English") == 0) {
                mLanguage = "US English";
            }

            ClassLoader cl = getClass().getClassLoader();
            // First tries an icon named after language and country, then one named after the
            // language only. A Locale built from a language alone has an empty country, so the
            // first lookup for "sv" is loc_sv_.png and the second is loc_sv.png. If neither
            // exists, mIcon stays null and no icon is drawn.
            URL url = cl.getResource("se/quamedex/firectrl/rsrc/loc_"+l.getLanguage() + "_" + l.getCountry() + ".png");
            if (url == null) {
                url = cl.getResource("se/quamedex/firectrl/rsrc/loc_"+l.getLanguage()+".png");
            }
            if (url != null) {
                mIcon = new ImageIcon(url);
            }
        }

        private Icon getIcon() {
            return mIcon;
        }

        private Locale getLocale() {
            return mLocale;
        }

        @Override
        public String toString() {
            return mLanguage;
        }
    }

    /**
     * Shows each LocaleWrapper with its icon and text in sLangFont.
     */
    protected class LocaleCBRenderer extends DefaultListCellRenderer {

        protected LocaleCBRenderer(int justification) {
            setText(" ");
            setHorizontalAlignment(justification);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Reuses this one label for every cell. It does not call the superclass method, so
            // selection and focus colours are not applied.
            LocaleWrapper wrapper = (LocaleWrapper) value;
            setIcon(wrapper.getIcon());
            setText(wrapper.toString());
            setFont(sLangFont);
            return this;
        }
    }

    /**
     * Renders picker entries as their string form in sLangFont, reusing one label for every cell.
     */
    protected class DateComboRenderer extends JLabel implements ListCellRenderer {

        protected DateComboRenderer(int justification) {
            setText(" ");
            setHorizontalAlignment(justification);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setText(value.toString());
            setFont(sLangFont);
            return this;
        }
    }

    class TZTableModel extends DefaultTableModel {

        /**
         * The three column titles come from the bundle; their count sets the table's column count.
         */
        private String COLUMNS[] = new String[3];

        public TZTableModel() {
            ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl");

            COLUMNS[0] = bundle.getString("fctrlTimeZoneID");
            COLUMNS[1] = bundle.getString("fctrlTimeZoneCode");
            COLUMNS[2] = bundle.getString("fwkTime");
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int col) {
            return COLUMNS[col];
        }

        @Override
        public int getRowCount() {
            // Returns zero while mTZList is still null, because the table is built before the list
            // is filled.
            return mTZList != null ? mTZList.size() : 0;
        }

        @Override
        public Object getValueAt(int rowIndex, int colIndex) {
            // Every column of a row returns the same TimeZone object. The renderer picks what to
            // show by column index.
            return mTZList.get(rowIndex);
        }
    }

    class TZTableRenderer extends DefaultTableCellRenderer {

        /**
         * One Date and one formatter are reused for every cell to avoid allocating on each
         * repaint. The format is the default locale's short time style.
         */
        private Date mDate = new Date();
        private DateFormat mFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

        protected TZTableRenderer(int justification) {
            setHorizontalAlignment(justification);
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            return super.getTableCellRendererComponent(t, getText((TimeZone) value, col), isSelected, hasFocus, row, col);
        }

        public String getText(TimeZone tz, int col) {

            switch (col) {
                case 0: {
                    // Shows the zone ID with underscores turned into spaces, so "America/New_York"
                    // reads "America/New York".
                    return tz.getID().replaceAll("_", " ");
                }
                case 1: {
                    // Uses the short standard-time name (false means no daylight-saving form) in
                    // the default locale.
                    return tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
                }
                case 2: {
                    Calendar cal = Calendar.getInstance();
                    long timeNow = cal.getTimeInMillis();
                    // Shifts the current instant by the zone's offset minus the default zone's
                    // offset, so that formatting in the default zone shows the zone's wall time.
                    // With the default zone at UTC+1, a UTC−5 zone and 12:00 local, the shift is
                    // −6 hours and the cell shows 06:00.
                    long timeAdjusted = timeNow + (tz.getOffset(timeNow) - TimeZone.getDefault().getOffset(timeNow));
                    mDate.setTime(timeAdjusted);
                    return mFormatter.format(mDate);
                }
                default:
                    return "ERR!";
            }
        }
    }

    class TZTable extends BaseTable {

        /**
         * Holds one renderer per column: the ID is left-aligned, and the code and time are
         * centred.
         */
        private TableCellRenderer mRenderers[] = new TableCellRenderer[3];

        protected TZTable() {
            setModel(new TZTableModel());
            setRowHeight(24);

            TableColumnModel cm = getColumnModel();

            TableColumn col = null;
            // Columns 1 and 2 are fixed at 100 and 90 pixels, with minimum equal to maximum, so
            // column 0 takes all remaining width.
            col = cm.getColumn(1);
            col.setMinWidth(100);
            col.setMaxWidth(col.getMinWidth());

            col = cm.getColumn(2);
            col.setMinWidth(90);
            col.setMaxWidth(col.getMinWidth());

            setCellSelectionEnabled(false);
            setRowSelectionAllowed(true);

            mRenderers[0] = new TZTableRenderer(JLabel.LEFT);
            mRenderers[1] = new TZTableRenderer(JLabel.CENTER);
            mRenderers[2] = new TZTableRenderer(JLabel.CENTER);
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int col) {
            // Chooses the renderer by column index alone, the same for every row.
            return mRenderers[col];
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }

    /**
     * The hardware layer that applyDateTimeChange uses to set the system clock.
     */
    private HAL mHAL;
    /**
     * Shared by the language combo and both renderers; being static, it is one instance for all
     * screens.
     */
    private static Font sLangFont = new Font("Sans", Font.PLAIN, 18);

    private JLabel mLocalesLabel;
    private JComboBox mLocalesCombo;

    private JLabel mTempUnitLabel;
    private JRadioButton mTempUnitCelcius;
    private JRadioButton mTempUnitFahrenheit;

    private JLabel mClockModeLabel;
    private JRadioButton mClockMode12h;
    private JRadioButton mClockMode24h;

    /**
     * Filtered list of zones in table row order, filled at the end of init.
     */
    private ArrayList<TimeZone> mTZList;
    private JLabel mTZLabel;
    private TZTable mTZTable;
    private JScrollPane mTZScroller;

    // We'll use these to allow the user to change the current
    // date and time. The timezone data table provides a scrolling date
    // / time display which will allow the user to select the new date
    // & time based on the current timezone's displayed time.

    private JButton mChangeDateTimeBtn;
    private JButton mApplyChangedDateTimeBtn;
    private JButton mCancelDateTimeChangeBtn;
    private JComboBox mYearCombo;
    private JComboBox mMonthCombo;
    private JComboBox mDayCombo;
    private JComboBox mHourCombo;
    private JComboBox mMinuteCombo;
    private JComboBox mSecondCombo;

    /**
     * First year the year picker offers. Year indices are offsets from this value in both
     * directions of the conversion.
     */
    private int mBaseYear = 2011;

    /**
     * Non-null only while the screen is shown; setVisible creates it on show and stops and clears
     * it on hide.
     */
    private Timer mTimeRefreshTimer;
}
