package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.tap.util.tport.color.ColorTable;

/**
 * The fused port: PT images as its base, in the "hot" colour table, with
 * the CT images of the same slices as an added layer, in grey, blended over
 * them.
 */
public class MVFusionSeriesDisplayer extends CvSeriesDisplayer {
	private XjImage[] layerImages = null;
	private int fusionLayer = -1;

	public void setImages(XjImage[] images) {
		super.setImages(images);
		colour();
	}

	public void setFirstImage(int i) {
		super.setFirstImage(i);
		showLayer();
	}

	public void setRowCol(int rows, int cols) {
		XjImage[] layer = layerImages;
		fusionLayer = -1;
		super.setRowCol(rows, cols);
		colour();
		if (layer != null)
			addImageLayer(layer);
	}

	private void colour() {
		for (int i = 0; i < ports.length; i++)
			ports[i].getImageRenderAttributes().getImagePixelAttributes().setColormap(ColorTable.getColorTable("hot"));
	}

	/** Adds the images, one per base image, as a layer of every port. */
	public void addImageLayer(XjImage[] images) {
		removeImageLayer(fusionLayer);
		layerImages = images;
		for (int i = 0; i < ports.length; i++) {
			int k = getFirstImage() + i;
			fusionLayer = ports[i].addImageLayer(k < images.length ? images[k] : null);
			ports[i].setLayerOpacity(0.5f);
		}
	}

	private void showLayer() {
		if (layerImages == null || fusionLayer < 0)
			return;
		for (int i = 0; i < ports.length; i++) {
			int k = getFirstImage() + i;
			ports[i].setImage(fusionLayer, k < layerImages.length ? layerImages[k] : null);
		}
	}

	/** @return the layer of the added images, or -1 when there is none */
	public int getFusionlayer() {
		return fusionLayer;
	}

	public void removeImageLayer(int layer) {
		if (layer < 0)
			return;
		for (int i = 0; i < ports.length; i++)
			ports[i].removeImageLayer(layer);
		layerImages = null;
		fusionLayer = -1;
	}

	/** @return the port's layer showing the given modality, or -1 */
	public int getLayer(XpSingularPort port, String modality) {
		for (int layer = 0; layer <= fusionLayer; layer++) {
			Object image = port.getImage(layer);
			if (image instanceof XjImage && modality.equals(((XjImage)image).getValue(0x0008, 0x0060)))
				return layer;
		}
		return -1;
	}
}
