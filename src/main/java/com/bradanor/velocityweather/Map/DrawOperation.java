/*
 * Records single drawing calls as objects that can be replayed later. Each subclass captures the
 * arguments of one Canvas call when it is constructed, and onDraw issues that call again on
 * whatever canvas it is given, as often as it is invoked. Transform and clip operations change the
 * canvas state that later operations draw under, and Save and Restore bracket those changes on the
 * canvas's state stack. Objects passed in, such as Paint, Matrix, Path, RectF and arrays, are kept
 * by reference where they are assigned directly, so editing them afterwards changes what a replay
 * draws.
 */
package com.bradanor.velocityweather.Map;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.Log;

public abstract class DrawOperation
{

    public static class Save extends DrawOperation
    {
        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // Pushes the current matrix and clip; Translate, Scale, ClipRect and the like that
            // follow apply until a matching Restore pops them. Canvas treats restoring more times
            // than saving as an error, so the two must balance.
            canvas.save();
        }
    }

    public static class Restore extends DrawOperation
    {
        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // Pops the state pushed by the most recent unmatched Save, undoing every transform and
            // clip applied since then.
            canvas.restore();
        }
    }

    public static class Text extends DrawOperation
    {
        public final android.graphics.Paint paint;
        public final String                 text;
        public final float                  x, y;

        /**
         * The text is drawn with its origin at (x, y); with the paint's default left alignment, x
         * is the left edge and y is the baseline, not the top.
         */
        public Text(@NonNull String text, float x, float y, android.graphics.Paint paint)
        {
            this.text = text;
            this.x = x;
            this.y = y;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            canvas.drawText(text, x, y, paint);
        }
    }

    public static class Concat extends DrawOperation
    {
        public final android.graphics.Matrix matrix;

        /**
         * The matrix is stored by reference, so later edits to it change every replay.
         */
        public Concat(@NonNull android.graphics.Matrix matrix)
        {
            this.matrix = matrix;
        }

        @Override public void onDraw(@NonNull Canvas canvas)
        {
            // concat multiplies onto the current matrix, so it composes with earlier transforms,
            // whereas the Matrix operation replaces the matrix outright.
            canvas.concat(matrix);
        }
    }

    public static class Color extends DrawOperation
    {
        public final int             color;
        public final PorterDuff.Mode mode;

        /**
         * SRC_OVER blends a translucent color over existing pixels; for example 0x80FF0000 tints
         * the clip red at about half opacity instead of replacing it.
         */
        public Color(int color)
        {
            this.color = color;
            this.mode = PorterDuff.Mode.SRC_OVER;
        }

        public Color(int color, PorterDuff.Mode mode)
        {
            this.color = color;
            this.mode = mode;
        }

        @Override public void onDraw(@NonNull Canvas canvas)
        {
            // drawColor fills the whole current clip, not a rectangle, so a preceding ClipRect
            // limits where it lands.
            canvas.drawColor(color, mode);
        }
    }

    public static class Scale extends DrawOperation
    {
        public final float sx;
        public final float sy;
        public final float px;
        public final float py;

        /**
         * Scaling about (px, py) keeps that point fixed: with sx = 2 around (10, 10), the point
         * (20, 10) maps to 10 + 2 × (20 − 10) = 30, giving (30, 10).
         */
        public Scale(float sx, float sy, float px, float py)
        {
            this.sx = sx;
            this.sy = sy;
            this.px = px;
            this.py = py;
        }

        /**
         * Uses the origin as the pivot, so every coordinate is simply multiplied by sx and sy.
         */
        public Scale(float sx, float sy)
        {
            this.sx = sx;
            this.sy = sy;
            this.px = 0.0f;
            this.py = 0.0f;
        }

        @Override public void onDraw(@NonNull Canvas canvas)
        {
            canvas.scale(sx, sy, px, py);
        }
    }

    /**
     * Holds encoded image bytes rather than pixels; each onDraw decodes them again, draws, and
     * releases the decoded bitmap.
     */
    public static class BitmapArray extends DrawOperation
    {
        /**
         * The byte array is stored by reference, not copied.
         */
        public final byte[]                         data;
        public final float                          left, top;
        public final android.graphics.Rect          src;
        public final RectF                          dst;
        public final android.graphics.Matrix        matrix;
        public final android.graphics.Paint         paint;


        /**
         * Leaves src, dst and matrix null, so onDraw falls through to the left/top branch.
         */
        public BitmapArray(@NonNull byte[] data, float left, float top,
                           android.graphics.Paint paint)
        {
            this.data = data;
            this.left = left;
            this.top = top;
            this.src = null;
            this.dst = null;
            this.matrix = null;
            this.paint = paint;
        }

        /**
         * Copies the integer dst into a new RectF; left and top mirror dst's corner but are not
         * used while dst is set.
         */
        public BitmapArray(@NonNull byte[] data, android.graphics.Rect src, @NonNull android.graphics.Rect dst,
                           android.graphics.Paint paint)
        {
            this.data = data;
            this.left = dst.left;
            this.top = dst.top;
            this.src = src;
            this.dst = new RectF(dst);
            this.matrix = null;
            this.paint = paint;
        }

        /**
         * Unlike the Rect overload, dst is stored by reference, so later edits to it move the
         * drawn image.
         */
        public BitmapArray(@NonNull byte[] data, android.graphics.Rect src, @NonNull RectF dst, android.graphics.Paint paint)
        {
            this.data = data;
            this.left = dst.left;
            this.top = dst.top;
            this.src = src;
            this.dst = dst;
            this.matrix = null;
            this.paint = paint;
        }

        /**
         * left and top are zeroed because the matrix alone places the image, and onDraw checks
         * matrix before anything else.
         */
        public BitmapArray(@NonNull byte[] data, @NonNull android.graphics.Matrix matrix, android.graphics.Paint paint)
        {
            this.data = data;
            this.left = 0f;
            this.top = 0f;
            this.src = null;
            this.dst = null;
            this.matrix = matrix;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // A null array draws nothing rather than failing in the decoder.
            if (data == null)
                return;

            try
            {
                // A full decode happens on every replay, so the decoded image's memory is
                // allocated for the length of each call.
                android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Bytes that do not decode give no bitmap, and nothing is drawn.
                if (bitmap == null)
                    return;

                // A null src in the dst branch draws the whole bitmap scaled into dst.
                if (matrix != null)
                    canvas.drawBitmap(bitmap, matrix, paint);
                else if (dst != null)
                    canvas.drawBitmap(bitmap, src, dst, paint);
                else
                    canvas.drawBitmap(bitmap, left, top, paint);
                // The bitmap is local to this call and the next replay decodes again, so its
                // pixels are freed as soon as it has been drawn.
                bitmap.recycle();
            }
            catch (OutOfMemoryError e)
            {
                // An out-of-memory failure in decoding or drawing is logged and swallowed, so this
                // operation draws nothing and the rest of a replay can continue.
                Log.e("onDraw", "OutOfMemoryError");
            }
        }
    }

    /**
     * Draws a bitmap that has already been decoded. Unlike BitmapArray, the same pixels are reused
     * on every replay, unless recycleAfterDraw frees them after the first draw.
     */
    public static class Bitmap extends DrawOperation
    {
        public final android.graphics.Bitmap        bitmap;
        public final float                          left, top;
        public final android.graphics.Rect          src;
        public final RectF                          dst;
        public final android.graphics.Matrix        matrix;
        public final android.graphics.Paint         paint;
        /**
         * When true, the first successful draw frees the pixels and the isRecycled check then
         * turns every later replay into a no-op.
         */
        public final boolean                        recycleAfterDraw;

        /**
         * Leaves src, dst and matrix null, so the bitmap is drawn unscaled with its top-left
         * corner at (left, top).
         */
        public Bitmap(@NonNull android.graphics.Bitmap bitmap, float left, float top,
                      android.graphics.Paint paint, boolean recycleAfterDraw)
        {
            this.bitmap = bitmap;
            this.left = left;
            this.top = top;
            this.src = null;
            this.dst = null;
            this.matrix = null;
            this.paint = paint;
            this.recycleAfterDraw = recycleAfterDraw;
        }

        /**
         * The integer dst is copied into a new RectF at construction, so later edits to dst are
         * not seen.
         */
        public Bitmap(@NonNull android.graphics.Bitmap bitmap, @NonNull android.graphics.Rect src,
                      @NonNull android.graphics.Rect dst, android.graphics.Paint paint,
                      boolean recycleAfterDraw)
        {
            this.bitmap = bitmap;
            this.left = dst.left;
            this.top = dst.top;
            this.src = src;
            this.dst = new RectF(dst);
            this.matrix = null;
            this.paint = paint;
            this.recycleAfterDraw = recycleAfterDraw;
        }

        /**
         * Stores the RectF dst by reference; editing it later changes where the bitmap is drawn.
         */
        public Bitmap(@NonNull android.graphics.Bitmap bitmap, @NonNull android.graphics.Rect src, @NonNull RectF dst,
                      android.graphics.Paint paint, boolean recycleAfterDraw)
        {
            this.bitmap = bitmap;
            this.left = dst.left;
            this.top = dst.top;
            this.src = src;
            this.dst = dst;
            this.matrix = null;
            this.paint = paint;
            this.recycleAfterDraw = recycleAfterDraw;
        }

        /**
         * The matrix alone positions the bitmap; left and top are zeroed and unused.
         */
        public Bitmap(@NonNull android.graphics.Bitmap bitmap, @NonNull android.graphics.Matrix matrix,
                      android.graphics.Paint paint, boolean recycleAfterDraw)
        {
            this.bitmap = bitmap;
            this.left = 0f;
            this.top = 0f;
            this.src = null;
            this.dst = null;
            this.matrix = matrix;
            this.paint = paint;
            this.recycleAfterDraw = recycleAfterDraw;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // Drawing a recycled bitmap is an error in Canvas, so one freed here by
            // recycleAfterDraw, or by any other holder of the same bitmap, is skipped.
            if (bitmap.isRecycled())
                return;

            if (matrix != null)
                canvas.drawBitmap(bitmap, matrix, paint);
            else if (dst != null)
                canvas.drawBitmap(bitmap, src, dst, paint);
            else
                canvas.drawBitmap(bitmap, left, top, paint);
            // Recycling happens after the draw call, so the first replay still draws the image.
            if (recycleAfterDraw)
                bitmap.recycle();
        }
    }

    public static class Points extends DrawOperation
    {
        public final android.graphics.Paint paint;
        public final float[]                pts;

        /**
         * pts holds x, y pairs; drawPoints reads them two at a time, so {1, 2, 3, 4} draws (1, 2)
         * and (3, 4). The array is kept by reference.
         */
        public Points(@NonNull float[] pts, android.graphics.Paint paint)
        {
            this.pts = pts;
            this.paint = paint;
        }

        /**
         * pt1 and pt2 form one x, y pair, so this draws a single point.
         */
        public Points(float pt1, float pt2, android.graphics.Paint paint)
        {
            this.pts = new float[]{pt1, pt2};
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // Each point is rendered using the paint's stroke width and cap, so a zero-width
            // stroke still draws a one-pixel dot.
            canvas.drawPoints(pts, paint);
        }
    }

    public static class Line extends DrawOperation
    {
        public final float                  startX;
        public final float                  startY;
        public final float                  stopX;
        public final float                  stopY;
        public final android.graphics.Paint paint;

        /**
         * Endpoints are in the coordinates current at replay time, after any earlier transforms.
         */
        public Line(float startX, float startY, float stopX, float stopY, android.graphics.Paint paint)
        {
            this.startX = startX;
            this.startY = startY;
            this.stopX = stopX;
            this.stopY = stopY;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    public static class Paint extends DrawOperation
    {
        public final android.graphics.Paint paint;

        public Paint(android.graphics.Paint paint)
        {
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // drawPaint fills the entire current clip with the paint, including any shader or
            // color filter it carries.
            canvas.drawPaint(paint);
        }
    }

    public static class Arc extends DrawOperation
    {
        public final RectF                  oval;
        public final float                  startAngle;
        public final float                  sweepAngle;
        public final boolean                useCenter;
        public final android.graphics.Paint paint;

        /**
         * The four edges build a new RectF that bounds the ellipse the arc is cut from.
         */
        public Arc(float left, float top, float right, float bottom,
                   float startAngle, float sweepAngle, boolean useCenter, android.graphics.Paint paint)
        {
            this.oval = new RectF(left, top, right, bottom);
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.useCenter = useCenter;
            this.paint = paint;
        }

        /**
         * The oval is kept by reference, so later edits to it reshape the arc.
         */
        public Arc(@NonNull RectF oval,
                   float startAngle, float sweepAngle, boolean useCenter, android.graphics.Paint paint)
        {
            this.oval = oval;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.useCenter = useCenter;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // Angles are in degrees with 0 at the three o'clock position and positive sweeping
            // clockwise on screen; start 0, sweep 90 covers the lower-right quarter, and useCenter
            // true closes it into a wedge through the center.
            canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
        }
    }

    public static class Oval extends DrawOperation
    {
        public final RectF                  oval;
        public final android.graphics.Paint paint;

        /**
         * The ellipse is inscribed in the rectangle from (left, top) to (right, bottom).
         */
        public Oval(float left, float top, float right, float bottom, android.graphics.Paint paint)
        {
            this.oval = new RectF(left, top, right, bottom);
            this.paint = paint;
        }

        public Oval(@NonNull RectF oval, android.graphics.Paint paint)
        {
            this.oval = oval;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            canvas.drawOval(oval, paint);
        }
    }

    public static class Path extends DrawOperation
    {
        public final android.graphics.Path  path;
        public final android.graphics.Paint paint;

        /**
         * The path is kept by reference; adding segments to it later changes what replays draw.
         */
        public Path(@NonNull android.graphics.Path path, android.graphics.Paint paint)
        {
            this.path = path;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            canvas.drawPath(path, paint);
        }
    }

    public static class Rect extends DrawOperation
    {
        public final float                  left;
        public final float                  top;
        public final float                  right;
        public final float                  bottom;
        public final android.graphics.Paint paint;

        public Rect(float left, float top, float right, float bottom, android.graphics.Paint paint)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.paint = paint;
        }

        /**
         * Integer edges are copied into floats at construction, so later edits to rect are not
         * seen.
         */
        public Rect(@NonNull android.graphics.Rect rect, android.graphics.Paint paint)
        {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
            this.paint = paint;
        }

        /**
         * Edges are copied at construction, unlike RoundRect, which keeps its RectF.
         */
        public Rect(@NonNull RectF rect, android.graphics.Paint paint)
        {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    public static class RoundRect extends DrawOperation
    {
        public final RectF                  rect;
        public final float                  rx;
        public final float                  ry;
        public final android.graphics.Paint paint;

        /**
         * rx and ry are the corner radii along x and y; zero gives square corners.
         */
        public RoundRect(float left, float top, float right, float bottom, float rx, float ry, android.graphics.Paint paint)
        {
            this.rect = new RectF(left, top, right, bottom);
            this.rx = rx;
            this.ry = ry;
            this.paint = paint;
        }

        /**
         * The RectF is stored by reference, not copied.
         */
        public RoundRect(@NonNull RectF rect, float rx, float ry, android.graphics.Paint paint)
        {
            this.rect = rect;
            this.rx = rx;
            this.ry = ry;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            canvas.drawRoundRect(rect, rx, ry, paint);
        }
    }

    public static class ClipRect extends DrawOperation
    {
        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        public ClipRect(float left, float top, float right, float bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Integer edges are widened to float and stored the same way as the float overload.
         */
        public ClipRect(int left, int top, int right, int bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public ClipRect(@NonNull android.graphics.Rect rect)
        {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
        }

        public ClipRect(@NonNull RectF rect)
        {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // clipRect intersects with the current clip, so the clip can only shrink until a
            // Restore; the edges are mapped through the current matrix.
            canvas.clipRect(left, top, right, bottom);
        }
    }

    public static class Circle extends DrawOperation
    {
        public final float                  cx;
        public final float                  cy;
        public final float                  radius;
        public final android.graphics.Paint paint;

        /**
         * The circle is centred at (cx, cy) in the coordinates current at replay time.
         */
        public Circle(float cx, float cy, float radius, android.graphics.Paint paint)
        {
            this.cx = cx;
            this.cy = cy;
            this.radius = radius;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    public static class Matrix extends DrawOperation
    {
        public final android.graphics.Matrix matrix;

        /**
         * The matrix is stored by reference, so later edits to it change every replay.
         */
        public Matrix(@NonNull android.graphics.Matrix matrix)
        {
            this.matrix = matrix;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // setMatrix discards the current matrix, including any Translate, Scale or Concat
            // applied before it, rather than composing with it.
            canvas.setMatrix(matrix);
        }
    }

    public static class Skew extends DrawOperation
    {
        public final float sx;
        public final float sy;

        /**
         * sx shifts x in proportion to y and sy shifts y in proportion to x: with sx = 0.5 the
         * point (0, 10) maps to (5, 10).
         */
        public Skew(float sx, float sy)
        {
            this.sx = sx;
            this.sy = sy;
        }

        @Override public void onDraw(@NonNull Canvas canvas)
        {
            canvas.skew(sx, sy);
        }
    }

    public static class Rotate extends DrawOperation
    {
        public final float degrees;
        public final float px;
        public final float py;

        /**
         * Rotates about the origin.
         */
        public Rotate(float degrees)
        {
            this.degrees = degrees;
            px = 0f;
            py = 0f;
        }

        public Rotate(float degrees, float px, float py)
        {
            this.degrees = degrees;
            this.px = px;
            this.py = py;
        }

        @Override public void onDraw(@NonNull Canvas canvas)
        {
            // Positive degrees turn clockwise on screen: 90 degrees about (0, 0) maps (10, 0) to
            // (0, 10).
            canvas.rotate(degrees, px, py);
        }
    }

    public static class Translate extends DrawOperation
    {
        public final float dx;
        public final float dy;

        public Translate(float dx, float dy)
        {
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas)
        {
            // The shift is applied in the current coordinate system, so after Scale(2, 2),
            // Translate(10, 0) moves later drawing 20 pixels right.
            canvas.translate(dx, dy);
        }
    }

    /**
     * Each subclass issues its one recorded Canvas call here; the canvas state it leaves behind
     * carries over to the operations replayed after it.
     */
    public abstract void onDraw(Canvas canvas);
}
