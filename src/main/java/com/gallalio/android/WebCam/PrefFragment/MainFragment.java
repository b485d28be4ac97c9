/*
 * Builds the main settings screen and handles OneDrive sign-in, storage-folder choice and the
 * start-on-boot switch's overlay-permission state. X reads default shared preferences, sets
 * titles, seed values and handlers on many entries, and restores a OneDrive session when
 * is_onedrive_login is stored as true. loginOneDrive and fetchOneDriveDrive each queue a v_2 task
 * on a ThreadPoolExecutor taken from an ActionRunner, with loginCallback or uploadCallback as the
 * receiver. webCamApp and oneDrivePreference are set in X and must exist before either of those
 * runs. onActivityResult keeps a picked folder URI, and H re-syncs the boot switch with the
 * overlay permission.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.emoji2.text.n_2;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import actions.ActionRunner;
import actions.SearchDelegate;
import auth.AuthFlow;
import binders.PrefBinder;
import callbacks.PrefCallback;
import config.AuthConfig;
import http.HttpRequest;
import links.LinkedListener;
import onedrive.Drive;
import onedrive.DriveRequest;
import onedrive.OneDriveClient;
import storage.StorageTree;
import tasks.TaskGroup;
import util.UrlHelper;

import com.google.android.gms.internal.consent_sdk.v_2;
import com.gallalio.android.WebCam.R;
import com.gallalio.android.WebCam.WebCamApplication;
import com.gallalio.android.common.about.AboutActivity;

import j$.util.DesugarCollections;

import java.lang.ref.WeakReference;
import java.net.IDN;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

public class MainFragment extends CommonFragment {

    public final LoginCallback loginCallback = new LoginCallback(this);
    /**
     * Built with code 10; this is the callback that fetchOneDriveDrive hands to its queued drive
     * request.
     */
    public final PrefCallback uploadCallback = new PrefCallback(10);
    public Preference oneDrivePreference;
    public WebCamApplication webCamApp;

    /**
     * A user-set device name wins and is normalized by toLocalHostname. Otherwise the name is
     * built from ANDROID_ID: hex pairs are packed into bytes, those bytes are Base64-encoded, and
     * only lowercase letters and digits are kept. For example, "1a2b" gives bytes 0x1a 0x2b, then
     * "Gis", then "gis.local".
     */
    public static String getDeviceHostname(Context context) {
        String used = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (!TextUtils.isEmpty(used)) return toLocalHostname(used);
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), "android_id");
        try {
            // An odd-length ID is padded with '0' so the characters pair up; the odd-length check
            // below therefore cannot fire for it.
            if ((ANDROID_ID.length() & 1) != 0) ANDROID_ID += "0";
            // Shorten the hex Android ID by re-encoding its bytes as Base64
            final char[] chars = ANDROID_ID.toCharArray();
            String tag = UrlHelper.TAG;
            final int length = chars.length;
            if ((length & 1) != 0) {
                throw new Exception("Odd number of characters.");
            }
            final byte[] data = new byte[length >> 1];
            int i = 0;
            int j = 0;
            while (i < length) {
                // Character.digit maps each hex character to 0–15; the high nibble is shifted left
                // by 4 and ORed with the low one, so 'a','f' gives 0xaf.
                int value = Character.digit(chars[i], 16) << 4 | Character.digit(chars[i + 1], 16);
                i += 2;
                data[j] = (byte) (value & 0xff);
                j++;
            }
            // NO_PADDING drops '=' but leaves the trailing line break; the next replaceAll removes
            // it along with any '+' or '/'.
            ANDROID_ID = Base64.encodeToString(data, Base64.NO_PADDING);
            ANDROID_ID = ANDROID_ID.replaceAll("[^a-zA-Z0-9]","").toLowerCase();
        } catch (Throwable ignored) {

        }
        // If a step throws, ANDROID_ID keeps the value it had before that step, so the result can
        // be the raw or padded hex ID plus ".local".
        return ANDROID_ID + ".local";
    }

    /**
     * The device name, or Build.MODEL when no name is set, fills the placeholder of the live_video
     * string.
     */
    public static String getDefaultPageTitle(Context context) {
        String used = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (TextUtils.isEmpty(used)) used = Build.MODEL;
        return context.getString(R.string.live_video, used);
    }

    /**
     * Matching is by exact URI string. A grant that matches but lacks read or write is skipped and
     * the search goes on. The first grant with both rights decides the result: true only if
     * StorageTree reports the tree accessible, otherwise the loop stops and returns false.
     */
    public static boolean hasPersistedWritePermission(Context context, String pathUri) {
        for (UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions()) {
            final Uri uri = uriPermission.getUri();
            if(!uri.toString().equals(pathUri)) continue;
            if (!uriPermission.isReadPermission() || !uriPermission.isWritePermission()) continue;
            if (StorageTree.from(context, uri).isAccessible()) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Converts the name to ASCII, removes the first "xn--" prefix, trims it, turns whitespace runs
     * into '-', lowercases it and appends ".local" if missing. For example, "Pixel 7" becomes
     * "pixel-7.local". An exception from IDN yields an empty string.
     */
    public static String toLocalHostname(String used) {
        try {
            final String ASCIIName = IDN.toASCII(used);
            used = ASCIIName.replaceFirst("xn--","").trim();
            used = used.replaceAll("\\s+", "-").toLowerCase();
            if (!used.endsWith(".local")) used += ".local";
        } catch (Exception ignored) {
            used = "";
        }
        return used;
    }

    /**
     * Nothing happens until a client exists. Otherwise it calls z(false) on the OneDrive entry and
     * builds a DriveRequest with an empty unmodifiable list and method 1. It then runs a v_2 task
     * carrying uploadCallback on the executor of the dispatcher's ActionRunner.
     */
    public final void fetchOneDriveDrive() {
        if (webCamApp.oneDriveClient == null) return;
        oneDrivePreference.z(false);
        final OneDriveClient msaAccount = webCamApp.oneDriveClient;
        // The discarded getClass() calls throw NullPointerException on a null receiver, so a
        // missing session, dispatcher or handler stops the method before anything is queued.
        msaAccount.session.current().getClass();
        HttpRequest drive = new DriveRequest("https://api.onedrive.com/v1.0/drive", msaAccount, DesugarCollections.unmodifiableList(new ArrayList<>()), Drive.class);
        drive.method = 1;
        final TaskGroup dispatcher = msaAccount.dispatcher;
        dispatcher.getClass();
        final ActionRunner runner = (ActionRunner) dispatcher.runner;
        v_2 fetchOnBackground = new v_2(dispatcher, drive, uploadCallback, 20, false);
        final PrefCallback callback = (PrefCallback) runner.handler;
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) runner.executor;
        executor.getActiveCount();
        callback.getClass();
        executor.execute(fetchOnBackground);
    }

    /**
     * With a client already present, this skips sign-in and fetches the drive. Otherwise it needs
     * a live activity: it configures an AuthFlow through a t_2 builder holding a fresh AuthConfig,
     * calls init on its client, and queues a v_2 task with the activity and loginCallback on the
     * client's worker executor.
     */
    public final void loginOneDrive() {
        oneDrivePreference.z(false);
        if (webCamApp.oneDriveClient != null) {
            fetchOneDriveDrive();
            return;
        }
        final FragmentActivity activity = m();
        if (activity == null)
            return;
        AuthFlow msaAuthenticator = new AuthFlow(11);
        AuthConfig authParams = new AuthConfig();
        final androidx.appcompat.widget.t_2 builder = new androidx.appcompat.widget.t_2();
        builder.n = authParams;
        builder.c().getClass();
        msaAuthenticator.configure(builder);
        ((OneDriveClient) msaAuthenticator.client).init();
        ActionRunner msBackgroundLoop = ((OneDriveClient) msaAuthenticator.client).worker;
        v_2 loginOnBackground = new v_2(msaAuthenticator, activity, loginCallback, 18, false);
        final PrefCallback callback = (PrefCallback) msBackgroundLoop.handler;
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) msBackgroundLoop.executor;
        executor.getActiveCount();
        callback.getClass();
        executor.execute(loginOnBackground);
    }

    public MainFragment() {
        new WeakReference<>(this);
    }

    @Override
    public final void X(String rootKey) {
        // Without an activity nothing is set up, since webCamApp comes from the activity's
        // Application and later code dereferences it.
        final Activity appActivity = m();
        if (appActivity == null) return;

        webCamApp = (WebCamApplication) appActivity.getApplication();

        setPreferencesFromResource(R.xml.preferences_main, rootKey);
        final Context context = o();
        if (context == null) return;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Preference prefAbout = findPreference("app_about");
        // The title is the about string followed by the version name in parentheses, for example "
        // (1.2)" for version 1.2.
        final String prefAboutText = r().getString(R.string.about) +
                " (" + AboutActivity.getVersionName(context) + ")";
        // The text is compared first, so u is assigned and k() is called only when it changed.
        if (!TextUtils.equals(prefAboutText, prefAbout.u)) {
            prefAbout.u = prefAboutText;
            prefAbout.k();
        }
        prefAbout.s = new n_2(context, 2);

        oneDrivePreference = findPreference("login_onedrive");
        // The entry shows the login text when no OneDrive client exists and the logout text
        // otherwise.
        final String oneDriveTitle = oneDrivePreference.n.getString(
                (webCamApp.oneDriveClient == null) ? R.string.login_onedrive : R.string.logout_onedrive);
        if (!TextUtils.equals(oneDriveTitle, oneDrivePreference.u)) {
            oneDrivePreference.u = oneDriveTitle;
            oneDrivePreference.k();
        }
        oneDrivePreference.s = new MainClickListener(this, context, 0);

        // This call must come after oneDrivePreference is assigned, because loginOneDrive calls z
        // on it straight away.
        if (prefs.getBoolean("is_onedrive_login", false)) {
            loginOneDrive();
        }

        ListPreference prefCamApi = (ListPreference) findPreference("camera_api");
        prefCamApi.r = encoderProfileFilter;
        prefCamApi.B(prefCamApi.F());

        final SeekBarPreference prefPipSize = (SeekBarPreference) findPreference("pip_size");
        final SeekBarPreference prefPipPadding = (SeekBarPreference) findPreference("pip_padding");

        ListPreference prefMultiCamOverlay = (ListPreference) findPreference("multi_cam_overlay");
        prefMultiCamOverlay.r = new LinkedListener(prefPipSize, prefPipPadding, 11, false);
        prefMultiCamOverlay.B(prefMultiCamOverlay.F());

        // z receives true only when the parsed overlay value is below 9, so a stored "0" yields
        // true and "9" yields false.
        final boolean pipEnabled = UrlHelper.parseInt(0, prefs.getString("multi_cam_overlay", "0")) < 9;
        prefPipSize.z(pipEnabled);
        prefPipPadding.z(pipEnabled);

        EditTextPreference prefBitrate = (EditTextPreference) findPreference("bitrate");
        // Bitrate defaults to "10" here, unlike the "2" used on the encoder screen.
        prefBitrate.B(prefs.getString("bitrate", "10"));
        prefBitrate.r = bitrateConverter;
        prefBitrate.h0 = bitrateFilter;

        // All five container format lists share one formatChangeListener, a SearchDelegate that
        // holds this fragment.
        ListPreference prefMp4Format = (ListPreference) findPreference("mp4_format");
        prefMp4Format.r = formatChangeListener;
        prefMp4Format.B(prefMp4Format.F());

        ListPreference prefRtspFormat = (ListPreference) findPreference("rtsp_format");
        prefRtspFormat.r = formatChangeListener;
        prefRtspFormat.B(prefRtspFormat.F());

        ListPreference prefSrtFormat = (ListPreference) findPreference("srt_format");
        prefSrtFormat.r = formatChangeListener;
        prefSrtFormat.B(prefSrtFormat.F());

        ListPreference prefFlvFormat = (ListPreference) findPreference("flv_format");
        prefFlvFormat.r = formatChangeListener;
        prefFlvFormat.B(prefFlvFormat.F());

        ListPreference prefRtmpFormat = (ListPreference) findPreference("rtmp_format");
        prefRtmpFormat.r = formatChangeListener;
        prefRtmpFormat.B(prefRtmpFormat.F());

        EditTextPreference prefPort = (EditTextPreference) findPreference("Port");
        // The defaults are "8081" for the HTTP port and "8554" for the RTSP port.
        prefPort.B(prefs.getString("Port", "8081"));
        prefPort.r = portConverter;
        prefPort.h0 = portFilter;

        EditTextPreference prefRtspPort = (EditTextPreference) findPreference("RtspPort");
        prefRtspPort.B(prefs.getString("RtspPort", "8554"));
        prefRtspPort.r = portConverter;
        prefRtspPort.h0 = portFilter;

        EditTextPreference prefUser = (EditTextPreference) findPreference("User");
        prefUser.B(prefs.getString("User", "admin"));
        prefUser.r = textConverter;
        prefUser.h0 = userTextFilter;

        EditTextPreference prefPassword = (EditTextPreference) findPreference("Password");
        prefPassword.h0 = passwordFilter;

        final EditTextPreference prefHostname = (EditTextPreference) findPreference("hostname");
        // When g0 is empty, the derived device hostname is passed to B. Otherwise the stored name
        // is shown next to its normalized form, so "My Cam" gives "My Cam => my-cam.local".
        String used = prefHostname.g0;
        if (TextUtils.isEmpty(used)) {
            prefHostname.B(getDeviceHostname(context));
        } else {
            prefHostname.B(used + " => " + toLocalHostname(used));
        }
        // The hostname gets its own PrefBinder(10) rather than a shared field.
        prefHostname.h0 = new PrefBinder(10);
        prefHostname.r = new HostnameChangeListener(context);

        final EditTextPreference prefPageTitle = (EditTextPreference) findPreference("PageTitle");
        // Same pattern as the hostname: an empty g0 falls back to the default page title built
        // from the device name.
        used = prefPageTitle.g0;
        if (TextUtils.isEmpty(used)) {
            prefPageTitle.B(getDefaultPageTitle(context));
        } else {
            prefPageTitle.B(used);
        }
        prefPageTitle.r = new n_2(context, 3);
        prefPageTitle.h0 = new ContextListener(context);

        EditTextPreference prefSegmentLength = (EditTextPreference) findPreference("each_segment_length");
        prefSegmentLength.B(prefs.getString("each_segment_length", "0"));
        prefSegmentLength.r = segmentLengthFilter;
        // Segment length and space limit both default to "0" and reuse segmentLengthFilter with
        // portFilter.
        prefSegmentLength.h0 = portFilter;

        EditTextPreference prefSpaceLimit = (EditTextPreference) findPreference("space_limit_motion");
        prefSpaceLimit.B(prefs.getString("space_limit_motion", "0"));
        prefSpaceLimit.r = segmentLengthFilter;
        prefSpaceLimit.h0 = portFilter;

        final SwitchPreferenceCompat prefSaveToSdcard = (SwitchPreferenceCompat) findPreference("save_to_sdcard");
        Preference prefSdcardPath = findPreference("sdcard_path");
        prefSdcardPath.s = new ActionRunner(this, prefSaveToSdcard, context, 8);
        // A display path is computed only while a persisted read/write grant for the stored URI
        // still works. An empty or stale URI leaves the entry unchanged.
        final String pathUri = prefs.getString("sdcard_path_uri", "");
        if (hasPersistedWritePermission(context, pathUri))
            prefSdcardPath.B(androidx.window.layout.a_2.b(context, Uri.parse(pathUri)));

        findPreference("rtmp_addr_mgr").s = new MainClickListener(this, context, 1);

        findPreference("get_usb_camera").s = new SearchDelegate(16, this);

        SwitchPreferenceCompat prefStartOnBoot = (SwitchPreferenceCompat) findPreference("Start_on_boot");
        // On Q and later, when a0 is set, the boot switch is passed the current overlay
        // permission; H does the same again later.
        if (prefStartOnBoot.a0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            prefStartOnBoot.E(Settings.canDrawOverlays(appActivity));
        }
        prefStartOnBoot.r = new LinkedListener(this, 10, appActivity);

        // An intent extra can name a key to scroll to. If j0 is still null, the scroll runnable is
        // parked in n0; otherwise it runs at once.
        final Intent intent = appActivity.getIntent();
        if (intent != null) {
            final String scrollToKey = intent.getStringExtra("_extra_scroll_to_key");
            if (!TextUtils.isEmpty(scrollToKey)) {
                final androidx.fragment.app.c_2 scrollRunnable =
                        new androidx.fragment.app.c_2(this, 1, scrollToKey);
                if (j0 == null) {
                    n0 = scrollRunnable;
                } else {
                    scrollRunnable.run();
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context context = o();
        if (context == null) return;

        if (resultCode == Activity.RESULT_OK) {
            // Only an OK result with request code 100 is handled.
            if (requestCode == 100) {
                final Uri uri = data.getData();
                final ContentResolver resolver = context.getContentResolver();
                if (resolver != null && uri != null) {
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // The permission is taken only when no working grant exists, so an already
                    // granted folder is not requested again.
                    if (!hasPersistedWritePermission(context, uri.toString()))
                        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    editor.putString("sdcard_path_uri", uri.toString());
                    // commit writes synchronously, so the URI is stored before the display path is
                    // derived and shown.
                    editor.commit();
                    final String path = androidx.window.layout.a_2.b(context, uri);
                    findPreference("sdcard_path").B(path);
                }
            }
        }
    }

    @Override
    public final void H() {
        // P is assigned before the check. Unlike in X, this check also guards against a null
        // activity.
        P = true;

        final SwitchPreferenceCompat prefStartOnBoot = (SwitchPreferenceCompat) findPreference("Start_on_boot");
        final Activity activity = m();
        if (prefStartOnBoot.a0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity != null) {
            prefStartOnBoot.E(Settings.canDrawOverlays(activity));
        }
    }
}
