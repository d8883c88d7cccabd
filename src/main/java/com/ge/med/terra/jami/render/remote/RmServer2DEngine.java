/*
 * Runs the 2D render protocol commands for one client engine and keeps the state they set between
 * calls. Command 9 creates the offscreen renderer and a pixel array of matching size, commands 4
 * and 7 store the image and the render attributes, and command 1 renders with all three. Until
 * both 9 and 4 have arrived, a render returns length 0 and the current array. Fit and layer are
 * stored and returned but play no part in rendering, and the layer count is always 1.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.render.NearestNeighbor;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpJPipeline;
import com.ge.med.terra.jami.render.XpOffscreenRenderer;
import com.ge.med.terra.jami.render.XpPZWRenderer;

import java.awt.RenderingHints;
import java.util.Arrays;

/**
 * Server side of the 2D render protocol: renders its image with the last render attributes
 * through an XpOffscreenRenderer of the output size, placed as a port's XpPZWRenderer places it,
 * and returns the ARGB pixels as big-endian ints. Pass 0 renders by nearest neighbour, later
 * passes bilinear.
 */
public class RmServer2DEngine {
    /**
     * Shared by all engines. The constructor reads and increments it under the class lock, so
     * engines built concurrently get distinct ids.
     */
    private static int engineCount = 0;
    private int id;
    private XpOffscreenRenderer renderer = null;
    private XpImage image = null;
    private XpImageRenderAttributes ira = new XpImageRenderAttributes();
    private XpPZWRenderer geometry = new XpPZWRenderer();
    private boolean fit = true;
    private int layer = 0;
    /**
     * Empty at first, so a render before command 9 returns an empty array.
     */
    private byte[] pixels = new byte[0];

    public RmServer2DEngine() {
        synchronized (RmServer2DEngine.class) {
            id = engineCount++;
        }
    }

    public int getServer2DEngineId() {
        return id;
    }

    public Object executeCommand(RmCommand cmd) {
        Object[] args = cmd.getArgs();
        // Setter commands, command 8 and any id with no case all reach the final return null.
        switch (cmd.getCommandId()) {
        case 1:
            // Only args[1] is read, as the pass number. The other arguments are ignored.
            return render(((Integer) args[1]).intValue());
        case 2:
            fit = ((Boolean) args[0]).booleanValue();
            break;
        case 3:
            return Boolean.valueOf(fit);
        case 4:
            image = (XpImage) args[0];
            break;
        case 5:
            return Integer.valueOf(layer);
        case 6:
            return Integer.valueOf(1);
        case 7:
            ira = (XpImageRenderAttributes) args[0];
            break;
        case 9: {
            int w = ((Integer) args[0]).intValue(), h = ((Integer) args[1]).intValue();
            renderer = new XpOffscreenRenderer.ARGBAffineWWWL(w, h);
            // One int of the renderer raster per four bytes, e.g. 512×512 gives 1,048,576 bytes.
            pixels = new byte[4 * w * h];
            break;
        }
        case 10:
            return new Class[] {NearestNeighbor.class, XpJPipeline.class};
        case 11:
            // Clears only the array that is returned. The renderer's raster keeps its pixels until
            // the next render.
            Arrays.fill(pixels, (byte) 0);
            break;
        case 12:
            layer = ((Integer) args[0]).intValue();
            break;
        }
        // 8 (clip graphics): the server draws no graphics
        return null;
    }

    private Object[] render(int pass) {
        if (renderer == null || image == null)
            return new Object[] {Integer.valueOf(0), pixels};
        // Windowing is copied from the attributes on every render, so a window width or level set
        // by the latest command 7 takes effect.
        XpImagePixelAttributes ipa = renderer.getImagePixelAttributes();
        ipa.setWindowing(ira.getWindowWidth(), ira.getWindowLevel());
        renderer.setImagePixelAttributes(ipa);
        // The transform is recomputed from the current attributes and output size on every render,
        // so pan, zoom or size changes need no extra command.
        renderer.setImage(image, geometry.getTransform(image, ira, renderer.getWidth(), renderer.getHeight()));
        renderer.refresh();
        renderer.render(pass == 0 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
            : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int[] r = renderer.getRaster();
        // Raster int i is written at byte 4·i, so pixel 3 lands in bytes 12 to 15.
        for (int i = 0; i < r.length; i++)
            CodecUtils.putInt(pixels, 4 * i, r[i]);
        return new Object[] {Integer.valueOf(pixels.length), pixels};
    }
}
