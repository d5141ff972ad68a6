/*
 * Lets the user change an avatar, either with a built-in icon from the picker or with a photo from
 * the camera or the gallery that can then be cropped. The upload button reveals the camera and
 * gallery buttons, which launch their intents through CameraAndGalleryUtility. onActivityResult
 * shows the returned picture as the dialog background and reveals the cancel, change and save
 * buttons. The picture state lives in three places: saveUri, tmpImageBitmap and the utility's file
 * URI. clearImage resets all three together. Save stores the result in one of two ways, chosen by
 * isCreation: through DrawerUtility for the current person, or by handing it to MainActivity
 * during profile creation.
 */
package com.teltano.mondico.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.teltano.mondico.CameraAndGalleryUtility;
import com.teltano.mondico.DrawerUtility;
import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.stimart.common.activities.ProfileIconPickerFragment;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.ProfileIcon;

import java.io.File;

public class DialogChangeAvatar extends DialogFragment implements ProfileIconPickerFragment.ProfileIconPickerRequester {

    /**
     * Request code for the crop intent. onActivityResult treats any other code as a camera or
     * gallery result and passes it to the utility.
     */
    final int CROP_PIC = 1;
    final int CAMERA_REQUEST_CODE = 2;
    private RelativeLayout imageLayout;
    /**
     * Set only by the argument constructor. A dialog the system recreates starts with this null,
     * so onCreateView fetches it from MainActivity.
     */
    private DrawerUtility drawerUtility;
    private MainActivity mainActivity;
    /**
     * When false, the result is saved through drawerUtility for the current person. When true, it
     * is handed to mainActivity, and the iconResourceName argument is shown at start.
     */
    private boolean isCreation;
    private String iconResourceName;

    private ImageView addFromGallery;
    private ImageView addFromCamera;
    private ConstraintLayout buttonsAvatarLayout;
    private TextView buttonCancel;
    private TextView buttonChange;
    private TextView buttonSave;
    private ProfileIcon profileIcon;
    private ImageView uploadPicture;
    private ImageView cropIcon;
    private ImageView quitButton;

    private TextView changeAvatarText;

    private CameraAndGalleryUtility cameraAndGalleryUtility;
    /**
     * File URI of the last camera or gallery picture, which the crop icon passes to performCrop.
     * It is null again after clearImage.
     */
    private Uri saveUri;
    /**
     * Cropped bitmap not yet written to disk. Save writes it and points the utility's file URI at
     * the new file.
     */
    private Bitmap tmpImageBitmap;

    /**
     * Used when the system recreates the dialog: the arguments and the activity give back its state.
     */
    public DialogChangeAvatar() {
    }

    /**
     * imageResourceName may be a drawable name or a URI string, and it is only read when
     * isCreation is true. Both are kept in the arguments, so a recreated dialog has them too.
     */
    public DialogChangeAvatar(DrawerUtility drawerUtility, boolean isCreation, String imageResourceName) {
        this.drawerUtility = drawerUtility;
        Bundle args = new Bundle();
        args.putBoolean("IS_CREATION", isCreation);
        args.putString("ICON_RESOURCE_NAME", imageResourceName);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments rather than from constructor fields, so that a recreated dialog
        // gets the same mode and icon.
        isCreation = getArguments().getBoolean("IS_CREATION");
        iconResourceName = getArguments().getString("ICON_RESOURCE_NAME");
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_avatar, container, false);
        // Created per view. The picture and the file URI it keeps are what onActivityResult and
        // save read later.
        cameraAndGalleryUtility = new CameraAndGalleryUtility(getContext(), "avatar");
        changeAvatarText = v.findViewById(R.id.change_avatar_text);
        imageLayout = v.findViewById(R.id.camera_background);
        addFromGallery = v.findViewById(R.id.add_from_gallery);
        addFromCamera = v.findViewById(R.id.add_from_camera);
        buttonsAvatarLayout = v.findViewById(R.id.buttons_avatar_layout);
        buttonCancel = v.findViewById(R.id.button_avatar_cancel);
        buttonChange = v.findViewById(R.id.button_avatar_change);
        buttonSave = v.findViewById(R.id.button_avatar_save);
        profileIcon = v.findViewById(R.id.profile_icon_layout);
        uploadPicture = v.findViewById(R.id.upload_picture);
        cropIcon = v.findViewById(R.id.crop_icon);
        // The cast requires the host activity to be a MainActivity.
        mainActivity = (MainActivity) getActivity();
        if (drawerUtility == null) {
            drawerUtility = mainActivity.getDrawerUtility();
        }
        quitButton = v.findViewById(R.id.quit_button);
        // Must run after every findViewById above, because initialize wires listeners on these
        // views.
        initialize();
        return v;
    }

    public void changeProfileIcon() {
        // getIdentifier returns 0 when no drawable has this name. A URI string therefore falls to
        // the else branch, where it is parsed and shown full size.
        int resId = getResources().getIdentifier(this.iconResourceName, "drawable",
                                                 getContext().getPackageName());
        if (resId != 0) {
            profileIcon.setProfileIconWithRoundBackground(resId);
        } else {
            Uri uri = Uri.parse(this.iconResourceName);
            profileIcon.setProfileIconFull(uri);
        }
    }

    public void initialize() {
        // The cancel, change and save buttons stay hidden until setImageChoose has a picture to
        // show.
        buttonsAvatarLayout.setVisibility(View.GONE);
        addFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraAndGalleryUtility.checkPermission()) {
                    cameraAndGalleryUtility.galleryIntent(DialogChangeAvatar.this);
                }
            }
        });
        addFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraAndGalleryUtility.checkPermission()) {
                    cameraAndGalleryUtility.cameraIntent(DialogChangeAvatar.this);
                }
            }
        });
        // The gallery and camera buttons ignore taps until the upload button reveals them.
        addFromGallery.setClickable(false);
        addFromCamera.setClickable(false);
        uploadPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraAndGalleryUtility.checkPermission()) {
                    // Jumps the gallery button to the upload button's x, then animates it back by
                    // the old offset, so it slides out from the upload button. Example: gallery at
                    // 300 and upload at 100 puts it at 100, then translates it by 200 to end at
                    // 300.
                    float x = addFromGallery.getX();
                    addFromGallery.setX(uploadPicture.getX());
                    addFromGallery.animate()
                            .translationXBy(x - uploadPicture.getX())
                            .setDuration(200)
                            .start();
                    addFromGallery.animate().alpha(1).setDuration(200).start();
                    addFromCamera.animate().alpha(1).setDuration(200).start();
                    profileIcon.setVisibility(View.GONE);
                    uploadPicture.setVisibility(View.GONE);
                    addFromGallery.setClickable(true);
                    addFromCamera.setClickable(true);
                }

            }
        });

        cropIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop icon becomes visible only after a camera or gallery result sets
                // saveUri, and clearImage hides it again.
                performCrop(saveUri);
            }
        });

        // The default avatar is shown first. This dialog is passed as the requester, so an icon
        // picked there comes back through onProfileIconPicked.
        profileIcon.setProfileIconWithRoundBackground(R.drawable.avatar_default, this, ((MainActivity) getContext()).getFragmentManager());
        // In edit mode the current person's tag and drawer profile replace the default. In
        // creation mode the argument replaces it, but only when one was given.
        if (!isCreation) {
            mainActivity.setDefaultTag(Person.currentPerson);
            profileIcon.setAge(mainActivity.getDefaultTag());
            drawerUtility.setProfile(profileIcon, false);
        } else {
            if (iconResourceName != null) {
                changeProfileIcon();
            }
        }

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quit and cancel both reset the picture state before closing, so no chosen photo
                // is kept.
                clearImage();
                dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearImage();
                dismiss();
            }
        });

        buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change only resets the picture, so the user can pick again without closing the
                // dialog.
                clearImage();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cropped bitmap is written to disk first, so the saved URI points at the
                // cropped file. Otherwise the camera or gallery file URI is used as it stands.
                if (tmpImageBitmap != null) {
                    File file = cameraAndGalleryUtility.savePictureLocally(tmpImageBitmap);
                    cameraAndGalleryUtility.setFileUri(Uri.fromFile(file));
                    tmpImageBitmap = null;
                }
                if (!isCreation)  {
                    // Edit mode stores the URI string through the drawer. Creation mode gives
                    // MainActivity both the Uri and its string.
                    drawerUtility.saveAvatar(cameraAndGalleryUtility.getFileUri().toString());
                } else {
                    mainActivity.setCreationProfileIcon(cameraAndGalleryUtility.getFileUri());
                    mainActivity.setSavedUri(cameraAndGalleryUtility.getFileUri().toString());
                }
                cropIcon.setVisibility(View.GONE);
                dismiss();
            }
        });
    }

    private void performCrop(Uri filePath){

        // The crop activity gets a content URI from FileProvider, using the authority package name
        // plus ".provider". The read grant on the next line lets that activity open the file.
        Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", new File(filePath.getPath()));
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.setDataAndType(contentUri , "image/*");
        cropIntent.putExtra("crop", true);
        // "return-data" asks for the cropped bitmap inside the result intent, which
        // getCroppedPicture reads.
        cropIntent.putExtra("return-data", true);
        startActivityForResult(cropIntent, CROP_PIC);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A crop that is cancelled or returns no bitmap leaves the shown picture unchanged. A
        // cropped bitmap is kept in tmpImageBitmap until save writes it to disk.
        if (requestCode == CROP_PIC) {
            Bitmap bitmap = CameraAndGalleryUtility.getCroppedPicture(resultCode, data);
            if (bitmap != null) {
                setImageChoose(bitmap);
                tmpImageBitmap = bitmap;
            }
        } else {
            // The utility stores the picture and the file URI. When it yields no picture, the view
            // and saveUri stay as they were.
            cameraAndGalleryUtility.onActivityResult(requestCode, resultCode, data);
            if (cameraAndGalleryUtility.getPicture() != null) {
                cropIcon.setVisibility(View.VISIBLE);
                setImageChoose(cameraAndGalleryUtility.getPicture());
                saveUri = cameraAndGalleryUtility.getFileUri();
            }
        }
    }

    /**
     * Shows the bitmap as the layout background, hides the picker controls and the icon, and
     * reveals the action buttons.
     */
    public void setImageChoose(Bitmap bitmap) {
        addFromCamera.setVisibility(View.GONE);
        addFromGallery.setVisibility(View.GONE);
        // setBackground exists from Jelly Bean on; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageLayout.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
        } else {
            imageLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
        changeAvatarText.setVisibility(View.GONE);
        profileIcon.setVisibility(View.GONE);
        buttonsAvatarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the initial look and clears every piece of picture state, so that neither crop nor
     * save can reuse an earlier picture.
     */
    public void clearImage() {
        addFromCamera.setVisibility(View.VISIBLE);
        addFromGallery.setVisibility(View.VISIBLE);
        imageLayout.setBackgroundResource(R.drawable.background_dialog);
        buttonsAvatarLayout.setVisibility(View.GONE);
        changeAvatarText.setVisibility(View.VISIBLE);
        cameraAndGalleryUtility.setFileUri(null);
        cropIcon.setVisibility(View.GONE);
        saveUri = null;
        tmpImageBitmap = null;
    }

    @Override
    public void onProfileIconPicked(String resourceName) {
        // Resolves the drawable id first, so the icon can be shown after the name is stored.
        int id = getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
        if (!isCreation) {
            drawerUtility.saveAvatar(resourceName);
        } else {
            mainActivity.onProfileIconPicked(resourceName);
            // In creation mode a picked icon replaces any photo URI saved earlier.
            mainActivity.deleteSavedUri();
        }
        profileIcon.setProfileIconWithRoundBackground(id);
        dismiss();
    }
}
