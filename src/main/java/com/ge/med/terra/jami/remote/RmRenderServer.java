/*
 * Runs a TCP render server: main binds a server socket on the given port and optional address, and
 * serve gives each accepted connection its own thread. A session reads one op byte at a time and
 * answers each request before reading the next, flushing after every op. Image sets loaded by op 1
 * go into the process-wide RmServerDataManager, so any session can address them by set id. Engines
 * made by op 2 live only in the session's own map. The session ends when the client closes its
 * side or an I/O error occurs, and the socket is closed in both cases.
 */
package com.ge.med.terra.jami.remote;

import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpDMSessionProvider;
import com.ge.med.terra.jami.render.remote.Rm2DDispatcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The render server: RmRenderServer port [bind address]. Each connection is a session; see
 * XmRenderSession for its messages.
 */
public class RmRenderServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("USAGE: RmRenderServer <port> [bind address]");
            return;
        }
        // The backlog is 50, and a null bind address listens on all local addresses.
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50,
            args.length > 1 ? InetAddress.getByName(args[1]) : null);
        System.out.println("Render server listening on " + ss.getLocalSocketAddress());
        serve(ss);
    }

    /** Accepts sessions until the server socket is closed. */
    public static void serve(ServerSocket ss) {
        try {
            // Loops until accept throws, which closing the server socket causes, and the catch
            // then ends serve quietly.
            while (true) {
                final Socket s = ss.accept();
                new Thread() {
                    public void run() {
                        session(s);
                    }
                }.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void session(Socket s) {
        Map engines = new HashMap();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            // read returns -1 at end of stream, which ends the loop. An op with no matching case
            // falls through the switch and only flushes.
            for (int op = in.read(); op >= 0; op = in.read()) {
                switch (op) {
                case 1: { // data: {"images", folder}
                    // Only req[1] is used, as the folder, so the request needs at least two
                    // strings.
                    String[] req = new String[in.readInt()];
                    for (int i = 0; i < req.length; i++)
                        req[i] = in.readUTF();
                    XpMedicalImage[] images = new XpDMSessionProvider(new String[] {"file", req[1]}).getImages();
                    // Replies with the new set id, then the image count, and the client builds its
                    // per-image handles from these two ints.
                    out.writeInt(RmServerDataManager.instance().addDataObject(images));
                    out.writeInt(images.length);
                    break;
                }
                case 2: { // create engine
                    Rm2DDispatcher d = new Rm2DDispatcher(null);
                    int id = d.createEngine(in.readUTF());
                    engines.put(Integer.valueOf(id), d);
                    out.writeInt(id);
                    break;
                }
                case 3: { // engine call
                    // The request is the engine id, the message length, then the message bytes.
                    Rm2DDispatcher d = (Rm2DDispatcher) engines.get(Integer.valueOf(in.readInt()));
                    byte[] msg = new byte[in.readInt()];
                    in.readFully(msg);
                    ByteBuffer ret = d.processCommand(msg);
                    // The reply is length-prefixed: a null result is sent as length 0, otherwise
                    // the buffer's remaining bytes are sent, starting at its position.
                    out.writeInt(ret == null ? 0 : ret.remaining());
                    if (ret != null)
                        out.write(ret.array(), ret.position(), ret.remaining());
                    break;
                }
                case 4: { // value of an image
                    // After the op come the set id, the image index, the group and the element.
                    // They are read in that order because the calls evaluate left to right.
                    Object v = image(in).getValue(in.readInt(), in.readInt());
                    // Integer is tested before Number so ints keep their type. Other numbers go as
                    // doubles and strings as UTF; anything else, null included, goes as 'N'.
                    if (v instanceof Integer) {
                        out.write('I');
                        out.writeInt(((Integer) v).intValue());
                    } else if (v instanceof Number) {
                        out.write('D');
                        out.writeDouble(((Number) v).doubleValue());
                    } else if (v instanceof String) {
                        out.write('S');
                        out.writeUTF((String) v);
                    } else
                        out.write('N');
                    break;
                }
                case 5: { // pixels of an image: width, height, samples
                    java.awt.image.Raster r = image(in).getPixelData().getData();
                    // Takes band 0 only, over the raster's own bounds, in row-major order.
                    int[] px = r.getSamples(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), 0, (int[]) null);
                    out.writeInt(r.getWidth());
                    out.writeInt(r.getHeight());
                    for (int i = 0; i < px.length; i++)
                        out.writeShort(px[i]);
                    break;
                }
                }
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("Session ended: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads a set id and then an index within that set; the stored object must be an
     * XpMedicalImage array.
     */
    private static XpMedicalImage image(DataInputStream in) throws IOException {
        XpMedicalImage[] set = (XpMedicalImage[]) RmServerDataManager.instance().getDataObject(in.readInt());
        return set[in.readInt()];
    }
}
