/*
 * Builds a three-level tree of patients, studies and series from the session's objects and lets
 * the user pick series from it. loadData fills the tree and must be called before anything can be
 * picked; each call rebuilds it from scratch. Each node below the root holds an Item, so a
 * selected path maps back to its DMObject. The Load button is enabled only while one or two series
 * are selected, and pressing it hands the current selection to every registered listener.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.tap.dm.DMObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Lists the patients, studies and series of the media. The user selects one
 * or two series and loads them: the listeners get a ChangeEvent whose source
 * is the selected series, as DMObject[].
 */
public class DataSelector extends JPanel {
	private ResourceBundle bundle = CvUtils.getResourceBundle();
	/**
	 * The root holds a plain String, not an Item, so getSelectedSeries skips it when it is
	 * selected.
	 */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode(bundle.getString("DS_TITLE"));
	private JTree tree = new JTree(root);
	private JButton load = new JButton(bundle.getString("DS_LOAD"));
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/** A tree node's object: the data object and its label. */
	static class Item {
		DMObject object;
		String label;

		Item(DMObject object, String label) {
			this.object = object;
			this.label = label;
		}

		public String toString() {
			return label;
		}
	}

	public DataSelector() {
		super(new BorderLayout());
		tree.setName("DataSelectorTree");
		// Discontiguous selection lets two series from different studies be picked; patient and
		// study nodes can be selected as well but are filtered out by type.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		load.setName("DataSelectorLoad");
		// Stays disabled until the selection holds one or two series.
		load.setEnabled(false);
		add(new JScrollPane(tree));
		add(load, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(260, 400));
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// Only series nodes count, so a patient node plus one series still gives 1 and
				// enables Load.
				int n = getSelectedSeries().length;
				load.setEnabled(n == 1 || n == 2);
			}
		});
		load.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selection is read at click time, and the array becomes the event source;
				// listeners cast getSource() back to DMObject[].
				ChangeEvent event = new ChangeEvent(getSelectedSeries());
				for (int i = 0; i < listeners.size(); i++)
					listeners.get(i).stateChanged(event);
			}
		});
	}

	public void addSelectionChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	/** @return the selected series, in the order they were selected */
	public DMObject[] getSelectedSeries() {
		ArrayList<DMObject> series = new ArrayList<DMObject>();
		// getSelectionPaths returns null when nothing is selected; the loop guard then gives an
		// empty array.
		TreePath[] paths = tree.getSelectionPaths();
		for (int i = 0; paths != null && i < paths.length; i++) {
			Object o = ((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();
			// Nodes whose type is not "series", in any letter case, are skipped.
			if (o instanceof Item && ((Item)o).object.getType().equalsIgnoreCase("series"))
				series.add(((Item)o).object);
		}
		return series.toArray(new DMObject[series.size()]);
	}

	/** Lists the data of the media. */
	public void loadData() {
		// Clearing first keeps a second call from adding the same patients again.
		root.removeAllChildren();
		DMObject[] patients = CvUtils.getDMSystem().getSession().getChildren();
		for (int i = 0; i < patients.length; i++) {
			// A missing value gives "", and node() then collapses the doubled blank it leaves.
			DefaultMutableTreeNode pnode = node(root, patients[i], text(patients[i], 0x10, 0x10) + " " + text(patients[i], 0x10, 0x20));
			DMObject[] studies = patients[i].getRelated("study");
			for (int j = 0; j < studies.length; j++) {
				DefaultMutableTreeNode snode = node(pnode, studies[j], text(studies[j], 0x08, 0x20) + " "
					+ text(studies[j], 0x08, 0x1030) + " " + text(studies[j], 0x20, 0x10));
				DMObject[] series = studies[j].getRelated("series");
				for (int k = 0; k < series.length; k++) {
					// A series label ends with its image count, e.g. values "CT", "" and "AX" with
					// 12 images give "CT AX (12 " plus the bundle's DS_IMAGES word and ")".
					node(snode, series[k], text(series[k], 0x08, 0x60) + " " + text(series[k], 0x20, 0x11) + " "
						+ text(series[k], 0x08, 0x103e) + " (" + series[k].getRelated("image").length + " "
						+ bundle.getString("DS_IMAGES") + ")");
				}
			}
		}
		((DefaultTreeModel)tree.getModel()).reload();
		// getRowCount is read again on every pass and grows as rows open, so the loop opens every
		// level down to the series.
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);
	}

	private static DefaultMutableTreeNode node(DefaultMutableTreeNode parent, DMObject o, String label) {
		// Runs of spaces become one and the ends are trimmed, so empty values leave no stray
		// blanks in the label.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Item(o, label.replaceAll(" +", " ").trim()));
		parent.add(node);
		return node;
	}

	private static String text(DMObject o, int group, int element) {
		// A null value becomes "" so labels never show "null".
		Object v = o.getValue(group, element);
		return v == null ? "" : v.toString();
	}
}
