/*
 * Converts between dp or sp and pixels using the density and scaledDensity of the Context's
 * display metrics.
 */
package cn.drarito.framework.base.util;

import android.content.Context;

public class DimenUtils {

    public static float dp2Px(Context context, float dp){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 without truncating, so 10 dp at density 2.0 gives 20.5.
        return  dp * scale + 0.5f;
    }

    public static float sp2px(Context context, float sp){
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale + 0.5f;
    }

    public static float px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The int cast rounds to the nearest value: 45 px at density 2.0 gives 22.5 + 0.5, which
        // is 23.
        return (int) (pxValue / scale + 0.5f);
    }

    public static float px2Sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
