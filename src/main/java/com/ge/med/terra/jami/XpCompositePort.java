package com.ge.med.terra.jami;

import com.ge.med.terra.jami.roi.XpRoiHandleContainer;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Single ports laid out together, one of them selected (by a press on it; it gets a yellow frame).
 * The ports' "Windowing", "Zoom", "Pan" and "Image" changes are fired again by the composite,
 * and "SelectedPort" when the selection changes.
 */
public class XpCompositePort extends JPanel implements XpFrameVisualizer, PropertyChangeListener {
    private static final String[] PORT_CHANGES = {"Windowing", "Zoom", "Pan", "Image"};
    protected XpSingularPort[] ports = new XpSingularPort[0];
    private XpSingularPort selected = null;
    private Class generator = null;
    private Properties generatorProps = null;
    private MouseAdapter selector = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            setSelectedPort((XpSingularPort) e.getSource());
        }
    };

    public XpCompositePort() {
        super(new GridLayout(1, 1, 2, 2));
        setBackground(Color.darkGray);
    }

    /** Shows these ports, in the layout's order, and selects the first. */
    protected void setPorts(XpSingularPort[] p) {
        removeAll();
        ports = p;
        for (int i = 0; i < p.length; i++) {
            add(p[i]);
            p[i].addMouseListener(selector);
            for (int j = 0; j < PORT_CHANGES.length; j++)
                p[i].addPropertyChangeListener(PORT_CHANGES[j], this);
            if (generator != null) p[i].setAnnotationGenerator(generator, generatorProps);
        }
        setSelectedPort(p.length > 0 ? p[0] : null);
        revalidate();
        repaint();
    }

    public XpSingularPort[] getPorts() { return ports; }
    public XpSingularPort getSelectedPort() { return selected; }

    public void setSelectedPort(XpSingularPort p) {
        XpSingularPort old = selected;
        selected = p;
        for (int i = 0; i < ports.length; i++)
            ports[i].setBorder(ports[i] == p && ports.length > 1 ? BorderFactory.createLineBorder(Color.yellow) : null);
        firePropertyChange("SelectedPort", old, p);
    }

    /** The frame of the selected port. */
    public XpImage getFrame() {
        return selected == null ? null : selected.getFrame();
    }

    /** Adds the ROI to the selected port. */
    public void add(XpRoiHandleContainer roi) {
        if (selected != null) selected.add(roi);
    }

    /** Sets the generator on every port, now and later. */
    public void setAnnotationGenerator(Class c, Properties p) {
        generator = c;
        generatorProps = p;
        for (int i = 0; i < ports.length; i++)
            ports[i].setAnnotationGenerator(c, p);
    }

    public void propertyChange(PropertyChangeEvent e) {
        repaint();
        firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
    }
}
