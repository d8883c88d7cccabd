package com.ge.med.terra.xpv.ui;

import java.awt.BorderLayout;

/**
 * Lays out a port with its on-port controls: the port in the centre, each
 * control at its side.
 */
public class OnPortLayoutManager extends BorderLayout {
}
