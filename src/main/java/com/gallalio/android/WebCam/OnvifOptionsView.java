/*
 * Form for editing a camera's video encoder configuration within the limits the device reports.
 * Callers must call setCapabilities before setConfig, because setConfig reads the capabilities to
 * list the formats (H264, JPEG, MPEG4) that have at least one resolution. Choosing a format runs
 * onItemSelected, which refills the resolution, profile and frame-rate spinners from that format's
 * capabilities and preselects the config's current values. collectConfig writes the selections
 * back into the same config object and returns it, or returns null on failure.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import app.onvif.encoder.Resolution;
import app.onvif.encoder.VideoEncoderConfiguration;
import app.onvif.encoder.VideoEncoderOptions;

import java.util.ArrayList;
import java.util.Locale;

public class OnvifOptionsView extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private final Context context;
    private AppCompatSpinner formatSpinner;
    private AppCompatSpinner resolutionSpinner;
    private AppCompatSpinner frameRateSpinner;
    private AppCompatSpinner profileSpinner;
    private EditText keyFrameIntervalEdit;
    /**
     * Edited in place by collectConfig; the caller's object is the one returned.
     */
    private VideoEncoderConfiguration config;
    private VideoEncoderOptions capabilities;

    public OnvifOptionsView(Context context) {
        super(context);
        this.context = context;

        bindViews();
    }

    public OnvifOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        bindViews();
    }

    public OnvifOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        bindViews();
    }

    private void bindViews() {
        LayoutInflater.from(context).inflate(R.layout.dialog_onvif_options, this);
        formatSpinner = (AppCompatSpinner) findViewById(R.id.spinner_formats);
        resolutionSpinner = (AppCompatSpinner) findViewById(R.id.spinner_resolutions);
        frameRateSpinner = (AppCompatSpinner) findViewById(R.id.spinner_framerates);
        profileSpinner = (AppCompatSpinner) findViewById(R.id.spinner_profiles);
        keyFrameIntervalEdit = (EditText) findViewById(R.id.edit_interval);

        // Only the format spinner drives other views; the remaining spinners are plain pickers
        // read by collectConfig.
        formatSpinner.setOnItemSelectedListener(this);
    }

    public VideoEncoderConfiguration collectConfig() {
        // Returns null until both setCapabilities and setConfig have been called.
        if (config == null || capabilities == null) return null;

        // Any failure here returns null: a cast of an unexpected item, unboxing a null frame rate
        // from an empty spinner, or non-numeric text in the interval field. Fields already set on
        // config by then keep their new values.
        try {
            final String format = (String) formatSpinner.getSelectedItem();
            config.setEncoding(format);
            config.setResolution((Resolution) resolutionSpinner.getSelectedItem());
            config.setFrameRateLimit((int) frameRateSpinner.getSelectedItem());

            // The field's number is stored as the bitrate limit, matching onItemSelected, which
            // fills the field from getBitrateLimit. Empty text leaves the existing value
            // untouched.
            final String keyInterval = keyFrameIntervalEdit.getText().toString();
            if (!TextUtils.isEmpty(keyInterval))
                config.setBitrateLimit(Integer.parseInt(keyInterval));

            // JPEG has no profile, so neither profile field changes for it.
            if("H264".equals(format)) {
                config.setH264Profile((String) profileSpinner.getSelectedItem());
            } else if ("MPEG4".equals(format)) {
                config.setMpeg4Profile((String) profileSpinner.getSelectedItem());
            }

        } catch (Exception ignored) {
            return null;
        }

        return config;
    }

    public void setConfig(VideoEncoderConfiguration config) {
        this.config = config;

        // Requires capabilities to be set already, otherwise these calls fail. List order, and so
        // spinner order, is H264, JPEG, MPEG4.
        ArrayList<String> supportedFormats = new ArrayList<>();
        if (!capabilities.getH264Resolutions().isEmpty()) supportedFormats.add("H264");
        if (!capabilities.getJpegResolutions().isEmpty()) supportedFormats.add("JPEG");
        if (!capabilities.getMpeg4Resolutions().isEmpty()) supportedFormats.add("MPEG4");

        // With no supported format the spinner keeps whatever adapter it had before.
        if (supportedFormats.isEmpty()) return;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, supportedFormats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);

        // For example, encoding "MPEG4" with supported [H264, MPEG4] selects index 1. An encoding
        // not in the list leaves the spinner on its first entry.
        final int selectFormat = supportedFormats.indexOf(config.getEncoding());
        if (selectFormat < 0) return;
        formatSpinner.setSelection(selectFormat);
    }

    public void setCapabilities(VideoEncoderOptions capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final String format = (String) parent.getItemAtPosition(position);

        // Selections made before setCapabilities leave the dependent spinners unchanged.
        if (capabilities == null) return;

        if ("H264".equals(format)) {
            ArrayAdapter<Resolution> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.getH264Resolutions());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            resolutionSpinner.setAdapter(adapter);

            ArrayAdapter<String> adapterH264Profiles = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.getH264Profiles());
            adapterH264Profiles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            profileSpinner.setAdapter(adapterH264Profiles);

            profileSpinner.setEnabled(true);

            // Every integer from min to max inclusive, so min 1 and max 30 give 30 entries; min
            // above max gives an empty list.
            ArrayList<Integer> frameRates = new ArrayList<>();
            for (int i = capabilities.getH264FrameRateMin(); i <= capabilities.getH264FrameRateMax(); ++i)
                frameRates.add(i);

            ArrayAdapter<Integer> adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, frameRates);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            frameRateSpinner.setAdapter(adapter2);

            if (config != null) {
                int idx = capabilities.getH264Resolutions().indexOf(config.getResolution());
                // A new adapter already sits at position 0, so only later matches need a call. A
                // miss (-1) also leaves the first entry selected.
                if (idx > 0) resolutionSpinner.setSelection(idx);
                idx = capabilities.getH264Profiles().indexOf(config.getH264Profile());
                if (idx > 0) profileSpinner.setSelection(idx);
                idx = frameRates.indexOf(config.getFrameRateLimit());
                if (idx > 0) frameRateSpinner.setSelection(idx);
            }


        } else if ("MPEG4".equals(format)) {
            ArrayAdapter<Resolution> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.getMpeg4Resolutions());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            resolutionSpinner.setAdapter(adapter);

            ArrayAdapter<String> adapterMpeg4Profiles = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.getMpeg4Profiles());
            adapterMpeg4Profiles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            profileSpinner.setAdapter(adapterMpeg4Profiles);

            profileSpinner.setEnabled(true);

            ArrayList<Integer> frameRates = new ArrayList<>();
            for (int i = capabilities.getMpeg4FrameRateMin(); i <= capabilities.getMpeg4FrameRateMax(); ++i)
                frameRates.add(i);

            ArrayAdapter<Integer> adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, frameRates);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            frameRateSpinner.setAdapter(adapter2);

            if (config != null) {
                int idx = capabilities.getMpeg4Resolutions().indexOf(config.getResolution());
                if (idx > 0) resolutionSpinner.setSelection(idx);
                idx = capabilities.getMpeg4Profiles().indexOf(config.getMpeg4Profile());
                if (idx > 0) profileSpinner.setSelection(idx);
                idx = frameRates.indexOf(config.getFrameRateLimit());
                if (idx > 0) frameRateSpinner.setSelection(idx);
            }

        } else if ("JPEG".equals(format)) {
            ArrayAdapter<Resolution> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.getJpegResolutions());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            resolutionSpinner.setAdapter(adapter);

            // JPEG disables the profile spinner but keeps its previous adapter, and collectConfig
            // ignores it for this format.
            profileSpinner.setEnabled(false);

            ArrayList<Integer> frameRates = new ArrayList<>();
            for (int i = capabilities.getJpegFrameRateMin(); i <= capabilities.getJpegFrameRateMax(); ++i)
                frameRates.add(i);

            ArrayAdapter<Integer> adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, frameRates);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            frameRateSpinner.setAdapter(adapter2);

            if (config != null) {
                int idx = capabilities.getJpegResolutions().indexOf(config.getResolution());
                if (idx > 0) resolutionSpinner.setSelection(idx);
                idx = frameRates.indexOf(config.getFrameRateLimit());
                if (idx > 0) frameRateSpinner.setSelection(idx);
            }
        }

        // Locale.US keeps the digits ASCII, so Integer.parseInt in collectConfig can read them
        // back.
        if (config != null)
            keyFrameIntervalEdit.setText(String.format(Locale.US, "%d", config.getBitrateLimit()));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
