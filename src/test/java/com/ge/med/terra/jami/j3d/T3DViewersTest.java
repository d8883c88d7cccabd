/*
 * Exercises the 3D viewers on small MR series that series writes as DICOM files into a temporary
 * folder. The tests cover the tester frame's view buttons, state save and restore, and series
 * loading; scrolling and cursor drags; the data loader's per-echo volume models and their
 * blending; a missing rescale slope; and which calls make the cursor model fire change events.
 * volume builds the first series of a file session. find, click and paint reach Swing components
 * and draw them offscreen.
 */
package com.ge.med.terra.jami.j3d;

import static org.junit.Assert.*;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjMultiChannelVolume;
import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;
import com.ge.med.terra.tap.util.dicom.DicomFiles;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class T3DViewersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Written as the rescale slope of every file that series makes, with null leaving the tag out;
	 * JUnit makes a fresh instance per test, so setting null affects only that test.
	 */
	private String slope = "1";

	/** slices 2 mm apart of 8 x 8 voxels, 1 mm square; each echo's left half holds 100 x (4 - echo), the rest 0 */
	private File series(int echoes, int slices) throws Exception {
		// Echo e's left half holds 300, 200 or 100 for e of 1, 2 or 3; the files carry a window of
		// width 300 at level 150.
		File dir = tmp.newFolder();
		for (int e = 1; e <= echoes; e++)
			for (int z = 0; z < slices; z++) {
				short[] px = new short[64];
				// i % 8 < 4 picks columns 0 to 3 of each 8-pixel row.
				for (int i = 0; i < 64; i++)
					px[i] = (short)(i % 8 < 4 ? 100 * (4 - e) : 0);
				// Instance number e * 10 + z and file name IM + e + z keep every file distinct;
				// the echo number goes into tag (0018,0086).
				DicomFiles f = new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x18, "UI", "1.9." + e + "." + z)
					.add(8, 0x60, "CS", "MR").add(0x18, 0x86, "IS", "" + e).add(0x20, 0x0e, "UI", "1.9")
					.add(0x20, 0x13, "IS", "" + (e * 10 + z)).add(0x20, 0x32, "DS", "0\\0\\" + 2 * z)
					.add(0x20, 0x37, "DS", "1\\0\\0\\0\\1\\0").us(0x28, 0x10, 8).us(0x28, 0x11, 8)
					.add(0x28, 0x30, "DS", "1\\1").us(0x28, 0x100, 16).us(0x28, 0x103, 1)
					.add(0x28, 0x1050, "DS", "150").add(0x28, 0x1051, "DS", "300");
				if (slope != null)
					f.add(0x28, 0x1053, "DS", slope);
				f.pixels(px).write(new File(dir, "IM" + e + z));
			}
		return dir;
	}

	/**
	 * Opens a file session on dir and builds a volume from its first related series.
	 */
	private static XjVolume volume(File dir) {
		return DMVolume.buildVolume("DMObjectVolume",
			new Object[] { new DMSession(new String[] { "file", dir.getPath() }).getRelated("series")[0] });
	}

	/**
	 * Searches depth first, a parent before its children, and returns the first component of type
	 * k, also matching the button text when text is not null; returns null if nothing matches.
	 */
	private static Component find(Container c, Class<?> k, String text) {
		for (Component o : c.getComponents()) {
			if (k.isInstance(o) && (text == null || text.equals(((AbstractButton)o).getText())))
				return o;
			Component f = o instanceof Container ? find((Container)o, k, text) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * Throws a NullPointerException when no button has that text.
	 */
	private static void click(Container c, String text) {
		((AbstractButton)find(c, AbstractButton.class, text)).doClick();
	}

	/**
	 * The container is sized and laid out before painting so its children have bounds, and is
	 * painted into an offscreen image without being shown.
	 */
	private static BufferedImage paint(Container c) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		c.setSize(64, 64);
		c.doLayout();
		c.paint(img.getGraphics());
		return img;
	}

	@Test
	public void testerTurnsSavesRestoresAndLoads() throws Exception {
		T3DTester t = new T3DTester(new String[] { "file", series(1, 4).getPath() });
		// An empty task run with invokeAndWait returns only after the events the constructor
		// queued have been handled.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		T3DViewport vp = (T3DViewport)find(t, T3DViewport.class, null);
		// After "A", eye and look points share x and the eye lies on the +y side of the look
		// point.
		click(t, "A");
		double[] eye = vp.getEyePoint(null), look = vp.getLookPoint(null);
		assertEquals(look[0], eye[0], 1e-9);
		assertTrue(eye[1] > look[1]);
		JFileChooser fc = (JFileChooser)find(t, JFileChooser.class, null);
		File dir = tmp.newFolder();
		fc.setCurrentDirectory(dir);
		// The save runs with the chooser in dir; the restore then selects t3d.xml in that same
		// folder.
		click(t, "Save State");
		// "S" moves the eye's y, so matching eye values after the restore prove the restore took
		// effect.
		click(t, "S");
		assertNotEquals(eye[1], vp.getEyePoint(null)[1], 1e-6);
		fc.setSelectedFile(new File(dir, "t3d.xml"));
		click(t, "Restore State");
		assertArrayEquals(eye, vp.getEyePoint(null), 1e-9);
		// The restored state also sets the render style back to REFORMAT.
		assertEquals("REFORMAT", vp.getT3DComponent().getRenderStyle());
		fc.setSelectedFile(series(3, 2));
		click(t, "Load Series");
		assertEquals(1, vp.getLookPoint(null)[2], 1e-9); // the middle of two slices 2 mm apart
	}

	@Test
	public void scrollingMovesViewAndCursorAlongTheView() throws Exception {
		XjVolume vol = volume(series(1, 4));
		T3DViewport port = new T3DViewport();
		port.setVolume(vol);
		T3DComponent t3d = port.getT3DComponent();
		Cursor3DModel cursor = new DefaultCursor3DModel(port);
		Cursor3DVc vc = new Cursor3DVc(cursor, t3d);
		t3d.add(vc);
		// Painting once sizes and lays out t3d at 64 x 64 before the scroll and the drag.
		paint(t3d);
		double[] c = cursor.getPoint(null).generateArray();
		JnVector3d view = new JnVector3d(0, 0, 1);
		// Scrolls along +z from the cursor point with a step of 1.0; the controller below ties
		// this model to t3d and the cursor.
		SlabLocationRangeModel scroll = new DefaultSlabLocationRangeModel(cursor.getPoint(null), view, vol, 1.0);
		new T3DScrollController(t3d, scroll, cursor);
		// A value of 2 moves both the cursor and the look point 2 mm along z.
		scroll.setValue(2);
		assertArrayEquals(new double[] { c[0], c[1], c[2] + 2 }, cursor.getPoint(null).generateArray(), 1e-9);
		assertEquals(c[2] + 2, t3d.getLookPoint(null)[2], 1e-9);
		// the cursor dragged 16 pixels right: 2 mm along the rows (to the patient's left)
		vc.mousePressed(new MouseEvent(vc, 0, 0, 0, 32, 32, 1, false));
		// The MouseEvent arguments are id 0, time 0, no modifiers, x, y and one click; the 0.07
		// tolerance below allows for pixel rounding.
		vc.mouseDragged(new MouseEvent(vc, 0, 0, 0, 48, 32, 1, false));
		vc.mouseReleased(new MouseEvent(vc, 0, 0, 0, 48, 32, 1, false));
		double[] p = cursor.getPoint(null).generateArray();
		assertArrayEquals(new double[] { c[0] - 2, c[1], c[2] + 2 }, p, 0.07);
		// The reset moves the look point onto the cursor, puts the scroll back to 0 and places the
		// eye on the +y side again.
		ViewResetAction a = new ViewResetAction("A");
		a.setTarget(t3d);
		a.setCursor(cursor);
		a.actionPerformed(null);
		assertArrayEquals(p, t3d.getLookPoint(null), 1e-9);
		assertEquals(0, scroll.getValue());
		assertTrue(t3d.getEyePoint(null)[1] > p[1]);
	}

	@Test
	public void dataLoaderShowsEchoesAndBlendsThem() throws Exception {
		// Three echoes make one volume with three channels named "ECHO n".
		XjMultiChannelVolume mr = (XjMultiChannelVolume)volume(series(3, 2));
		assertEquals(3, mr.getNumChannels());
		assertEquals("ECHO 3", mr.getChannelName(2));
		// Indices 1 and 2 select echoes 2 and 3; vm[0] is the base layer and vm[1] is added on top
		// of it.
		J3DVolumeModel[] vm = new JDataLoader(mr).loadVolumeModels(new int[] { 1, 2 });
		T3DViewport merge = new T3DViewport();
		merge.setVolumeModel(vm[0]);
		merge.getT3DComponent().addVolumeLayer(vm[1]);
		// PixelCombiner is a nested class of JDataLoader, reached by reflection; its constructor
		// takes the viewport.
		Constructor<?> k = Class.forName(JDataLoader.class.getName() + "$PixelCombiner")
			.getDeclaredConstructor(T3DViewport.class);
		k.setAccessible(true);
		Object pc = k.newInstance(merge);
		merge.getT3DComponent().setPixelCombiner((XjFusionPixelCombiner)pc);
		Method alpha = pc.getClass().getMethod("setAlpha", double.class);
		alpha.setAccessible(true);
		int[] grey = new int[3];
		// Alpha goes 0, 0.5, 1 at pixel (16, 32) in the left half. The window of width 300 at
		// level 150 spans 0 to 300, so echo 3's 100 maps to 85 and echo 2's 200 to 170. Those are
		// the readings at alpha 0 and alpha 1, and 0.5 gives about their mean, 127.
		for (int i = 0; i < 3; i++) {
			alpha.invoke(pc, i / 2.0);
			grey[i] = paint(merge.getT3DComponent()).getRGB(16, 32) & 0xff;
		}
		assertEquals("[85, 127, 170]", Arrays.toString(grey));
		// Without indices, a single-echo volume yields one model.
		assertEquals(1, new JDataLoader(volume(series(1, 2))).loadVolumeModels().length);
	}

	@Test
	public void dataLoaderTakesAMissingRescaleSlopeAsOne() throws Exception {
		// Files without a rescale slope must still read 200 and 100 in the left half, so a missing
		// slope acts as 1.
		slope = null;
		J3DVolumeModel[] vm = new JDataLoader(volume(series(3, 2))).loadVolumeModels(new int[] { 1, 2 });
		assertEquals(200, vm[0].j_vol.getValue(0, 0, 1), 1e-9); // echo 2
		assertEquals(100, vm[1].j_vol.getValue(0, 0, 1), 1e-9); // echo 3
	}

	@Test
	public void cursorModelTellsOnlyOfChanges() throws Exception {
		T3DViewport port = new T3DViewport();
		port.setVolume(volume(series(1, 4)));
		DefaultCursor3DModel m = new DefaultCursor3DModel(port);
		// The initial point is the volume centre: 3.5 mm from the first voxel along rows and
		// columns, with x and y negated into RAS, and z midway between the slices at 0 and 6.
		assertArrayEquals(new double[] { -3.5, -3.5, 3 }, m.getPoint(null).generateArray(), 1e-9);
		final int[] n = { 0 };
		m.addChangeListener(e -> n[0]++);
		// Setting the same point and the same out-of-object flag fires no event.
		m.setPoint(new CPoint(-3.5, -3.5, 3, (byte)2));
		m.setOutOfObject(false);
		assertEquals(0, n[0]);
		// The adjusting flag, a new point and a new out-of-object flag each fire once, giving 3.
		m.setValueIsAdjusting(true);
		m.setPoint(new CPoint(-1, -2, 3, (byte)2));
		m.setOutOfObject(true);
		assertEquals(3, n[0]);
		// Enabling the bounds check fires nothing, and a point at z 8, past the last slice at 6,
		// does not count as a change.
		m.setBoundsCheckEnabled(true);
		m.setPoint(new CPoint(-1, -2, 8, (byte)2));
		assertEquals(3, n[0]);
	}
}
