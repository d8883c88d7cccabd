/*
 * Holds one RAS cursor point plus adjusting and out-of-object flags, and notifies ChangeListeners
 * whenever any of them changes. When constructed with a T3DCapable it caches the world bounds and
 * starts at the volume centre. With bounds checking on, setPoint rejects points outside those
 * bounds. setValueIsAdjusting goes through setPoint with the current point, so the flag change
 * alone fires an event.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.CPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultCursor3DModel implements Cursor3DModel {
	protected CPoint pt_ = new CPoint(0, 0, 0, (byte) 2);
	private boolean adjusting_ = false;
	/**
	 * Created on the first notification and reused for every later one.
	 */
	protected transient ChangeEvent changeEvent = null;
	protected List listenerList = Collections.synchronizedList(new ArrayList());

	public DefaultCursor3DModel() {
	}
	protected boolean boundsCheckEnabled = false;
	T3DCapable t3dCapable_;

	public DefaultCursor3DModel(T3DCapable t3d) {
		t3dCapable_ = t3d;
		if (t3dCapable_ != null) {
			t3dCapable_.getWorldBounds(ulc,xside,yside,zside);
			pv("ulc", ulc);
			pv("xs", xside);
			pv("ys", yside);
			pv("zs", zside);
			
			double center[] = VolumeUtils.getVolumeCenterRAS(ulc, xside, yside, zside, new int[]{2,2,2}, null);
			
			pt_.setPoint(center[0], center[1], center[2], (byte) 2);
			
		}
	}
	private void pv(String name, double values[]) {
		System.out.print(name+":[");
		for(int i=0; i<values.length; i++) {
			System.out.print(" "+values[i]);
		}
		System.out.println("]");
	}
	public DefaultCursor3DModel(CPoint pt) {
		pt_.setPoint(pt);
	}

	public boolean getValueIsAdjusting() {
		return adjusting_;
	}

	public void addChangeListener(ChangeListener x) {
		listenerList.add(x);
	}

	public void removeChangeListener(ChangeListener x) {
		listenerList.remove(x);
	}

	protected void fireStateChanged() {
		// Holds the list lock for the whole iteration, so listeners added or removed from other
		// threads wait until notification ends.
		synchronized (listenerList) {
			Iterator it = listenerList.listIterator();
			while (it.hasNext()) {
				ChangeListener x = (ChangeListener) it.next();
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				x.stateChanged(changeEvent);
			}
		}
	}

	/**
	 * Copies the point into the given CPoint, or a new one, so callers never hold pt_ itself.
	 */
	public CPoint getPoint(CPoint pt) {
		if (pt == null) {
			pt = new CPoint();
		}
		pt.setPoint(pt_);
		return pt;
	}

	public void setPoint(CPoint pt) {
		setPoint(pt, adjusting_);
	}

	public void setValueIsAdjusting(boolean adj) {
		// pt_ equals itself, so an event fires only if the flag differs; with bounds checking on,
		// the current point must still lie inside the bounds.
		setPoint(pt_, adj);
	}

	static int count = 0;
	public void setPoint(CPoint pt, boolean adj) {
		if (pt == null) {
			throw new NullPointerException("Point cannot be null!");
		}
		// Points outside the cached box are dropped silently, with no event and no change to the
		// adjusting flag.
		if (boundsCheckEnabled && t3dCapable_ != null) {
			if (!VolumeUtils.isInVolume(pt.generateArray(), ulc, xside, yside, zside, new int[]{1,1,1})) {
				return;
			}
		}
		boolean changed =  !pt_.equals(pt) ||
		adj != adjusting_;
		if (changed) {
			pt_.setPoint(pt);
			adjusting_ = adj;
			fireStateChanged();
		}
	}

	/**
	 * Filled by getWorldBounds in the constructor or setT3D; until then they stay all zero.
	 */
	double ulc[] = new double[3];
	double xside[] = new double[3];
	double yside[] = new double[3];
	double zside[] = new double[3];
	
	public boolean isBoundsCheckEnabled() {
		return boundsCheckEnabled;
	}
	
	/**
	 * Refreshes the cached bounds but leaves the current point where it is.
	 */
	public void setT3D(T3DCapable capable) {
		t3dCapable_ = capable;
		if(t3dCapable_!=null) {
			t3dCapable_.getWorldBounds(ulc,xside,yside,zside);
		}
	}

	public void setBoundsCheckEnabled(boolean boundsCheckEnabled) {
		this.boundsCheckEnabled = boundsCheckEnabled;
	}
	
	private boolean ooo;
	
	public void setOutOfObject(boolean b) {
		if(ooo!=b) {
			ooo = b;
			fireStateChanged();
		}
	}
	
	public boolean isOutOfObject() {
		return ooo;
	}
	
}
