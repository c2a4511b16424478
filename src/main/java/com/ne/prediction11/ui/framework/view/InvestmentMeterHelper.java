package com.ne.prediction11.ui.framework.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.widget.ImageView;

/**
 * Turns the needle of the investment_meter layer-list (dial first, needle last) to value/max.
 */
public class InvestmentMeterHelper {

    /**
     * Sweep used when the needle layer is a plain drawable (drawn pointing straight up, i.e. at
     * half scale). A needle given as a rotate drawable uses its own from/to degrees instead.
     */
    private static final float FROM_DEGREES = -90f;
    private static final float TO_DEGREES = 90f;
    private static final int MAX_LEVEL = 10000;

    public static void moveInvestmentMeter(LayerDrawable meter, ImageView view, int value, int max) {
        LayerDrawable layers = (LayerDrawable) meter.mutate();
        int needleIndex = layers.getNumberOfLayers() - 1;
        Drawable needle = layers.getDrawable(needleIndex);
        RotateDrawable rotatingNeedle;
        if (needle instanceof RotateDrawable) {
            rotatingNeedle = (RotateDrawable) needle;
        } else {
            rotatingNeedle = new RotateDrawable();
            rotatingNeedle.setDrawable(needle);
            rotatingNeedle.setFromDegrees(FROM_DEGREES);
            rotatingNeedle.setToDegrees(TO_DEGREES);
            layers.setDrawable(needleIndex, rotatingNeedle);
        }
        int clamped = Math.max(0, Math.min(value, max));
        int level = max > 0 ? (int) ((long) clamped * MAX_LEVEL / max) : 0;

        // The image is set first: ImageView pushes its own level onto a new drawable, which would
        // otherwise reset the needle.
        view.setImageDrawable(layers);
        rotatingNeedle.setLevel(level);
        view.invalidate();
    }
}
