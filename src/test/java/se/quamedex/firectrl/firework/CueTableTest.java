package se.quamedex.firectrl.firework;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.io.SIO;

/**
 * The cue table of the edit and shoot screens, on the simulated board.
 */
public class CueTableTest
{
	/**
	 * A table started at a later row selects the ignition it shows in the selected row.
	 */
	@Test
	public void selectedRowOfTableStartedLaterIsTheIgnitionShown() throws Exception
	{
		TestHome.use();
		SIO sio = new SIO(true, false);
		FireCtrl fc = new FireCtrl(new HAL(sio), sio, false);
		Firework fw = new Firework("Rows", 1, 1, 25);
		fw.open();
		for (int t = 1; t <= 3; t++)
		{
			// Cues at 1000, 2000 and 3000 ms make each row show a different ignition.
			fw.add(new FireworkIgnition(fw, 1, 0, t * 1000, null, -1, ""));
		}
		fc.setFirework(fw);

		CueTable table = new CueTable(fc, true);
		table.startAtRow(1);
		table.setRowSelectionInterval(0, 0);

		// This compares with what row 0 shows, not with ignition 0, so an offset between view row
		// and cue index is caught.
		assertSame(table.getValueAt(0, 0), table.getSelectedIgnition());
	}
}
