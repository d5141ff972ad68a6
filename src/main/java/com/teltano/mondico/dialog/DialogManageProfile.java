/*
 * Edits the current person in a dialog sized from ScreenSize. The fields start from
 * Person.currentPerson, and the birthdate is chosen only through a DatePickerDialog. On confirm,
 * the fields are checked in order, and a Person carrying the same id is sent to the server on a
 * background task. The MainActivity is then disconnected. The static date picker is shared:
 * initialize builds it, while the birthdate field and the confirm handler read it.
 */
package com.teltano.mondico.dialog;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.common.models.ScreenSize;
import com.teltano.stimart.common.server.UpdatePerson;
import com.dynseolibrary.platform.AppManager;
import com.dynseolibrary.platform.server.Http;
import com.dynseolibrary.platform.server.UpdatePersonTask;
import com.dynseolibrary.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

    public class DialogManageProfile extends DialogFragment {
        private static final String TAG = "DialogManageProfile";

        /**
         * Holds the instance last built by newInstance. The button handlers dismiss the dialog they
         * belong to, which may be one the system recreated.
         */
        private static DialogManageProfile dialogManageProfile;


        /**
         * Rebuilt on every initialize. Confirm takes the day, month and year from this picker's
         * DatePicker rather than parsing the text field.
         */
        private static DatePickerDialog fromDatePickerDialog;

        public static DialogManageProfile newInstance() {
            return dialogManageProfile = new DialogManageProfile();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFullscreen);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Takes 65% of the screen width and 90% of its height. For example, 1920 by 1200 gives
            // 1248 by 1080.
            int width = (int) (ScreenSize.screenWidth * 0.65F);
            int height = (int) (ScreenSize.screenHeight * 0.9F);
            getDialog().getWindow().setLayout(width, height);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_create_profile_layout, container, false);
            initialize(view);
            return view;
        }

        public void initialize(View view) {
            TextView titleEditProfile = view.findViewById(R.id.title_create_profile);
            Resources resources = getResources();
            // Reuses the profile creation layout. The title here and the confirm label further
            // down turn it into an edit form.
            titleEditProfile.setText(resources.getString(R.string.edit_profile));

            EditText name = view.findViewById(R.id.name);
            name.setText(Person.currentPerson.getName());

            EditText firstname = view.findViewById(R.id.firstname);
            firstname.setText(Person.currentPerson.getFirstName());

            EditText edateText = view.findViewById(R.id.picker_birthdate);

            // The picker must exist before the click listener or the confirm handler uses it.
            setDatePickerDialog(edateText);
            // TYPE_NULL keeps the soft keyboard from opening, so the date can only come from the
            // picker.
            edateText.setInputType(InputType.TYPE_NULL);
            Date birthdate = Person.currentPerson.getBirthdate();
            if (birthdate != null) {
                // Uses the same AppManager format as onDateSet, so a prefilled date and a picked
                // date look alike.
                SimpleDateFormat defaultSimpleDateFormat = new SimpleDateFormat(AppManager.getAppManager().getDateFormat());
                edateText.setText(defaultSimpleDateFormat.format(birthdate) );
            }
            edateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fromDatePickerDialog.show();
                }
            });

            final RadioGroup radioGroup = view.findViewById(R.id.radiogroup);
            // A person who is not male starts with female checked.
            if (Person.currentPerson.isMale()) {
                RadioButton radioButton = view.findViewById(R.id.male);
                radioButton.setChecked(true);
            } else {
                RadioButton radioButton = view.findViewById(R.id.female);
                radioButton.setChecked(true);
            }

            Button cancelButton = view.findViewById(R.id.button_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            Button confirmButton = view.findViewById(R.id.button_confirm);
            confirmButton.setText(R.string.edit);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sex;
                    if (radioGroup.getCheckedRadioButtonId() == R.id.male) {
                        sex = getString(R.string.sex_m);
                    } else if(radioGroup.getCheckedRadioButtonId() == R.id.female) {
                        sex = getString(R.string.sex_f);
                    } else {
                        sex = "";
                    }

                    String newFirstname = firstname.getText().toString().trim(); // retire les espaces
                    String newName = name.getText().toString().trim();
                    String birthdate = edateText.getText().toString().trim();

                    // Checks run in order: name, first name, sex, birthdate. The first empty one
                    // shows a toast and leaves the dialog open.
                    if (newName.equals("")) {
                        Tools.showToastBackgroundWhite(getContext(), getString(R.string.wrong_firstname));
                    } else if (newFirstname.equals("")) {
                        Tools.showToastBackgroundWhite(getContext(), getString(R.string.wrong_firstname));
                    } else if (sex.equals("")) {
                        Tools.showToastBackgroundWhite(getContext(), getString(R.string.error_sex));
                    } else if (birthdate.equals("")) {
                        Tools.showToastBackgroundWhite(getContext(), getString(R.string.wrong_birthdate));
                    } else {
                        // Zero means no date. Month 0 is January and so is valid, which is why
                        // only day and year are tested. Example: a picker at 15 March 1990 gives
                        // day 15, month 2 and year 1990, and the birthdate is set to that day.
                        int day = 0, month = 0, year = 0;
                        if ( fromDatePickerDialog != null) {
                            day = fromDatePickerDialog.getDatePicker().getDayOfMonth();
                            month = fromDatePickerDialog.getDatePicker().getMonth();
                            year = fromDatePickerDialog.getDatePicker().getYear();
                        }
                        Person newPerson = new Person(newFirstname, newName, null, sex);
                        if ((day != 0) && (year != 0)) {
                            Calendar cal = Calendar.getInstance();
                            // Only year, month and day are set, so the time of day stays at the
                            // moment Calendar.getInstance was called.
                            cal.set(year, month, day);
                            Log.d("Calendar", cal.getTime().toString());
                            newPerson.setBirthdate(cal.getTime());
                        }
                        // Copies the current person's id, so the update targets the same person.
                        newPerson.setId(Person.currentPerson.getId());
                        Log.i("newPerson", "ID NEW PERSON " + Person.currentPerson.getId());
                        // Without a connection nothing is sent. A toast appears and the dialog
                        // stays open.
                        if (Http.isOnline(getContext())) {
                            Extractor extractor = new Extractor(getContext());
                            UpdatePerson updatePerson = new UpdatePerson(getContext(), extractor, newPerson, false);
                            UpdatePersonTask updatePersonTask = new UpdatePersonTask(getContext(), updatePerson);
                            // Runs on the thread pool, so the dismiss below does not wait for the
                            // update to finish.
                            updatePersonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            ((MainActivity) getContext()).disconnect();
                            dismiss();

                        } else {
                            Tools.showToastBackgroundWhite(getContext(), getString(R.string.update_person_internet));
                        }
                    }

                }
            });
        }

        private void setDatePickerDialog(final EditText  edateText) {
            // The picker opens on the stored birthdate, or on today when there is none.
            Calendar newCalendar = Calendar.getInstance();
            Date birthdate = Person.currentPerson.getBirthdate();
            if (birthdate != null) {
                newCalendar.setTime(birthdate);
            }
            final SimpleDateFormat dateFormatter = new SimpleDateFormat(AppManager.getAppManager().getDateFormat());
            fromDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    // monthOfYear is zero-based, like Calendar's month, so it passes straight
                    // through.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    edateText.setText(dateFormatter.format(newDate.getTime()));
                }
            },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
            DatePicker picker = fromDatePickerDialog.getDatePicker();
            // Hides the calendar view, so the date is picked from the spinners only.
            picker.setCalendarViewShown(false);
        }
    }
