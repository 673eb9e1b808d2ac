/*
 * A TextView subclass whose single constructor just forwards the context and layout attributes.
 */
package com.alnedor.flshlight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
