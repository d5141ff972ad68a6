package com.teltano.mondico.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.teltano.mondico.CameraAndGalleryUtility;
import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.mondico.dialog.DialogWarningVisitAddForm;
import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.Category;
import com.teltano.stimart.common.models.Person;
import com.dynseolibrary.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 *
 * Class used to add a card to the bank of user's cards
 */
public class FragmentAddForm extends Fragment {
    /*OBJECT*/
    final int CROP_PIC = 1;
    //Ids of the patients shown in the patient spinner
    private int[] idsPatient;

    /**
     * Holds categories in the same order as the category spinner rows and as listMnemonicCategory.
     */
    private List<Category> listCategory;
    private Fragment fragment;
    private CameraAndGalleryUtility cameraAndGalleryUtility;
    private MainActivity mainActivity;
    private Card cardForModification = null;
    /**
     * Cropped picture held in memory only. Save writes it to a file and resets it to null. It
     * stays null when nothing is pending.
     */
    private Bitmap tmpImageBitmap;
    /*UI*/
    //Spinner, field, and interactive part to enter image from camera or gallery
    private ConstraintLayout imageLayout;
    private ImageView imageChose;
    private ImageView addFromGallery;
    private ImageView addFromCamera;
    private ConstraintLayout layoutLeft;
    private LinearLayout layoutRight;
    private TextView addImageText;
    private TextView changeImage;
    private EditText titleText;
    private Spinner spinnerCategory;
    private Spinner spinnerPatient;
    private TextView title;
    private ImageView cropIcon;
    /**
     * File Uri of the last camera or gallery picture. The crop icon uses it as its source.
     */
    private Uri saveUri;
    /**
     * True only after the animator branch has filled spinnerPatient and idsPatient. Save relies on
     * it before touching either one.
     */
    private boolean spinnerPatientInitialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_form, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*UI*/
        imageLayout = view.findViewById(R.id.camera_background);
        addImageText = view.findViewById(R.id.add_image_text);
        titleText = view.findViewById(R.id.edit_text);
        spinnerCategory = view.findViewById(R.id.choose_category_spinner);
        addFromGallery = view.findViewById(R.id.add_from_gallery);
        addFromCamera = view.findViewById(R.id.add_from_camera);
        changeImage = view.findViewById(R.id.change_image);
        title = view.findViewById(R.id.field);
        layoutLeft = view.findViewById(R.id.spinner_patient_layout);
        imageChose = view.findViewById(R.id.image_chose);
        cropIcon = view.findViewById(R.id.crop_icon);
        ConstraintLayout saveLayout = view.findViewById(R.id.layout_save_form);

        fragment = this;
        mainActivity = (MainActivity) getActivity();
        /*OBJECT*/
        cameraAndGalleryUtility = new CameraAndGalleryUtility(getContext(), "cards");
        // The result is ignored here. Each camera and gallery click checks permission again before
        // launching.
        cameraAndGalleryUtility.checkPermission();

        //Get the width and the size of the screen available
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //Add the category in the spinner with the list of category of the categoryBank if the person is set
        if (Person.currentPerson != null) {
            listCategory = mainActivity.getListCategory();
        } else {
            listCategory = mainActivity.getListCategoryBlank();
        }

        //List to recover name and mnemonic of the category
        List<String> listCategoryName = new ArrayList<>();
        // Entry i describes the same category as listCategoryName entry i. The selected spinner
        // position can therefore index it directly.
        final List<String> listMnemonicCategory = new ArrayList<>();
        for (int i = 0; i < listCategory.size(); i++) {
            listCategoryName.add(listCategory.get(i).getName());
            listMnemonicCategory.add(listCategory.get(i).getMnemonic());
        }
        ArrayAdapter<String> categorySpinnerAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.spinner_textview, listCategoryName);
        categorySpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        spinnerCategory.setAdapter(categorySpinnerAdapter);

        //Display the space to choose a person if user is an animator
        if (Person.currentPerson != null && Person.currentPerson.isAnimator()) {

            //Add all the name of  the patient in the spinner of patient
            spinnerPatient = view.findViewById(R.id.choose_patient_spinner);
            // The extractor is opened only for the two reads below and closed right after.
            com.teltano.stimart.common.activities.MainActivity.extractor.open();
            String[] namePatient;
            namePatient = com.teltano.stimart.common.activities.MainActivity.extractor.getPseudos();
            // "Tous" is row 0. Each pseudo moves down one row, so row k shows pseudo k-1.
            namePatient = ArrayUtils.addAll(new String[]{"Tous"}, namePatient);
            idsPatient = com.teltano.stimart.common.activities.MainActivity.extractor.getIds();
            // -1 is prepended for the same reason, keeping ids aligned with names: row 0 has id
            // -1, and row k has idsPatient[k]. This requires getPseudos and getIds to return the
            // same order and length.
            idsPatient = ArrayUtils.addAll(new int[]{-1} , idsPatient);
            com.teltano.stimart.common.activities.MainActivity.extractor.close();

            //then use the ArrayAdapter as the adapter for .xml array being used
            ArrayAdapter<String> patientSpinnerAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.spinner_textview, namePatient);
            patientSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
            spinnerPatient.setAdapter(patientSpinnerAdapter);

            if (Person.currentPerson != null) {
                spinnerPatient.setSelection(getPositionElement(idsPatient, Person.currentPerson.getId()));
            } else {
                spinnerPatient.setSelection(0);
            }

            spinnerPatientInitialized = true;
        }

        //Set the visibility of the spinner according to the user
        setSpinnerPatientVisibility();

        /*Listener*/
        //Listener to open gallery
        addFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked again on each click because it may have been refused when
                // the view was created.
                if (cameraAndGalleryUtility.checkPermission()) {
                    cameraAndGalleryUtility.galleryIntent(fragment);
                }
            }
        });

        //Listener to open camera
        addFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraAndGalleryUtility.checkPermission()) {
                    cameraAndGalleryUtility.cameraIntent(fragment);
                }
            }
        });
        cropIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveUri is set only after a camera or gallery pick, which is also when the crop
                // icon becomes visible.
                performCrop(saveUri);
            }
        });

        // Tints the button background with the action bar colour. SRC_ATOP keeps the shape's own
        // transparency.
        changeImage.getBackground().setColorFilter(getResources().getColor(R.color.actionbar_color), PorterDuff.Mode.SRC_ATOP);
        changeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the crop icon because the picture it would crop is being cleared.
                cropIcon.setVisibility(View.GONE);
                clearImage();
            }
        });
        changeImage.setVisibility(View.GONE);
        //Archive the image taken and add to the database
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A cropped picture exists only as a bitmap. It is saved to a file first so the
                // card gets a file Uri. It is then set to null so a second save does not write
                // another copy.
                if (tmpImageBitmap != null) {
                    File fileSave = cameraAndGalleryUtility.savePictureLocally(tmpImageBitmap);
                    cameraAndGalleryUtility.setFileUri(Uri.fromFile(fileSave));
                    tmpImageBitmap = null;
                }

                Category category = Category.getCategory(listMnemonicCategory.get(spinnerCategory.getSelectedItemPosition()));
                //If the animator is connected, take the patient in the spinner otherwise its current patient
                if (spinnerPatientInitialized) {
                    //Recover info
                    String selectedPatientName = spinnerPatient.getSelectedItem().toString();
                    // The "Tous" row stores the card with id -1, meaning every patient.
                    if (selectedPatientName.equals("Tous")) {
                        addImageToDB(cameraAndGalleryUtility.getFileUri(), selectedPatientName, titleText.getText().toString(), category, -1);
                    } else {
                        // Safe to index idsPatient by spinner position because of the alignment
                        // set up when the arrays were built.
                        addImageToDB(cameraAndGalleryUtility.getFileUri(), selectedPatientName, titleText.getText().toString(), category, idsPatient[spinnerPatient.getSelectedItemPosition()]);
                    }
                } else if (Person.currentPerson == null) {
                    // Without a person there is no name, which addImageToDB reports.
                    addImageToDB(cameraAndGalleryUtility.getFileUri(), null, titleText.getText().toString(), category, -1);
                } else {
                    // A non-animator always saves for the current person. The name is built as
                    // "first last" so the later split finds two words.
                    addImageToDB(cameraAndGalleryUtility.getFileUri(), Person.currentPerson.getFirstName() + " " + Person.currentPerson.getName(), titleText.getText().toString(), category, Person.currentPerson.getId());
                }
            }
        });

        //Setting the form if it's for modification
        if (cardForModification != null) {
            // Runs after both spinners are filled, because it selects rows in them.
            // setCardForModification must be called before the view is created.
            setAddFormForCardModification();
        }
        mainActivity.setTextToolBar("");
        mainActivity.setQuitOrHomeButton(0);
        setDrawerVisibility();
        // Shows the warning dialog only for the guest account, as tested in launchWarning.
        launchWarning();
    }

    /**
     * Expects a file Uri, whose path is wrapped in a content Uri from the package's ".provider"
     * FileProvider. The read grant lets the crop app open it. Because return-data is true, the
     * result comes back under request code CROP_PIC (1) with the bitmap in the "data" extra.
     */
    private void performCrop(Uri uriAdd) {
        Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", new File(uriAdd.getPath()));
        //call the standard crop action intent
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        //indicate image type and Uri of image
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.setDataAndType(contentUri, "image/*");
        cropIntent.putExtra("crop", true);
        //retrieve data on return
        cropIntent.putExtra("return-data", true);
        //start the activity - we handle returning in onActivityResult
        startActivityForResult(cropIntent, CROP_PIC);

    }

    /*********************************************************************************************/
    /*                                     GETTER - SETTER                                       */
    /*********************************************************************************************/

    /**
     * If the parameter is different from null, then we set the add form for modification
     *
     * @param card The card we have to modify
     */
    public void setCardForModification(Card card) {
        // Must be set before onViewCreated runs for the form to open in modification mode.
        this.cardForModification = card;
    }


    /**
     * Set the image,the title,the person if the user is an animator and the category of the card in parameter
     */
    public void setAddFormForCardModification() {
        //set the title of the card at 'modification'
        title.setText(getActivity().getResources().getString(R.string.modify_form));
        //set the text
        titleText.setText(cardForModification.getText());
        //Set the image of the card
        setImageChoose(cardForModification.getImageIdFromURI(getContext()));
        //Set the patient in the spinner
        if (Person.currentPerson.isAnimator()) {
            // spinnerPatient exists here only because the animator branch of onViewCreated built
            // it.
            spinnerPatient.setSelection(getPositionElement(idsPatient, cardForModification.getPersonId()));
        }
        //Set the category of the card
        spinnerCategory.setSelection(listCategory.indexOf(cardForModification.getCategory()));
        //Set the URi of the image to its image
        cameraAndGalleryUtility.setFileUri(cardForModification.getImageUri());

    }

    /**
     * Display the imageBitmap received in parameter in place of the add buttons
     *
     * @param imageBitmap image displayed in imageChose
     */
    public void setImageChoose(Bitmap imageBitmap) {
        // Swaps the add buttons for the picture and the change-image button. clearImage reverses
        // this.
        addFromCamera.setVisibility(View.GONE);
        addFromGallery.setVisibility(View.GONE);
        addImageText.setVisibility(View.GONE);
        imageChose.setVisibility(View.VISIBLE);
        imageChose.setImageDrawable(new BitmapDrawable(getResources(), imageBitmap));
        changeImage.setVisibility(View.VISIBLE);
    }

    /**
     * Set the visibility of the spinner
     */
    public void setSpinnerPatientVisibility() {
        // layoutLeft holds the patient spinner, which is filled only for animators.
        if (Person.currentPerson == null || !Person.currentPerson.isAnimator()) {
            layoutLeft.setVisibility(View.GONE);
        } else {
            layoutLeft.setVisibility(View.VISIBLE);
        }
    }

    public void setDrawerVisibility() {
        if (Person.currentPerson == null) {
            // The drawer is locked while no person is set.
            mainActivity.setDrawerLockOption(true);
        } else {
            mainActivity.setDrawerLockOption(false);
        }
    }

    /**
     * Function that will return the position of the element "element" in the array a
     *
     * @param a       array
     * @param element element needed to research
     * @return -1 if there's no element equal to the one given
     */
    public int getPositionElement(int[] a, int element) {
        // Linear search that returns the first matching index.
        for (int i = 0; i < a.length; i++) {
            if (a[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clear the image and return to 'add photo' state
     */
    public void clearImage() {
        addFromCamera.setVisibility(View.VISIBLE);
        addFromGallery.setVisibility(View.VISIBLE);
        imageChose.setVisibility(View.GONE);
        changeImage.setVisibility(View.GONE);
        addImageText.setVisibility(View.VISIBLE);
        // With no Uri and no cropped picture, saving reports "please choose image" until a new
        // picture is picked.
        cameraAndGalleryUtility.setFileUri(null);
        tmpImageBitmap = null;
    }

    /**
     * Create a new card in the DB with all the information from the add form
     *
     * @param fileUri  Uri of the image used
     * @param namePatient name of the patient to whom the card is add
     * @param text     text of the card
     * @param category category in which we save the card
     * @param idPatient id of the patient, -1 for all
     */
    private void addImageToDB(Uri fileUri, String namePatient, String text, Category category, int idPatient) {
        // Checks run in this order. The first one that fails shows a toast, and nothing is written
        // to the DB.
        if (namePatient == null) {
            Tools.showToastBackgroundWhite(getContext(), "Problem person name");
        } else if (fileUri == null) {
            //Notify the user must choose an image
            Tools.showToastBackgroundWhite(getContext(), getResources().getString(getResources().getIdentifier("please_choose_image", "string", getContext().getPackageName())));
        } else if (text == null || text.equals("")) {
            //Notify the user must put a text to the card
            Tools.showToastBackgroundWhite(getContext(), getResources().getString(getResources().getIdentifier("please_text", "string", getContext().getPackageName())));
        } else if (category == null) {
            Tools.showToastBackgroundWhite(getContext(), "Problem category");
        } else {
            cropIcon.setVisibility(View.GONE);
            // "Anna Martin" splits to ["Anna", "Martin"]. "Tous" gives a single element, so the
            // messages that need two name parts are skipped. Any words after the second are
            // ignored.
            String[] nameParts = namePatient.split("\\s+");
            //Create the card
            Card card = new Card(fileUri, text, category, fillWithUnderscore(text), idPatient);
            //Open the connection to DB
            mainActivity.getExtractorCard().open();
            if (cardForModification != null) {
                //This is a modification, update the card
                mainActivity.getExtractorCard().updateCard(text, category.getMnemonic(), fileUri.toString(), cardForModification.getId());
                //Text set-up to tell the user the card have been edited
                if (nameParts.length > 1) {
                    // Shown only when the patient name has at least two words.
                    Tools.showToastBackgroundWhite(getContext(), getResources().getString(getResources().getIdentifier("card_edited", "string", getContext().getPackageName()), nameParts[0], nameParts[1], text));
                }

                //Remove from the categoryBank
                card.setId(cardForModification.getId());
                Category oldCategory = cardForModification.getCategory();

                // Removing from the list inside a for-each is survivable only because the loop
                // breaks at once, before the iterator advances.
                for (Card cardFromOldCategory : oldCategory.getListCardPerso()) {
                    //Find the card in list
                    if (cardFromOldCategory.getId() == card.getId()) {
                        // Remove it from its old position
                        oldCategory.getListCardPerso().remove(cardFromOldCategory);
                        break;
                    }
                }
                //Replace and update the card in the categoryBank
                Category cardCategory = Category.getCategory(category.getMnemonic());
                // The card is re-added at the top of the new category, found by its mnemonic, so
                // changing the category moves it. A later save of this form starts from there.
                cardCategory.addCardToTopOfList(card);
                cardForModification = card;
            } else {
                //Create the card in the DB
                String msg;
                // On this branch the form is left filled so the user can change the title and save
                // again.
                if (mainActivity.getExtractorCard().insertCard(card) == 1) {
                    //The text already exists
                    msg = getResources().getString(getResources().getIdentifier("text_exist", "string", getContext().getPackageName()));
                } else {
                    //Text set-up to tell the user the card has been add
                    if (nameParts.length > 1) {
                        msg = getResources().getString(getResources().getIdentifier("card_inserted", "string", getContext().getPackageName()), nameParts[0], nameParts[1], text, category.getName());
                    } else {
                        // Reached for the "Tous" row, whose name is a single word.
                        msg = getResources().getString(getResources().getIdentifier("card_inserted_for_all", "string", getContext().getPackageName()));
                    }
                    //Remove the image
                    clearImage();
                    //Remove the card title
                    titleText.setText("");
                }
                Tools.showToastBackgroundWhite(getContext(), msg);
            }

            //Close the connexion to DB
            mainActivity.getExtractorCard().close();
        }
    }

    /**
     *
     * @param text text of the card
     * @return text with its white spaces replaced by underscores
     */
    private String fillWithUnderscore(String text) {
        StringBuilder newText = new StringBuilder();
        // "a b  c" gives "a_b_c". Leading whitespace produces an empty first token, so " a" gives
        // "_a". text is never empty here, because addImageToDB rejects empty text first.
        String[] txt = text.split("\\s+");
        newText.append(txt[0]);
        if (txt.length > 1) {
            for (int i = 1; i < txt.length; i++) {
                newText.append("_" + txt[i]);
            }
        }
        return newText.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result so the utility can react to grants and refusals.
        cameraAndGalleryUtility.managePermissionResult(requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CROP_PIC is the crop result. Any other request code is passed on to the camera and
        // gallery handling.
        if (requestCode == CROP_PIC) {
            // With no returned bitmap, as after a cancelled crop, the picture already shown stays
            // in place.
            Bitmap thePic = CameraAndGalleryUtility.getCroppedPicture(resultCode, data);
            if (thePic != null) {
                setImageChoose(thePic);
                // Kept only in memory until save writes it to a file.
                tmpImageBitmap = thePic;
            }
        } else {
            cameraAndGalleryUtility.onActivityResult(requestCode, resultCode, data);
            if (cameraAndGalleryUtility.getPicture() != null) {
                cropIcon.setVisibility(View.VISIBLE);
                setImageChoose(cameraAndGalleryUtility.getPicture());
                // Remembered as the source for a later crop.
                saveUri = cameraAndGalleryUtility.getFileUri();
            }
        }
    }

    public void launchWarning() {
        // The guest account is recognised by last name equal to app_name and first name equal to
        // guest.
        if (Person.currentPerson != null && Person.currentPerson.getName().equals(getString(R.string.app_name))
                && Person.currentPerson.getFirstName().equals(getString(R.string.guest))) {
            DialogWarningVisitAddForm warning = DialogWarningVisitAddForm.newInstance();
            warning.show(getFragmentManager(), "warning");
        }

    }
}
