package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.peer.DMiComposite;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps the pixels of the composites read last, up to the megabytes named by
 * the property tap.dm.ImageMemory (200 by default). While paused, as when the
 * images of a whole series are being gathered, nothing is dropped.
 */
public class fileImageManager {
	private static fileImageManager instance = new fileImageManager();
	private LinkedHashMap<String, BufferedImage[]> cache = new LinkedHashMap<String, BufferedImage[]>(16, 0.75f, true);
	private long bytes = 0;
	private boolean pause = false;

	public static fileImageManager getInstance() {
		return instance;
	}

	public synchronized void setPause(boolean pause) {
		this.pause = pause;
		if (!pause)
			trim();
	}

	/** @return the frames of the composite */
	public synchronized BufferedImage[] getPixelData(DMiComposite composite) {
		BufferedImage[] frames = cache.get(composite.getID());
		if (frames == null) {
			frames = composite.getPixelData(null);
			cache.put(composite.getID(), frames);
			bytes += size(frames);
			if (!pause)
				trim();
		}
		return frames;
	}

	private static long size(BufferedImage[] frames) {
		long n = 0;
		for (int i = 0; i < frames.length; i++)
			n += 2L * frames[i].getWidth() * frames[i].getHeight();
		return n;
	}

	private void trim() {
		long limit = Long.parseLong(System.getProperty("tap.dm.ImageMemory", "200")) << 20;
		Iterator<BufferedImage[]> it = cache.values().iterator();
		while (bytes > limit && cache.size() > 1 && it.hasNext()) {
			bytes -= size(it.next());
			it.remove();
		}
	}
}
