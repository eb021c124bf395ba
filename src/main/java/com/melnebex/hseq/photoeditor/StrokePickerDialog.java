/*
 * Shows a SeekBar for choosing a stroke width. The bar starts at the position that matches the
 * caller's current width. OK converts the bar position back to a width, hands it to the listener
 * and closes. Cancel closes without calling the listener. The two private conversions are inverse
 * maps between bar progress and pixel widths.
 */
package com.melnebex.hseq.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import no.melnebex.hseq.dns.R;

public class StrokePickerDialog extends Dialog {

    public interface OnStrokePickedListener {
        void OnStrokeChoosed(int strokeWitdh);
    }

    private OnStrokePickedListener listener;
    private int currentStroke;

    public StrokePickerDialog(Context context, OnStrokePickedListener listener, int currentStroke) {
        super(context);
        this.setTitle("StrokePickerDialog");
        this.listener = listener;
        this.currentStroke = currentStroke;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerpaint_stroke_dialog);

        final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        // Because the conversions round-trip exactly, pressing OK without moving the bar returns
        // the same width.
        seekBar.setProgress(getPercentageFromStrokeWidth(currentStroke));

        Button okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnStrokeChoosed(getStrokeWidthFromPercentage(seekBar.getProgress()));
                dismiss();
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    // SeekBar returns 0-100 percent.
    // This function converts it to 5-25 pixel width
    private int getStrokeWidthFromPercentage(int val)
    {
        int strokeWidth = 0;
        int offset = 5;
        int devider = 5;

        // Integer division drops the remainder. For example, progress 47 gives 47/5 = 9, plus 5 is
        // 14, so every five steps of the bar share one width.
        strokeWidth = val/devider;
        strokeWidth += offset;

        return strokeWidth;
    }

    // Convert stroke width back to percentage
    private int getPercentageFromStrokeWidth(int val)
    {
        int percentage = 0;
        int offset = 5;
        int devider = 5;

        val -= offset;
        // This is the inverse for widths: 14 gives (14-5)*5 = 45, and 45 maps back to 14.
        percentage = val*devider;

        return percentage;
    }

}
