package com.ge.med.cse.cvf.roi;

import static org.junit.Assert.*;

import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpSingularPortTest;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class CvImageGridTest {

    static double firstLineX(XpSingularPort p, CvImageGrid grid) {
        p.paint(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).createGraphics());
        return grid.getGridLines()[0].x;
    }

    /** A 64x64 CT of 2.5 mm pixels on a 400x400 port: 2.5 display pixels per mm. */
    @Test
    public void gridFollowsHandleDragAndZoom() {
        XpSingularPort p = new XpSingularPort();
        p.setSize(400, 400);
        p.setImage(XpSingularPortTest.ct(1024));
        CvImageGrid grid = new CvImageGrid(p, true);
        p.add(grid);
        // 30 mm is 75 pixels; at 6.25 display pixels per image pixel the labels step by half: 37.5
        assertEquals(200 + 37.5, firstLineX(p, grid), 1e-9);
        assertEquals(200 - 37.5, grid.getGridLines()[2].x, 1e-9);
        assertTrue(grid.getTickLines().length > 0);

        XpSingularPortTest.drag(p, InputEvent.BUTTON1_DOWN_MASK, 200, 200, 30, 10);
        assertEquals(400, p.getImageRenderAttributes().getWindowWidth(), 0);
        assertEquals(230 + 37.5, firstLineX(p, grid), 1e-9);

        p.setZoom(1.2);
        // the centre stays on its image point, 4.8 image pixels right of the middle; 90 / 2 pixels apart
        assertEquals(200 + 4.8 * 7.5 + 45, firstLineX(p, grid), 1e-9);
    }

    /** Made without a port, the grid takes the port it is painted in, as the grid above. */
    @Test
    public void gridWithoutPortUsesThePortItIsPaintedIn() {
        XpSingularPort p = new XpSingularPort();
        p.setSize(400, 400);
        p.setImage(XpSingularPortTest.ct(1024));
        XpVisualComponent overlay = new XpVisualComponent();
        p.add(overlay);
        CvImageGrid grid = new CvImageGrid(null);
        grid.paintShape(overlay, new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).createGraphics());
        assertEquals(200 + 37.5, grid.getGridLines()[0].x, 1e-9);
    }
}
