package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.terra.jami.CPoint;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * Dragging turns the camera about its look point, as if the volume rolled under the mouse (a drag across
 * the view turns it half round). With a cursor set, a click puts the cursor where it was clicked.
 */
public class T3DTrackball extends MouseInputAdapter
{
	private T3DCapable t3d;
	private Cursor3DModel cursor = null;
	private int lastX, lastY;

	public T3DTrackball(T3DCapable t3d)
		{
		this.t3d = t3d;
		}

	public void setCursor3D(Cursor3DModel cursor)
		{
		this.cursor = cursor;
		}

	public void mousePressed(MouseEvent e)
		{
		lastX = e.getX();
		lastY = e.getY();
		}

	public void mouseDragged(MouseEvent e)
		{
		int dx = e.getX()-lastX, dy = e.getY()-lastY;
		lastX = e.getX();
		lastY = e.getY();
		if(dx==0 && dy==0) return;
		Component c = e.getComponent();
		double[] eye = t3d.getEyePoint(null), look = t3d.getLookPoint(null);
		double[][] a = GeomUtils.viewAxes(eye, look, t3d.getUp(null));
		double[] axis = new double[3], off = new double[3];
		for(int i=0; i<3; i++)
			{
			axis[i] = a[1][i]*dx+a[0][i]*dy;
			off[i] = eye[i]-look[i];
			}
		double l = Math.hypot(dx, dy), turn = -Math.PI*l/Math.min(c.getWidth(), c.getHeight());
		for(int i=0; i<3; i++)
			axis[i] /= l;
		off = GeomUtils.rotate(off, axis, turn);
		for(int i=0; i<3; i++)
			off[i] += look[i];
		t3d.setCamera(off, look, GeomUtils.rotate(a[1], axis, turn));
		}

	public void mouseClicked(MouseEvent e)
		{
		if(cursor==null) return;
		Component c = e.getComponent();
		double[] ras = GeomUtils.DisplayToRAS(new int[] { e.getX(), e.getY(), 0 }, t3d.getEyePoint(null),
			t3d.getLookPoint(null), t3d.getUp(null), t3d.getViewHeight(), c.getWidth(), c.getHeight(), null);
		cursor.setPoint(new CPoint(ras, (byte)2));
		t3d.repaint();
		}
}
