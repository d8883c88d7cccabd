/*
 * Shows an image in a port, with the pixels rendered by an engine on a render server. The
 * constructor creates that engine through the session, and every dispatcher call is sent to it by
 * the engine's id. Each paint first keeps the local ARGB buffer and the server's output size
 * equal. It sends the image only when a different object is passed and sends the render attributes
 * every time. It then asks for a render, copies the returned bytes into the buffer as ints and
 * draws the buffer at the origin.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpPZWRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A port renderer whose pixels an engine on a render server renders: each paint sends the image
 * (when it changed) and the render attributes, and draws the pixels the server returns.
 */
public class Rm2DRenderer extends XpPZWRenderer {
    private Rm2DDispatcher server;
    private BufferedImage buffer;
    private XpImage image;

    public Rm2DRenderer(final RmRenderSession session, String engine) {
        final int id = session.createEngine(engine);
        server = new Rm2DDispatcher(new Rm2DDispatcher.RemoteCaller() {
            public byte[] call(byte[] in, int offset, int length) {
                return session.call(id, in, offset, length);
            }
        });
    }

    private Object command(int id, Object[] args) {
        return server.remoteCommand(new RmCommand((byte) id, args));
    }

    public void paint(Graphics2D g, XpImage img, XpImageRenderAttributes a, int w, int h) {
        if (img == null || w <= 0 || h <= 0) return;
        // Command 9 makes the server reallocate its renderer and pixel array at w×h, so the bytes
        // it returns line up with this buffer's ints.
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            command(9, new Object[] {new Integer(w), new Integer(h)});
        }
        // Compares by identity, so changes made inside the same XpImage object are not sent again.
        if (img != image) {
            command(4, new Object[] {img});
            image = img;
        }
        // Sent on every paint because the server renders with whatever attributes it received
        // last.
        command(7, new Object[] {a});
        byte[] px = (byte[]) command(1, new Object[] {new Integer(0), new Integer(1), new Byte((byte) 0)});
        // Four bytes per pixel. The loop stops at whichever is shorter, the buffer or the reply,
        // so a short reply leaves the rest of the buffer as the previous paint left it.
        int[] out = ((DataBufferInt) buffer.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < out.length && 4 * i < px.length; i++)
            out[i] = CodecUtils.getInt(px, 4 * i);
        g.drawImage(buffer, 0, 0, null);
    }
}
