/*
 * A plain Dialog that shows a mood image, its text and a rounded background in the given colour,
 * and closes on a touch outside it. The constructor stores the values before calling initialize,
 * because initialize reads them to build the whole view at once.
 */
package com.teltano.mondico.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.mondico.R;

public class DialogChosenMood extends Dialog {

    private Activity activity;
    private String moodText;
    private String imageSrc;
    private int color;

    /**
     * imageSrc is a drawable name, resolved at runtime in the activity's package. color is a
     * colour int that fills the background.
     */
    public DialogChosenMood(Activity activity, String moodText, String imageSrc, int color) {
        super(activity, R.style.DialogFullscreen);
        this.activity = activity;
        this.moodText = moodText;
        this.imageSrc = imageSrc;
        this.color = color;
        initialize();
    }

    public void initialize() {
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_chosen_mood);
        // Wrap-content sizing keeps the dialog only as large as its layout, even with the
        // fullscreen style.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView moodImage = findViewById(R.id.mood_chosen_image);
        int resId = activity.getResources().getIdentifier(imageSrc, "drawable", activity.getPackageName());
        moodImage.setImageResource(resId);
        TextView moodTextView = findViewById(R.id.mood_chosen_text);
        moodTextView.setText(moodText);
        RelativeLayout moodLayout = findViewById(R.id.dialog_chosen_mood);
        // Built in code so the fill colour can vary per mood. The radius of 20 is in pixels.
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius( 20 );
        shape.setColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            moodLayout.setBackground(shape);
        } else {
            moodLayout.setBackgroundDrawable(shape);
        }
    }
}
