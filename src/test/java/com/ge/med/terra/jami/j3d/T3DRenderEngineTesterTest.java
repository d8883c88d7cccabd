/*
 * Drives the render-engine test harness through its buttons on a four-slice CT volume written to a
 * temporary folder, reading its progress lines from a captured System.err. Eight render steps must
 * build the centre pixel up from black, reset must clear it, and the drive simulation must reach
 * the same colour. Draws in MIP and REFORMAT style are then checked on the luminance buffer.
 * System.err is restored in finally so later tests print normally.
 */
package com.ge.med.terra.jami.j3d;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.util.dicom.DicomFiles;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class T3DRenderEngineTesterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ByteArrayOutputStream err = new ByteArrayOutputStream();

	/**
	 * Polls every 50 ms, at most 600 times (about 30 s), while line occurs fewer than count times:
	 * split with limit -1 returns one more piece than there are matches. On timeout it just
	 * returns, and the assertion that follows fails. line is a regular expression.
	 */
	private void waitFor(String line, int count) throws InterruptedException {
		for (int i = 0; i < 600 && err.toString().split(line, -1).length <= count; i++)
			Thread.sleep(50);
	}

	@Test
	public void drawsStepsDrivesAndResetsEachRenderStyle() throws Exception {
		// four 8 x 8 CT slices of 0 HU; slice 1 has 500 HU in its middle
		File dir = tmp.newFolder();
		for (int z = 0; z < 4; z++) {
			short[] px = new short[64];
			// Stored value 1024 with the rescale intercept of -1024 is 0 HU, and 1524 is 500 HU.
			// Indices 27, 28, 35 and 36 are rows 3 and 4, columns 3 and 4: the central 2 x 2
			// block.
			Arrays.fill(px, (short)1024);
			if (z == 1)
				for (int i : new int[] { 27, 28, 35, 36 })
					px[i] = 1524;
			// Each slice is positioned at z mm, with rows and columns along x and y, 1 mm pixels,
			// 16 bits allocated and signed pixels.
			new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x18, "UI", "1.8." + z).add(8, 0x60, "CS", "CT")
				.add(0x20, 0x0e, "UI", "1.8").add(0x20, 0x32, "DS", "0\\0\\" + z).add(0x20, 0x37, "DS", "1\\0\\0\\0\\1\\0")
				.us(0x28, 0x10, 8).us(0x28, 0x11, 8).add(0x28, 0x30, "DS", "1\\1").us(0x28, 0x100, 16)
				.us(0x28, 0x103, 1).add(0x28, 0x1052, "DS", "-1024").pixels(px).write(new File(dir, "IM" + z));
		}
		PrintStream old = System.err;
		// Autoflush pushes each printed line into err at once, so waitFor can see it.
		System.setErr(new PrintStream(err, true));
		try {
			T3DRenderEngineTester t = new T3DRenderEngineTester(dir.getPath());
			// Component 0 is a panel whose UI is the blitter. Component 1 holds the controls in
			// the order step, reset, drive and draw, with the style combo box at index 4.
			T3DImageBlitter ib = (T3DImageBlitter)((JPanel)t.getComponent(0)).getUI();
			BufferedImage rgb = (BufferedImage)ib.getRGBBuffer().getPixelData();
			short[] lum = ((DataBufferUShort)((BufferedImage)ib.getLuminanceBuffer().getPixelData()).getRaster()
				.getDataBuffer()).getData();
			Container ui = (Container)t.getComponent(1);
			AbstractButton step = (AbstractButton)ui.getComponent(0), reset = (AbstractButton)ui.getComponent(1);
			AbstractButton drive = (AbstractButton)ui.getComponent(2), draw = (AbstractButton)ui.getComponent(3);

			step.doClick();
			assertTrue(err.toString().contains("renderPass: passno=0   return=7"));
			// (300, 300) is the centre of a 600-wide buffer, the same width the lum index uses.
			assertEquals(0, rgb.getRGB(300, 300) & 0xffffff);
			for (int i = 1; i < 8; i++)
				step.doClick();
			// Seven more steps make eight passes in all; the last, number 7, returns 0.
			assertTrue(err.toString().contains("renderPass: passno=7   return=0"));
			int volume = rgb.getRGB(300, 300);
			assertNotEquals(0, volume & 0xffffff);

			reset.doClick();
			assertEquals(0, rgb.getRGB(300, 300) & 0xffffff);
			drive.doClick();
			// The drive runs asynchronously, so the test waits for its completion line before
			// reading the pixel.
			waitFor("Done draw simulation", 1);
			assertEquals(volume, rgb.getRGB(300, 300));

			((JComboBox)ui.getComponent(4)).setSelectedItem("MIP");
			// The pattern "Done draw" also matches "Done draw simulation", so the count of 2 below
			// includes the drive's line.
			draw.doClick();
			waitFor("Done draw", 2);
			// The maximum along the centre ray finds the 500 HU block on slice 1, while a point
			// 200 pixels to the left reads 0.
			assertEquals(500, lum[300 * 600 + 300]);
			assertEquals(0, lum[300 * 600 + 100]);

			((JComboBox)ui.getComponent(4)).setSelectedItem("REFORMAT");
			// This is the third "Done draw" match, after the simulation and the MIP draw.
			draw.doClick();
			waitFor("Done draw", 3);
			// The reformatted plane shows 0 at the centre, so the 500 HU block is not in it.
			assertEquals(0, lum[300 * 600 + 300]);
		} finally {
			System.setErr(old);
		}
	}
}
