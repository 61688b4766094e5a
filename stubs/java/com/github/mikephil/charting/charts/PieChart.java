// Stand-in for MPAndroidChart's PieChart (MPAndroidChart is not served here): draws the slices of
// its data set as a ring around a hole, with the formatted values, legend and description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;
import java.util.Locale;

public class PieChart extends View {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private PieData data;
    private boolean touchEnabled = true;
    private float holeRadiusPercent = 50f;
    private int holeColor = Color.WHITE;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Here touch only gates the View's default handling, because this stub has no drag
        // rotation or tap highlighting, unlike MPAndroidChart's PieChart.
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // With no data this stub draws nothing, unlike MPAndroidChart, which shows its no-data
        // text.
        if (data == null || content.width() <= 0 || content.height() <= 0) {
            return;
        }
        PieDataSet dataSet = data.getDataSet();
        List<PieEntry> entries = dataSet.getValues();
        float total = 0;
        int visible = 0;
        for (PieEntry e : entries) {
            total += Math.abs(e.getY());
            if (e.getY() != 0) visible++;
        }
        float radius = Math.min(content.width(), content.height()) / 2f;
        float cx = content.centerX(), cy = content.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float holeRadius = radius * holeRadiusPercent / 100f;
        // The gap between slices, as an angle at the outer edge.
        float gap = visible > 1 ? (float) Math.toDegrees(dataSet.getSliceSpace() * density / radius) : 0;

        paint.setStyle(Paint.Style.FILL);
        float angle = 270f;
        for (int i = 0; i < entries.size() && total > 0; i++) {
            float sweep = 360f * Math.abs(entries.get(i).getY()) / total;
            if (sweep > 0) {
                paint.setColor(dataSet.getColor(i));
                canvas.drawArc(oval, angle + gap / 2, Math.max(0, sweep - gap), true, paint);
            }
            angle += sweep;
        }
        if (holeRadius > 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, holeRadius, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(13 * density);
        paint.setColor(Color.WHITE);
        IValueFormatter formatter = data.getValueFormatter();
        float valueRadius = (radius + holeRadius) / 2;
        angle = 270f;
        for (int i = 0; i < entries.size() && total > 0; i++) {
            PieEntry e = entries.get(i);
            float sweep = 360f * Math.abs(e.getY()) / total;
            String text = formatter != null ? formatter.getFormattedValue(e.getY(), e, 0, viewPortHandler)
                    : String.format(Locale.US, "%.1f", e.getY());
            if (sweep > 0 && text != null && !text.isEmpty()) {
                double mid = Math.toRadians(angle + sweep / 2);
                canvas.drawText(text, cx + valueRadius * (float) Math.cos(mid), cy + valueRadius * (float) Math.sin(mid), paint);
            }
            angle += sweep;
        }

        // The legend here is a row of colour squares, one per entry, along the bottom-left with no
        // label text, unlike MPAndroidChart, which labels each entry.
        if (legend.isEnabled()) {
            float size = 8 * density;
            for (int i = 0; i < entries.size(); i++) {
                paint.setColor(dataSet.getColor(i));
                float left = content.left + i * size * 2;
                canvas.drawRect(left, content.bottom - size, left + size, content.bottom, paint);
            }
        }
        String text = description.getText();
        if (text != null && !text.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(8 * density);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, content.right, content.bottom, paint);
        }
    }
}
