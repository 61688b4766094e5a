/*
 * Picks a text size in pixels each time the view's size changes, using the text size at
 * construction as the minimum and twice that as the maximum. It walks sizes upward one pixel at a
 * time and keeps the largest one whose measured width (of a fixed string), font height, or both
 * fit inside the padded area. Measurements are cached per size so repeated resizes skip
 * remeasuring, and the smaller of the width and height results is applied. The fit flags must be
 * settled before initState runs, since it only allocates caches for the enabled axes.
 */
package com.bradanor.mobilemet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.tennesseevalleynow.R;

public class TextAutoFit extends TextView {
    /**
     * String measured for width fitting; it comes from the autoFitText attribute, or else from the
     * view's text when initState runs.
     */
    private String text;

    boolean fitWidth;
    boolean fitHeight;

    /**
     * Copy of the view's paint used only for measuring, so changing its size never alters the
     * paint that draws the text.
     */
    private TextPaint sizingPaint;
    private int maxTextSize;
    private int minTextSize;

    /**
     * Measured width and height per candidate size; slot 0 holds size min+1, and a 0 marks a slot
     * not yet measured. Example: min 12 gives length 12, covering sizes 13 to 24.
     */
    private float widthCache[];
    private float heightCache[];

    private final Context context;

    public TextAutoFit(Context context) {
        super(context);

        this.context = context;

        fitWidth = false;
        fitHeight = true;
        text = null;

        initState();
    }

    public TextAutoFit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        fitWidth = false;
        fitHeight = false;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextAutoFit);
        boolean custom = false;
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.TextAutoFit_fitWidth:
                    custom = true;
                    fitWidth = a.getBoolean(attr, false);
                    break;
                case R.styleable.TextAutoFit_autoFitText:
                    custom = true;
                    text = a.getString(attr);
                    break;
                case R.styleable.TextAutoFit_fitHeight:
                    custom = true;
                    fitHeight = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();

        // With no fitting attribute set in XML, fit height by default, as the one-argument
        // constructor does.
        if (!custom)
            fitHeight = true;

        initState();
    }

    private void initState() {
        sizingPaint = new TextPaint();
        sizingPaint.set(this.getPaint());

        minTextSize = (int) this.getTextSize();
        // The maximum is derived from the text size at this point, e.g. 14px gives a 14 to 28
        // range.
        maxTextSize = minTextSize * 2;

        if (fitWidth) {
            if (text == null)
                text = this.getText().toString();
            widthCache = new float[minTextSize];
        }

        if (fitHeight)
            heightCache = new float[minTextSize];

    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            // An axis that is off, or whose padded space isn't positive, leaves its result at the
            // maximum, so only the other axis limits the final size.
            int hi = maxTextSize;
            int wi = maxTextSize;
            int mid;

            if (fitWidth) {
                int targetWidth = w - this.getPaddingLeft() - this.getPaddingRight();
                if (targetWidth > 0) {
                    wi = minTextSize;
                    // Climb from min+1; each fitting size becomes the result and the first one
                    // that doesn't fit ends the search, so a space too small for min+1 keeps min.
                    mid = minTextSize + 1;

                    // Fit to the dimensions
                    while (mid <= maxTextSize) {
                        float len;

                        // Find out how wide our text is at this size
                        int index = mid - minTextSize - 1;
                        if (widthCache[index] != 0)
                            len = widthCache[index];
                        else {
                            sizingPaint.setTextSize(mid);
                            len = sizingPaint.measureText(text);
                            widthCache[index] = len;
                        }

                        if (len <= targetWidth)
                            wi = mid++;
                        else
                            break;
                    }
                }
            }

            if (fitHeight) {
                int targetHeight = h - this.getPaddingTop() - this.getPaddingBottom();
                if (targetHeight > 0) {
                    hi = minTextSize;
                    mid = minTextSize + 1;

                    // Fit to the dimensions
                    while (mid <= maxTextSize) {
                        float height;

                        // Find out how tall our text is at this size
                        int index = mid - minTextSize - 1;
                        if (heightCache[index] != 0)
                            height = heightCache[index];
                        else {
                            sizingPaint.setTextSize(mid);
                            Paint.FontMetrics metrics = sizingPaint.getFontMetrics();
                            height = metrics.bottom - metrics.top;

                            heightCache[index] = height;
                        }

                        if (height <= targetHeight)
                            hi = mid++;
                        else
                            break;
                    }
                }
            }

            // Both results are pixel sizes, so set in PX; e.g. width allows 20 and height 17 gives
            // 17.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(hi, wi));
        }
    }
}
