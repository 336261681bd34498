/*
 * Stand-in for the ocito font helper (com.ocito.utils.FontManager), which cannot be had: a small
 * working replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

	/** Fonts of the assets, loaded once by file name. */
	public static class TYPEFACE {
		private static final Map<String, Typeface> CACHE = new HashMap<String, Typeface>();

		public static synchronized Typeface getTypeface(Context context, String name) {
			Typeface typeface = CACHE.get(name);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), name);
				CACHE.put(name, typeface);
			}
			return typeface;
		}
	}

	/** Sets the regular font on every text of the tree, the bold one where the text is bold. */
	public static void applyCustomFont(View root, Typeface regular, Typeface bold) {
		if (root instanceof TextView) {
			TextView textView = (TextView) root;
			Typeface current = textView.getTypeface();
			boolean isBold = current != null && (current == bold || current.isBold());
			textView.setTypeface(isBold ? bold : regular);
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyCustomFont(group.getChildAt(i), regular, bold);
			}
		}
	}
}
