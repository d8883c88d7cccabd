/*
 * Holds a Swing panel that paints one BufferedImage at its top-left corner.
 */
package com.ge.med.terra.jami;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class XpImageUtils {

    /** A panel showing one image at its own size. */
    public static class ImagePanel extends JPanel {
        private BufferedImage image;

        public ImagePanel(BufferedImage image) {
            this.image = image;
            // Preferred size is taken from the image once, so layouts and scroll panes size the
            // panel to it.
            setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.drawImage(image, 0, 0, null);
        }
    }
}
