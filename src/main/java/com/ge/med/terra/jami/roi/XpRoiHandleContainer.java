package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * An ROI drawn on an XpSingularPort, with handles the user drags. The port paints it (paintShape,
 * then each handle) and sends it the mouse: a press on one of its handles, or where containsROI
 * is true, calls anchorPressed, then anchorDragged with each move (display pixels) and
 * anchorReleased; source is the handle, or this ROI.
 */
public abstract class XpRoiHandleContainer {
    private List handles = new ArrayList();

    public void add(XpHandle h) { handles.add(h); }
    public XpHandle get(int i) { return (XpHandle) handles.get(i); }
    public int getHandleCount() { return handles.size(); }

    public abstract void paintShape(XpVisualComponent vc, Graphics2D g);

    public boolean containsROI(XpVisualComponent vc, int x, int y) { return false; }
    public void anchorPressed(MouseEvent e, Object source) {}
    public void anchorDragged(MouseEvent e, CPoint drag, Object source) {}
    public void anchorReleased(MouseEvent e, Object source) {}
}
