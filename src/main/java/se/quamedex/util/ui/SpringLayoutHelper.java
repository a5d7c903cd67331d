package se.quamedex.util.ui;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Static helpers and shared springs for building SpringLayout screens.
 */
public class SpringLayoutHelper
{
	/** Horizontal gap between neighbours, 6 px; the on-screen keyboard's rows depend on it */
	public static final Spring HORZSPACESPRING = Spring.constant(6);
	/** Negative horizontal gap, for chaining an east edge to a west edge */
	public static final Spring HORZSPACESPRINGNEG = Spring.minus(HORZSPACESPRING);
	/** Vertical gap between neighbours */
	public static final Spring VERTSPACESPRING = Spring.constant(6);
	/** Negative vertical gap, for chaining a south edge to a north edge */
	public static final Spring VERTSPACESPRINGNEG = Spring.minus(VERTSPACESPRING);
	/** Horizontal outer margin */
	public static final Spring HORZBORDERSPRING = Spring.constant(8);
	/** Vertical outer margin */
	public static final Spring VERTBORDERSPRING = Spring.constant(8);
	/** A zero spring */
	public static final Spring SPRINGZERO = Spring.constant(0);

	/**
	 * Returns a spring that is always factor times the given spring.
	 * @param s The spring to follow
	 * @param factor The factor, may be negative
	 * @return The scaled spring
	 */
	public static Spring mulSpring(Spring s, int factor)
	{
		// The result follows s, so it changes whenever s changes, with the int factor widened to
		// float.
		return(Spring.scale(s, factor));
	}

	/**
	 * Chains the first n components left to right, HORZSPACESPRING apart.
	 * The caller places c[0].
	 * @param l The layout
	 * @param c The components; only the first n are used
	 * @param n Number of components to chain
	 * @param alignY true to also tie each component's top to the top of c[0]
	 * @return The bounding box of the n components, from the current spring values
	 */
	public static Rectangle layoutHorizontally(SpringLayout l, Component[] c, int n, boolean alignY)
	{
		return(layoutHorizontally(l, c, n, alignY, false));
	}

	/**
	 * Chains the first n components horizontally, HORZSPACESPRING apart.
	 * The caller places c[0].
	 * @param l The layout
	 * @param c The components; only the first n are used
	 * @param n Number of components to chain
	 * @param alignY true to also tie each component's top to the top of c[0]
	 * @param rightToLeft true to put each component left of the previous one
	 * @return The bounding box of the n components, from the current spring values
	 */
	public static Rectangle layoutHorizontally(SpringLayout l, Component[] c, int n, boolean alignY, boolean rightToLeft)
	{
		// The loop starts at 1 because the caller places c[0]. When n is 1 or less, no constraints
		// are added.
		for (int i = 1; i < n; i++)
		{
			if (rightToLeft)
			{
				// The east edge of c[i] is placed 6 px left of the west edge of c[i-1], hence the
				// negative gap.
				l.putConstraint(SpringLayout.EAST, c[i], HORZSPACESPRINGNEG, SpringLayout.WEST, c[i-1]);
			}
			else
			{
				l.putConstraint(SpringLayout.WEST, c[i], HORZSPACESPRING, SpringLayout.EAST, c[i-1]);
			}
			if (alignY)
			{
				// Every top is tied to c[0] rather than to its neighbour, so one move of c[0]
				// moves the whole row.
				l.putConstraint(SpringLayout.NORTH, c[i], SPRINGZERO, SpringLayout.NORTH, c[0]);
			}
		}

		// The box reflects the spring values at this moment; later changes to the layout do not
		// update it.
		Rectangle bounds = null;
		for (int i = 0; i < n; i++)
		{
			SpringLayout.Constraints cons = l.getConstraints(c[i]);
			Rectangle r = new Rectangle(cons.getX().getValue(), cons.getY().getValue(),
				cons.getWidth().getValue(), cons.getHeight().getValue());
			if (bounds == null)
			{
				bounds = r;
			}
			else
			{
				bounds = bounds.union(r);
			}
		}
		// When n is 0, an empty rectangle at 0,0 is returned instead of null.
		return(bounds != null ? bounds : new Rectangle());
	}

	/**
	 * Gives the first n components the width of the widest of them.
	 * @param l The layout
	 * @param c The components
	 * @param n Number of components
	 */
	public static void makeSameWidth(SpringLayout l, Component[] c, int n)
	{
		int width = 0;
		for (int i = 0; i < n; i++)
		{
			// The widths are read as they stand now. When n is 0, the width stays 0 and nothing is
			// changed.
			width = Math.max(width, l.getConstraints(c[i]).getWidth().getValue());
		}
		makeSameWidth(l, c, n, width);
	}

	/**
	 * Gives the first n components the given width.
	 * @param l The layout
	 * @param c The components
	 * @param n Number of components
	 * @param width The width in pixels
	 */
	public static void makeSameWidth(SpringLayout l, Component[] c, int n, int width)
	{
		for (int i = 0; i < n; i++)
		{
			// A constant spring replaces the component's width, so later changes to its preferred
			// size no longer resize it.
			l.getConstraints(c[i]).setWidth(Spring.constant(width));
		}
	}
}
