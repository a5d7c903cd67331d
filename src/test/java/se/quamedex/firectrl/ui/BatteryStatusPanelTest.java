package se.quamedex.firectrl.ui;

import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

import se.quamedex.firectrl.hal.HAL;

public class BatteryStatusPanelTest
{
	/**
	 * Level 0, no reading yet, draws an empty battery: no red bar, no red flash.
	 */
	@Test
	public void unknownLevelDrawsNoRed() throws Exception
	{
		// Room for both the panel and the battery painted straight into it.
		BufferedImage img = new BufferedImage(25, 32, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		// A HAL without a serial interface keeps the level 0 it starts with.
		new BatteryStatusPanel(new HAL(null), null).paintComponent(g);
		// Paints a battery with fixed values into the same image; none of it may be red either.
		BatteryStatusPanel.paintBattery(g, 0, 0, 14, 16, 10000, 0, 24000, 19000, 15000, 12000);

		for (int x = 0; x < img.getWidth(); x++)
		{
			for (int y = 0; y < img.getHeight(); y++)
			{
				// Only exact Color.RED counts; other shades of red pass.
				assertNotEquals(x + "," + y, Color.RED.getRGB(), img.getRGB(x, y));
			}
		}
	}
}
