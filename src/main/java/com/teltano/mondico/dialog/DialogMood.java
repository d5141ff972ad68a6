package com.teltano.mondico.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;

/**
 * This Dialog is used to display the state of mood
 */
public class DialogMood extends Dialog {
    private static final String TAG = "DialogMood";
    /**
     * Index i here matches buttonMood[i] and the switch in MyOnClickListener. The drawable name is
     * prefix plus status, so "mood_good_" with "boy" gives "mood_good_boy".
     */
    private String[] nameImage = new String[]{"mood_awesome_", "mood_good_", "mood_ok_", "mood_bored_", "mood_bad_", "mood_terrible_"};
    private Button[] buttonMood;
    private MainActivity mainActivity; //MainActivity is needed to know the default tag of the user
    private String status;
    private Activity activity; //activity is needed to access the resources

    /**
     * Constructor: it sets the activity and initializes the dialog
     * @param a: is the activity calling the dialog and sending data to display
     */
    public DialogMood(Activity a) {
        super(a, R.style.DialogFullscreen);
        activity = a;
        // The calling activity must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) activity;
        initialize();
    }

    /**
     * Function that will update the status and each image of mood, according to the default tag of the user
     */
    public void initialize() {
        Log.d(TAG, "initialize()");
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_mood_layout);
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Six slots, in the same order as nameImage. The loop below reads index 0 to 5 of both
        // arrays.
        buttonMood = new Button[6];
        buttonMood[0] = findViewById(R.id.awesome_icon);
        buttonMood[1] = findViewById(R.id.good_icon);
        buttonMood[2] = findViewById(R.id.ok_icon);
        buttonMood[3] = findViewById(R.id.bored_icon);
        buttonMood[4] = findViewById(R.id.bad_icon);
        buttonMood[5] = findViewById(R.id.terrible_icon);

        // The tag "kids" selects the "boy" drawable set. Any other tag selects "man".
        if (mainActivity.getDefaultTag().equals("kids")) {
            status = "boy";
        } else {
            status = "man";
        }
        // One listener serves all six buttons and tells them apart by view id.
        MyOnClickListener listener = new MyOnClickListener();
        for (int i = 0; i < 6; i++) {
            buttonMood[i].setOnClickListener(listener);
            // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
            // then clears the background.
            int mood_icon = getContext().getResources().getIdentifier(nameImage[i] + status, "drawable", getContext().getPackageName());
            buttonMood[i].setBackgroundResource(mood_icon);
        }
    }

    /**
     * Class for the listener of the button
     * It will call the Dialog to display the image and the name of the mood clicked by the patient
     */
    class MyOnClickListener implements View.OnClickListener {

        public void onClick(View v) {
            String name_image = "";
            String message = "";
            int id = v.getId();
            // If the id matches none of the cases, empty strings and colour 0 are passed on.
            int color = 0;
            switch (id) {
                case R.id.awesome_icon:
                    name_image = nameImage[0] + status;
                    message = activity.getResources().getString(R.string.mood_0);
                    // The message and colour indices are offset by one: mood_0 goes with
                    // mood_color1, and mood_5 goes with mood_color6.
                    color = activity.getResources().getColor(R.color.mood_color1);
                    break;
                case R.id.good_icon:
                    name_image = nameImage[1] + status;
                    message = activity.getResources().getString(R.string.mood_1);
                    color = activity.getResources().getColor(R.color.mood_color2);
                    break;
                case R.id.ok_icon:
                    name_image = nameImage[2] + status;
                    message = activity.getResources().getString(R.string.mood_2);
                    color = activity.getResources().getColor(R.color.mood_color3);
                    break;
                case R.id.bored_icon:
                    name_image = nameImage[3] + status;
                    message = activity.getResources().getString(R.string.mood_3);
                    color = activity.getResources().getColor(R.color.mood_color4);
                    break;
                case R.id.bad_icon:
                    name_image = nameImage[4] + status;
                    message = activity.getResources().getString(R.string.mood_4);
                    color = activity.getResources().getColor(R.color.mood_color5);
                    break;
                case R.id.terrible_icon:
                    name_image = nameImage[5] + status;
                    message = activity.getResources().getString(R.string.mood_5);
                    color = activity.getResources().getColor(R.color.mood_color6);
                    break;
            }
            // This dialog is closed before the chosen-mood dialog opens, so only one is on screen
            // at a time.
            dismiss();
            DialogChosenMood dialog = new DialogChosenMood(activity, message, name_image, color);
            dialog.show();

        }
    }

}
