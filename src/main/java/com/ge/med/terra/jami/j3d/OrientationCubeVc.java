/*
 * Draws a small shaded cube in the lower right corner whose faces turn with the 3D component's
 * camera, and repaints on each "camera" property change of that component. paintComponent projects
 * each face with the axes from GeomUtils.viewAxes, skips faces turned away, and shades and letters
 * the rest by how much they face the viewer. While the trackball is on, mouse events in the cube
 * box go to a T3DTrackball driving the same component; elsewhere, and always while it is off,
 * contains returns false, so the component takes no mouse events there.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A cube in the lower right corner of the view, its faces lettered by the patient sides (R, L, A, P, S, I),
 * turned as the camera is. With its trackball on, dragging the cube turns the view.
 */
public class OrientationCubeVc extends XpVisualComponent
{
	private static final String FACES = "RLAPSI";
	private static final int SIZE = 80;

	private T3DComponent t3d;
	private T3DTrackball trackball;
	private boolean trackballOn = false;

	public OrientationCubeVc(T3DComponent t3d)
		{
		this.t3d = t3d;
		trackball = new T3DTrackball(t3d);
		t3d.addPropertyChangeListener("camera", new PropertyChangeListener()
			{
			public void propertyChange(PropertyChangeEvent e)
				{
				repaint();
				}
			});
		}

	public void setTrackballEnabled(boolean on)
		{
		// A call with the current state returns early, so the trackball is never registered twice.
		if(on==trackballOn) return;
		trackballOn = on;
		if(on)
			{
			addMouseListener(trackball);
			addMouseMotionListener(trackball);
			}
		else
			{
			removeMouseListener(trackball);
			removeMouseMotionListener(trackball);
			}
		}

	private Rectangle box()
		{
		// An 80-pixel square placed 8 pixels in from the right and bottom edges.
		return new Rectangle(getWidth()-SIZE-8, getHeight()-SIZE-8, SIZE, SIZE);
		}

	public boolean contains(int x, int y)
		{
		return trackballOn && box().contains(x, y);
		}

	protected void paintComponent(Graphics g)
		{
		double[][] a = GeomUtils.viewAxes(t3d.getEyePoint(null), t3d.getLookPoint(null), t3d.getUp(null));
		Rectangle b = box();
		double cx = b.getCenterX(), cy = b.getCenterY(), k = SIZE*0.3;
		for(int f=0; f<6; f++)
			{
			// face f: normal +-1 on axis f/2 (+ for R, A, S)
			int ax = f/2, s = f%2==0 ? 1 : -1;
			// facing is the face normal's part along the third view axis, sign-flipped; faces at
			// or below about zero are not drawn.
			double facing = -s*a[2][ax];
			if(facing<=1e-6) continue;
			Polygon p = new Polygon();
			for(int c=0; c<4; c++)
				{
				double[] v = new double[3];
				v[ax] = s;
				v[(ax+1)%3] = c<2 ? 1 : -1;
				v[(ax+2)%3] = c==1 || c==2 ? 1 : -1;
				// Corners are projected on the first two view axes; screen y is subtracted because
				// it grows downward.
				p.addPoint((int)Math.round(cx+k*dot(v, a[0])), (int)Math.round(cy-k*dot(v, a[1])));
				}
			// The shade runs from 90 to 230 as facing goes from 0 to 1, with blue at 80 percent of
			// it.
			int shade = (int)(90+140*facing);
			g.setColor(new Color(shade, shade, (int)(shade*0.8)));
			g.fillPolygon(p);
			g.setColor(Color.DARK_GRAY);
			g.drawPolygon(p);
			// Faces seen at a steep angle are filled but get no letter.
			if(facing<0.3) continue;
			g.setColor(Color.BLACK);
			double[] n = new double[3];
			n[ax] = s;
			// The letter is placed at the projected face centre, nudged left and down.
			g.drawString(FACES.substring(f, f+1), (int)(cx+k*dot(n, a[0]))-4, (int)(cy-k*dot(n, a[1]))+5);
			}
		}

	private static double dot(double[] u, double[] v)
		{
		return u[0]*v[0]+u[1]*v[1]+u[2]*v[2];
		}
}
