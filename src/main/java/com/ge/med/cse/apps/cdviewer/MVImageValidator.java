package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.terra.tap.dm.DMObject;

/**
 * Tells whether the viewer can display the selected series.
 */
public class MVImageValidator {
	/** @return false when a series holds nothing to display: no image with pixels, and no presentation state */
	public boolean isValid(DMObject[] series) {
		if (series == null || series.length == 0)
			return false;
		for (int i = 0; i < series.length; i++) {
			if (series[i] == null)
				return false;
			if (CPIUtils.isGSPS(series[i]))
				continue;
			DMObject[] images = series[i].getRelated("image");
			if (images.length == 0 || images[0].getValue(0x0028, 0x0010) == null)
				return false;
		}
		return true;
	}
}
