/*
 * Builds 3D volume models from a multi-channel volume by copying each requested channel's voxels
 * into padded short arrays, and ends with a Swing viewer that fuses channels. loadVoxelData fills
 * one array per channel slice by slice and returns the pad length. The public loaders wrap each
 * array in a ChannelShortVolume, which serves voxels from that array and metadata from the parent
 * volume for its channel. The loaders then build either one J3DVolumeModel per channel or a single
 * model with the other channels attached as auxiliary volumes. PixelCombiner blends two rendered
 * images with a fixed-point alpha set from the viewer's slider.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjMultiChannelVolume;
import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolume;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is a helper class to load only voxel data for an XjVolume instance.
 */
public class JDataLoader {
    /**
     * Source volume for every loader method; the channel-array paths cast it to
     * XjMultiChannelVolume.
     */
    private XjVolume vol = null;

    public JDataLoader(XjVolume vol) {
        this.vol = vol;
    }

    /**
     * Loads all the channels for a multi-channel volume. If the volume is
     * single-channel, only channel 0 is loaded. Wraps the specified volume
     * into the ChannelShortVolume class and computes the J3DVolumeModel object.
     */
    public J3DVolumeModel[] loadVolumeModels() {
        // Defaults to channel 0 only; a multi-channel volume replaces this with every index
        // 0..n-1, so three channels give {0, 1, 2}.
        int channels[] = new int[]{ 0 };
        if (vol instanceof XjMultiChannelVolume) {
            XjMultiChannelVolume mvol = (XjMultiChannelVolume) vol;
            channels = new int[mvol.getNumChannels()];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = i;
            }
        }
        return loadVolumeModels(channels);
    }

    /** Loads all the specified channels for a multi-channel volume */
    public J3DVolumeModel[] loadVolumeModels(int channels[]) {
        // Result has one model per requested channel, in the same order as the channels array.
        J3DVolumeModel vm[] = new J3DVolumeModel[channels.length];
        // A request for channel 0 alone skips the copy and builds the model straight from the
        // source volume, even if it is multi-channel.
        if ((channels.length == 1) && (channels[0] == 0)) {
            vm[0] = new J3DVolumeModel(vol);
        } else {
            // Every other request needs a multi-channel volume; a plain XjVolume here throws
            // ClassCastException.
            XjMultiChannelVolume mvol = (XjMultiChannelVolume) vol;
            int nchannels = channels.length;
            short[][] data = new short[nchannels][];
            // All channels are read in one pass, so each slice's metadata is fetched once per
            // channel before that slice is filled.
            int PAD = loadVoxelData(channels, data);
            for (int k = 0; k < nchannels; k++) {
                XjMemVolume memvolume = new ChannelShortVolume(mvol, channels[k], PAD, data[k]);
                vm[k] = new J3DVolumeModel(memvolume);
            }
        }
        return vm;
    }

    /** Loads the voxel data for all the specified channels */
    private int loadVoxelData(int channels[], short data[][]) {
        // Callers must pass a data array with at least channels.length rows; each row is replaced
        // by a new array.
        XjMultiChannelVolume mvol = (XjMultiChannelVolume) vol;
        int dims[] = mvol.getVolumeDimensions(null);
        // pad of two slices before and after the voxel data
        int sliceLen = dims[0] * dims[1];
        // Two whole slices of padding: for dims 256x256x100, sliceLen is 65536 and PAD is 131072.
        int PAD = 2 * sliceLen;

        // allocate memory for the arrays
        int nchannels = channels.length;
        for (int i = 0; i < nchannels; i++) {
            // Pad before and after the voxels: in that example the array holds 2*131072 + 6553600
            // = 6815744 shorts.
            data[i] = new short[2 * PAD + dims[0] * dims[1] * dims[2]];
        }

        // fill the voxel array a slice at a time
        boolean normalize[] = new boolean[nchannels];
        double rSlope[] = new double[nchannels];
        double sliceRSlope[] = new double[nchannels];

        // normalization is off; the reference rescale slope comes from slice 0
        for (int k = 0; k < nchannels; k++) {
            // Each flag stays false, so no channel is normalized in this loader.
            normalize[k] = false;
            // Group 0x28, element 0x1053 is the DICOM Rescale Slope; a missing one counts as 1.
            Object slope = mvol.getVSliceValue(channels[k], 0, 0x28, 0x1053);
            // The value is turned into text first, so any tag type whose text is numeric parses;
            // non-numeric text throws NumberFormatException.
            sliceRSlope[k] = (slope == null) ? 1.0 : Double.parseDouble("" + slope);
        }

        // Slices are filled in order from 0 to dims[2]-1.
        for (int i = 0; i < dims[2]; i++) {

            // rescale slope of the current slice for each channel
            for (int k = 0; k < nchannels; k++) {
                Object slope = mvol.getVSliceValue(channels[k], i, 0x28, 0x1053);
                // Recomputed per slice so fillVolumeSlice sees both the current slice's slope and
                // the slice-0 reference slope.
                rSlope[k] = (slope == null) ? 1.0 : Double.parseDouble("" + slope);
            }

            // The destination offset skips the leading pad: slice 3 of a 65536-voxel slice lands
            // at 131072 + 3*65536 = 327680.
            JVolume.fillVolumeSlice(mvol, data, channels, sliceLen, (PAD + i
                * sliceLen), i, rSlope, sliceRSlope, normalize);
        }

        // Returned so ChannelShortVolume can apply the same offset when reading slices back.
        return PAD;
    }

    /**
     * Loads all the supported channels for a multichannel volume. If the volume is
     * single-channel only channel 0 is loaded. Wraps the specified volume
     * into the ChannelShortVolume class and computes the J3DVolumeModel object.
     */
    public J3DVolumeModel loadMultiChannelVolumeModel() {
        // Chooses channels exactly as loadVolumeModels() does, but yields one combined model
        // instead of an array.
        int channels[] = new int[]{ 0 };
        if (vol instanceof XjMultiChannelVolume) {
            XjMultiChannelVolume mvol = (XjMultiChannelVolume) vol;
            channels = new int[mvol.getNumChannels()];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = i;
            }
        }
        return loadMultiChannelVolumeModel(channels);
    }

    /**
     * Builds one model from channels[0] and attaches the rest as auxiliary volumes; a
     * single-channel source is used as-is without copying. An empty channels array throws at the
     * channels[0] access.
     */
    public J3DVolumeModel loadMultiChannelVolumeModel(int channels[]) {
        if (vol instanceof XjMultiChannelVolume) {
            XjMultiChannelVolume mvol = (XjMultiChannelVolume) vol;
            int nchannels = channels.length;
            short[][] data = new short[nchannels][];
            int PAD = loadVoxelData(channels, data);

            // the pixel type and the bounding box are assumed to be the same
            // for all the channels
            int pixelType = mvol.getPixelType();
            // Pixel type and bit depth come from the parent volume, so every channel is given the
            // same voxel class below.
            int bpp = mvol.getBitsPerVoxel();

            // create a J3DVolumeModel using the earlier data of channel[0]
            XjMemVolume memvol = new ChannelShortVolume(mvol, channels[0], PAD, data[0]);
            // The first requested channel becomes the primary volume of the model.
            J3DVolumeModel jvm = new J3DVolumeModel(memvol);

            // One slot per channel after the first; a one-channel request gives length zero.
            JVolume.LinearVolume[] jvols = new JVolume.LinearVolume[nchannels - 1];
            // Prints the primary channel's rescale slope and intercept to standard error for
            // diagnosis.
            System.err.println(">>> Channel[0] : " + jvm.j_vol.rescaleSlope + "  " +
                jvm.j_vol.rescaleIntercept);

            for (int k = 1; k < nchannels; k++) {
                XjMemVolume mv = new ChannelShortVolume(mvol, channels[k], PAD,
                    data[k]);
                JVolume.LinearVolume j_vol = null;
                // Pixel type 2 or any depth other than 8 bits gets the short wrapper; only 8-bit
                // data of another pixel type gets the byte wrapper.
                if ((pixelType == 2) || (bpp != 8)) {
                    j_vol = new JVolume.LinearShort(mv);
                } else {
                    j_vol = new JVolume.LinearByte(mv);
                }
                // Index shifts down by one because channel[0] is held by jvm itself.
                jvols[k - 1] = j_vol;
                System.err.println(">>> Channel[" + k + "] : " + j_vol.rescaleSlope +
                    "  " + j_vol.rescaleIntercept);
            }
            // Attachment is skipped when only one channel was requested.
            if (jvols.length > 0) {
                jvm.attachAuxiliaryVolumes(jvols);
            }
            return jvm;
        }
        // Non-multi-channel volumes fall back to a model of the original volume, ignoring the
        // channels argument.
        return new J3DVolumeModel(vol);
    }



    /** inner class that wraps an in-memory pixel array for each channel */
    private static class ChannelShortVolume implements XjMemVolume {
        /**
         * Channel index used for every metadata lookup on the parent volume.
         */
        private int channelNo = -1;
        private XjMultiChannelVolume mvol = null;
        /**
         * Padded array from loadVoxelData, shared by all slices of this channel.
         */
        private short[] volData = null;
        private int PAD = 0;
        private int sliceLen = 0;

        public ChannelShortVolume(XjMultiChannelVolume mvol, int channelNo,
            int PAD, short[] volData) {
            this.mvol = mvol;
            this.channelNo = channelNo;
            this.PAD = PAD;
            this.volData = volData;
            int dims[] = this.mvol.getVolumeDimensions(null);
            // Slice length is taken from the parent's dimensions, matching the stride
            // loadVoxelData used.
            sliceLen = dims[0] * dims[1];
        }

        public Object getSliceData(int sliceNo) {
            // Every slice shares the same array; callers locate a slice through getSliceOffset.
            return volData;
        }

        public int getSliceOffset(int sliceNo) {
            // Skips the leading pad, so slices -2 and -1 and the two past the last slice fall
            // inside the padding.
            return PAD + sliceNo * sliceLen;
        }

        public boolean isContiguous() {
            // True because all slices sit back to back in one array with the stride sliceLen.
            return true;
        }

        public int getBitsPerVoxel() {
            return mvol.getBitsPerVoxel();
        }

        public int getPixelType() {
            return mvol.getPixelType();
        }

        public Object getVSliceValue(int sliceNo, int group, int element) {
            // Tag lookups are forwarded to the parent with this channel's index added.
            return mvol.getVSliceValue(channelNo, sliceNo, group, element);
        }

        public String getRelatedComposite() {
            // Reports the path of slice 0 of this channel.
            return mvol.getVSlicePath(channelNo, 0);
        }

        public Object getValue(int group, int element) {
            // Volume-wide values are read from slice 0 of this channel.
            return getVSliceValue(0, group, element);
        }

        /**
         * Overwrites each entry's value, null when absent, and returns how many were found.
         */
        public int getValues(XjTagValue[] tv) {
            int nvals = 0;
            for (int i = 0; i < tv.length; i++) {
                tv[i].value = getValue(tv[i].group, tv[i].element);
                if (tv[i].value != null) {
                    nvals++;
                }
            }
            return nvals;
        }

        public int[] getVolumeDimensions(int dim[]) {
            // Geometry is shared with the parent volume, so all channels occupy the same space.
            return mvol.getVolumeDimensions(dim);
        }

        public double[] getRASOfOrigin(double ras_ulc[]) {
            return mvol.getRASOfOrigin(ras_ulc);
        }

        public double[] getXDirectionRAS(double ras_dx[]) {
            return mvol.getXDirectionRAS(ras_dx);
        }

        public double[] getYDirectionRAS(double ras_dy[]) {
            return mvol.getYDirectionRAS(ras_dy);
        }

        public double[] getZDirectionRAS(double ras_dz[]) {
            return mvol.getZDirectionRAS(ras_dz);
        }
    }



    // inner class that combines the pixels of the images
    private static class PixelCombiner implements XjFusionPixelCombiner {
        /**
         * Alpha is held as a 12-bit fixed-point weight, so SCALE is 4096.
         */
        private final static int SHIFT = 12;
        private final static int SCALE = 0x01 << SHIFT;
        /**
         * Weight given to the first image; 0.5 matches the slider's starting midpoint.
         */
        private double alpha = 0.5;
        private boolean color = false;
        private T3DViewport iv = null;

        public PixelCombiner(T3DViewport iv) {
            this.iv = iv;
        }

        public void setColor(boolean color) {
            this.color = color;
        }

        public void setAlpha(double alpha) {
            this.alpha = alpha;
            // The viewport is refreshed and repainted so a new alpha is shown at once.
            iv.refreshContents();
            iv.repaint();
        }

        public void blendRGB(int pixels[][], int width, int height,
            int result[]) {
            // With alpha 0.5, ialpha is 2048 and D is 2048, so both images get equal weight; alpha
            // 1 gives D 0 and shows only the first image.
            int ialpha = (int) (alpha * SCALE);
            int len = width * height;
            // Complementary weight of the second image; the two weights always sum to SCALE.
            int D = SCALE - ialpha;

            // Only pixels[0] and pixels[1] are read; any further images are ignored.
            if (color) {
                for (int i = 0; i < len; i++) {
                    int pixel1 = pixels[0][i];
                    int bval1 = (pixel1 & 0xFF);
                    int gval1 = (pixel1 & 0xFF00) >> 8;
                    int rval1 = (pixel1 & 0xFF0000) >> 16;

                    int pixel2 = pixels[1][i];
                    int bval2 = (pixel2 & 0xFF);
                    int gval2 = (pixel2 & 0xFF00) >> 8;
                    int rval2 = (pixel2 & 0xFF0000) >> 16;

                    // Fixed-point blend: red values 200 and 100 at alpha 0.5 give (200*2048 +
                    // 100*2048) >> 12 = 150.
                    int rval = (rval1 * (ialpha) + rval2 * (D)) >> SHIFT;
                    int gval = (gval1 * (ialpha) + gval2 * (D)) >> SHIFT;
                    int bval = (bval1 * (ialpha) + bval2 * (D)) >> SHIFT;

                    // The input alpha bytes are discarded and the output is fully opaque.
                    result[i] = 0xFF000000 | (rval << 16) | (gval << 8) |
                        (bval);
                }
            } else {
                for (int i = 0; i < len; i++) {
                    // Grey mode uses only the low byte of each pixel as its intensity.
                    int pixel1 = pixels[0][i] & 0xFF;
                    int pixel2 = pixels[1][i] & 0xFF;
                    int val = (pixel1 * (ialpha) + pixel2 * (D)) >> SHIFT;
                    // The blended intensity is copied into red, green and blue to give an opaque
                    // grey pixel.
                    result[i] = 0xFF000000 | (val << 16) | (val << 8) |
                        (val);
                }
            }
        }
    }



    public static void main(String argv[]) {

        // The first command-line argument is the path handed to the session; a missing argument
        // throws ArrayIndexOutOfBoundsException.
        DMSession dms = new DMSession(new String[]{ "file", argv[0] });
        // Only the first related series is shown.
        DMObject dmo[] = dms.getRelated("series");

        XjMultiChannelVolume vol = (XjMultiChannelVolume) DMVolume.buildVolume("DMObjectVolume",
                new Object[] { dmo[0] });

        // get no. of channels
        int nchannels = vol.getNumChannels();

        // use this data loader
        JDataLoader loader = new JDataLoader(vol);

        // get the volume models to view
        int[] toLoad = new int[] { 0 };
        // With several channels, channel 0 is left out and channels 1..n-1 are loaded; a
        // single-channel volume loads channel 0.
        if (nchannels > 1) {
            toLoad = new int[nchannels - 1];
            for (int i = 1; i < nchannels; i++) {
                toLoad[i - 1] = i;
            }
        }
        // vm, toLoad and the labels below share indices, so list and combo positions index
        // straight into vm.
        J3DVolumeModel[] vm = loader.loadVolumeModels(toLoad);

        JFrame jf = new JFrame("JDataLoader: " + vol.getMultiChannelType());
        final T3DCompositePort port = new T3DCompositePort();
        final T3DViewport mergeport = new T3DViewport();

        port.setRowCol(1, 2);
        port.setPreferredSize(new Dimension(1200, 1200));
        // Both ports start on the first loaded channel.
        port.setVolumeModel(vm[0]);

        // set the volume for the mergeport
        mergeport.setVolumeModel(vm[0]);

        // set the pixel combiner
        final PixelCombiner fpc = new PixelCombiner(mergeport);
        // The combiner is installed on the merge viewport only, so the alpha slider affects just
        // the fused view.
        mergeport.getT3DComponent().setPixelCombiner(fpc);

        JPanel uiPanel = new JPanel();
        JPanel mainPanel = new JPanel();
        JPanel portPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        uiPanel.setLayout(new GridLayout(9, 1));
        mainPanel.add(portPanel, BorderLayout.CENTER);
        mainPanel.add(uiPanel, BorderLayout.WEST);
        // This later size replaces the 1200x1200 set earlier, before the frame is packed.
        port.setPreferredSize(new Dimension(1300, 512));
        // The channel grid sits above the fused view, with the divider placed at half height.
        JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, port,
                mergeport);
        sp.setDividerLocation(0.5);
        portPanel.setLayout(new GridLayout(1, 1));
        portPanel.add(sp);

        // channel names
        String[] labels = new String[toLoad.length];
        for (int i = 0; i < labels.length; i++) {
            // Names are taken from the loaded channel numbers, not from the list positions.
            labels[i] = vol.getChannelName(toLoad[i]);
        }
        // add controls for channel chosing
        JScrollPane listscroll = new JScrollPane();
        JList listChannels = new JList(labels);
        // The first channel starts selected so Apply Fusion has a base channel.
        listChannels.setSelectedIndex(0);
        listscroll.setViewportView(listChannels);
        JButton applyButton = new JButton("Apply Fusion");
        final JComboBox cb = new JComboBox(labels);

        // channel panel and fusion controls panel
        JPanel channelPanel = new JPanel();
        JPanel fusionPanel = new JPanel();
        fusionPanel.setLayout(new BorderLayout());
        fusionPanel.add(listscroll, BorderLayout.CENTER);
        JPanel fuiPanel = new JPanel();
        fuiPanel.add(applyButton);
        fusionPanel.add(fuiPanel, BorderLayout.SOUTH);
        fusionPanel.setBorder(BorderFactory.createEtchedBorder());
        channelPanel.setBorder(BorderFactory.createEtchedBorder());
        channelPanel.setLayout(new GridLayout(3, 2));
        channelPanel.add(new JLabel("Channel: "));
        channelPanel.add(cb);
        channelPanel.add(new JLabel("Combiner Alpha: "));
        // A default JSlider runs from 0 to 100 starting at 50, which the listener maps to alpha
        // 0..1.
        final JSlider alphaSlider = new JSlider();
        Hashtable labelTable = new Hashtable();
        // Slider ends are labelled 0 and 1 to show the alpha range rather than the raw values.
        labelTable.put(new Integer(0), new JLabel("0"));
        labelTable.put(new Integer(100), new JLabel("1"));
        alphaSlider.setLabelTable(labelTable);
        alphaSlider.setPaintLabels(true);
        channelPanel.add(alphaSlider);

        uiPanel.add(fusionPanel);
        uiPanel.add(channelPanel);

        // Multiple selection lets the user pick a base channel plus any number of overlays.
        listChannels.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        listChannels.setBorder(BorderFactory.createEtchedBorder());

        cb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int idx = cb.getSelectedIndex();
                    // The combo index picks the model directly because labels and vm share the
                    // same order.
                    port.setVolumeModel(vm[idx]);
                    port.refreshContents();
                }
            });

        applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The lowest selected index becomes the base model; the others become overlay
                    // layers.
                    int sels[] = listChannels.getSelectedIndices();
                    if (sels != null && sels.length > 0) {
                        System.err.println(">>>> Merging....");
                        mergeport.setVolumeModel(vm[sels[0]]);
                        T3DComponent t3d = mergeport.getT3DComponent();

                        int volLayers = t3d.getNumVolumeLayers();
                        // Layers above 0 are removed from the highest index down so the remaining
                        // indices stay valid while removing.
                        for (int i = volLayers - 1; i >= 1; i--) {
                            t3d.removeVolumeLayer(i);
                        }

                        for (int i = 1; i < sels.length; i++) {
                            // Overlays are added in selection order after the old ones are
                            // cleared, so repeated Apply clicks never stack duplicates.
                            t3d.addVolumeLayer(vm[sels[i]]);
                        }
                    }
                    mergeport.refreshContents();
                }
            });

        alphaSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int val = alphaSlider.getValue();
                    // Dividing by the slider maximum maps 0..100 to 0.0..1.0; 75 becomes 0.75.
                    double dval = ((double) val) / alphaSlider.getMaximum();
                    fpc.setAlpha(dval);
                }
            });

        jf.setContentPane(mainPanel);
        jf.pack();
        jf.setVisible(true);
        // Closing the window ends the whole program.
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
