// Stand-in for the common library's MainActivity: base of the app's main screen. It holds the
// persons store, the profile chooser and the profile creation dialog; the app drives the startup
// flow (manageDialogs) with the STEP_* constants.
package com.teltano.stimart.common.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dynseolibrary.platform.AppManager;
import com.teltano.stimart.common.Constants;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.common.models.ScreenSize;
import com.teltano.stimart.utils.ProfileIcon;
import com.teltano.stimart.utils.Tools;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public abstract class MainActivity extends AppCompatActivity
        implements Constants, ProfileIconPickerFragment.ProfileIconPickerRequester {

    private static final String TAG = "StimartMainActivity";

    /** The persons store; the subclass creates it in onCreate. */
    public static Extractor extractor;

    protected SharedPreferences preferences;
    protected AppManager appManager;
    protected int currentStep = STEP_START;
    protected int[] ids;
    protected String[] pseudos;
    protected String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    protected Dialog dialogCreateProfile;
    protected Dialog dialogProfileMenu;
    protected String iconRessourceSelected;
    /** The view whose tap asked for a profile; the subclass may tap it again once connected. */
    protected View originView;

    /** Set by SynchronizationLauncher.start until the synchronization's result comes back. */
    boolean synchroPending;
    private Dialog dialogProfileConnection;

    public abstract void showPerson();

    public abstract void manageDialogs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        appManager = AppManager.getAppManager(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ScreenSize.screenWidth = metrics.widthPixels;
        ScreenSize.screenHeight = metrics.heightPixels;
    }

    /**
     * After a synchronization the flow goes on at STEP_SYNCHRO_DATA (resources come next). A failed
     * resources synchronization ends the flow (STEP_ALL_DONE) instead of starting it again at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SynchronizationLauncher.REQUEST_DATA || requestCode == SynchronizationLauncher.REQUEST_RESOURCES) {
            synchroPending = false;
            boolean resourcesFailed = requestCode == SynchronizationLauncher.REQUEST_RESOURCES && resultCode != RESULT_OK;
            currentStep = resourcesFailed ? STEP_ALL_DONE : STEP_SYNCHRO_DATA;
            Log.d(TAG, "synchronization result " + resultCode + ", step " + currentStep);
        }
    }

    /** R.string.ok's text for a new person with a name and a first name, else the message to show. */
    protected String checkPerson(Person person) {
        if (isBlank(person.getName()) || isBlank(person.getFirstName())) {
            return getString(res("wrong_firstname", "string"));
        }
        extractor.open();
        Person[] persons = extractor.getPersons(null);
        extractor.close();
        for (Person stored : persons) {
            if (stored.getName().trim().equalsIgnoreCase(person.getName().trim())
                    && stored.getFirstName().trim().equalsIgnoreCase(person.getFirstName().trim())) {
                return "Ce profil existe déjà.";
            }
        }
        return getString(res("ok", "string"));
    }

    /** Stores the person and gives it its id. The flags concern platform accounts only. */
    protected void insertPersonLocally(Person person, boolean isPerso, boolean isDefaultPerson) {
        extractor.open();
        person.setId((int) extractor.insertPerson(person));
        extractor.close();
        Log.d(TAG, "person stored: " + person);
    }

    /** Removes the guest profile; the results the app keeps in its own store stay there. */
    protected void deleteGuestPersonAndResults(String name, String firstName) {
        extractor.open();
        int deleted = extractor.deletePersons(name, firstName);
        extractor.close();
        Log.d(TAG, deleted + " guest profile(s) deleted");
    }

    protected void nextActivity(Class<?> activityClass, boolean finish) {
        startActivity(new Intent(this, activityClass));
        if (finish) {
            finish();
        }
    }

    /** Deletes an update .apk left in the app's external files folder. */
    protected void deleteAPK() {
        File folder = getExternalFilesDir(null);
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(".apk") && file.delete()) {
                Log.d(TAG, "deleted " + file);
            }
        }
    }

    protected Person[] getPersons() {
        return extractor.getPersons(null);
    }

    public void initializeDialogProfileConnection() {
        dialogProfileConnection = new Dialog(this);
        dialogProfileConnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogProfileConnection.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                originView = null;
            }
        });
    }

    /** The profile chooser: one row per stored person, and one to create a profile. */
    public void showDialogProfileIdentification(View view) {
        originView = view;
        int padding = Tools.dp(this, 12);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Choisissez votre profil");
        title.setTextSize(20);
        title.setPadding(padding, padding, padding, padding);
        list.addView(title);

        extractor.open();
        Person[] persons = getPersons();
        extractor.close();
        for (final Person person : persons) {
            list.addView(profileRow(person, person.getFirstName() + " " + person.getName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Person.currentPerson = person;
                    connectToProfile();
                }
            }));
        }
        list.addView(profileRow(null, "Nouveau profil", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initializeDialogCreateProfile();
                dialogCreateProfile.show();
            }
        }));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        dialogProfileConnection.setContentView(scroll);
        dialogProfileConnection.show();
    }

    private View profileRow(Person person, String text, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Tools.dp(this, 8);
        row.setPadding(padding, padding, padding, padding);
        ProfileIcon icon = new ProfileIcon(this, null);
        String iconName = person == null ? null : person.getIconResourceName();
        int resId = iconName == null ? 0 : res(iconName, "drawable");
        if (resId == 0 && iconName != null && !iconName.isEmpty()) {
            icon.setProfileIconFull(Uri.parse(iconName));
        } else {
            icon.setProfileIconWithRoundBackground(resId != 0 ? resId : res("avatar_default", "drawable"));
        }
        int side = Tools.dp(this, 56);
        row.addView(icon, new LinearLayout.LayoutParams(side, side));
        TextView name = new TextView(this);
        name.setText(text);
        name.setTextSize(18);
        name.setPadding(padding * 2, 0, 0, 0);
        row.addView(name);
        row.setOnClickListener(listener);
        return row;
    }

    /** Dismisses the chooser and shows Person.currentPerson; true when a person is connected. */
    public boolean connectToProfile() {
        if (dialogProfileConnection != null && dialogProfileConnection.isShowing()) {
            dialogProfileConnection.dismiss();
        }
        showPerson();
        return Person.currentPerson != null;
    }

    @Override
    public void onProfileIconPicked(String resourceName) {
        iconRessourceSelected = resourceName;
    }

    /** The profile creation dialog (layout dialog_create_profile_layout). */
    public void initializeDialogCreateProfile() {
        iconRessourceSelected = null;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(res("dialog_create_profile_layout", "layout"));
        // As wide as the app's profile edition dialog, which shows the same layout.
        dialog.getWindow().setLayout((int) (ScreenSize.screenWidth * 0.65F), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogCreateProfile = dialog;
        ((ProfileIcon) dialog.findViewById(res("profile_icon_layout", "id")))
                .setProfileIconWithRoundBackground(res("avatar_default", "drawable"));
        final EditText name = (EditText) dialog.findViewById(res("name", "id"));
        final EditText firstName = (EditText) dialog.findViewById(res("firstname", "id"));
        final RadioGroup sex = (RadioGroup) dialog.findViewById(res("radiogroup", "id"));
        final EditText birthdateText = (EditText) dialog.findViewById(res("picker_birthdate", "id"));
        final Date[] birthdate = {null};
        birthdateText.setInputType(InputType.TYPE_NULL);
        birthdateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if (birthdate[0] != null) {
                    calendar.setTime(birthdate[0]);
                }
                new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar chosen = Calendar.getInstance();
                        chosen.set(year, month, dayOfMonth);
                        birthdate[0] = chosen.getTime();
                        birthdateText.setText(android.text.format.DateFormat.getDateFormat(MainActivity.this).format(birthdate[0]));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        dialog.findViewById(res("button_cancel", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(res("button_confirm", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checked = sex.getCheckedRadioButtonId();
                if (checked == -1) {
                    Toast.makeText(MainActivity.this, getString(res("error_sex", "string")), Toast.LENGTH_LONG).show();
                    return;
                }
                Person person = new Person(firstName.getText().toString().trim(), name.getText().toString().trim(),
                        birthdate[0], checked == res("male", "id") ? Person.sexm : Person.sexf);
                String check = checkPerson(person);
                if (!check.equals(getString(res("ok", "string")))) {
                    Toast.makeText(MainActivity.this, check, Toast.LENGTH_LONG).show();
                    return;
                }
                insertPersonLocally(person, true, false);
                Person.currentPerson = person;
                dialog.dismiss();
                connectToProfile();
            }
        });
    }

    /** Hook for an information dialog; the base has none. */
    public void initializeDialogInformation() {
    }

    private int res(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
