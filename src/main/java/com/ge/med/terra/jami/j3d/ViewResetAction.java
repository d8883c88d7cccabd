package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Turns the target's camera to look at the patient from one side ("S", "I", "A", "P", "L" or "R"), keeping
 * its distance, at the cursor when one is set, else at the look point.
 */
public class ViewResetAction extends AbstractAction
{
	private static final String SIDES = "SIAPLR";
	// per side: its direction in RAS and the up vector of the view from it
	private static final double[][] DIR = { { 0, 0, 1 }, { 0, 0, -1 }, { 0, 1, 0 }, { 0, -1, 0 }, { -1, 0, 0 },
		{ 1, 0, 0 } };
	private static final double[][] UP = { { 0, 1, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 },
		{ 0, 0, 1 } };

	private int side;
	private T3DCapable target = null;
	private Cursor3DModel cursor = null;

	public ViewResetAction(String side)
		{
		super(side);
		this.side = SIDES.indexOf(side);
		}

	public void setTarget(T3DCapable target)
		{
		this.target = target;
		}

	public void setCursor(Cursor3DModel cursor)
		{
		this.cursor = cursor;
		}

	public void actionPerformed(ActionEvent e)
		{
		double[] eye = target.getEyePoint(null), look = target.getLookPoint(null);
		double d = Math.sqrt((eye[0]-look[0])*(eye[0]-look[0])+(eye[1]-look[1])*(eye[1]-look[1])
			+(eye[2]-look[2])*(eye[2]-look[2]));
		if(cursor!=null) look = cursor.getPoint(null).generateArray();
		for(int i=0; i<3; i++)
			eye[i] = look[i]+DIR[side][i]*d;
		target.setCamera(eye, look, UP[side]);
		}
}
