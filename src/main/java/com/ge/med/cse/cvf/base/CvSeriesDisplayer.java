package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.jami.roi.XpRoiHandleContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * The port of a screen: a multi-image viewport with a report cursor, a cross
 * at a patient (RAS) position drawn on each of its ports. Dragging the cross
 * moves it and fires "ReportCursor" with the new position.
 */
public class CvSeriesDisplayer extends XpMultiImageViewport {
	private boolean cursorVisible;
	private CPoint cursor;

	public void setReportCursorVisible(boolean visible) {
		cursorVisible = visible;
		XpImage frame = getFrame();
		if (visible && cursor == null && frame != null)
			setReportCursor(toRas(frame, new CPoint(frame.getWidth() / 2.0, frame.getHeight() / 2.0, 0, (byte)0)));
		repaint();
	}

	public CPoint getReportCursor() {
		return cursor;
	}

	/** Moves the report cursor to the patient position. */
	public void setReportCursor(CPoint ras) {
		CPoint old = cursor;
		cursor = new CPoint(ras);
		repaint();
		firePropertyChange("ReportCursor", old, cursor);
	}

	protected XpSingularPort createPort() {
		XpSingularPort port = super.createPort();
		port.add(new ReportCursor(port));
		return port;
	}

	static CPoint toRas(XpImage image, CPoint pixel) {
		CPoint ras = new CPoint((byte)2);
		image.getSlice().imageToRas.transform(pixel, ras);
		return ras;
	}

	/** The report cursor on one port. */
	class ReportCursor extends XpRoiHandleContainer {
		private XpSingularPort port;

		ReportCursor(XpSingularPort port) {
			this.port = port;
		}

		/** @return the cursor in display pixels, or null when it isn't shown */
		CPoint display() {
			if (!cursorVisible || cursor == null || port.getFrame() == null)
				return null;
			CPoint pixel = new CPoint((byte)0);
			port.getFrame().getSlice().rasToImage.transform(cursor, pixel);
			CPoint d = new CPoint((byte)1);
			port.transform(pixel, d, (byte)1);
			return d;
		}

		public void paintShape(XpVisualComponent vc, Graphics2D g) {
			CPoint d = display();
			if (d == null)
				return;
			g.setColor(Color.green);
			int x = (int)Math.round(d.x), y = (int)Math.round(d.y);
			g.drawLine(x - 12, y, x - 3, y);
			g.drawLine(x + 3, y, x + 12, y);
			g.drawLine(x, y - 12, x, y - 3);
			g.drawLine(x, y + 3, x, y + 12);
		}

		public boolean containsROI(XpVisualComponent vc, int x, int y) {
			CPoint d = display();
			return d != null && Math.abs(d.x - x) < 8 && Math.abs(d.y - y) < 8;
		}

		public void anchorDragged(MouseEvent e, CPoint drag, Object source) {
			CPoint pixel = new CPoint((byte)0);
			port.transform(new CPoint(e.getX(), e.getY(), 0, (byte)1), pixel, (byte)0);
			setReportCursor(toRas(port.getFrame(), pixel));
		}
	}
}
