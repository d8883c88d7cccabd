/*
 * Drives the CD viewer end to end. Class setup writes a small set of DICOM files into a temporary
 * folder, builds a DICOMDIR with the dcmconv and dcmmkdir tools, and opens the viewer on the event
 * thread. Tests run in name order and share the viewer, frame and screen, so each starts from the
 * state the previous one left; the last removes the media and closes the window. Helpers find
 * components by type and name, select tree rows and click Load, wait for the screen's ImageLoad
 * property, and read and dismiss option-pane messages.
 */
package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.util.dicom.DicomFiles;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The MediaViewer on a small CD, through CDViewerAppMain in test mode. Needs a display and dcmtk. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaViewerTest {
	/**
	 * The folder lasts for the whole class, since the viewer reads from it across all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File cd;
	static CDViewerAppMain viewer;
	static JFrame frame;
	static XPscreen screen;

	/**
	 * With frames 0 the object has identity tags and no pixels; otherwise DicomFiles.image makes
	 * an 8x8 image with that many frames. z is the third position component, so the slices of a
	 * series stack apart; seq, when not null, is nested under group and element.
	 */
	static void file(String name, String sopClass, String sop, String series, String modality, String description, int frames,
		double z, DicomFiles seq, int group, int element) throws Exception {
		DicomFiles f = frames == 0 ? new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x18, "UI", sop).add(8, 0x60, "CS", modality)
			.add(0x10, 0x10, "PN", "DOE^JANE").add(0x10, 0x20, "LO", "PID-1").add(0x20, 0x0d, "UI", "1.2.3").add(0x20, 0x0e, "UI", series)
			: DicomFiles.image(DicomFiles.EXPLICIT_LE, series, sop, modality, 8, 8, frames);
		// The instance number is the last dotted part of the SOP UID, so "1.1.3" gives "3".
		f.add(8, 0x16, "UI", sopClass).add(8, 0x103e, "LO", description).add(0x20, 0x13, "IS", sop.substring(sop.lastIndexOf('.') + 1))
			.add(0x20, 0x32, "DS", "0\\0\\" + z).add(0x20, 0x37, "DS", "1\\0\\0\\0\\1\\0").add(0x20, 0x52, "UI", "9.1")
			.add(0x28, 0x30, "DS", "2\\2").add(0x28, 0x1051, "DS", "400");
		if (modality.equals("SR"))
			f.add(8, 0x23, "DA", "20260412").add(8, 0x33, "TM", "150000").add(0x40, 0xa491, "CS", "COMPLETE")
				.add(0x40, 0xa493, "CS", "UNVERIFIED");
		// The nested window values, 3400 and 1000, are what test i expects on the referenced
		// image.
		if (modality.equals("PR"))
			f.add(0x70, 0x80, "CS", "LABEL").add(0x70, 0x82, "DA", "20260413").add(0x70, 0x83, "TM", "090000").sequence(0x28,
				0x3110, new DicomFiles(DicomFiles.EXPLICIT_LE).add(0x28, 0x1050, "DS", "3400").add(0x28, 0x1051, "DS", "1000"));
		if (seq != null)
			f.sequence(group, element, seq);
		f.write(new File(cd, name));
		// Each file is rewritten in place by dcmconv; run fails the setup on a non-zero exit.
		run("dcmconv", name, name);
	}

	static void run(String... cmd) throws Exception {
		// Runs in the CD folder with errors merged into the output; all output is read before
		// waitFor so a full pipe cannot stall the process, and it becomes the failure message.
		Process p = new ProcessBuilder(cmd).directory(cd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	@BeforeClass
	public static void startViewer() throws Exception {
		cd = tmp.newFolder();
		String img = "1.2.840.10008.5.1.4.1.1.2";
		for (int i = 1; i <= 3; i++) {
			// CT and MATCHED share positions 5, 10 and 15; SHIFTED sits 2 off at 7, 12 and 17,
			// which test h relies on for its "no matching slice" message.
			file("CT" + i, img, "1.1." + i, "1.1", "CT", "BODY", 1, i * 5, null, 0, 0);
			file("PT" + i, img, "1.2." + i, "1.2", "PT", "MATCHED", 1, i * 5, null, 0, 0);
			file("PU" + i, img, "1.3." + i, "1.3", "PT", "SHIFTED", 1, i * 5 + 2, null, 0, 0);
			file("MR" + i, img, "1.4." + i, "1.4", "MR", "HEAD", 1, i * 5, null, 0, 0);
		}
		file("DX", img, "1.5.1", "1.5", "DX", "CHEST", 1, 0, null, 0, 0);
		file("XA", img, "1.6.1", "1.6", "XA", "RUN", 5, 0, null, 0, 0);
		file("SR", "1.2.840.10008.5.1.4.1.1.88.11", "1.7.1", "1.7", "SR", "REPORT", 0, 0, new DicomFiles(DicomFiles.EXPLICIT_LE)
			.add(8, 0x100, "SH", "11528-7").add(8, 0x102, "SH", "LN").add(8, 0x104, "LO", "Report"), 0x40, 0xa043);
		// The presentation state points at series 1.5 and its one instance, the DX, so loading
		// STATE shows the DX at the state's window.
		DicomFiles ref = new DicomFiles(DicomFiles.EXPLICIT_LE).add(0x20, 0x0e, "UI", "1.5")
			.sequence(8, 0x1140, new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x1155, "UI", "1.5.1"));
		file("PR", "1.2.840.10008.5.1.4.1.1.11.1", "1.8.1", "1.8", "PR", "STATE", 0, 0, ref, 8, 0x1115);
		run("dcmmkdir", "+r", "-Pgp", "--invent", "+id", ".", "+D", "DICOMDIR");
		// Both properties are set before the viewer is built, with the working directory pointing
		// at the CD folder.
		System.setProperty("IS_TEST", "true");
		System.setProperty("user.dir", cd.getPath());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				viewer = new CDViewerAppMain();
				frame = viewer.showViewer();
				// A close disposes the frame, which test z waits for through isDisplayable.
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			}
		});
		screen = (XPscreen)viewer.getClientProperty(XPscreen.class.getName());
	}

	/**
	 * Depth-first in child order; a matching container is returned before its children are
	 * searched, a null name matches any name, and null means nothing matched.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String name) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (name == null || name.equals(child.getName())))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container)child, type, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void load(String... labels) throws Exception {
		// Fails if loading has not ended within 20 seconds, then lets queued work settle.
		assertTrue(select(labels).await(20, TimeUnit.SECONDS));
		idle();
	}

	/** Selects the series whose labels start with or hold the given words and loads them; the latch opens when loading ends. */
	static CountDownLatch select(String... labels) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = find(viewer, JTree.class, "DataSelectorTree");
			ArrayList<TreePath> paths = new ArrayList<TreePath>();
			// Every row is checked against every label, and the label must be followed by a space
			// or the end of the row text, so "CT" does not match a row holding only "CTA"; a row
			// matching two labels is added twice.
			for (String label : labels)
				for (int row = 0; row < tree.getRowCount(); row++)
					if ((tree.getPathForRow(row).getLastPathComponent().toString() + " ").contains(label + " "))
						paths.add(tree.getPathForRow(row));
			tree.setSelectionPaths(paths.toArray(new TreePath[0]));
			find(viewer, AbstractButton.class, "DataSelectorLoad").doClick();
			// Counts down on the first ImageLoad change to "on"; the listener stays registered
			// after the latch opens.
			screen.addPropertyChangeListener("ImageLoad", e -> {
				if ("on".equals(e.getNewValue()))
					done.countDown();
			});
		});
		return done;
	}

	static void idle() throws Exception {
		// A fixed pause for work started off the event thread, then each empty invokeAndWait waits
		// for all events queued before it.
		Thread.sleep(200);
		// a few rounds, as a runnable that one round runs may queue the next (content change, then the controls)
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});
	}

	/** @return the text of the message shown, after closing it */
	static String closeMessage() throws Exception {
		// Polls 50 times at 100 ms, about five seconds, for a showing dialog with an option pane;
		// null if none appears.
		for (int i = 0; i < 50; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find((JDialog)w, JOptionPane.class, null) != null) {
					String text = String.valueOf(find((JDialog)w, JOptionPane.class, null).getMessage());
					SwingUtilities.invokeAndWait(() -> w.dispose());
					return text;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	static CvSeriesDisplayer port() {
		return (CvSeriesDisplayer)screen.getSelectedPort();
	}

	/**
	 * Runs after a_keysDoNotPassTheLicence, since "k" sorts before "s"; this test accepts the
	 * licence for every later test.
	 */
	@Test
	public void a_startsBehindTheLicenceWithTheData() throws Exception {
		idle();
		JLayeredPane layers = frame.getRootPane().getLayeredPane();
		License licence = find(layers, License.class, null);
		assertNotNull(licence);
		assertEquals(JLayeredPane.MODAL_LAYER.intValue(), layers.getLayer(licence));
		assertEquals("Not for clinical use", find(viewer, JLabel.class, "NotForClinicalUseSafetyString").getText());
		SwingUtilities.invokeAndWait(() -> find(licence, AbstractButton.class, "LicenseAccept").doClick());
		assertNull(find(layers, License.class, null));
		JTree tree = find(viewer, JTree.class, "DataSelectorTree");
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
		assertTrue(root.getChildAt(0).toString().startsWith("DOE^JANE"));
		// The first root child is the patient, and its first child holds the eight series written
		// in setup.
		assertEquals(8, root.getChildAt(0).getChildAt(0).getChildCount());
		// Rows 3 to 5 leave Load disabled, while rows 1 and 3 give one selected series and enable
		// it.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRows(new int[] { 3, 4, 5 }));
		assertFalse(find(viewer, AbstractButton.class, "DataSelectorLoad").isEnabled());
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRows(new int[] { 1, 3 }));
		assertEquals(1, viewer.ds.getSelectedSeries().length);
		assertTrue(find(viewer, AbstractButton.class, "DataSelectorLoad").isEnabled());
	}

	@Test
	public void a_keysDoNotPassTheLicence() throws Exception {
		idle();
		SwingUtilities.invokeAndWait(() -> find(viewer, JTree.class, "DataSelectorTree").setSelectionRow(3));
		// The keys go through the native event queue, so the frame must hold keyboard focus on a
		// real display.
		Robot robot = new Robot();
		// F1 would show the help page; five tabs from Accept would reach Load if the focus left the licence
		int tab = KeyEvent.VK_TAB;
		for (int key : new int[] { KeyEvent.VK_F1, tab, tab, tab, tab, tab, KeyEvent.VK_SPACE }) {
			robot.keyPress(key);
			robot.keyRelease(key);
			idle();
		}
		// Focus must still lie within the licence, which is still up because this test sorts
		// first.
		assertTrue(SwingUtilities.isDescendingFrom(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(),
			find(frame.getRootPane().getLayeredPane(), License.class, null)));
		assertFalse(viewer.helpPage.isVisible());
		assertNull(viewer.objRef);
	}

	/**
	 * One series fills the 1x1 screen with a 2x2 grid of four ports over its three CT images.
	 */
	@Test
	public void b_showsOneSeriesTwoByTwoAndPages() throws Exception {
		load("CT");
		assertEquals("1x1", screen.getScreenLayout().toString());
		assertEquals(4, port().getPorts().length);
		assertEquals(3, port().getImageCount());
		SwingUtilities.invokeAndWait(() -> port().setFirstImage(1));
		assertEquals("CT", ((com.ge.med.idc.XjImage)port().getPorts()[0].getFrame()).getValue(8, 0x60));
		assertEquals(viewer.getClientProperty("com.ge.med.terra.jami.XpSeriesDisplayer"), port());
	}

	/**
	 * Two series give a 2x1 screen of two-port displayers; paging the left one shows on the right
	 * as well.
	 */
	@Test
	public void c_comparesTwoSeriesLinked() throws Exception {
		load("CT", "MR");
		assertEquals("2x1", screen.getScreenLayout().toString());
		CvSeriesDisplayer left = port();
		assertEquals(2, left.getPorts().length);
		SwingUtilities.invokeAndWait(() -> left.setFirstImage(1));
		screen.setSelectedPort(viewer.serDisp1);
		assertEquals(1, port().getFirstImage());
	}

	/**
	 * The refused report still ends the load so the latch opens, and the 2x1 layout from test c
	 * stays.
	 */
	@Test
	public void d_refusesAReportAndLoadsNothing() throws Exception {
		CountDownLatch done = select("SR");
		assertEquals("The selected series can't be displayed.", closeMessage());
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals("2x1", screen.getScreenLayout().toString());
	}

	/**
	 * The five frames are counted through the Image property while cine plays; cine is polled for
	 * up to five seconds to stop by itself, then a PT load enables Invert and disables Cine.
	 */
	@Test
	public void e_playsCineAndFollowsTheModality() throws Exception {
		load("XA");
		AbstractButton cine = find(viewer, AbstractButton.class, "Cine");
		assertTrue(cine.isEnabled());
		assertEquals(5, port().getImageCount());
		final ArrayList<Object> shown = new ArrayList<Object>();
		port().getSelectedPort().addPropertyChangeListener("Image", e -> shown.add(e.getNewValue()));
		SwingUtilities.invokeAndWait(() -> cine.doClick());
		for (int i = 0; i < 50 && screen.getCine(); i++)
			Thread.sleep(100);
		assertFalse(screen.getCine());
		assertTrue(shown.size() >= 5);
		load("MATCHED");
		assertTrue(find(viewer, AbstractButton.class, "Invert").isEnabled());
		assertFalse(cine.isEnabled());
	}

	@Test
	public void f_buttonsAndKeysShowAndHide() throws Exception {
		// The data selector button is found by its class name, used as the component name; the
		// action map keys then toggle both panels back.
		SwingUtilities.invokeAndWait(() -> find(viewer, AbstractButton.class, DataSelectorButton.class.getName()).doClick());
		assertFalse(viewer.ds.isVisible());
		SwingUtilities.invokeAndWait(() -> find(viewer, AbstractButton.class, "Help").doClick());
		assertTrue(viewer.helpPage.isVisible());
		SwingUtilities.invokeAndWait(() -> {
			screen.getActionMap().get("help").actionPerformed(new ActionEvent(screen, 0, "help"));
			screen.getActionMap().get("dataSelector").actionPerformed(new ActionEvent(screen, 0, "dataSelector"));
		});
		assertFalse(viewer.helpPage.isVisible());
		assertTrue(viewer.ds.isVisible());
	}

	@Test
	public void g_fusesCtAndPt() throws Exception {
		load("CT", "MATCHED");
		// This layout is named by its spec: two stacked areas on the left half, one full-height
		// area on the right.
		assertEquals("[0,0,5000,5000][0,5000,5000,5000][5000,0,5000,10000]", screen.getScreenLayout().toString());
		MVFusionSeriesDisplayer fused = viewer.fusedImageVp;
		assertEquals(3, fused.getImageCount());
		assertTrue(fused.getFusionlayer() > 0);
		XpSingularPort ct = viewer.serDisp0.getPorts()[0];
		SwingUtilities.invokeAndWait(() -> {
			// Zoom on the CT port reaches the fused port's base attributes, while windowing
			// reaches only the fusion layer; the cursor set on serDisp1 shows on serDisp0.
			ct.setZoom(2);
			ct.setWindowing(123, 45);
			viewer.serDisp1.setReportCursor(new CPoint(4, 6, 5, (byte)2));
		});
		assertEquals(2, fused.getPorts()[0].getImageRenderAttributes().getZoom(), 0);
		assertEquals(123, fused.getPorts()[0].getImageRenderAttributes(fused.getFusionlayer()).getWindowWidth(), 0);
		assertNotEquals(123, fused.getPorts()[0].getImageRenderAttributes().getWindowWidth(), 0);
		assertEquals(4, viewer.serDisp0.getReportCursor().x, 1e-9);
	}

	@Test
	public void h_comparesWhenNoSliceMatches() throws Exception {
		// The SHIFTED positions match none of the CT slices, so the viewer warns and shows both
		// side by side, with the fusion layer at -1.
		CountDownLatch done = select("CT", "SHIFTED");
		assertTrue(closeMessage().contains("no matching slice"));
		assertTrue(done.await(20, TimeUnit.SECONDS));
		idle();
		assertEquals("2x1", screen.getScreenLayout().toString());
		assertEquals(-1, viewer.fusedImageVp.getFusionlayer());
	}

	@Test
	public void i_showsAPresentationStateAtItsWindow() throws Exception {
		// The DX is shown at the width 1000 and level 3400 nested in the presentation state.
		load("STATE");
		XpSingularPort shown = port().getPorts()[0];
		assertEquals("DX", ((com.ge.med.idc.XjImage)shown.getFrame()).getValue(8, 0x60));
		assertEquals(1000, shown.getImageRenderAttributes().getWindowWidth(), 0);
		assertEquals(3400, shown.getImageRenderAttributes().getWindowLevel(), 0);
	}

	@Test
	public void j_loadsASelectionMadeWhileLoading() throws Exception {
		// the report is selected while the loader still checks the CT
		viewer.validator = new MVImageValidator() {
			// The replacement validator first puts back a plain one, so the nested selection is
			// checked normally, then selects the report while the CT is still being checked.
			public boolean isValid(DMObject[] series) {
				viewer.validator = new MVImageValidator();
				try {
					select("SR");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return super.isValid(series);
			}
		};
		select("CT");
		// The report is refused, yet the CT still ends up shown with its three images.
		assertEquals("The selected series can't be displayed.", closeMessage());
		assertEquals(3, port().getImageCount());
	}

	@Test
	public void z_closesWhenTheMediaIsRemoved() throws Exception {
		// Deleting the DICOMDIR makes the viewer report the removal; the frame is polled for up to
		// three seconds to stop being displayable.
		new File(cd, "DICOMDIR").delete();
		assertEquals("The media was removed. The MediaViewer will close.", closeMessage());
		for (int i = 0; i < 30 && frame.isDisplayable(); i++)
			Thread.sleep(100);
		assertFalse(frame.isDisplayable());
	}
}
