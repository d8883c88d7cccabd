package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.LinkDirector;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;

/**
 * Links the window of the connected viewports by modality: a window change
 * on a port is set on the ports of the others that show the same modality,
 * and on the matching layer of a fused port.
 */
public class MvWinLinkDirector extends LinkDirector {
	public MvWinLinkDirector() {
		super("Windowing");
	}

	protected void follow(PropertyChangeEvent e) {
		Object frame = ((XpCompositePort)e.getSource()).getFrame();
		if (!(frame instanceof XjImage))
			return;
		Object modality = ((XjImage)frame).getValue(0x0008, 0x0060);
		Point2D w = (Point2D)e.getNewValue();
		for (int i = 0; i < viewports.size(); i++) {
			XpSingularPort[] ports = viewports.get(i).getPorts();
			for (int j = 0; j < ports.length; j++) {
				int layer = viewports.get(i) instanceof MVFusionSeriesDisplayer
					? ((MVFusionSeriesDisplayer)viewports.get(i)).getLayer(ports[j], String.valueOf(modality))
					: (ports[j].getFrame() instanceof XjImage && modality != null
						&& modality.equals(((XjImage)ports[j].getFrame()).getValue(0x0008, 0x0060)) ? 0 : -1);
				if (layer == 0) {
					ports[j].setWindowing(w.getX(), w.getY());
				} else if (layer > 0) {
					XpImageRenderAttributes a = ports[j].getImageRenderAttributes(layer);
					a.setWindowing(w.getX(), w.getY());
					ports[j].repaint();
				}
			}
		}
	}
}
