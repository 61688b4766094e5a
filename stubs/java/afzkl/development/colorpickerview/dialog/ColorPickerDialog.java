// Stand-in for the ColorPickerView library's dialog (not served here): the user picks a colour
// with alpha/red/green/blue sliders over a preview, and getColor() hands it back.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * This stub picks the colour with four 0–255 ARGB sliders over a preview strip, unlike the
 * library's dialog, which picks it on a saturation/value square with a hue bar and an optional
 * alpha bar.
 */
public class ColorPickerDialog extends AlertDialog {
    private final View preview;
    private final SeekBar[] sliders = new SeekBar[4];
    private final LinearLayout alphaRow;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density);
        layout.setPadding(pad, pad, pad, pad);
        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        String[] names = {"A", "R", "G", "B"};
        int[] values = {Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        LinearLayout firstRow = null;
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(names[i]);
            label.setMinWidth((int) (24 * density));
            row.addView(label);
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            sliders[i].setProgress(values[i]);
            sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    preview.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(sliders[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(row);
            if (firstRow == null) firstRow = row;
        }
        alphaRow = firstRow;
        alphaRow.setVisibility(View.GONE);
        preview.setBackgroundColor(getColor());
        setView(layout);
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getColor() {
        return Color.argb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
    }
}
