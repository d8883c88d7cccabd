/*
 * Lays out a grid of T3DViewports and passes the volume model and refresh calls to each of them.
 */
package com.ge.med.terra.jami.j3d;

import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * Rows x columns of T3DViewports showing one volume model.
 */
public class T3DCompositePort extends JPanel
{
	private T3DViewport[] ports = new T3DViewport[0];

	public T3DCompositePort()
		{
		setRowCol(1, 1);
		}

	public void setRowCol(int rows, int cols)
		{
		// Rebuilding replaces every viewport, so a model set earlier has to be set again on the
		// new ones.
		removeAll();
		setLayout(new GridLayout(rows, cols));
		ports = new T3DViewport[rows*cols];
		for(int i=0; i<ports.length; i++)
			add(ports[i] = new T3DViewport());
		revalidate();
		}

	public void setVolumeModel(J3DVolumeModel vm)
		{
		for(T3DViewport p : ports)
			p.setVolumeModel(vm);
		}

	public void refreshContents()
		{
		for(T3DViewport p : ports)
			p.refreshContents();
		}
}
