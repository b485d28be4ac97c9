/*
 * Shows VideoOverlayFragment inside a small dialog-style layout with one visible Close button and
 * a hidden Cancel button, each using OverlayButtonListener.
 */
package com.gallalio.android.WebCam.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.a_2;

import com.gallalio.android.WebCam.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.WebCam.R;

import ui.OverlayButtonListener;

public class VideoOverlayActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        a_2 fragmentTransaction = new a_2(l());
        fragmentTransaction.i(R.id.content, new VideoOverlayFragment());
        fragmentTransaction.e(false);

        Button okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new OverlayButtonListener(this, 0));
        okButton.setText(R.string.close);

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new OverlayButtonListener(this, 1));
        // With Cancel hidden, the Close button is the only one of the two the user can press.
        cancelButton.setVisibility(View.GONE);

        // The caller gets RESULT_CANCELED unless another result is set before the activity
        // finishes.
        setResult(RESULT_CANCELED);
    }

}
