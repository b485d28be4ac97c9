/*
 * Holds one set of value handler objects that the settings screens attach to their preferences,
 * and opens a nested settings screen when a preference asks for one. Each handler is built from an
 * int code once per fragment instance, so every preference in a screen that uses a given field
 * shares the same object; formatChangeListener also receives this fragment. To open a nested
 * screen, the code builds the target fragment through the fragment manager's factory, calls T with
 * the preference's bundle and U with this fragment, and then commits it through a BackStackRecord.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import actions.SearchDelegate;
import binders.PrefBinder;
import callbacks.PrefCallback;
import watchers.PrefWatcher;

import com.gallalio.android.WebCam.R;

public abstract class CommonFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    public final PrefBinder userTextFilter = new PrefBinder(7);
    public final PrefCallback mailAddressFilter = new PrefCallback(7);
    /**
     * Field names don't match every use: subclasses pair portFilter with the segment-length and
     * space-limit fields, and userTextFilter with the SMTP server address.
     */
    public final PrefWatcher portFilter = new PrefWatcher(7);
    public final PrefBinder bitrateFilter = new PrefBinder(8);
    public final PrefCallback passwordFilter = new PrefCallback(8);
    public final PrefWatcher encoderProfileFilter = new PrefWatcher(8);
    public final PrefBinder segmentLengthFilter = new PrefBinder(9);
    public final PrefCallback bitrateConverter = new PrefCallback(9);
    public final PrefWatcher portConverter = new PrefWatcher(9);
    public final PrefWatcher textConverter = new PrefWatcher(6);
    public final SearchDelegate formatChangeListener = new SearchDelegate(15, this);

    @Override
    public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        final String fragment = pref.A;
        // When the preference gives no string for the factory, nothing is opened and false tells
        // the caller the request was not handled.
        if (fragment == null) return false;
        final FragmentManager fragmentManager = q();
        Bundle args = pref.e();
        final FragmentFactory fragmentFactory = fragmentManager.D();
        P().getClassLoader();
        final Fragment fragmentInstance = fragmentFactory.a(fragment);
        fragmentInstance.T(args);
        fragmentInstance.U(this);
        BackStackRecord transaction = new BackStackRecord(fragmentManager);
        transaction.f = 4097;
        // The left-slide animators go in the first two slots and the right-slide ones in the last
        // two, as the resource names pair them.
        transaction.b = R.animator.fragment_slide_left_enter;
        transaction.c = R.animator.fragment_slide_left_exit;
        transaction.d = R.animator.fragment_slide_right_enter;
        transaction.e = R.animator.fragment_slide_right_exit;
        // The target id comes from the parent of R(), cast to View; a parent that is not a View
        // throws ClassCastException here.
        transaction.i(((View)R().getParent()).getId(), fragmentInstance);
        transaction.c();
        transaction.e(false);
        return true;
    }
}
