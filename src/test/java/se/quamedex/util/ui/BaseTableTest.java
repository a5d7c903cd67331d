package se.quamedex.util.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * Check box cells of BaseTable.
 */
public class BaseTableTest
{
	/** A table whose column 0 is a check box column backed by an array, as the screens' tables */
	private static class CheckTable extends BaseTable
	{
		/**
		 * One flag per model row, so its length must match the model's 3 rows.
		 */
		boolean[] mChecked = new boolean[3];

		CheckTable()
		{
			super();
			setModel(new DefaultTableModel(3, 2));
		}

		public int getCellType(int row, int column)
		{
			return(column == 0 ? 4 : super.getCellType(row, column));
		}

		public boolean getBooleanValue(int row, int column)
		{
			return(mChecked[row]);
		}

		public void setBooleanValue(int row, int column, boolean value)
		{
			mChecked[row] = value;
		}
	}

	/**
	 * A press on a check box cell toggles it each time and opens no editor; a text cell is
	 * not toggled. The table's UI hands each left-button press to editCellAt(row, column,
	 * event); the test calls it the same way, since the rest of the UI's press handling
	 * needs a display.
	 */
	@Test
	public void clickTogglesCheckBoxCell()
	{
		CheckTable table = new CheckTable();

		// Row 1 flips from false to true, and rows 0 and 2 stay as they were.
		assertFalse(table.editCellAt(1, 0, press(table)));
		assertArrayEquals(new boolean[] { false, true, false }, table.mChecked);
		assertFalse(table.editCellAt(1, 0, press(table)));
		assertArrayEquals(new boolean[] { false, false, false }, table.mChecked);
		// Column 1 is a text cell. The return value is not checked, only that no flag changed.
		table.editCellAt(2, 1, press(table));
		assertArrayEquals(new boolean[] { false, false, false }, table.mChecked);
	}

	/**
	 * The header shows the model's current column name: the screens' models rebuild their names
	 * when the language changes, without rebuilding the table's columns.
	 */
	@Test
	public void headerFollowsModelColumnNames()
	{
		final String[] names = { "Name", "Modified" };
		BaseTable table = new BaseTable();
		table.setModel(new DefaultTableModel(1, 2)
		{
			public String getColumnName(int column)
			{
				return(names[column]);
			}
		});
		// The name changes after setModel, so the header must read it when rendering, not keep the
		// name copied when the columns were built.
		names[1] = "\u00c4ndrad";

		JTableHeader header = table.getTableHeader();
		// Renders the header cell directly. Row -1 is how Swing passes a header cell to its
		// renderer.
		Component c = header.getDefaultRenderer().getTableCellRendererComponent(table,
			table.getColumnModel().getColumn(1).getHeaderValue(), false, false, -1, 1);
		assertEquals("\u00c4ndrad", ((JLabel) c).getText());
	}

	private static MouseEvent press(BaseTable table)
	{
		// Left button, one click, at (0,0). The position is unused, since row and column go to
		// editCellAt directly.
		return(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
			InputEvent.BUTTON1_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON1));
	}
}
