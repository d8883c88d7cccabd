package com.ge.med.terra.jami.annotation;

import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.idc.XjDicomObject;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Properties;

/**
 * Draws a port's annotation with the ApStyle its image's modality names in the Properties
 * (modality -> style class); images of other modalities get none. The style reads the image's
 * DICOM values, the port's window width, window level and zoom, and the frame (the port's client
 * property "FrameIndex", when set). The segments of a line are drawn one after the other, a space
 * apart.
 */
public class XpApdAnnotationGenerator {
    private Properties styles;
    private HashMap built = new HashMap();
    private XpImage image = null;
    private ApStyle style = null;

    public XpApdAnnotationGenerator(Properties styles) {
        this.styles = styles;
    }

    /** The style for the image's modality, built once per class. */
    private ApStyle getStyle(XpImage img) {
        XpDicomElement mod = new XpDicomElement(0x0008, 0x0060);
        if (!(img instanceof XpDicomObject) || !(img instanceof XjDicomObject) || ((XpDicomObject) img).getValue(mod) != 0)
            return null;
        String name = styles.getProperty(mod.value.toString().trim());
        if (name != null && !built.containsKey(name)) {
            try {
                built.put(name, Class.forName(name).newInstance());
            } catch (Exception e) {
                XpLog.logger().warning("annotation style " + name + ": " + e);
                built.put(name, null);
            }
        }
        return name == null ? null : (ApStyle) built.get(name);
    }

    public void paint(XpSingularPort port, Graphics2D g) {
        if (port.getFrame() != image) {
            image = port.getFrame();
            style = getStyle(image);
            if (style != null) style.setValueSource((XjDicomObject) image);
        }
        if (style == null) return;
        XpImageRenderAttributes a = port.getImageRenderAttributes();
        style.setRTVar("windowWidth", a.getWindowWidth());
        style.setRTVar("windowLevel", a.getWindowLevel());
        style.setRTVar("zoomFactor", a.getZoom());
        if (port.getClientProperty("FrameIndex") instanceof Integer)
            style.setRTVar("frame", ((Integer) port.getClientProperty("FrameIndex")).intValue());
        style.build(null);
        ApSeg[][] lines = style.getLines();
        for (int i = 0; i < lines.length; i++) {
            ApSeg s = lines[i][0];
            g.setFont(new Font("Dialog", s.appearance.style, 10 + 2 * s.appearance.size));
            FontMetrics fm = g.getFontMetrics();
            int w = 0;
            for (int j = 0; j < lines[i].length; j++)
                w += fm.stringWidth(lines[i][j].text + " ");
            int x = s.location.isRight() ? port.getWidth() - 4 - w : 4;
            int y = (s.location.isBottom() ? port.getHeight() - 4 - fm.getDescent() : 4 + fm.getAscent())
                + s.location.line * fm.getHeight();
            for (int j = 0; j < lines[i].length; j++) {
                s = lines[i][j];
                if (s.appearance.shadow != 0) {
                    g.setColor(Color.black);
                    g.drawString(s.text, x + 1, y + 1);
                }
                g.setColor(s.appearance.getColor());
                g.drawString(s.text, x, y);
                x += fm.stringWidth(s.text + " ");
            }
        }
    }
}
