/*
 * A preference row that shows the current watermark logo and a summary saying whether one is set.
 * onBindViewHolder finds the summary and image views in the bound row, then calls updatePreview.
 * updatePreview decodes the logo file into the image view or, on failure, shows the app icon and
 * the choose-a-picture summary. The constructors set S to the picturepicker layout, which must
 * contain R.id.imageView. updatePreview uses the views from the last bind, so it needs a bind to
 * have happened first.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.textfield.v_2;
import com.gallalio.android.WebCam.R;

import java.io.File;

import util.UrlHelper;

public final class PicturePickerPreference extends Preference {

    public TextView summaryView;
    public ImageView imageView;

    /**
     * The external files directory is preferred, with internal storage used when it is
     * unavailable. The file name is fixed, so there is a single logo file.
     */
    public static File getLogoFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, "wtermark.logo");
    }

    public final void updatePreview() {
        final ImageView imageView = this.imageView;
        final File logoFile = getLogoFile(n);
        try {
            // On API 28 and later, ImageDecoder reads the file; a missing or unreadable file
            // throws and lands in the catch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final ImageDecoder.Source source = ImageDecoder.createSource(logoFile);
                Drawable drawable = ImageDecoder.decodeDrawable(source, new LogoDecodeListener());
                imageView.setImageDrawable(drawable);
                if (v_2.g(drawable))
                    v_2.d(drawable).start();
            } else {
                // Older devices first read only the bounds, then decode with a power-of-two sample
                // size.
                if (logoFile.exists()) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    int inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(logoFile.getAbsolutePath(), options);
                    String tag = UrlHelper.TAG;
                    final int outHeight = options.outHeight;
                    final int outWidth = options.outWidth;
                    // Double the sample size while both sides stay at or above 300 px
                    if (outHeight > 300 || outWidth > 300) {
                        while (outHeight / inSampleSize >= 300 && outWidth / inSampleSize >= 300) {
                            inSampleSize *= 2;
                        }
                    }
                    // For example, 1200×900 gives 2 (600×450), then 4 (300×225), and the loop
                    // stops because 225 < 300. An image with both sides at most 300, or with one
                    // side under 300, keeps 1.
                    options.inSampleSize = inSampleSize;
                    options.inJustDecodeBounds = false;
                    imageView.setImageBitmap(BitmapFactory.decodeFile(logoFile.getAbsolutePath(), options));
                } else {
                    // A missing file is sent to the catch so both API paths share the same
                    // fallback.
                    throw new Exception();
                }
            }
            // The remove summary is set only after decoding got this far without an exception.
            summaryView.setText(R.string.watermark_remove_summary);
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.ic_appicon_alpha);
            summaryView.setText(R.string.watermark_choice_summary);
        }
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
        imageView = (ImageView) holder.findViewById(R.id.imageView);
        updatePreview();
    }

    public PicturePickerPreference(Context context) {
        this(context, null);
    }

    public PicturePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors set S; the one-argument constructor reaches it through the
        // two-argument one.
        S = R.layout.picturepicker;
    }

    public PicturePickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        S = R.layout.picturepicker;
    }
}
