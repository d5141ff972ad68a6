// Stand-in for the common library's ProfileIconPickerFragment: offers the avatars for an age.
package com.teltano.stimart.common.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltano.stimart.utils.Tools;

public class ProfileIconPickerFragment extends DialogFragment {

    public interface ProfileIconPickerRequester {
        void onProfileIconPicked(String resourceName);
    }

    private ProfileIconPickerRequester requester;
    private String age;

    /** age "kids" offers headboy and headgirl, any other headman and headwoman. */
    public static ProfileIconPickerFragment newInstance(ProfileIconPickerRequester requester, String age) {
        ProfileIconPickerFragment fragment = new ProfileIconPickerFragment();
        fragment.requester = requester;
        fragment.age = age;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = "kids".equals(age) ? new String[]{"headboy", "headgirl"}
                : new String[]{"headman", "headwoman"};
        LinearLayout row = new LinearLayout(getActivity());
        int side = Tools.dp(getActivity(), 96);
        int margin = Tools.dp(getActivity(), 12);
        for (final String name : names) {
            ImageView avatar = new ImageView(getActivity());
            avatar.setImageResource(getResources().getIdentifier(name, "drawable", getActivity().getPackageName()));
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A picker rebuilt by the system has lost its requester.
                    if (requester != null) {
                        requester.onProfileIconPicked(name);
                    }
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            row.addView(avatar, params);
        }
        return new AlertDialog.Builder(getActivity()).setTitle("Choisissez un avatar").setView(row).create();
    }
}
