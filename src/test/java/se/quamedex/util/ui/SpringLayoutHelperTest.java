/*
 * Checks that layoutHorizontally places the first n components left to right, 6 px apart and
 * top-aligned with c[0], and returns the rectangle they cover. box makes panels with a fixed
 * preferred size.
 */
package se.quamedex.util.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.junit.Test;

/**
 * Horizontal chaining of SpringLayoutHelper.
 */
public class SpringLayoutHelperTest
{
	private static JPanel box(int w, int h)
	{
		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(w, h));
		return(p);
	}

	/** The first n components are chained 6 px apart, tops aligned to c[0], and the bounds returned */
	@Test
	public void chainsWithSixPixelGapAndReturnsBounds()
	{
		SpringLayout l = new SpringLayout();
		JPanel parent = new JPanel(l);
		// Only c[0] to c[2] are set, and the call below is given n = 3.
		Component[] c = new Component[5];
		c[0] = box(38, 20);
		c[1] = box(50, 30);
		c[2] = box(40, 10);
		for (int i = 0; i < 3; i++)
		{
			parent.add(c[i]);
		}
		// Only c[0] gets a fixed x of 10 and y of 20; the helper places the others from it.
		SpringLayout.Constraints cons = l.getConstraints(c[0]);
		cons.setX(javax.swing.Spring.constant(10));
		cons.setY(javax.swing.Spring.constant(20));

		Rectangle r = SpringLayoutHelper.layoutHorizontally(l, c, 3, true);

		// 10 + 38 + 6 + 50 + 6 + 40 = 150; the tallest is 30
		assertEquals(new Rectangle(10, 20, 140, 30), r);

		parent.setSize(400, 100);
		// Applying the constraints puts c[1] at x = 10 + 38 + 6 = 54 and c[2] at x = 54 + 50 + 6 =
		// 110.
		parent.doLayout();
		assertEquals(new Rectangle(10, 20, 38, 20), c[0].getBounds());
		assertEquals(new Rectangle(54, 20, 50, 30), c[1].getBounds());
		assertEquals(new Rectangle(110, 20, 40, 10), c[2].getBounds());
	}
}
