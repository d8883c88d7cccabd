/*
 * Checks that XPscreenLayout places components by index in [x,y,w,h] areas given in
 * ten-thousandths of the container size, hides components beyond the last area, and that layout2x1
 * puts the second component on the right half.
 */
package com.ge.med.terra.xpv.base;

import static org.junit.Assert.*;

import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.Test;

public class XPscreenLayoutTest {
	@Test
	public void placesPortsByIndexInTenThousandths() {
		JPanel screen = new JPanel(new XPscreenLayout("[0,0,5000,5000][0,5000,5000,5000][5000,0,5000,10000]"));
		for (int i = 0; i < 4; i++)
			screen.add(new JPanel());
		screen.setSize(1000, 800);
		screen.doLayout();
		// 5000 of a width of 1000 gives 500, and 5000 of a height of 800 gives 400.
		assertEquals(new Rectangle(0, 0, 500, 400), screen.getComponent(0).getBounds());
		assertEquals(new Rectangle(0, 400, 500, 400), screen.getComponent(1).getBounds());
		assertEquals(new Rectangle(500, 0, 500, 800), screen.getComponent(2).getBounds());
		assertFalse(screen.getComponent(3).isVisible());

		screen.setLayout(XPscreenLayout.layout2x1());
		screen.doLayout();
		assertEquals(new Rectangle(500, 0, 500, 800), screen.getComponent(1).getBounds());
		assertFalse(screen.getComponent(2).isVisible());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesALayoutWithoutAreas() {
		// An area with three numbers instead of four is expected to be rejected.
		new XPscreenLayout("[0,0,100]");
	}
}
