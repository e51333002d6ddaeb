/*
 * Builds the whole picker in code with no layout file: a 120-pixel preview strip, three sliders
 * from 0 to 255 and an Ok button in one vertical column. Every slider move goes through update(),
 * which keeps the field color and the preview in step. Ok therefore reads color and not the
 * sliders.
 */
package dk.zalnonia.x11lite;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker: a preview above red, green and blue sliders. Ok hands the colour to the listener
 * and closes the dialog; Back closes it without a change.
 */
public class ColorDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final SeekBar[] bars = new SeekBar[3];
    private final View preview;
    /**
     * Always opaque; only update() writes it, from the three slider positions.
     */
    private int color;

    public ColorDialog(Context context, final OnColorChangedListener listener, int initialColor, String title) {
        super(context);
        setTitle(title);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));

        SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                update();
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        };

        // Bar 0 is red (bits 16-23), 1 green, 2 blue; each is tinted in its own colour.
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            // Takes one byte of initialColor per slider. For 0xFF3366CC, slider 0 shifts by 16 to
            // get 0x33 = 51, slider 1 shifts by 8 to get 0x66 = 102, and slider 2 gets 0xCC = 204.
            // The alpha byte is dropped.
            bars[i].setProgress((initialColor >> (16 - 8 * i)) & 0xFF);
            // For i = 0 this is 0xFF << 16 = 0xFF0000, so the tint is opaque 0xFFFF0000.
            bars[i].setProgressTintList(ColorStateList.valueOf(0xFF000000 | (0xFF << (16 - 8 * i))));
            // The listener is attached after setProgress, so setting the start value does not run
            // update() while bars[1] or bars[2] are still null.
            bars[i].setOnSeekBarChangeListener(change);
            layout.addView(bars[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        Button ok = new Button(context);
        ok.setText("Ok");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.colorChanged(color);
                dismiss();
            }
        });
        layout.addView(ok);

        setContentView(layout);
        // No update() has run yet, so this call sets color and the preview from initialColor
        // before any slider moves.
        update();
    }

    private void update() {
        // Sliders 51, 102 and 204 give 0xFF3366CC.
        color = 0xFF000000 | (bars[0].getProgress() << 16) | (bars[1].getProgress() << 8) | bars[2].getProgress();
        preview.setBackgroundColor(color);
    }
}
