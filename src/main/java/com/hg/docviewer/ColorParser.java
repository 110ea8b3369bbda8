package com.hg.docviewer;

import java.awt.Color;

public class ColorParser {

	/**
	 * The colour as Color.decode reads it ("#rrggbb"); the fallback for empty or bad text.
	 */
	public static Color parseColor(String text, Color fallback) {
		try {
			return Color.decode(text);
		} catch (Exception e) {
			return fallback;
		}
	}
}
