/*
 * Routes a whole mouse gesture to one listener chosen at press time by the extended modifiers held
 * then; drags, release and click go to that same listener until the next press. Moves, enters and
 * exits are ignored.
 */
package com.ge.med.terra.jami.j3d;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.MouseInputListener;

/**
 * Hands a mouse gesture (press, drags, release, click) to the controller of the button pressed, by its
 * InputEvent down mask.
 */
public class RetargetableMouseController implements MouseInputListener
{
	/**
	 * Keyed by a down mask; setting a mask that is already there replaces its listener.
	 */
	private HashMap<Integer, MouseInputListener> controllers = new HashMap<Integer, MouseInputListener>();
	private MouseInputListener target = null;

	public void setMouseController(int mask, MouseInputListener c)
		{
		controllers.put(mask, c);
		}

	public MouseInputListener getMouseController(int mask)
		{
		return controllers.get(mask);
		}

	public void mousePressed(MouseEvent e)
		{
		target = null;
		// Every entry whose mask bits are all down matches; when several match, the last one in
		// HashMap iteration order is used, which is not insertion order.
		for(Map.Entry<Integer, MouseInputListener> c : controllers.entrySet())
			if((e.getModifiersEx() & c.getKey())==c.getKey())
				target = c.getValue();
		// With no match, target stays null and the whole gesture is dropped.
		if(target!=null) target.mousePressed(e);
		}

	public void mouseDragged(MouseEvent e)
		{
		if(target!=null) target.mouseDragged(e);
		}

	public void mouseReleased(MouseEvent e)
		{
		if(target!=null) target.mouseReleased(e);
		}

	public void mouseClicked(MouseEvent e)
		{
		if(target!=null) target.mouseClicked(e);
		}

	public void mouseMoved(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
}
