package com.ge.med.ptk.laf;

import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The applications' look and feel: Metal with the palette colour "P8" (the
 * dark background of the image area) and, when the property
 * ptk.sansserifBold names a font, that font for bold text.
 */
public class CuiLookAndFeel extends MetalLookAndFeel {
	public String getName() {
		return "Cui";
	}

	protected void initComponentDefaults(UIDefaults table) {
		super.initComponentDefaults(table);
		table.put("P8", new ColorUIResource(32, 32, 32));
		String bold = System.getProperty("ptk.sansserifBold");
		if (bold != null) {
			String[] keys = { "Button.font", "ToggleButton.font", "Label.font", "TitledBorder.font", "Menu.font" };
			for (int i = 0; i < keys.length; i++)
				table.put(keys[i], new FontUIResource(bold, Font.BOLD, table.getFont(keys[i]).getSize()));
		}
	}
}
