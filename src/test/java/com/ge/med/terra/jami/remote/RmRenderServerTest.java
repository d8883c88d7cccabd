package com.ge.med.terra.jami.remote;

import static org.junit.Assert.*;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.remote.session.XmRenderSession;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.remote.Rm2DDispatcher;
import com.ge.med.terra.tap.util.dicom.DicomFiles;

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
        DicomFiles.image(DicomFiles.EXPLICIT_LE, "1.1", "1.1.1", "CT", 4, 6, 1).write(new File(dir, "a"));
        DicomFiles.image(DicomFiles.EXPLICIT_LE, "1.1", "1.1.2", "CT", 4, 6, 1).write(new File(dir, "b"));
        final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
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
            assertNull(imgs[1].getValue(0x28, 0x1051));
            Raster r = imgs[1].getPixelData().getData();
            assertEquals(6, r.getWidth());
            assertEquals((short) (7 * 7 - 100), (short) r.getSample(1, 1, 0));

            final int engine = s.createEngine("2d");
            Rm2DDispatcher d = new Rm2DDispatcher(new Rm2DDispatcher.RemoteCaller() {
                public byte[] call(byte[] in, int off, int len) {
                    return s.call(engine, in, off, len);
                }
            });
            d.remoteCommand(new RmCommand((byte) 9, new Object[] {12, 8}));
            d.remoteCommand(new RmCommand((byte) 4, new Object[] {new XjMedicalImage(imgs[1])}));
            XpImageRenderAttributes ira = new XpImageRenderAttributes();
            ira.setWindowing(10, 1000);
            d.remoteCommand(new RmCommand((byte) 7, new Object[] {ira}));
            byte[] px = (byte[]) d.remoteCommand(new RmCommand((byte) 1, new Object[] {0, 1, (byte) 0}));
            assertEquals(12 * 8 * 4, px.length);
            assertEquals(0xff000000, CodecUtils.getInt(px, 4 * 50)); // every sample is below the window
            s.close();
        } finally {
            ss.close();
        }
    }

    @Test
    public void noServerIsAClearError() throws Exception {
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
