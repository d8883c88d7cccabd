/*
 * Builds the panel that lays out an application's image ports through an XPscreenLayout. Each port
 * sits in a holder panel with on-port controls made by reflection. The lists ports and holders are
 * kept index for index, so a mouse press anywhere inside a holder can be traced back to its port
 * and select it. The screen listens to each port's "FirstImage" and "Image" changes, both to
 * report content changes of the selected port and to page linked ports together. Selection, cine
 * and content changes are passed on as property changes on the screen.
 */
package com.ge.med.terra.xpv.base;

import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.idc.OnPortCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.jami.capable.FrameCapable;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The image area of an application: ports added by index and placed by an
 * XPscreenLayout, each in a holder with its on-port controls. A press on a
 * port selects it ("ComponentSelection"); linked ports page together; cine
 * on and off is reported by "Cine".
 */
public class XPscreen extends JPanel implements OnPortCapable, FrameCapable, XpLinkPortCapable, PropertyChangeListener {
	private ArrayList<JComponent> ports = new ArrayList<JComponent>();
	private ArrayList<JPanel> holders = new ArrayList<JPanel>();
	private ArrayList<Object[]> controls = new ArrayList<Object[]>();
	/**
	 * Only holders made after a change pick up the new layout class; holders that already exist
	 * keep theirs.
	 */
	private Class layoutClass = BorderLayout.class;
	private XPscreenLayout screenLayout = XPscreenLayout.layout1x1();
	private JComponent selected = null;
	private boolean linked = false;
	private boolean cine = false;
	private boolean paging = false;

	public XPscreen() {
		super(null);
		setLayout(screenLayout);
		setBackground(UIManager.getColor("P8"));
		// The listener is added to the whole toolkit, so it sees presses in any component, not
		// only in this screen, and then filters them by holder.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				if (e.getID() != MouseEvent.MOUSE_PRESSED)
					return;
				for (int i = 0; i < holders.size(); i++) {
					if (SwingUtilities.isDescendingFrom((Component)e.getSource(), holders.get(i))) {
						setSelectedPort(ports.get(i));
						holders.get(i).requestFocusInWindow();
					}
				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK);
	}

	/** Adds the port at the index, which orders the layout's areas. */
	public void addPort(JComponent port, int index) {
		JPanel holder;
		try {
			// The layout class needs a public no-argument constructor; any reflection failure
			// becomes an IllegalStateException.
			holder = new JPanel((LayoutManager)layoutClass.getDeclaredConstructor().newInstance());
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		holder.setFocusable(true);
		// The port is always added with the BorderLayout.CENTER constraint, so the holder's layout
		// class has to accept that constraint.
		holder.add(port, BorderLayout.CENTER);
		// Controls that were registered earlier are added to the new holder here, so every holder
		// ends up with every control, whatever order addPort and addPortControl were called in.
		for (int i = 0; i < controls.size(); i++)
			addControl(holder, port, controls.get(i));
		// The port and its holder are inserted at the same index in both lists and in the panel,
		// which keeps the lookups by index in the mouse listener and in setSelectedPort correct.
		ports.add(index, port);
		holders.add(index, holder);
		add(holder, index);
		port.addPropertyChangeListener("FirstImage", this);
		port.addPropertyChangeListener("Image", this);
		// The first port added becomes the selected one, so there is a selection as soon as any
		// port exists.
		if (selected == null)
			setSelectedPort(port);
	}

	private void addControl(JPanel holder, JComponent port, Object[] control) {
		try {
			// The control class must have a constructor taking the port as a JComponent;
			// control[1] is the position constraint passed to the holder.
			holder.add((Component)((Class)control[0]).getConstructor(JComponent.class).newInstance(port), control[1]);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void setOnPortLayoutManager(Class layoutClass) {
		this.layoutClass = layoutClass;
	}

	public void addPortControl(Class controlClass, String position) {
		Object[] control = { controlClass, position };
		controls.add(control);
		for (int i = 0; i < holders.size(); i++)
			addControl(holders.get(i), ports.get(i), control);
	}

	public void setLayout(XPscreenLayout layout) {
		screenLayout = layout;
		super.setLayout(layout);
		revalidate();
		repaint();
		// With no selection, indexOf gives -1 and nothing changes here.
		int i = ports.indexOf(selected);
		// For example, with the fourth port (index 3) selected and a new layout of two areas, 3 >=
		// 2, so the first port is selected in its place, since the fourth one is no longer shown.
		if (i >= layout.getNumberOfAreas() && !ports.isEmpty())
			setSelectedPort(ports.get(0));
	}

	public XPscreenLayout getScreenLayout() {
		return screenLayout;
	}

	public JComponent getSelectedPort() {
		return selected;
	}

	/** Selects the port; "ComponentSelection" is fired, from this screen, on every selection. */
	public void setSelectedPort(JComponent port) {
		selected = port;
		for (int i = 0; i < holders.size(); i++)
			holders.get(i).setBorder(ports.get(i) == port && screenLayout.getNumberOfAreas() > 1
				? BorderFactory.createLineBorder(Color.orange, 2) : null);
		firePropertyChange("ComponentSelection", null, port);
	}

	/** @return this screen when it has the capability of the named interface, else null */
	public Object getCapable(String name) {
		try {
			// An unknown class name gives null rather than an exception.
			return Class.forName(name).isInstance(this) ? this : null;
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	public XpImage getFrame() {
		// Only a selected port that is an XpFrameVisualizer has a frame; otherwise null.
		return selected instanceof XpFrameVisualizer ? ((XpFrameVisualizer)selected).getFrame() : null;
	}

	public void setPortsLinked(boolean linked) {
		this.linked = linked;
	}

	public boolean getCine() {
		return cine;
	}

	public void setCine(boolean cine) {
		boolean old = this.cine;
		this.cine = cine;
		// Both values are non-null Booleans, so no event is fired when the value does not change.
		firePropertyChange("Cine", old, cine);
	}

	public void setAnnotationGenerator(Class generator, Properties props) {
		for (int i = 0; i < ports.size(); i++)
			if (ports.get(i) instanceof XpCompositePort)
				((XpCompositePort)ports.get(i)).setAnnotationGenerator(generator, props);
	}

	/**
	 * The selected port shows another image: "CONTENT_CHANGED". A linked port
	 * paged: the other shown ports page by as many images.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getPropertyName().equals("Image")) {
			// "Image" events from ports that are not selected are dropped.
			if (e.getSource() == selected)
				firePropertyChange("CONTENT_CHANGED", null, selected);
			return;
		}
		// The paging flag stops the "FirstImage" events fired by the ports paged below from coming
		// back here and paging again.
		if (!linked || paging)
			return;
		paging = true;
		// For example, a port whose first image goes from 10 to 13 gives a delta of 3, so another
		// shown port at 5 moves to 8.
		int delta = ((Integer)e.getNewValue()).intValue() - ((Integer)e.getOldValue()).intValue();
		// Only ports at indices below the layout's area count are shown, so only those are paged;
		// the port that sent the event is skipped.
		for (int i = 0; i < ports.size() && i < screenLayout.getNumberOfAreas(); i++) {
			if (ports.get(i) != e.getSource() && ports.get(i) instanceof XpMultiImageViewport) {
				XpMultiImageViewport vp = (XpMultiImageViewport)ports.get(i);
				vp.setFirstImage(vp.getFirstImage() + delta);
			}
		}
		paging = false;
	}
}
