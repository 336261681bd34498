package com.dalrotix.sav.statiq;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen measures for views built in code.
 */
public class Screen {

	/**
	 * Converts density-independent pixels to pixels with the display density.
	 */
	public static int dpToPx(int dp) {
		// The cast truncates toward zero. For example, 3 dp at density 1.5 gives 4.5, which
		// becomes 4 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Fits an attached view to the screen: it takes the whole width and height of the display.
	 */
	public static void adapt(View view) {
		// The view must already have layout params. A view never added to a parent returns null
		// here, and the next line then fails.
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = metrics.widthPixels;
		params.height = metrics.heightPixels;
		view.setLayoutParams(params);
	}
}
