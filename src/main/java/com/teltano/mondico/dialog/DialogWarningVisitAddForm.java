/*
 * Shows a full-screen warning dialog with no title, scrollable text and two buttons. Cancel asks
 * the host to quit through buttonQuit when the host is a MainActivity, then closes the dialog.
 * Confirm only closes it, leaving the screen beneath in use.
 */
package com.teltano.mondico.dialog;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;

/**
 * This Dialog is used to warn the visitor before using the add form
 */
public class DialogWarningVisitAddForm extends DialogFragment {
    private static final String TAG = "DialogWarningVisitAddForm";

    public static DialogWarningVisitAddForm newInstance() {
        return new DialogWarningVisitAddForm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog window is built, so the
        // translucent full-screen theme applies and no title bar appears.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_warning_visit_add_form, container, false);
        TextView textWarning = v.findViewById(R.id.text_warning_add_form);
        Button buttonConfirm = v.findViewById(R.id.button_confirm);
        Button buttonCancel = v.findViewById(R.id.button_cancel);
        // Without a scrolling movement method, warning text longer than its TextView would be cut
        // off rather than scrollable.
        textWarning.setMovementMethod(new ScrollingMovementMethod());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instanceof check lets any other host skip the quit call without a cast
                // failure, while the dialog still dismisses.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).buttonQuit();
                }
                dismiss();
            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

}
