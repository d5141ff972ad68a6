/*
 * Lets the user pick the default card tag ("all", "kids" or "senior") from a radio group and
 * applies the choice when the screen stops. onViewCreated caches MainActivity, sets the
 * quit-or-home button and the drawer lock, then registers a listener that records the choice in
 * defaultTag. It then checks the button that matches the activity's current tag. onStop compares
 * defaultTag with the activity's tag and, on a change, stores it under DEFAULTTAG, passes it to
 * the card default database and reloads the list.
 */
package com.teltano.mondico.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.stimart.common.models.Person;

public class FragmentParameter extends Fragment{
    private MainActivity mainActivity;
    /**
     * Tag last chosen in the radio group: written by the checked-change listener and read in
     * onStop.
     */
    private String defaultTag;

    public FragmentParameter(){ }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parameter, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        mainActivity.setQuitOrHomeButton(1);

        setDrawerVisibility();

        final RadioGroup radioGroup = view.findViewById(R.id.parameter_radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each radio button id to the tag string that is stored in preferences and
                // passed to the card database.
                switch (checkedId){
                    case R.id.radiobutton_default:
                        defaultTag = "all";
                        break;
                    case R.id.radiobutton_kid:
                        defaultTag = "kids";
                        break;
                    case R.id.radiobutton_senior:
                        defaultTag = "senior";
                    default:
                        break;
                }
            }
        });

        // Checking a button here fires the listener registered above, so that listener must stay
        // registered first for defaultTag to pick up the current tag. Child order is assumed to be
        // 0 all, 1 senior, 2 kids.
        switch (mainActivity.getDefaultTag()){
            case "all":
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
                break;
            case "senior":
                ((RadioButton) radioGroup.getChildAt(1)).setChecked(true);
                break;
            case "kids":
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
                break;
            default:
                break;
        }
    }

    public void onStop(){
        super.onStop();
        // Only a changed tag is saved and triggers the reload; commit writes synchronously, so the
        // new value is stored before the reload starts.
        if(!defaultTag.equals(mainActivity.getDefaultTag())) {
            mainActivity.setDefaultTag(defaultTag);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("DEFAULTTAG", defaultTag);
            editor.commit();
            // Both databases are opened around prepareListData and closed right after it. The full
            // reload takes the default cards again for the new tag.
            mainActivity.loadAll = true;
            mainActivity.getCardDefaultDatabase().setDefaultTag(defaultTag);
            mainActivity.reloadListData();
        }

    }


    public void setDrawerVisibility(){

        // With no current person the drawer lock option is true, otherwise false.
        if(Person.currentPerson == null) mainActivity.setDrawerLockOption(true);
        else mainActivity.setDrawerLockOption(false);
    }



}
