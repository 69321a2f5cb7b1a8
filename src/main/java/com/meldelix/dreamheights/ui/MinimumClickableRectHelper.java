/*
 * Grows a rectangle in place to at least 44 units on each axis, keeping its centre, for both the
 * float and int Android rectangle types.
 */
package com.meldelix.dreamheights.ui;

import android.graphics.Rect;
import android.graphics.RectF;

public class MinimumClickableRectHelper {
	
	public static void guaranteeMinimumClickableRect(RectF rectF) {
		int MINIMUM_CLICKABLE_WIDTH = 44;
		if (rectF.right-rectF.left < MINIMUM_CLICKABLE_WIDTH) {
			// Example: left 10, right 30 gives centre 20 and becomes -2 to 42; a reversed
			// rectangle with right below left also counts as too narrow.
			float center = (rectF.left + rectF.right)/2f;
			rectF.left = center - (MINIMUM_CLICKABLE_WIDTH/2);
			rectF.right = center + (MINIMUM_CLICKABLE_WIDTH/2);
		}
		
		int MINIMUM_CLICKABLE_HEIGHT = 44;
		if (rectF.bottom-rectF.top < MINIMUM_CLICKABLE_HEIGHT) {
			float center = (rectF.top + rectF.bottom)/2f;
			rectF.top = center - (MINIMUM_CLICKABLE_HEIGHT/2);
			rectF.bottom = center + (MINIMUM_CLICKABLE_HEIGHT/2);
		}
	}
	
	public static void guaranteeMinimumClickableRect(Rect rect) {
		int MINIMUM_CLICKABLE_WIDTH = 44;
		if (rect.right-rect.left < MINIMUM_CLICKABLE_WIDTH) {
			// The integer centre truncates: left 0, right 5 gives centre 2 and becomes -20 to 24.
			int center = (rect.left + rect.right)/2;
			rect.left = center - (MINIMUM_CLICKABLE_WIDTH/2);
			rect.right = center + (MINIMUM_CLICKABLE_WIDTH/2);
		}
		
		int MINIMUM_CLICKABLE_HEIGHT = 44;
		if (rect.bottom-rect.top < MINIMUM_CLICKABLE_HEIGHT) {
			int center = (rect.top + rect.bottom)/2;
			rect.top = center - (MINIMUM_CLICKABLE_HEIGHT/2);
			rect.bottom = center + (MINIMUM_CLICKABLE_HEIGHT/2);
		}
	}
}
