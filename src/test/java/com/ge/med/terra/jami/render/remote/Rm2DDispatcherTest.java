/*
 * Joins a client dispatcher in memory to a server-side one with a 2d engine: each command the
 * client encodes goes straight into the server's processCommand, and the reply comes back as
 * bytes. The test sends numbered commands with their arguments, renders a half-air,
 * half-soft-tissue CT image, and checks the 16x16 ARGB output under two windows and a pan. It then
 * reads back values set through further commands.
 */
package com.ge.med.terra.jami.render.remote;

import static org.junit.Assert.*;

import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.SampleImage;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmServerDataManager;
import com.ge.med.terra.jami.render.NearestNeighbor;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpJPipeline;

import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class Rm2DDispatcherTest {

    /**
     * The command id is sent as a byte, followed by the arguments.
     */
    static Object cmd(Rm2DDispatcher d, int id, Object... args) {
        return d.remoteCommand(new RmCommand((byte) id, args));
    }

    /** A client dispatcher joined in memory to a server-side one with a new engine. */
    static Rm2DDispatcher joined() {
        // The server dispatcher has no caller of its own; its engine must exist before any command
        // arrives.
        final Rm2DDispatcher server = new Rm2DDispatcher(null);
        server.createEngine("2d");
        return new Rm2DDispatcher(new Rm2DDispatcher.RemoteCaller() {
            public byte[] call(byte[] in, int off, int len) {
                ByteBuffer b = server.processCommand(Arrays.copyOfRange(in, off, off + len));
                // Only the bytes from position to limit are returned, since the backing array can
                // be larger; a null reply stays null.
                return b == null ? null : Arrays.copyOfRange(b.array(), b.position(), b.limit());
            }
        });
    }

    /** Pixel (x, y) of a 16x16 render as grey 0..255. */
    static int grey(byte[] px, int x, int y) {
        // Reads the 4-byte pixel at its offset in a 16-wide raster and keeps the low 8 bits as the
        // grey level.
        return CodecUtils.getInt(px, 4 * (16 * y + x)) & 0xff;
    }

    @Test
    public void everyCommandRoundTrips() {
        Rm2DDispatcher client = joined();
        short[] px = new short[64];
        for (int i = 0; i < 64; i++)
            px[i] = (short) (i % 8 < 4 ? 0 : 1064); // left -1024 HU, right 40 HU
        SampleImage blank = SampleImage.ct(8, 8, new short[64]), half = SampleImage.ct(8, 8, px);
        // Both images are registered as one data set, and two private tags of the half image are
        // then given 1 and the set id.
        int set = RmServerDataManager.instance().addDataObject(
            new XpImage[] {new XjMedicalImage(blank), new XjMedicalImage(half)});
        half.tags.put(0x99990000, 1);
        half.tags.put(0x99980000, set);

        cmd(client, 9, 16, 16);
        cmd(client, 4, new XjMedicalImage(half));
        XpImageRenderAttributes ira = new XpImageRenderAttributes();
        // Width 400 at level 40 spans -160 to 240 HU: -1024 maps to 0 and 40 to about 127.
        ira.setWindowing(400, 40);
        cmd(client, 7, ira);
        byte[] out = (byte[]) cmd(client, 1, 0, 1, (byte) 0);
        assertEquals(16 * 16 * 4, out.length);
        assertEquals(0, grey(out, 6, 8));
        assertEquals(127, grey(out, 10, 8), 2);
        // The top byte is alpha, which must be fully opaque.
        assertEquals(0xff, CodecUtils.getInt(out, 4 * (16 * 8 + 10)) >>> 24);

        ira.setPan(4, 0);
        // Width 400 at level -600 spans -800 to -400 HU: 40 HU is above it (255) and -1024 below
        // it (0).
        ira.setWindowing(400, -600);
        cmd(client, 7, ira);
        out = (byte[]) cmd(client, 1, 0, 0, (byte) 0);
        assertEquals(255, grey(out, 13, 8)); // the 40 HU half, panned right, above the window
        assertEquals(0, grey(out, 11, 8)); // the -1024 HU half, panned

        // The remaining commands set values and read them back through separate ids.
        cmd(client, 2, false);
        assertEquals(Boolean.FALSE, cmd(client, 3));
        cmd(client, 12, 3);
        assertEquals(3, cmd(client, 5));
        assertEquals(1, cmd(client, 6));
        assertArrayEquals(new Class[] {NearestNeighbor.class, XpJPipeline.class}, (Class[]) cmd(client, 10));
    }
}
