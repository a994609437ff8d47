/*
 * Reads an aspect ratio from the aspectRatio XML attribute or from setAspectRatio, then replaces
 * the height of the normal measure pass with one derived from the measured width.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/** An image whose height follows its width in a fixed ratio, such as "16:9". */
public class AspectRatioImageView extends AppCompatImageView {
    private float ratio;

    /**
     * Built from code, the view starts with ratio 0 and measures like a plain image view.
     */
    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
        ratio = parseRatio(a.getString(R.styleable.AspectRatioImageView_aspectRatio));
        a.recycle();
    }

    /** Width over height of "W:H", or 0 for anything else. */
    public static float parseRatio(String text) {
        if (text == null) {
            return 0;
        }
        String[] parts = text.split(":");
        try {
            // Examples: "16:9" gives about 1.778; "16:0" gives infinity and "0:0" gives NaN, and
            // both become 0 below, as do negatives, "16" and "a:b".
            float ratio = parts.length == 2 ? Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]) : 0;
            return (ratio > 0) && !Float.isInfinite(ratio) ? ratio : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Width over height; 0 lets the layout decide the height. */
    public void setAspectRatio(float ratio) {
        if (this.ratio != ratio) {
            this.ratio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratio > 0) {
            int width = getMeasuredWidth();
            // The height spec is ignored: a width of 320 with ratio 16:9 measures 320 by 180.
            setMeasuredDimension(width, Math.round(width / ratio));
        }
    }
}
