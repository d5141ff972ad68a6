// Stand-in for the common library's InfoView: one row of the about dialog (image, label, value, icon).
package com.teltano.stimart.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds one horizontal row: a 32 dp image, two text columns that split the leftover width
 * equally, then a 24 dp icon; configure fills it, and an id of 0 turns its image invisible but
 * keeps its space.
 */
public class InfoView extends LinearLayout {

    private final ImageView image;
    private final TextView label;
    private final TextView value;
    private final ImageView icon;

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Tools.dp(context, 8);
        setPadding(padding, padding, padding, padding);
        int side = Tools.dp(context, 32);
        image = new ImageView(context);
        addView(image, new LayoutParams(side, side));
        label = new TextView(context);
        label.setPadding(padding, 0, padding, 0);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        value = new TextView(context);
        value.setPadding(padding, 0, padding, 0);
        addView(value, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        icon = new ImageView(context);
        addView(icon, new LayoutParams(Tools.dp(context, 24), Tools.dp(context, 24)));
    }

    /** image and icon are drawable ids; 0 leaves that place empty. */
    public void configure(Context context, String label, String value, int image, int icon) {
        this.label.setText(label);
        this.value.setText(value);
        show(this.image, image);
        show(this.icon, icon);
    }

    private static void show(ImageView view, int resId) {
        view.setImageResource(resId);
        view.setVisibility(resId == 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
