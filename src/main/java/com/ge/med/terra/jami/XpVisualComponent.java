package com.ge.med.terra.jami;

import javax.swing.JComponent;

/**
 * A component drawn over an image port (overlays, cursors) or the port itself; not opaque.
 */
public class XpVisualComponent extends JComponent {
}
