/*
 * Collects the frames that a presentation state references and hands them to a series displayer.
 * gspsLoader reads the referenced series and SOP instance UIDs from the state, then scans the
 * session's series and images for matching UIDs. It sorts the matching frames by instance number.
 * On the Swing event thread it sets them on the displayer and, when a VOI item exists, applies
 * that window to each port.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.sessionFile.fileSequence;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.SwingUtilities;

/**
 * Loads images into a series displayer.
 */
public class CvImageLoader {
	/**
	 * Created eagerly at class load, so getInstance returns this one object.
	 */
	private static CvImageLoader instance = new CvImageLoader();

	public static CvImageLoader getInstance() {
		return instance;
	}

	/**
	 * Shows the images a grayscale presentation state references (Referenced
	 * Series and Image Sequences, found on the media by SOP Instance UID) at the
	 * window of its Softcopy VOI LUT Sequence.
	 */
	public void gspsLoader(final CvSeriesDisplayer displayer, DMComposite gsps) {
		// Sets make each lookup below constant time and drop UIDs that are listed twice.
		HashSet<Object> sops = new HashSet<Object>();
		HashSet<Object> seriesUids = new HashSet<Object>();
		fileSequence series = (fileSequence)gsps.getValue(0x0008, 0x1115);
		for (int i = 0; series != null && i < series.getItemCount(); i++) {
			seriesUids.add(series.getValue(i, 0x0020, 0x000e));
			fileSequence refs = (fileSequence)series.getValue(i, 0x0008, 0x1140);
			for (int j = 0; refs != null && j < refs.getItemCount(); j++)
				sops.add(refs.getValue(j, 0x0008, 0x1155));
		}
		ArrayList<DMImage> list = new ArrayList<DMImage>();
		DMObject[] all = CvUtils.getDMSystem().getSession().getRelated("series");
		for (int i = 0; i < all.length; i++) {
			// Series not named in the state are skipped before their images are fetched.
			if (!seriesUids.contains(all[i].getValue(0x0020, 0x000e)))
				continue;
			DMObject[] images = all[i].getRelated("image");
			for (int j = 0; j < images.length; j++) {
				if (sops.contains(images[j].getValue(0x0008, 0x0018))) {
					// Every frame of a matching image is added.
					DMImage[] frames = images[j].getImages(null);
					for (int k = 0; k < frames.length; k++)
						list.add(frames[k]);
				}
			}
		}
		final DMImage[] images = list.toArray(new DMImage[list.size()]);
		CvUtils.sortImages(images);
		fileSequence voi = (fileSequence)gsps.getValue(0x0028, 0x3110);
		// Only the first VOI item is read: window[0] holds the width (0028,1051) and window[1] the
		// centre (0028,1050); with no item the window is null and the ports keep their windowing.
		final double[] window = voi == null || voi.getItemCount() == 0 ? null
			: new double[] { number(voi.getValue(0, 0x0028, 0x1051)), number(voi.getValue(0, 0x0028, 0x1050)) };
		// The displayer is changed only on the event thread; images and window are final so that
		// the runnable can capture them.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				displayer.setImages(XpMedicalDmImage.wrapDMImages(images));
				for (int i = 0; window != null && i < displayer.getPorts().length; i++)
					displayer.getPorts()[i].setWindowing(window[0], window[1]);
			}
		});
	}

	/**
	 * Wraps the raw value in an element to reuse its numeric parsing and returns the first entry
	 * of the resulting double array.
	 */
	private static double number(Object value) {
		XpDicomElement e = new XpDicomElement(0x0028, 0x1050);
		e.value = value;
		return e.getDoubleArrayValue()[0];
	}
}
