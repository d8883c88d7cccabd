/*
 * Starts the render server on a loopback socket in a background thread and talks to it through a
 * client session. Over that session it loads a folder of two small CT images and checks their tags
 * and pixels. A multi-image viewport that renders through the session must give the same pixels as
 * a port drawing locally. A second test shows that connecting to a port with no listener fails
 * with a message naming the host and port.
 */
package com.ge.med.terra.jami.remote;

import static org.junit.Assert.*;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.remote.session.XmRenderSession;
import com.ge.med.terra.tap.util.dicom.DicomFiles;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RmRenderServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sessionLoadsAFolderAndRendersOnTheServer() throws Exception {
        File dir = tmp.newFolder();
        // Two CT images of one series with 4 rows and 6 columns; only the first is given a window
        // width of 100.
        DicomFiles.image(DicomFiles.EXPLICIT_LE, "1.1", "1.1.1", "CT", 4, 6, 1).add(0x28, 0x1051, "DS", "100")
            .write(new File(dir, "a"));
        DicomFiles.image(DicomFiles.EXPLICIT_LE, "1.1", "1.1.2", "CT", 4, 6, 1).write(new File(dir, "b"));
        // Port 0 asks for any free port, with a backlog of 5, bound to loopback only.
        final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                // serve works on ss until the socket is closed in the finally block.
                RmRenderServer.serve(ss);
            }
        }.start();
        try {
            final XmRenderSession s = new XmRenderSession("127.0.0.1", ss.getLocalPort());
            XjImage[] imgs = (XjImage[]) s.getRemoteData(new String[] {"images", dir.getPath()});
            assertEquals(2, imgs.length);
            assertEquals(1, imgs[1].getValue(0x9999, 0));
            assertEquals(imgs[0].getValue(0x9998, 0), imgs[1].getValue(0x9998, 0));
            assertEquals(4, imgs[1].getValue(0x28, 0x10));
            assertEquals("40", imgs[1].getValue(0x28, 0x1050));
            assertNull(imgs[1].getValue(0x28, 0x1052));
            Raster r = imgs[1].getPixelData().getData();
            assertEquals(6, r.getWidth());
            assertEquals((short) (7 * 7 - 100), (short) r.getSample(1, 1, 0));

            XpMultiImageViewport vp = new XpMultiImageViewport(s, "2d");
            vp.setImages(imgs);
            XpSingularPort local = new XpSingularPort();
            local.setImage(imgs[0]);
            // The viewport's first port is drawn by the server, and its pixels must equal those a
            // local port draws for the same image.
            assertArrayEquals(pixels(local), pixels(vp.getPorts()[0])); // the server drew what a port draws here
            s.close();
        } finally {
            ss.close();
        }
    }

    /**
     * Sizes the port to match the 12 x 8 buffer, paints it, and returns the pixels row by row.
     */
    static int[] pixels(XpSingularPort p) {
        p.setSize(12, 8);
        BufferedImage bi = new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB);
        p.paint(bi.createGraphics());
        return bi.getRGB(0, 0, 12, 8, null, 0, 12);
    }

    @Test
    public void noServerIsAClearError() throws Exception {
        // A free port is bound and closed again, so nothing listens on it when the session
        // connects.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = ss.getLocalPort();
        ss.close();
        try {
            new XmRenderSession("127.0.0.1", port);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No render server at 127.0.0.1:" + port));
        }
    }
}
