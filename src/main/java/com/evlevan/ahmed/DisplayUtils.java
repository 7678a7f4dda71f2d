package com.evlevan.ahmed;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * Square or undefined orientation counts as not landscape.
	 */
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @return The width in pixels that the display has in portrait, the shorter of its two sides.
	 */
	public static int getPortraitWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080×1920 display gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
