package com.ge.med.jnu.geom;

/**
 * Display and patient (RAS) coordinates of a parallel view: the look point at the centre of a w x h
 * display (x right, y down, pixel x covering [x, x+1)), viewHeight mm across its height, and the display
 * depth in mm along the view (eye to look) from the plane through the look point.
 */
public class GeomUtils
{
	/** unit right, up and view vectors of the camera */
	public static double[][] viewAxes(double[] eye, double[] look, double[] up)
		{
		double[] v = unit(new double[] { look[0]-eye[0], look[1]-eye[1], look[2]-eye[2] });
		double[] r = unit(VolumeUtils.cross(v, up));
		return new double[][] { r, VolumeUtils.cross(r, v), v };
		}

	private static double[] unit(double[] v)
		{
		double l = Math.sqrt(VolumeUtils.dot(v, v));
		return new double[] { v[0]/l, v[1]/l, v[2]/l };
		}

	/** v turned by angle (radians) about the unit axis */
	public static double[] rotate(double[] v, double[] axis, double angle)
		{
		double c = Math.cos(angle), s = Math.sin(angle), d = VolumeUtils.dot(axis, v)*(1-c);
		double[] x = VolumeUtils.cross(axis, v);
		return new double[] { v[0]*c+x[0]*s+axis[0]*d, v[1]*c+x[1]*s+axis[1]*d, v[2]*c+x[2]*s+axis[2]*d };
		}

	/** the RAS point at the centre of display pixel disp[0], disp[1], disp[2] mm deep */
	public static double[] DisplayToRAS(int[] disp, double[] eye, double[] look, double[] up,
		double viewHeight, int w, int h, double[] ras)
		{
		double[][] a = viewAxes(eye, look, up);
		double s = viewHeight/h;
		double dx = (disp[0]+0.5-w/2.0)*s, dy = (h/2.0-disp[1]-0.5)*s;
		if(ras==null) ras = new double[3];
		for(int i=0; i<3; i++)
			ras[i] = look[i]+dx*a[0][i]+dy*a[1][i]+disp[2]*a[2][i];
		return ras;
		}

	/** display x, y and depth of the RAS point */
	public static double[] RAStoDisplay(double[] ras, double[] eye, double[] look, double[] up,
		double viewHeight, int w, int h, double[] disp)
		{
		double[][] a = viewAxes(eye, look, up);
		double[] d = { ras[0]-look[0], ras[1]-look[1], ras[2]-look[2] };
		double s = viewHeight/h;
		if(disp==null) disp = new double[3];
		disp[0] = w/2.0+VolumeUtils.dot(d, a[0])/s;
		disp[1] = h/2.0-VolumeUtils.dot(d, a[1])/s;
		disp[2] = VolumeUtils.dot(d, a[2]);
		return disp;
		}
}
