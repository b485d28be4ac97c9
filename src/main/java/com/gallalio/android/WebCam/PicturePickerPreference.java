/*
 * Preference row that previews a watermark logo stored in a fixed file in app storage and offers
 * to delete it. onCreateView inflates a custom layout and keeps its summary and image views. Each
 * onBindView then reloads the preview, decoding the file downsampled toward 300 by 300, or showing
 * a placeholder image and summary when there is no usable image. promptDeleteLogo asks for
 * confirmation and refreshes the preview after a successful delete.
 */
package com.gallalio.android.WebCam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public final class PicturePickerPreference extends Preference {
    private ImageView previewView;
    private TextView summaryView;

    public PicturePickerPreference(Context context) {
        this(context, null);
    }

    public PicturePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PicturePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Uses app-specific external storage, falling back to internal storage when that is
     * unavailable (null). The file name is fixed, so one logo exists per app.
     */
    public static File getLogoFile(Context ctx) {
        File fileDir = ctx.getExternalFilesDir(null);
        if (fileDir == null) fileDir = ctx.getFilesDir();

        return new File(fileDir, "wtermark.logo");
    }

    /**
     * Relies on summaryView and previewView, which are set only in onCreateView.
     */
    public void loadPreview() {
        Bitmap bitmap = null;
        try {
            File file = getLogoFile(getContext());
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image dimensions, so AppUtils can choose a sample
                // size from them and the 300 by 300 target before the full decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                options.inSampleSize = AppUtils.calculateInSampleSize(options, 300, 300);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
        } catch(Exception ignored) {
        } catch(Throwable t) {
            // show the placeholder before letting errors such as OutOfMemoryError propagate
            summaryView.setText(R.string.pref_logo_summary);
            previewView.setImageResource(R.drawable.image_broken);
            // Only non-Exception throwables such as errors reach this branch and are rethrown;
            // ordinary exceptions are swallowed above and fall through to the placeholder.
            throw t;
        }

        // Null covers a missing file, a file decodeFile cannot read, or an exception swallowed
        // above; each case shows the placeholder and the default summary.
        if (bitmap == null) {
            summaryView.setText(R.string.pref_logo_summary);
            previewView.setImageResource(R.drawable.image_broken);
        } else {
            // Once a logo is present, the summary switches to the clear-logo text.
            summaryView.setText(R.string.pref_clear_logo);
            previewView.setImageBitmap(bitmap);
        }
    }

    public boolean promptDeleteLogo() {
        final File logoFile = getLogoFile(getContext());
        // Returns false with no dialog when there is nothing to delete; true only means the dialog
        // was shown, not that the file was removed.
        if (!logoFile.exists()) return false;
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.pref_clear_logo)
                .setMessage(R.string.pref_clear_logo_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preview is refreshed only when the delete actually succeeded.
                        if (logoFile.delete()) loadPreview();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create().show();
        return true;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        loadPreview();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is discarded; the custom layout is used instead, with its summary
        // under the standard android summary id.
        super.onCreateView(parent);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.picture_picker, parent, false);
        summaryView = (TextView)root.findViewById(android.R.id.summary);
        previewView = (ImageView)root.findViewById(R.id.imagePreview);
        return root;
    }
}
