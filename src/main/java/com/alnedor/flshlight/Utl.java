package com.alnedor.flshlight;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Sizes views of a LinearLayout from a 1080x1920 design to the screen.
 */
public class Utl {

    /**
     * Scales the width by screen width / 1080 and the height by screen height / 1920.
     */
    public static void SetUILinear(Activity activity, View view, int width, int height) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        view.setLayoutParams(new LinearLayout.LayoutParams(width * metrics.widthPixels / 1080,
                height * metrics.heightPixels / 1920));
    }

    /**
     * Scales both sizes by screen width / 1080, so a square view stays square.
     */
    public static void SetUILinearVivo(Activity activity, View view, int width, int height) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        view.setLayoutParams(new LinearLayout.LayoutParams(width * metrics.widthPixels / 1080,
                height * metrics.widthPixels / 1080));
    }
}
