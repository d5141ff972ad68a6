// Stand-in for the common library's ProfileIcon: a profile avatar, a drawable on a round
// background or a full picture; with a requester, a tap opens ProfileIconPickerFragment.
package com.teltano.stimart.utils;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teltano.stimart.common.activities.ProfileIconPickerFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProfileIcon extends FrameLayout {

    private static final String TAG = "ProfileIcon";
    /** Pictures are decoded down to about this many pixels a side. */
    private static final int PICTURE_SIZE = 512;

    private final ImageView image;
    private String age;

    public ProfileIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The age tag ("kids" or another) whose avatars the picker offers. */
    public void setAge(String age) {
        this.age = age;
    }

    public void setProfileIconWithRoundBackground(int resId) {
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0xFFEEEEEE);
        image.setBackground(round);
        int padding = Tools.dp(getContext(), 6);
        image.setPadding(padding, padding, padding, padding);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(resId);
    }

    /** Shows resId; a tap then lets the user pick an avatar for requester. */
    public void setProfileIconWithRoundBackground(int resId,
            final ProfileIconPickerFragment.ProfileIconPickerRequester requester, final FragmentManager fragmentManager) {
        setProfileIconWithRoundBackground(resId);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileIconPickerFragment.newInstance(requester, age).show(fragmentManager, "profile_icon_picker");
            }
        });
    }

    /** Shows the picture at uri (file, content or plain path); one that cannot be read is skipped. */
    public void setProfileIconFull(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PICTURE_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(uri, options);
            if (bitmap == null) {
                Log.d(TAG, "not a picture: " + uri);
                return;
            }
            image.setBackground(null);
            image.setPadding(0, 0, 0, 0);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.d(TAG, "cannot show " + uri + ": " + e);
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
