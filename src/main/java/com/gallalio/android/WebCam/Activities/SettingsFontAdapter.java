/*
 * List adapter for the font-choice dialog that renders each font family name in its own typeface,
 * with the row for the current family checked.
 */
package com.gallalio.android.WebCam.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

class SettingsFontAdapter extends ArrayAdapter<String> {
    final SettingsActivity.SettingsFragment owner;
    final int textStyle;
    final String curFamily;

    SettingsFontAdapter(SettingsActivity.SettingsFragment owner, Context context, int resource, String[] fontFamilies, int textStyle, String curFamily) {
        super(context, resource, fontFamilies);
        this.owner = owner;
        this.textStyle = textStyle;
        this.curFamily = curFamily;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as is; only when none is passed is a new one inflated from the
        // platform's single-choice dialog layout.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) owner.settingsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(android.R.layout.select_dialog_singlechoice, null);
        }

        String fontFamily = getItem(position);
        if (fontFamily != null) {
            // Typeface.create builds the family with the stored style; if it returns null the
            // default typeface is used so the row still draws.
            Typeface typeface = Typeface.create(fontFamily, textStyle);
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            CheckedTextView textView = (CheckedTextView) row.findViewById(android.R.id.text1);
            // Only the entry exactly equal to curFamily is checked; a null item leaves a reused
            // row showing its previous contents.
            textView.setChecked(fontFamily.equals(curFamily));
            textView.setText(fontFamily);
            textView.setTypeface(typeface);
        }
        return row;
    }
}
