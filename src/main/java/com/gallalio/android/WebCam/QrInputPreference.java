/*
 * Holds a string setting that the user edits in a dialog with one text field, opened by a click on
 * the preference. OK passes the typed text to setValue, which asks the change listener, then
 * stores and persists the string, and updates dependents and the row only when the text differs
 * from the last value. A neutral button hands the press to a separately set listener instead. The
 * open dialog is tracked in one field that onDismiss clears, so a second click does not stack
 * dialogs. When the preference is not persistent, the value, the dialog's open state and its
 * contents survive recreation, and the dialog is shown again.
 */
package com.gallalio.android.WebCam;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class QrInputPreference extends Preference implements DialogInterface.OnDismissListener{

    /**
     * Parcel form of the unpersisted value, whether the dialog was open, and the dialog's own
     * saved bundle.
     */
    private static class  SavedState extends BaseSavedState {
        String value;
        boolean dialogShowing;
        Bundle dialogState;
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public Object[] newArray(int i) {
                return new SavedState[i];
            }
        };

        /**
         * Reads in the order writeToParcel writes: the string, the showing flag as 0 or 1, then
         * the dialog bundle.
         */
        SavedState(Parcel parcel) {
            super(parcel);
            this.value = parcel.readString();
            this.dialogShowing = parcel.readInt() == 1;
            this.dialogState = parcel.readBundle();
        }

        /**
         * Wraps the parent's state; onSaveInstanceState fills the fields afterwards.
         */
        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        @Override // android.preference.Preference.BaseSavedState
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeString(this.value);
            parcel.writeInt(this.dialogShowing ? 1 : 0);
            parcel.writeBundle(this.dialogState);
        }
    }

    /**
     * The dialog built by showEditDialog, or null; onDismiss clears it, so it is non-null only
     * while that dialog exists.
     */
    private Dialog dialog;
    private String value;

    /**
     * False until the first setValue that passes the change listener, so that first call persists
     * the string even when it equals the current value.
     */
    private boolean hasValue;
    /**
     * Receives the neutral button press, not ordinary clicks on the row.
     */
    private Preference.OnPreferenceClickListener clickListener;

    /**
     * Builds a fresh dialog each time, prefilled from the current value; a non-null bundle is the
     * dialog state saved by onSaveInstanceState, applied before show so the typed text comes back.
     */
    private void showEditDialog(Bundle bundle) {
        Dialog dialog = this.dialog;
        // A dialog already on screen is kept, for example after a restore that reopened it
        // followed by a click.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        final Context context = getContext();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(40, 0, 40, 0);
        final EditText input = new EditText(context);
        input.setText(getValue());

        LinearLayout layout = new LinearLayout(context);
        layout.addView(input, params);

        dialog = new AlertDialog.Builder(context)
                .setTitle(getTitle()).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Goes through setValue, so a change listener that returns false leaves the stored
                // value as it was.
                setValue(input.getText().toString());
            }
        }).setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.open_the_qr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null) {
                            clickListener.onPreferenceClick(QrInputPreference.this);
                        }
                    }
                }).setOnDismissListener(this).create();

        if (bundle != null) {
            dialog.onRestoreInstanceState(bundle);
        }

        // Stored before show so onSaveInstanceState and onActivityDestroy can reach it.
        this.dialog = dialog;
        this.dialog.show();
    }

    public QrInputPreference(Context context) {
        super(context);
    }

    public QrInputPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public QrInputPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @TargetApi(21)
    public QrInputPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    public String getValue() {
        return this.value;
    }

    public void setClickListener(Preference.OnPreferenceClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Example: once a value "a" is set, setValue("a") does nothing, while setValue("b") persists
     * "b", updates dependents and redraws the row. A first call with an unchanged value persists
     * it without notifying.
     */
    public void setValue(String str) {
        if (callChangeListener(str)) {
            boolean changed = !TextUtils.equals(this.value, str);
            if (changed || !this.hasValue) {
                this.value = str;
                this.hasValue = true;
                persistString(str);
                if (changed) {
                    // Dependents are disabled when the new text is empty or null, as
                    // shouldDisableDependents decides.
                    notifyDependencyChange(shouldDisableDependents());
                    notifyChanged();
                }
            }
        }
    }

    @Override // android.preference.Preference
    protected void onClick() {
        super.onClick();
        // No saved state here, so the field starts from the current value.
        showEditDialog(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the field lets the next click build a new dialog and makes saved state report
        // it closed.
        this.dialog = null;
    }

    /**
     * Closes an open edit dialog. The settings screen calls it when it is destroyed, after its
     * state is saved, so the dialog's window doesn't outlive the activity.
     */
    public void onActivityDestroy() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    @Override // android.preference.Preference
    protected Object onGetDefaultValue(TypedArray typedArray, int i) {
        return typedArray.getString(i);
    }

    @Override // android.preference.Preference
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // States not built by this class, including the parent's state returned when persistent,
        // go straight to the superclass.
        if (parcelable == null || !parcelable.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(parcelable);
            return;
        }
        SavedState savedState = (SavedState) parcelable;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Goes through setValue, so the change listener is asked again for the restored text.
        setValue(savedState.value);
        if (savedState.dialogShowing) {
            showEditDialog(savedState.dialogState);
        }
    }

    @Override // android.preference.Preference
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads its value from storage, so only the parent state is kept
        // and an open dialog is not restored.
        if (isPersistent()) {
            return superState;
        }
        SavedState savedState = new SavedState(superState);
        savedState.value = getValue();
        Dialog dialog = this.dialog;
        savedState.dialogShowing = dialog != null && dialog.isShowing();
        if (dialog != null) {
            // Saved whenever a dialog exists; restore uses it only when dialogShowing is true.
            savedState.dialogState = dialog.onSaveInstanceState();
        }
        return savedState;
    }

    @Override // android.preference.Preference
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the persisted string is read, falling back to the current value;
        // otherwise the XML default is cast to String.
        setValue(restoreValue ? getPersistedString(this.value) : (String) defaultValue);
    }

    @Override // android.preference.Preference
    public boolean shouldDisableDependents() {
        return TextUtils.isEmpty(this.value) || super.shouldDisableDependents();
    }
}
