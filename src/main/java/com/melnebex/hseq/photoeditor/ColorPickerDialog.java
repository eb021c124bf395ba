/*
 * Shows the colour swatches of its layout and, when one is tapped, passes that swatch's colour to
 * the listener as an ARGB int and closes. Cancel closes the dialog without calling the listener.
 */
package com.melnebex.hseq.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import no.melnebex.hseq.dns.R;

public class ColorPickerDialog extends Dialog {

    public interface OnColorPickedListener {
        void OnColorChoosed(int colorCode);
    }

    private OnColorPickedListener listener;

    public ColorPickerDialog(Context context, OnColorPickedListener listener) {
        super(context);
        // The title is set in the constructor, before onCreate inflates the layout.
        this.setTitle(R.string.fingerpaint_color);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerpaint_color_dialog);

        // Each swatch's colour is its tag, e.g. "#FFFF0000" for red.
        ViewGroup colors = (ViewGroup) findViewById(R.id.colors);
        // Only direct children of the colors group get a listener, so each of them must carry a
        // colour string tag.
        for (int i = 0; i < colors.getChildCount(); i++) {
            final View swatch = colors.getChildAt(i);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // parseColor turns a tag such as "#FFFF0000" into 0xFFFF0000. The listener
                    // runs before dismiss.
                    listener.OnColorChoosed(android.graphics.Color.parseColor((String) swatch.getTag()));
                    dismiss();
                }
            });
        }

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
