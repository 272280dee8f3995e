/*
 * Maps the display's density class to a scale factor: high density gives 1.5, low gives 2/3, and
 * every other density, including medium, gives 1.
 */
package com.galrodor.android.geomap.gui;

import android.app.Activity;
import android.util.DisplayMetrics;

class CheckDensity {
    public static double checkDensity(Activity context) {

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int cDensity = metrics.densityDpi;
        if(cDensity == DisplayMetrics.DENSITY_HIGH) {
            return 1.5;
        } else if(cDensity == DisplayMetrics.DENSITY_LOW)
            return 2./3.;
        else {
            return 1;
        }
    }
}
