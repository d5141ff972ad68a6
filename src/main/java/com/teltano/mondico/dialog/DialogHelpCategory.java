/*
 * Shows the category help layout as a fullscreen, translucent dialog without a title. Its only
 * control is a quit button that dismisses it.
 */
package com.teltano.mondico.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.teltano.mondico.R;

    public class DialogHelpCategory extends DialogFragment {
        private static final String TAG = "DialogHelpCategory";

        private ImageView quitButton;

        /**
         * Takes no arguments, so the dialog holds no state beyond its view.
         */
        public static DialogHelpCategory newInstance() {
            return new DialogHelpCategory();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fullscreen translucent theme lets the help layout cover the screen over the
            // activity.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }

        @Override
        public void onResume() {
            // Only calls through to the superclass.
            super.onResume();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_help_category, container, false);
            quitButton = v.findViewById(R.id.quit_button);
            quitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return v;
        }
    }
