package app.core.util;

import android.graphics.Color;

public class ColorUtils {

	/** Parses "#RRGGBB" or "#AARRGGBB" into an ARGB int. */
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
