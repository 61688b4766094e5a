package com.bradanor.mobilemet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.tennesseevalleynow.R;

/**
 * Shows the drawable through a BitmapShader clipped to a rectangle with rounded corners.
 * topCorners and bottomCorners choose which pair of corners stays rounded. Nothing is drawn when
 * there is no bitmap.
 */
public class RoundedImageView extends ImageView {
    protected float radius; // the radius of the rounded corners of our image
    protected boolean topCorners = false, bottomCorners = false; // which corners are rounded

    BitmapShader shader = null;
    final RectF bounds = new RectF();
    final int[] gradientColors = new int[]{Color.argb(200, 0, 0, 0), Color.argb(50, 0, 0, 0)};

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Default the radius to 10dip
        radius = 10 * metrics.density;

        // Pull in the attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        // Only attributes actually set in XML are visited.
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.RoundedImageView_cornerRadius:
                    // getDimension already returns pixels, so this replaces the density-scaled
                    // default above.
                    radius = a.getDimension(attr, 10);
                    break;

                case R.styleable.RoundedImageView_roundBottomCorners:
                    bottomCorners = a.getBoolean(attr, false);
                    break;

                case R.styleable.RoundedImageView_roundTopCorners:
                    topCorners = a.getBoolean(attr, true);
                    break;
            }
        }
        a.recycle();

        // Builds the shader at once when the layout supplied the drawable.
        updateShaderFromBitmap();
    }

    public void updateShaderFromBitmap() {
        // Only a BitmapDrawable has a bitmap to shade. Any other Drawable type (vector, shape,
        // state list) draws nothing, as no drawable does.
        Drawable drawable = this.getDrawable();
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            shader = new BitmapShader(((BitmapDrawable) drawable).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The shader keeps the image matrix it has at this moment, so the bitmap is drawn with
            // the same scale and offset the ImageView would use.
            shader.setLocalMatrix(this.getImageMatrix());
        } else {
            shader = null;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Dropping the shader makes the next onDraw rebuild it from the new drawable and current
        // matrix. The same applies to the two overrides below.
        shader = null;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        shader = null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        shader = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The image matrix follows the new size, so the shader built before (in the constructor,
        // before layout) is dropped and onDraw rebuilds it with that matrix.
        shader = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint;

        // The shader is rebuilt lazily here, after any of the setImage* calls or a new size
        // cleared it.
        if (shader == null)
            updateShaderFromBitmap();

        if (shader != null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            if (topCorners && bottomCorners) {
                bounds.left = 0;
                bounds.top = 0;
                bounds.right = canvas.getWidth();
                bounds.bottom = canvas.getHeight();
                canvas.drawRoundRect(bounds, radius, radius, paint);
            } else if (topCorners) {
                bounds.left = 0;
                bounds.top = 0;
                bounds.right = canvas.getWidth();
                bounds.bottom = canvas.getHeight();
                canvas.drawRoundRect (bounds, radius, radius, paint);

                bounds.left = 0;
                bounds.top = canvas.getHeight() - radius;
                bounds.right = canvas.getWidth();
                bounds.bottom = canvas.getHeight();
                canvas.drawRect(bounds, paint);
            } else {
                bounds.left = 0;
                bounds.top = 0;
                bounds.right = canvas.getWidth();
                bounds.bottom = canvas.getHeight();
                canvas.drawRoundRect(bounds, radius, radius, paint);

                bounds.left = 0;
                bounds.top = 0;
                bounds.right = canvas.getWidth();
                bounds.bottom = radius;
                canvas.drawRect(bounds, paint);
            }
        }
    }
}
