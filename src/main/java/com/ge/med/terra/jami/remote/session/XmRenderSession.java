/*
 * Talks the render server's protocol over one TCP socket, opened in the constructor with a
 * 5-second connect timeout. Each request method writes an op byte and its arguments, flushes, and
 * reads the whole reply before returning. Every method that writes is synchronized on the session,
 * so requests from different threads do not interleave on the stream. getRemoteData returns
 * RemoteImage handles that call back into the session for tag values and pixels the first time
 * each is asked for, and then cache the result. I/O failures become IllegalStateException naming
 * the server.
 */
package com.ge.med.terra.jami.remote.session;

import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.jami.remote.RmRenderSession;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * A session on a render server over TCP. Each message is an op byte and its arguments:
 * 1 images of a folder, 2 create engine, 3 engine call, 4 value and 5 pixels of an image.
 * The images' values and pixels are fetched when first asked for.
 */
public class XmRenderSession implements RmRenderSession {
    private String server;
    private Socket socket = new Socket();
    private DataInputStream in;
    private DataOutputStream out;

    public XmRenderSession(String host, int port) {
        server = host + ":" + port;
        try {
            // The timeout is in milliseconds, and a failed connect throws IllegalStateException at
            // construction rather than on first use.
            socket.connect(new InetSocketAddress(host, port), 5000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException e) {
            throw new IllegalStateException("No render server at " + server + ": " + e.getMessage());
        }
    }

    /**
     * Returns rather than throws, so callers write throw failed(e) and the compiler sees that the
     * path ends there.
     */
    private RuntimeException failed(IOException e) {
        return new IllegalStateException("Render server " + server + " failed: " + e);
    }

    public synchronized Object getRemoteData(Object request) {
        String[] req = (String[]) request;
        try {
            out.write(1);
            out.writeInt(req.length);
            for (int i = 0; i < req.length; i++)
                out.writeUTF(req[i]);
            out.flush();
            // The reply is the set id, then the image count; no image data travels with it.
            int set = in.readInt();
            XjImage[] images = new XjImage[in.readInt()];
            for (int i = 0; i < images.length; i++)
                images[i] = new RemoteImage(set, i);
            return images;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public synchronized int createEngine(String engine) {
        try {
            out.write(2);
            out.writeUTF(engine);
            out.flush();
            return in.readInt();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public synchronized byte[] call(int engineId, byte[] data, int offset, int length) {
        try {
            out.write(3);
            out.writeInt(engineId);
            out.writeInt(length);
            out.write(data, offset, length);
            out.flush();
            // A zero-length reply gives an empty array; readFully blocks until every byte arrives
            // or throws EOFException.
            byte[] ret = new byte[in.readInt()];
            in.readFully(ret);
            return ret;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    private synchronized Object value(int set, int id, int group, int element) {
        try {
            out.write(4);
            out.writeInt(set);
            out.writeInt(id);
            out.writeInt(group);
            out.writeInt(element);
            out.flush();
            // The tag byte chooses the value type, and 'N' or any other byte, end of stream
            // included, gives null.
            switch (in.read()) {
            case 'I':
                return Integer.valueOf(in.readInt());
            case 'D':
                return Double.valueOf(in.readDouble());
            case 'S':
                return in.readUTF();
            }
            return null;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    private synchronized BufferedImage pixels(int set, int id) {
        try {
            out.write(5);
            out.writeInt(set);
            out.writeInt(id);
            out.flush();
            // Width is read before height, matching the server's write order, since constructor
            // arguments evaluate left to right.
            BufferedImage bi = new BufferedImage(in.readInt(), in.readInt(), BufferedImage.TYPE_USHORT_GRAY);
            short[] px = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
            // Samples arrive row-major, one short each, and fill the width x height buffer
            // exactly.
            for (int i = 0; i < px.length; i++)
                px[i] = in.readShort();
            return bi;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * Errors while closing are ignored, and later requests then fail through failed with
     * IllegalStateException.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** An image of a set on the server. */
    private class RemoteImage implements XjImage {
        private int set, id;
        private Map values = new HashMap();
        private RenderedImage pixels = null;

        RemoteImage(int set, int id) {
            this.set = set;
            this.id = id;
        }

        /**
         * Group 0x9999 and group 0x9998, each with element 0, are answered locally with the index
         * and the set id, without a server round trip.
         */
        public synchronized Object getValue(int group, int element) {
            if (group == 0x9999 && element == 0)
                return Integer.valueOf(id);
            if (group == 0x9998 && element == 0)
                return Integer.valueOf(set);
            // Packs the group into the high 16 bits and the element into the low 16. For example,
            // group 0x0028 with element 0x0010 gives 0x00280010.
            Integer key = Integer.valueOf(group << 16 | element);
            // containsKey is used instead of a null check, so a null answer is cached too and not
            // fetched again.
            if (!values.containsKey(key))
                values.put(key, value(set, id, group, element));
            return values.get(key);
        }

        public int getValues(XjTagValue[] tv) {
            int n = 0;
            for (int i = 0; i < tv.length; i++)
                if ((tv[i].value = getValue(tv[i].group, tv[i].element)) != null)
                    n++;
            return n;
        }

        public synchronized RenderedImage getPixelData() {
            // Fetched from the server once; later calls return the same image.
            if (pixels == null)
                pixels = pixels(set, id);
            return pixels;
        }
    }
}
