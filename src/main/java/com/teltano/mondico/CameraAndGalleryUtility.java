package com.teltano.mondico;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dynseolibrary.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a picture from the gallery or the camera for a card or an avatar. Pictures are kept as
 * files in the folder given at construction ("cards" or "avatar") under the app's files, so that
 * each one has a file Uri that stays readable.
 */
public class CameraAndGalleryUtility {

    private static final String TAG = "CameraAndGallery";

    /**
     * 1 is CROP_PIC in FragmentAddForm and DialogChangeAvatar, so these codes must differ from it.
     */
    public static final int CAMERA_REQUEST_CODE = 2;
    public static final int GALLERY_REQUEST_CODE = 3;
    public static final int PERMISSION_REQUEST_CODE = 4;

    private Context context;
    private File folder;
    private Uri fileUri;
    private Bitmap picture;

    public CameraAndGalleryUtility(Context context, String folderName) {
        this.context = context;
        this.folder = new File(context.getFilesDir(), folderName);
    }

    private String[] getPermissions() {
        // Pictures of the gallery need READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * True when the camera and picture permissions are held. Otherwise the missing ones are asked
     * for and false is returned.
     */
    public boolean checkPermission() {
        List<String> missing = new ArrayList<>();
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    public void managePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Tools.showToastBackgroundWhite(context, context.getString(R.string.results_file_no_rights));
                return;
            }
        }
    }

    public void galleryIntent(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    /**
     * The camera writes the picture into a new file of the folder, handed to it as a content Uri of
     * the ".provider" FileProvider.
     */
    public void cameraIntent(Fragment fragment) {
        File file = newPictureFile();
        fileUri = Uri.fromFile(file);
        Uri outputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    /**
     * Loads the picture of a gallery or camera result. A gallery picture is copied into the folder,
     * so the file Uri always points at a file of this app. Anything else leaves no picture.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        picture = null;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == GALLERY_REQUEST_CODE && data != null && data.getData() != null) {
            try (InputStream input = context.getContentResolver().openInputStream(data.getData())) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap != null) {
                    fileUri = Uri.fromFile(savePictureLocally(bitmap));
                    picture = bitmap;
                }
            } catch (IOException e) {
                Log.e(TAG, "gallery picture not read", e);
            }
        } else if (requestCode == CAMERA_REQUEST_CODE && fileUri != null) {
            picture = BitmapFactory.decodeFile(fileUri.getPath());
        }
    }

    /**
     * The bitmap a crop app returns in its "data" extra, or null when the crop was cancelled or
     * returned none.
     */
    public static Bitmap getCroppedPicture(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return null;
        }
        return data.getExtras().getParcelable("data");
    }

    private File newPictureFile() {
        folder.mkdirs();
        return new File(folder, "picture_" + System.currentTimeMillis() + ".jpg");
    }

    public File savePictureLocally(Bitmap bitmap) {
        File file = newPictureFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } catch (IOException e) {
            Log.e(TAG, "picture not saved", e);
        }
        return file;
    }

    public Bitmap getPicture() {
        return picture;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }
}
