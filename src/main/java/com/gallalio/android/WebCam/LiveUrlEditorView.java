/*
 * Offers a scrolling form for a stream address: title, server, stream key and a section of SRT
 * settings. Typing in the server field switches SRT mode. The more-options checkbox is enabled
 * only for addresses that start with srt: in any letter case, and the section is hidden whenever
 * the address stops being one. buildConfig gathers every field into a StreamAddress, falling back
 * to -1 or other defaults for text that doesn't parse. It then builds the URL and returns the
 * object only when UrlUtils accepts that URL.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputLayout;

import listeners.CheckedChangeHandler;

import stream.StreamAddress;

import utils.UrlUtils;

public class LiveUrlEditorView extends ScrollView implements TextWatcher {
    /**
     * These arrays are the spinner entries; buildConfig maps selected positions back by index, so
     * reordering them changes what it stores.
     */
    public static final String[] KEY_LENGTHS;
    public static final String[] SRT_MODES;
    public CheckBox moreOptionsCheck;
    public AppCompatSpinner modeSpinner;
    public AppCompatSpinner keyLengthSpinner;
    public EditText overheadBandwidthEdit;
    public EditText lossMaxTtlEdit;
    public EditText maxBandwidthEdit;
    public EditText latencyEdit;
    public EditText titleEdit;
    public EditText serverEdit;
    public EditText streamKeyEdit;
    public EditText passphraseEdit;
    public View rootView;
    public View srtOptionsView;
    public TextInputLayout liveStreamKeyLayout;

    static {
        SRT_MODES = new String[]{"caller", "listener", "rendezvous"};
        KEY_LENGTHS = new String[]{"16", "24", "32"};
    }

    public LiveUrlEditorView(Context context) {
        super(context);
        setupViews();
    }

    public final StreamAddress buildConfig() {
        StreamAddress streamAddress = new StreamAddress();
        streamAddress.title = this.titleEdit.getText().toString();
        streamAddress.server = this.serverEdit.getText().toString();
        streamAddress.streamKey = this.streamKeyEdit.getText().toString();
        int selectedItemPosition = this.modeSpinner.getSelectedItemPosition();
        // With no selection the position is -1, which leaves mode at the StreamAddress default.
        if (selectedItemPosition >= 0 && selectedItemPosition < 3) {
            streamAddress.mode = SRT_MODES[selectedItemPosition];
        }
        String latencyText = this.latencyEdit.getText().toString();
        long maxBandwidth = -1L;
        long latency;
        // Text that isn't a whole number, including an empty field, gives -1: "abc" or "" makes
        // Long.parseLong throw and lands in the catch.
        if (latencyText != null) {
            try {
                latency = Long.parseLong(latencyText);
            } catch (Exception e) {
                latency = -1L;
            }
        } else {
            latency = -1L;
        }
        streamAddress.latency = latency;
        // Loss TTL goes through UrlUtils.parseIntOr with 0, whereas latency and max bandwidth fall
        // back to -1 inline.
        streamAddress.lossMaxTtl = UrlUtils.parseIntOr(0, this.lossMaxTtlEdit.getText().toString());
        String maxBandwidthText = this.maxBandwidthEdit.getText().toString();
        if (maxBandwidthText != null) {
            try {
                maxBandwidth = Long.parseLong(maxBandwidthText);
            } catch (Exception e) {
                // not a number: keep -1
            }
        }
        streamAddress.maxBandwidth = maxBandwidth;
        streamAddress.overheadBandwidth = UrlUtils.parseIntOr(-1, this.overheadBandwidthEdit.getText().toString());
        // Only positions 1 and 2 set a key length; the first entry, "16", and no selection both
        // leave -1.
        streamAddress.keyLength = -1;
        if (this.keyLengthSpinner.getSelectedItemPosition() == 1) {
            streamAddress.keyLength = 24;
        } else if (this.keyLengthSpinner.getSelectedItemPosition() == 2) {
            streamAddress.keyLength = 32;
        }
        streamAddress.passphrase = this.passphraseEdit.getText().toString();
        // SRT fields are read whether or not their section is visible, so they are part of the
        // StreamAddress passed to buildUrl either way.
        String url = UrlUtils.buildUrl(streamAddress);
        streamAddress.url = url;
        if (UrlUtils.isValidUrl(url)) {
            return streamAddress;
        }
        // For an invalid URL the server field takes focus and the caller gets null, which it must
        // check.
        this.serverEdit.requestFocus();
        return null;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // This watcher is registered only on the server field, so it sees each change to the
        // server address.
        updateForUrl(editable.toString());
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public final void setupViews() {
        this.rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_editor_rtmp, this);
        this.srtOptionsView = this.rootView.findViewById(R.id.ll_srt_options);
        this.titleEdit = (EditText) this.rootView.findViewById(R.id.editTextTitle);
        this.serverEdit = (EditText) this.rootView.findViewById(R.id.editTextLiveServer);
        this.streamKeyEdit = (EditText) this.rootView.findViewById(R.id.editTextLiveStreamKey);
        this.liveStreamKeyLayout = (TextInputLayout) this.rootView.findViewById(R.id.textInputLayoutLiveStreamKey);
        this.latencyEdit = (EditText) this.rootView.findViewById(R.id.editTextSrtLatency);
        this.lossMaxTtlEdit = (EditText) this.rootView.findViewById(R.id.editTextSrtLossmaxttl);
        this.maxBandwidthEdit = (EditText) this.rootView.findViewById(R.id.editTextSrtMaxbw);
        this.overheadBandwidthEdit = (EditText) this.rootView.findViewById(R.id.editTextSrtOheadbw);
        this.passphraseEdit = (EditText) this.rootView.findViewById(R.id.editTextSrtPassphrase);
        this.moreOptionsCheck = (CheckBox) this.rootView.findViewById(R.id.checkbox_more_options);
        this.moreOptionsCheck.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
        ArrayAdapter modeAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, SRT_MODES);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter keyLengthAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, KEY_LENGTHS);
        keyLengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.modeSpinner = (AppCompatSpinner) this.rootView.findViewById(R.id.sp_mode);
        this.modeSpinner.setAdapter(modeAdapter);
        this.modeSpinner.setSelection(0);
        this.keyLengthSpinner = (AppCompatSpinner) this.rootView.findViewById(R.id.sp_pbkeylen);
        this.keyLengthSpinner.setAdapter(keyLengthAdapter);
        this.keyLengthSpinner.setSelection(0);
        // Runs before the watcher is attached. Because "" is not an srt: address, a checkbox that
        // starts enabled is disabled, the section is hidden and the stream-key text is set.
        updateForUrl("");
        this.serverEdit.addTextChangedListener(this);
    }

    // SRT options are only offered for srt: addresses
    public final void updateForUrl(String str) {
        if (str.toLowerCase().startsWith("srt:")) {
            // The checkbox's enabled state marks that SRT mode is already on, so keystrokes within
            // an srt: address return here without touching the views.
            if (this.moreOptionsCheck.isEnabled()) {
                return;
            }
            this.moreOptionsCheck.setEnabled(true);
            // The options show only if the box was already checked.
            this.srtOptionsView.setVisibility(this.moreOptionsCheck.isChecked() ? View.VISIBLE : View.GONE);
            // In SRT mode liveStreamKeyLayout.s gets the stream_id_opt text; outside it, it gets
            // stream_key_opt.
            this.liveStreamKeyLayout.s(this.liveStreamKeyLayout.getResources().getText(R.string.stream_id_opt));
            return;
        }
        // Leaving SRT mode hides the section even if the box stays checked. Disabling doesn't
        // clear the checked state, so going back to an srt: address shows the section again.
        if (this.moreOptionsCheck.isEnabled()) {
            this.moreOptionsCheck.setEnabled(false);
            this.srtOptionsView.setVisibility(View.GONE);
            this.liveStreamKeyLayout.s(this.liveStreamKeyLayout.getResources().getText(R.string.stream_key_opt));
        }
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    public LiveUrlEditorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupViews();
    }

    public LiveUrlEditorView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setupViews();
    }
}
