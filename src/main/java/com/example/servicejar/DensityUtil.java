/*
 * Converts dp to whole pixels, caching the display density on the first call. For example, density
 * 1.5 and 7dp gives 10.5, plus 0.5, truncated to 11.
 */
package com.example.servicejar;

import android.content.Context;

public class DensityUtil {

	   private static float cachedDensity = -1.0F;

	    public static int dpToPx(Context context, float dp) {
	    	if(cachedDensity == -1.0F) {
	    		cachedDensity = context.getResources().getDisplayMetrics().density;
	    	}
	        return (int)((cachedDensity * dp) + 0.5F);
	    }
}
