/*
 * Integer setting edited with a SeekBar inside the preference row, with the current number shown
 * in the summary view. Values are clamped to a min and max read from XML attributes, persisted as
 * an int, and pushed back to the bar on each bind. During a drag, progress changes only update the
 * summary, and the value is committed, after the change listener approves it, when the drag ends;
 * user changes outside a drag, such as key presses, commit immediately. When the preference is not
 * persistent, value and max are kept across recreation in a SavedState.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int maxValue;

    private int minValue = 0;

    /**
     * Summary view from the last bind; onProgressChanged writes into it, which is why onBindView
     * sets it before attaching the bar's listener.
     */
    private TextView summaryView;

    private int value;

    /**
     * True between the start and the end of a drag, so intermediate progress is not committed.
     */
    private boolean tracking;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initAttributes(context, attributeSet, defStyleAttr, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        initAttributes(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Clamps into the range, max first, then min, so min wins if min exceeds max. Example: min 10,
     * max 50: 70 becomes 50, 5 becomes 10. Only a real change is persisted; updateRelatedViews is
     * false when the bar itself is the source, so the row is not rebound under the finger.
     */
    private void updateValue(int newValue, boolean updateRelatedViews) {
        if (newValue > maxValue) {
            newValue = maxValue;
        }

        if (newValue < minValue) {
            newValue = minValue;
        }

        if (newValue != value) {
            value = newValue;
            persistInt(newValue);
            if (updateRelatedViews) {
                notifyChanged();
            }
        }
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SeekBarPreference, defStyleAttr, defStyleRes);

        // android:max, min and index 2 of R.styleable.SeekBarPreference. The fallbacks are the
        // current fields, so max and min default to 0.
        setMaxValue(a.getInt(R.styleable.SeekBarPreference_android_max, maxValue));

        setMinValue(a.getInt(R.styleable.SeekBarPreference_min, minValue));

        // Assigned directly, so it is neither clamped nor persisted here; onSetInitialValue later
        // uses it as the fallback for the persisted int.
        value = a.getInt(2, value);

        a.recycle();
        a = context.obtainStyledAttributes(attributeSet, R.styleable.SeekBarPreferenceLayout, defStyleAttr, defStyleRes);
        // android:layout of SeekBarPreferenceLayout selects the layout, defaulting to
        // preference_seek_bar.
        int layoutResId = a.getResourceId(R.styleable.SeekBarPreferenceLayout_android_layout, R.layout.preference_seek_bar);
        a.recycle();
        setLayoutResource(layoutResId);
        // Not selectable, so clicking the row does nothing and only the bar takes input.
        setSelectable(false);
    }

    /**
     * Commits the bar's progress if the change listener allows it, otherwise snaps the bar back to
     * the stored value.
     */
    private void syncFromSeekBar(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (progress != value) {
            if (callChangeListener(progress)) {
                updateValue(progress, false);
            } else {
                // setProgress reports fromUser false, so onProgressChanged does not call back into
                // this method.
                seekBar.setProgress(value);
            }
        }
    }

    /**
     * notifyChanged rebinds so the bar gets the new bound; the current value is not re-clamped
     * here.
     */
    public void setMaxValue(int max) {
        if (max != maxValue) {
            maxValue = max;
            notifyChanged();
        }
    }

    public void setMinValue(int min) {
        if (min != minValue) {
            minValue = min;
            notifyChanged();
        }
    }

    /**
     * Clamps and redraws, but does not consult the change listener.
     */
    public void setValue(int newValue) {
        updateValue(newValue, true);
    }

    @Override  // android.preference.Preference
    protected void onBindView(View view) {
        super.onBindView(view);
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // Max is set before progress so the progress is not cut by an older max. setMin exists
        // only from API 26; on older devices the bar starts at 0 and updateValue enforces the
        // lower bound.
        seekBar.setMax(maxValue);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.setMin(minValue);
        }

        seekBar.setProgress(value);
        seekBar.setEnabled(isEnabled());
    }

    @Override  // android.preference.Preference
    protected Object onGetDefaultValue(TypedArray typedArray, int i) {
        // Defaults to 0 when the XML default is absent.
        return typedArray.getInt(i, 0);
    }

    @Override  // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && !tracking) {
            syncFromSeekBar(seekBar);
        }
        // Clamped like updateValue, so during a drag the summary previews the value that will be
        // committed. Example: min 10, max 50, bar at 3 on a device without setMin: the summary
        // shows 10.
        int clamp = progress <= maxValue ? progress : maxValue;
        if (clamp < minValue) {
            clamp = minValue;
        }
        this.summaryView.setText(Integer.toString(clamp));
    }

    @Override  // android.preference.Preference
    protected void onRestoreInstanceState(Parcelable parcelable) {
        if (!parcelable.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(parcelable);
            return;
        }

        SavedState realState = (SavedState) parcelable;
        super.onRestoreInstanceState(realState.getSuperState());
        // minValue is not saved, so it keeps what the constructor read; notifyChanged rebinds the
        // bar with the restored numbers.
        value = realState.value;
        maxValue = realState.maxValue;
        notifyChanged();
    }

    @Override  // android.preference.Preference
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads its value from storage, so only the parent state is
        // kept.
        if (isPersistent()) {
            return superState;
        }
        SavedState realState = new SavedState(superState);
        realState.value = value;
        realState.maxValue = maxValue;
        return realState;
    }

    @Override // android.preference.Preference
    protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj) {
        // With restoreValue the stored int wins, with the current value as fallback; otherwise the
        // XML default from onGetDefaultValue is used. setValue then clamps either one.
        int defaultValue = restoreValue ? getPersistedInt(value) : (Integer) defaultValueObj;
        setValue(defaultValue);
    }

    @Override  // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override  // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // Commits only if the drag ended on a different number; the summary then shows the stored
        // value, which stays the old one if the listener refused.
        if (seekBar.getProgress() != value) {
            syncFromSeekBar(seekBar);
            summaryView.setText(Integer.toString(value));
        }
    }

    /**
     * Parcel order is value, then maxValue; the reading constructor and writeToParcel must agree.
     */
    private static class SavedState extends BaseSavedState {

        int maxValue;
        int value;
        public static final Creator<SavedState> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
            dest.writeInt(maxValue);
        }

        public SavedState(Parcel parcel) {
            super(parcel);
            value = parcel.readInt();
            maxValue = parcel.readInt();
        }

        public SavedState(Parcelable obj) {
            super(obj);
        }

    }
}
