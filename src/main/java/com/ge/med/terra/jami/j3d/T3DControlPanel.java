/*
 * Displays a volume's placement and a 3D view's camera as a two-column grid of name and value
 * labels. setVolume fills the first four rows once, from the volume's RAS origin and axis vectors.
 * setT3D fills the last four from the camera, and a "camera" property listener re-reads them on
 * every camera change.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolume;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the volume's place (origin and voxel steps in RAS) and the camera of a 3D view as it changes.
 */
public class T3DControlPanel extends JPanel
{
	/**
	 * Indexes 0 to 3 are written by setVolume and 4 to 7 by showCamera, so reordering or inserting
	 * names means changing those indexes too.
	 */
	private static final String[] NAMES = { "Origin", "X step", "Y step", "Z step", "Eye", "Look", "Up",
		"View height" };
	private JLabel[] values = new JLabel[NAMES.length];
	private T3DCapable t3d = null;

	public T3DControlPanel()
		{
		super(new BorderLayout());
		// Zero rows lets GridLayout grow as labels are added, two per row.
		JPanel grid = new JPanel(new GridLayout(0, 2, 6, 2));
		for(int i=0; i<NAMES.length; i++)
			{
			grid.add(new JLabel(NAMES[i]));
			grid.add(values[i] = new JLabel("-"));
			}
		add(grid, BorderLayout.PAGE_START);
		}

	public void setT3D(T3DCapable t3d)
		{
		this.t3d = t3d;
		t3d.addPropertyChangeListener("camera", new PropertyChangeListener()
			{
			public void propertyChange(PropertyChangeEvent e)
				{
				showCamera();
				}
			});
		// Fills the camera rows now, because the listener reacts only to later changes.
		showCamera();
		}

	private void showCamera()
		{
		values[4].setText(text(t3d.getEyePoint(null)));
		values[5].setText(text(t3d.getLookPoint(null)));
		values[6].setText(text(t3d.getUp(null)));
		values[7].setText(String.format("%.1f", t3d.getViewHeight()));
		}

	public void setVolume(XjVolume vol)
		{
		values[0].setText(text(vol.getRASOfOrigin(null)));
		values[1].setText(text(vol.getXDirectionRAS(null)));
		values[2].setText(text(vol.getYDirectionRAS(null)));
		values[3].setText(text(vol.getZDirectionRAS(null)));
		}

	private static String text(double[] v)
		{
		return String.format("%.1f, %.1f, %.1f", v[0], v[1], v[2]);
		}
}
