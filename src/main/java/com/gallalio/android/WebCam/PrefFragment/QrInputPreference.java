/*
 * A string preference edited in an AlertDialog holding one EditText, with OK, Cancel and a Scan
 * button. setValue stores a value and runs follow-up calls only when it really changes. showDialog
 * builds the dialog from the current value and the singleLine and inputType fields, and onDismiss
 * clears the dialog reference so a later call can open a new one. Saving and restoring state carry
 * the value, whether the dialog was showing, and the dialog's own bundle, so a showing dialog
 * comes back with its contents after a restore.
 */
package com.gallalio.android.WebCam.PrefFragment;

import dialog.DialogCancelListener;
import dialog.ScanButtonListener;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.Preference;

import com.gallalio.android.WebCam.R;

import listener.FtpPickerListener;

public class QrInputPreference extends Preference implements DialogInterface.OnDismissListener {
    /**
     * Read only while showDialog builds the dialog, so a change affects the next dialog, not one
     * already open.
     */
    public boolean singleLine = false;
    public int inputType = 0;

    public FtpPickerListener scanListener;

    public QrInputPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public QrInputPreference(Context context) {
        this(context, null);
    }

    /**
     * Lets the first setValue store a value even when it equals the current one, for example null
     * set over the initial null.
     */
    public boolean hasValue;
    /**
     * Non-null from showDialog until the dialog is dismissed.
     */
    public AlertDialog dialog;
    public String value;

    @Override
    public final boolean C() {
        // True when value is null or empty, or when the superclass call returns true.
        return TextUtils.isEmpty(value) || super.C();
    }

    public final void setValue(String value) {
        // Nothing is stored unless b(value) returns true.
        if (b(value)) {
            final boolean changed = !TextUtils.equals(this.value, value);
            // With "abc" already stored and hasValue true, setting "abc" again does nothing; on
            // the first store y runs but l and k are skipped unless the value differs.
            if (changed || !hasValue) {
                this.value = value;
                hasValue = true;
                y(value);
                if (changed) {
                    l(C());
                    k();
                }
            }
        }
    }

    public final void showDialog(Bundle state) {
        // Keeps a second dialog from stacking on one already showing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 40 on the left and right, none above or below.
        params.setMargins(40, 0, 40, 0);

        final EditText input = new EditText(i);
        input.setInputType(inputType);
        input.setSingleLine(singleLine);
        input.setText(value);

        final LinearLayout layout = new LinearLayout(i);
        layout.addView(input, params);
        dialog = new AlertDialog.Builder(i)
            .setTitle(p)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new ScanButtonListener(this, 7, input))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.scan, new DialogCancelListener(11, this))
                .setOnDismissListener(this)
                .create();
        // Restored before show so the saved dialog contents appear at once.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        dialog.show();
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        dialog = null;
    }

    @Override
    public final void p() {
        // Opens a fresh dialog with no saved dialog state.
        showDialog(null);
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring passes the current value to h; otherwise the string default read by
        // onGetDefaultValue is used.
        setValue(restoreValue ? h(value) : (String) defaultValue);
    }

    @Override
    public final Parcelable t() {
        final Parcelable superState = super.t();
        // When z is true, only the superclass state is kept and the value and dialog are not
        // saved.
        if (z) {
            return superState;
        }
        final SavedState myState = new SavedState();
        myState.value = value;
        myState.dialogShowing = dialog != null && dialog.isShowing();
        // The dialog bundle is saved whenever a dialog exists, even when dialogShowing is false.
        if (dialog != null) {
            myState.dialogState = dialog.onSaveInstanceState();
        }
        return myState;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; any other state goes straight to the superclass.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Goes through setValue, so the b check and change handling apply to restored values too.
        setValue(myState.value);
        if (myState.dialogShowing) {
            showDialog(myState.dialogState);
        }
    }

    public static class SavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new QrInputSavedStateCreator();

        public String value;
        public boolean dialogShowing;
        public Bundle dialogState;

        /**
         * Fields are read in the same order writeToParcel writes them: string, int, then bundle.
         */
        public SavedState(Parcel source) {
            super(source, 0);
            value = source.readString();
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
            // The flag is written as 1 or 0 because the reader treats only 1 as true.
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        /**
         * Used by t(), which fills the fields after construction.
         */
        public SavedState() {
            super(AbsSavedState.EMPTY_STATE);
        }
    }
}
