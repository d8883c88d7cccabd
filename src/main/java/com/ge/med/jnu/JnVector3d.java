/*
 * A mutable three-component vector whose arithmetic writes its result into this object, with every
 * setter going through set(x, y, z).
 */
package com.ge.med.jnu;

/**
 * A 3D vector (or point).
 */
public class JnVector3d
{
	public double x, y, z;

	public JnVector3d()
		{
		}

	public JnVector3d(double x, double y, double z)
		{
		set(x, y, z);
		}

	public JnVector3d(double[] v)
		{
		set(v);
		}

	public final void set(double x, double y, double z)
		{
		this.x = x;
		this.y = y;
		this.z = z;
		}

	public final void set(double[] v)
		{
		set(v[0], v[1], v[2]);
		}

	public final void set(JnVector3d v)
		{
		set(v.x, v.y, v.z);
		}

	/** this = this - v */
	public final void sub(JnVector3d v)
		{
		set(x-v.x, y-v.y, z-v.z);
		}

	/** this = this + s v */
	public final void scaleAdd(double s, JnVector3d v)
		{
		set(x+s*v.x, y+s*v.y, z+s*v.z);
		}

	public final double dot(JnVector3d v)
		{
		return x*v.x+y*v.y+z*v.z;
		}

	public final double length()
		{
		return Math.sqrt(dot(this));
		}

	public final void normalize()
		{
		// A zero vector has length 0, and the divisions then leave NaN in every component.
		double l = length();
		set(x/l, y/l, z/l);
		}

	public double[] generateArray()
		{
		return new double[] { x, y, z };
		}

	public boolean equals(Object o)
		{
		if(!(o instanceof JnVector3d)) return false;
		JnVector3d v = (JnVector3d)o;
		// Exact == comparison: 0.0 matches -0.0, while NaN never matches itself.
		return x==v.x && y==v.y && z==v.z;
		}
}
