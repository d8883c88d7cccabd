package com.ge.med.jnu.geom;

/**
 * Boxes in patient space given by a corner ulc and side vectors: the points ulc + a xside + b yside + c zside.
 */
public class VolumeUtils
{
	/** a, b, c of the point p (p is a direction when ulc is null) */
	public static double[] coordinates(double[] p, double[] ulc, double[] xs, double[] ys, double[] zs)
		{
		double[][] m = { xs, ys, zs };
		double[] d = new double[3], c = new double[3];
		for(int i=0; i<3; i++)
			d[i] = p[i]-(ulc==null ? 0 : ulc[i]);
		double det = dot(xs, cross(ys, zs));
		for(int k=0; k<3; k++)
			c[k] = dot(d, cross(m[(k+1)%3], m[(k+2)%3]))/det;
		return c;
		}

	static double[] cross(double[] a, double[] b)
		{
		return new double[] { a[1]*b[2]-a[2]*b[1], a[2]*b[0]-a[0]*b[2], a[0]*b[1]-a[1]*b[0] };
		}

	static double dot(double[] a, double[] b)
		{
		return a[0]*b[0]+a[1]*b[1]+a[2]*b[2];
		}

	/** true when p lies in the box of dims[0] x, dims[1] y and dims[2] z sides from ulc */
	public static boolean isInVolume(double[] p, double[] ulc, double[] xs, double[] ys, double[] zs, int[] dims)
		{
		double[] c = coordinates(p, ulc, xs, ys, zs);
		for(int k=0; k<3; k++)
			if(!(c[k]>=-1e-9 && c[k]<=dims[k]+1e-9)) return false;
		return true;
		}

	/** the centre of a grid of dims[0] x dims[1] x dims[2] points spaced by the sides, its first at ulc */
	public static double[] getVolumeCenterRAS(double[] ulc, double[] xs, double[] ys, double[] zs, int[] dims,
		double[] center)
		{
		if(center==null) center = new double[3];
		for(int i=0; i<3; i++)
			center[i] = ulc[i]+(xs[i]*(dims[0]-1)+ys[i]*(dims[1]-1)+zs[i]*(dims[2]-1))/2;
		return center;
		}
}
