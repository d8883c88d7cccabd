package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.Raster;

/**
 * An ROI over an area of the image (image pixels), drawn with the area, mean and standard
 * deviation of the pixels whose centres lie inside it beside it.
 */
public abstract class XpStatisticsRoi extends XpRoiHandleContainer {
    static final Color COLOR = Color.green;

    public abstract Shape getShape();

    /**
     * @return area (mm², or pixels when the image has no pixel size), mean and standard deviation
     * of the rescaled pixel values inside the shape
     */
    public double[] getStatistics(XpImage img) {
        Raster r = img.getPixelData().getData();
        XpDicomElement pr = new XpDicomElement(0x0028, 0x0103);
        boolean signed = img instanceof XpDicomObject && ((XpDicomObject) img).getValue(pr) == 0 && pr.getIntValue() == 1;
        Rectangle2D b = getShape().getBounds2D().createIntersection(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()));
        double n = 0, sum = 0, sum2 = 0;
        for (int y = (int) b.getMinY(); y < b.getMaxY(); y++)
            for (int x = (int) b.getMinX(); x < b.getMaxX(); x++)
                if (getShape().contains(x + 0.5, y + 0.5)) {
                    int s = r.getSample(r.getMinX() + x, r.getMinY() + y, 0);
                    double v = (signed ? (short) s : s) * img.getRescaleSlope() + img.getRescaleIntercept();
                    n++;
                    sum += v;
                    sum2 += v * v;
                }
        double mean = n == 0 ? 0 : sum / n;
        return new double[] {n * img.getPixelDimensionX() * img.getPixelDimensionY(), mean,
            n == 0 ? 0 : Math.sqrt(Math.max(0, sum2 / n - mean * mean))};
    }

    public void paintShape(XpVisualComponent vc, Graphics2D g) {
        XpSingularPort port = (XpSingularPort) vc;
        Shape s = port.getImageTransform().createTransformedShape(getShape());
        g.setColor(COLOR);
        g.draw(s);
        double[] st = getStatistics(port.getFrame());
        String[] text = {String.format("Area %.1f mm\u00b2", st[0]), String.format("Mean %.1f", st[1]),
            String.format("SD %.1f", st[2])};
        Rectangle2D b = s.getBounds2D();
        int h = g.getFontMetrics().getHeight();
        for (int i = 0; i < text.length; i++)
            g.drawString(text[i], (float) b.getMaxX() + 4, (float) b.getMinY() + h * (i + 1));
    }

    public boolean containsROI(XpVisualComponent vc, int x, int y) {
        return ((XpSingularPort) vc).getImageTransform().createTransformedShape(getShape()).contains(x, y);
    }

    /** The image point (pixels) at the mouse moved by (dx, dy) display pixels. */
    static Point2D toImage(MouseEvent e, double dx, double dy) {
        Point2D p = new Point2D.Double(e.getX() + dx, e.getY() + dy);
        try {
            ((XpSingularPort) e.getComponent()).getImageTransform().inverseTransform(p, p);
        } catch (NoninvertibleTransformException ex) {
        }
        return p;
    }
}
