/*
 * Base screen for camera video viewers: it holds the stream URL in currentUrl and sends the
 * camera's HTTP commands for resolution, camera switch, light, motion alarm, voice upload and
 * archive browsing. connectToHost is the entry point: it either calls the subclass's connectDirect
 * at once or holds the multicast lock and queues MdnsRegistrationRunnable on a one-thread worker.
 * In that second case, mdnsListener later rewrites currentUrl's host to the address it finds,
 * calls connectDirect on the UI thread and then stops discovery. Subclasses supply connectDirect
 * and dispatchTouch, and may override saveMedia, onRecordKey and onEmptyResponse. The class also
 * toggles fullscreen on a tap, shows a recording clock driven by a Timer and a Handler, and uses a
 * local broadcast to close an older instance that sits in picture-in-picture mode.
 */
package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gallalio.android.VolumeView.VolumeView;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.ArchiveBrowser;
import com.gallalio.android.WebCam.BaseAppActivity;
import com.gallalio.android.WebCam.RecordButton;
import com.gallalio.android.WebCam.TextFetchTask;
import com.gallalio.android.WebCam.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"ApplySharedPref", "SetTextI18n"})
public abstract class BaseVideoActivity extends BaseAppActivity {
    // Given only to the share dialog here, next to resolvedUrl.
    protected String originalUrl = "";
    // The URL in use; connectToHost may strip embedded user info from it, and replaceHost swaps
    // its host for an mDNS address.
    protected String currentUrl = "";
    // Copied from currentUrl when connectToHost begins, before either rewrite, so it keeps the URL
    // as it stood when connecting started.
    protected String resolvedUrl = "";
    // Credentials for HTTP Basic auth on camera commands and uploads; connectToHost may overwrite
    // them with values parsed out of the URL.
    protected String username = "";
    protected String password = "";

    // Closed by stopServiceDiscovery when it is non-null; its listener is mdnsListener.
    javax.jmdns.JmDNS mdnsService;
    // Created in onCreate as reference counted; connectToHost acquires it only when it is not
    // held, so the single release in stopServiceDiscovery balances it.
    private WifiManager.MulticastLock multicastLock;
    // A single thread runs mDNS registration and teardown in the order they are queued, off the UI
    // thread, so a close can never overtake a pending registration.
    private final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();

    // mDNS 服务监听器
    final javax.jmdns.ServiceListener mdnsListener = new javax.jmdns.ServiceListener() {
        @Override
        public void serviceResolved(javax.jmdns.ServiceEvent ev) {
            if (!(ev.getDNS() instanceof javax.jmdns.impl.JmDNSImpl)) return;

            javax.jmdns.impl.DNSCache cache = ((javax.jmdns.impl.JmDNSImpl)ev.getDNS()).getCache();
            try {
                URI uri = new URI(currentUrl);
                String host = uri.getHost().toLowerCase();
                // Only hosts ending in ".local" or having no dot go on. Once replaceHost has put
                // an IPv4 address into currentUrl, its dots make every later resolution event
                // return here.
                if (!(host.endsWith(".local") || !host.contains("."))) return;

                Collection<javax.jmdns.impl.DNSEntry> infos = cache.allValues();
                Inet4Address v4addr = null;
                for (javax.jmdns.impl.DNSEntry info : infos) {
                    if (info instanceof javax.jmdns.impl.DNSRecord.IPv4Address) {
                        javax.jmdns.impl.DNSRecord.IPv4Address record = (javax.jmdns.impl.DNSRecord.IPv4Address)info;
                        // This is a substring test, so a dotless host such as "cam" also matches a
                        // record named "mycam.local.".
                        if (record.getName().toLowerCase().contains(host)) {
                            Inet4Address[] arr = record.getServiceInfo(true).getInet4Addresses();
                            v4addr = arr.length > 0 ? arr[0] : null;
                            replaceHost(v4addr.getHostAddress());
                            return;
                        }
                    }
                }
                Inet6Address v6addr = null;
                for (javax.jmdns.impl.DNSEntry info : infos) {
                    if (info instanceof javax.jmdns.impl.DNSRecord.IPv6Address) {
                        javax.jmdns.impl.DNSRecord.IPv6Address record = (javax.jmdns.impl.DNSRecord.IPv6Address)info;
                        if (record.getName().toLowerCase().contains(host)) {
                            Inet6Address[] arr = record.getServiceInfo(true).getInet6Addresses();
                            v6addr = arr.length > 0 ? arr[0] : null;
                            // An IPv6 literal must be bracketed to stand as a URL host.
                            replaceHost(String.format(Locale.US, "[%s]", v6addr.getHostAddress()));
                            return;
                        }
                    }
                }
            } catch (URISyntaxException ignored) {
            }
        }
        @Override
        public void serviceRemoved(javax.jmdns.ServiceEvent ev) {
            Log.w("Service", "removed: " + ev.getType());
        }
        @Override
        public void serviceAdded(javax.jmdns.ServiceEvent ev) {
            Log.w("Service", "added: " + ev.getType());
        }
    };

    // Timestamp pattern with dots between the fields and fractional seconds; SimpleDateFormat
    // instances are not thread-safe.
    protected final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    private VolumeView volumeView;

    // Checked with AppUtils.canWriteUri before saving media is allowed.
    protected Uri outputUri;
    protected RecordButton recordButton;

    // Callbacks for the voice record button. The toasts and dialogs are posted through
    // runOnUiThread, so they show whichever thread calls these methods.
    protected final RecordButton.RecordCallback voiceRecordListener = new RecordButton.RecordCallback() {
        @Override
        public void onRecordFinished(final String filePath, long durationMs) {
            // A null path means no file was recorded, so nothing is uploaded.
            if (filePath == null) return;
            final PutAudioTask pa = new PutAudioTask(BaseVideoActivity.this);
            try {
                if (!currentUrl.toLowerCase().startsWith("http://") && !currentUrl.toLowerCase().startsWith("https://")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.operation_not_supported, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                URL url = new URL(currentUrl);
                pa.execute(url.getProtocol()+"://"+url.getHost()+":"+(url.getPort() != -1 ? url.getPort() : url.getDefaultPort())+"/put_voice", filePath, username, password);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new AlertDialog.Builder(BaseVideoActivity.this)
                                    .setTitle(R.string.voice_upload)
                                    .setMessage(R.string.voice_upload_fail)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create()
                                    .show();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }

        // Asks for RECORD_AUDIO with request code 202, which onRequestPermissionsResult handles.
        // Returning false means nothing records on this press, even if the user grants the
        // permission.
        @Override
        public boolean canStartRecording() {
            if (ContextCompat.checkSelfPermission(BaseVideoActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BaseVideoActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 202);
                return false;
            }
            return true;
        }
    };
    // Set in onStart, cleared in onStop and read by onPictureInPictureModeChanged.
    private volatile boolean started = false;

    // Takes its parameters in the order URL, file path, user, password. It returns "OK" only on
    // HTTP 200; any other status or any exception gives null. The weak reference keeps a finished
    // activity from being held, and onPostExecute does nothing once it is gone.
    protected static class PutAudioTask extends AsyncTask<String, Void, String> {

        private final WeakReference<BaseVideoActivity> activityRef;

        PutAudioTask(BaseVideoActivity a) {
            this.activityRef = new WeakReference<BaseVideoActivity>(a);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                String filePath = strings[1];
                String username = strings[2];
                String password = strings[3];
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
                // A camera that takes the upload and never answers fails it after 5 s.
                urlConnection.setReadTimeout(5000);
                urlConnection.setRequestProperty("Accept", "text/plain");
                urlConnection.setRequestProperty("User-Agent", "IP Camera h.264 mjpeg viewer for Android On " + Build.MODEL);
                // Basic auth is sent only when a user name or password is set. NO_WRAP keeps the
                // value on one line, however long.
                if (username.length() > 0 || password.length() > 0)
                    urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

                FileInputStream fis = new FileInputStream(filePath);
                // The length comes from fis.available(), taken before any byte is read.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(fis.available()));
                urlConnection.setRequestProperty("Content-Type", "audio/m4a");

                OutputStream stream = urlConnection.getOutputStream();

                byte[] buffer = new byte[4096];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    stream.write(buffer, 0, len);
                    // Each 4096-byte chunk is flushed as soon as it is written.
                    stream.flush();
                }

                fis.close();
                stream.close();
                // The recording is deleted once the body is sent and before the status is read, so
                // a non-200 answer also removes it; an exception thrown earlier leaves it in
                // place.
                new File(filePath).delete();

                // Only 200 counts as success. A 201 or 204, for example, returns null and shows
                // the failure dialog.
                if (urlConnection.getResponseCode() == 200) {
                    urlConnection.disconnect();
                    return "OK";
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            BaseVideoActivity a = activityRef.get();
            if (a == null) return;
            if (result != null) {
                Toast.makeText(a, R.string.voice_upload_succ, Toast.LENGTH_LONG).show();
            } else {
                try {
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.voice_upload)
                            .setMessage(R.string.voice_upload_fail)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // 广播接收器，用于接收来自自身 finish 广播
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The picture-in-picture check means only an instance showing in picture-in-picture
            // closes; a full-screen one ignores the broadcast.
            if ("_action_finish".equals(intent.getAction()) && isInPictureInPictureMode())
                finish(); // 接收到广播，立即关闭。保证只有一个 Activity 实例
        }
    };

    // Called by connectToHost for hosts that need no mDNS lookup, and on the UI thread by
    // replaceHost after resolution; currentUrl then holds the address to use.
    protected abstract void connectDirect();

    // Hook for the media record key, which onKeyUp consumes either way.
    protected void onRecordKey() { /* ignore */ }
    // Hook for a camera command that answered with an empty body.
    protected void onEmptyResponse() { /* ignore */ }

    // Picks between mDNS resolution and a direct connection from the host of currentUrl, then
    // shows root_view2 only for http(s) URLs.
    protected void connectToHost() {
        try {
            resolvedUrl = currentUrl;
            String host = null;
            try {
                host = new URI(currentUrl).getHost();
            } catch (URISyntaxException ignored) {
            }
            // The URI has no host when the user info itself holds an '@', or when the URL is no
            // URI at all (e.g. a space in the password). The regex then takes everything from
            // "://" up to the first "/".
            if(host == null) {
                Pattern pattern = Pattern.compile(":\\/\\/(.*?)\\/");
                Matcher matcher = pattern.matcher(currentUrl);
                if (matcher.find()) {
                    host = currentUrl.substring(matcher.start(), matcher.end() - 1);
                    // With one '@' or none, host keeps the leading "://". That ':' sends it to
                    // connectDirect below, unless it ends in ".local".
                    if(AppUtils.countChar(host, '@') > 1) {
                        int atIndex = host.lastIndexOf('@');
                        String userInfo = host.substring(3, atIndex);
                        String[] arr = userInfo.split(":");
                        // A password that itself holds ':' splits into more than two parts. The
                        // stored credentials then stay as they were, while the user info is still
                        // cut from the URL.
                        if(arr.length == 2) {
                            username = arr[0];
                            password = arr[1];
                        }
                        currentUrl = currentUrl.replace("://"+userInfo+"@", "://");
                        host = host.substring(atIndex + 1);
                    }
                }
            }
            if(host != null) {
                host = host.toLowerCase();
                if (host.endsWith(".local") || (!host.contains(".") && !host.contains(":"))) {
                    if (!multicastLock.isHeld())
                        multicastLock.acquire();
                    workerExecutor.execute(new MdnsRegistrationRunnable(this));
                } else {
                    connectDirect();
                }
            }
            else {
                connectDirect();
            }
        } catch (Exception ignored) {
        }
        // Matches onPrepareOptionsMenu, which shows the HTTP-only menu items only for http(s)
        // URLs.
        View root2 = findViewById(R.id.root_view2);
        if (root2 != null)
            root2.setVisibility(isHttpUrl() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: // 左上角的返回按钮点击了
            finish(); // 结束 Activity。onDestroy 中有清理操作
            return true;
        case R.id.menu_send_audio:
            // On Android O and later this only shows a help dialog pointing to settings.
            // onPrepareOptionsMenu hides this item here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.voice_talk)
                        .setCancelable(false)
                        .setMessage(R.string.voice_talk_help)
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                WebCamActivity.openSettings(BaseVideoActivity.this);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.help_video, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openHelpVideo(BaseVideoActivity.this);
                            }
                        })
                        .create()
                        .show();
            } else {
                Toast.makeText(this, R.string.operation_not_supported_os, Toast.LENGTH_LONG).show();
            }
            return true;
        case R.id.menu_set_resolution: {
            // GET /size returns HTML in which each link is one resolution and data-sel="yes" marks
            // the current one. Choosing entry index n sends "/size" + n, so the third link sends
            // "/size2". With no marked link, selecteditem stays -1 and no entry starts checked.
            sendCameraCommand("/size", new TextFetchTask.ResultCallback() {
                @Override
                public void onResult(String result) {
                    if(result == null) {
                        Toast.makeText(BaseVideoActivity.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final org.jsoup.select.Elements links = org.jsoup.Jsoup.parse(result, "").select("a[href]");
                    String[] arr = new String[links.size()];
                    int selecteditem = -1;
                    for (int i = 0; i < links.size(); i++) {
                        org.jsoup.nodes.Element link = links.get(i);
                        arr[i] = link.text();
                        if("yes".equals(link.attr("data-sel")))
                            selecteditem = i;
                    }
                    final int finalSelecteditem = selecteditem;
                    new AlertDialog.Builder(BaseVideoActivity.this)
                            .setTitle(R.string.resolution)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.cancel, null)
                            .setSingleChoiceItems(arr, selecteditem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int sel) {
                                    try {
                                        // Picking the entry already in use sends nothing, but the
                                        // finally block still closes the dialog.
                                        if(sel == finalSelecteditem) return;
                                        sendCameraCommand("/size"+String.valueOf(sel), new TextFetchTask.ResultCallback() {
                                            @Override
                                            public void onResult(String result) {
                                                if (result != null) {
                                                    if (result.length() > 0) {
                                                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                                                    } else {
                                                        onEmptyResponse();
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    } finally {
                                        dialogInterface.dismiss();
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            });
            return true;
        }
        case R.id.menu_save_media:
        case R.id.menu_save_last_frame:
        case R.id.menu_start_record:
        case R.id.action_record:
        case R.id.action_snapshot:
        case R.id.menu_capture:
        case R.id.menu_record:
        case R.id.menu_save_image: {
            // Saving may go ahead when WRITE_EXTERNAL_STORAGE is granted, when outputUri is
            // writable, or when the app targets scoped storage. Otherwise the user gets a tip, and
            // request code 300 is sent only if the storage permission itself is missing.
            boolean hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || AppUtils.canWriteUri(this, outputUri) || AppUtils.targetsScopedStorage(this);
            if (!hasPerm)
                Toast.makeText(this, R.string.tip_perm_write, Toast.LENGTH_LONG).show();
            if (!hasPerm) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                return true;
            }
            // Reached only once the write checks pass; the subclass does the saving.
            saveMedia(item);
            return true;
        }
        case R.id.menu_switch_camera:
            sendCameraCommand("/camswitch", new TextFetchTask.ResultCallback() {
                @Override
                public void onResult(String result) {
                    if (result != null) {
                        if (result.length() > 0) {
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                        } else {
                            onEmptyResponse();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return true;
        case R.id.menu_light_switch:
            sendCommandWithToast("/light");
            return true;
        case R.id.menu_motion_alarm: {
            // A status of "0" offers to enable the alarm, "1" offers to disable it, and "-2" shows
            // an information dialog; both toggles send /toggle_motion. "-1" or any other text
            // shows nothing. A null result shows the failure toast and then matches none of the
            // cases, so it returns as well.
            sendCameraCommand("/get_motion_status", new TextFetchTask.ResultCallback() {
                @Override
                public void onResult(String result) {
                    if (result == null)
                        Toast.makeText(BaseVideoActivity.this, R.string.operation_failed, Toast.LENGTH_LONG).show();

                    if("-1".equals(result)) return;
                    AlertDialog.Builder builder;
                    if("0".equals(result)) {
                        builder = new AlertDialog.Builder(BaseVideoActivity.this)
                                .setTitle(R.string.motion_alarm)
                                .setMessage(R.string.enable_motion_alarm)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.motion_alarm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendCommandWithToast("/toggle_motion");
                                    }
                                });
                    } else if("1".equals(result)) {
                        builder = new AlertDialog.Builder(BaseVideoActivity.this)
                                .setTitle(R.string.motion_alarm)
                                .setMessage(getString(R.string.disable_motion_alarm) + '?')
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.disable_motion_alarm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendCommandWithToast("/toggle_motion");
                                    }
                                });
                    } else if("-2".equals(result)) {
                        builder = new AlertDialog.Builder(BaseVideoActivity.this)
                                .setTitle(R.string.motion_alarm)
                                .setMessage(R.string.motion_alarm_overlapping)
                                .setPositiveButton(android.R.string.ok, null);
                    } else return;
                    builder.create().show();
                }
            });
            return true;
        }
        case R.id.menu_archive_browser: {
            if(!currentUrl.toLowerCase().startsWith("http://") && !currentUrl.toLowerCase().startsWith("https://")) {
                Toast.makeText(getApplicationContext(), R.string.operation_not_supported, Toast.LENGTH_LONG).show();
                return true;
            }
            ArchiveBrowser.showArchiveDialog(new WeakReference<Activity>(this), currentUrl, username, password, new ArchiveBrowser.ItemSelectedCallback() {
                @Override
                public void onItemSelected(ArchiveBrowser.ArchiveItem archiveItem) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseVideoActivity.this);
                    // A ".mkv" always opens in MediaPlayerPlusActivity, and so does an ".mp4" when
                    // the "use_videoview" preference (default true) is off. Everything else opens
                    // in MediaPlayerActivity. When the current screen is a MediaPlayerActivity
                    // that hands off to the Plus player, it finishes itself.
                    if(archiveItem.url.endsWith(".mkv") || (archiveItem.url.endsWith(".mp4") && !prefs.getBoolean("use_videoview", true))) {
                        Intent intent = new Intent(BaseVideoActivity.this, MediaPlayerPlusActivity.class);
                        intent.putExtra("title", archiveItem.name);
                        intent.putExtra("url", archiveItem.url);
                        intent.putExtra("user", archiveItem.user);
                        intent.putExtra("passwd", archiveItem.password);
                        BaseVideoActivity.this.startActivity(intent);
                        if(BaseVideoActivity.this instanceof MediaPlayerActivity)
                            BaseVideoActivity.this.finish();
                    } else {
                        Intent intent = new Intent(BaseVideoActivity.this, MediaPlayerActivity.class);
                        intent.putExtra("title", archiveItem.name);
                        intent.putExtra("url", archiveItem.url);
                        intent.putExtra("user", archiveItem.user);
                        intent.putExtra("passwd", archiveItem.password);
                        BaseVideoActivity.this.startActivity(intent);
                    }
                }
            });
            return true;
        }
        case R.id.menu_share:
            // Passes both the URL as first given and the one in use when connecting began.
            AppUtils.showQrCodeDialog(this, originalUrl, resolvedUrl, username, password);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean isHttpUrl() {
        return currentUrl.toLowerCase().startsWith("http://") || currentUrl.toLowerCase().startsWith("https://");
    }

    // Teardown is queued on the worker so it runs after any pending registration. The multicast
    // lock, however, is released at once on the calling thread. This is called from replaceHost on
    // the UI thread and from onDestroy.
    private void stopServiceDiscovery() {
        workerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mdnsService != null) {
                        mdnsService.removeServiceListener("_http._tcp.local.", mdnsListener);
                        mdnsService.close();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });
        if (multicastLock.isHeld())
            multicastLock.release();
    }

    // The new-task flag lets a non-activity context start the viewer; a failure, such as no app
    // able to open the link, is ignored.
    public static void openHelpVideo(Context ctx) {
        try {
            Uri uri = Uri.parse("https://youtu.be/ejLWQSZ5b_k");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isInPictureInPictureMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && super.isInPictureInPictureMode();
    }

    @Override
    public void onBackPressed() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || actionBar.isShowing()) {
            finish();
            return;
        }
        toggleFullscreen();
    }

    private void replaceHost(final String addr) {
        try {
            URI uri = new URI(currentUrl);
            String host = uri.getHost();
            currentUrl = currentUrl.replaceFirst(host, addr);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectDirect();
                    stopServiceDiscovery();
                }
            });
        } catch (Exception exc) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        LinearLayout root = (LinearLayout) findViewById(R.id.root_view);
        setSupportActionBar((Toolbar)null);
        root.removeAllViews();
        Toolbar mToolbar=new Toolbar(this);
        mToolbar.setTitleTextAppearance(this, R.style.ToolBarTransparent);
        mToolbar.setTitleTextColor(Color.WHITE);
        root.addView(mToolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        FrameLayout bannerFrame = findViewById(R.id.bannerFrameLayout);
        if(bannerFrame != null) {
            bannerFrame.removeAllViews();
            View adView = loadBannerAd();
            if(adView != null) bannerFrame.addView(adView);
        }
        super.onConfigurationChanged(c);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules closing, so the rest of onCreate still runs.
        if(!AppUtils.isOwnAppSignatureValid(this))
            finish();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = (LinearLayout) findViewById(R.id.root_view);
        Toolbar mToolbar=new Toolbar(this);
        mToolbar.setTitleTextAppearance(this, R.style.ToolBarTransparent);
        mToolbar.setTitleTextColor(Color.WHITE);
        root.addView(mToolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        volumeView = (VolumeView) findViewById(R.id.volumeView);
        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            // An up within 10 px of the down on both axes counts as a tap and toggles fullscreen.
            // Every event then goes to the volume view when it is enabled and handles it, else to
            // the subclass's dispatchTouch, and the listener always consumes it.
            private float downX = 0, downY = 0;
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10)
                            toggleFullscreen();
                        break;
                    }
                }
                if (!isVolumeTouchEnabled() || !volumeView.handleTouchEvent(event)) {
                    dispatchTouch(event);
                }
                return true;
            }
        });

        // 获得一个设备的 multicast lock。 mDNS 服务需要这个
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wm.createMulticastLock("ipcamera_client_multicastLock");
        multicastLock.setReferenceCounted(true);

        // 隐藏导航栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Immersive mode keeps the navigation bar hidden until the user swipes from the edge.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // 广播本应用的 finish 广播，关闭其它已处于 PiP 的 Activity
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("_action_finish"));

        // 注册自身 finish 广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("_action_finish");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);

        // 再次启动自身 Activity
        this.startActivity(getIntent());
    }

    // Subclasses return false to send all touches straight to dispatchTouch.
    protected boolean isVolumeTouchEnabled() {
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
        super.setTitle(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServiceDiscovery();
        // The teardown queued just above still runs; then the worker thread ends.
        workerExecutor.shutdown();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The record key is consumed here even when onRecordKey does nothing.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            onRecordKey();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration config) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, config);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isInPictureInPictureMode ? actionBar.isShowing() : !actionBar.isShowing())
                toggleFullscreen();
        }
        if (!started) finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_send_audio).setVisible(false);
        boolean isHttp = isHttpUrl();
        int []httpItems = new int[] { R.id.menu_light_switch, R.id.menu_switch_camera, R.id.menu_set_resolution, R.id.menu_motion_alarm, R.id.menu_archive_browser };
        for (int item_id : httpItems) {
            MenuItem item = menu.findItem(item_id);
            if(item != null) item.setVisible(isHttp);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 202) {
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.no_audio_recording_perm, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } else if (requestCode == 300) {
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setCancelable(false)
                            .setMessage(R.string.tip_perm_write)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(BaseVideoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setNeutralButton(R.string.preferences, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(BaseVideoActivity.this, SettingsActivity.class));
                                }
                            })
                            .create()
                            .show();

                    return;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        if (isInPictureInPictureMode()) {
            View root2 = findViewById(R.id.root_view2);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();
            if (root2 != null)
                root2.setVisibility(View.GONE);
            WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.getWindow().setAttributes(attrs);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    // Built in a field initializer on the main thread, so with no looper given it handles messages
    // on the main looper and can update the TextView. Message 1 is one elapsed second, and " REC"
    // appears only on even counts, so it blinks: 3 shows "00:00:03" and 4 shows "00:00:04 REC".
    private static class TimerHandler extends Handler {
        final WeakReference<BaseVideoActivity> weakRef;

        TimerHandler(BaseVideoActivity a) {
            this.weakRef = new WeakReference<BaseVideoActivity>(a);
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                BaseVideoActivity a = weakRef.get();
                if (a == null) return;
                a.elapsedSeconds++;
                ((TextView) a.findViewById(R.id.recordStatusText))
                        .setText(formatElapsed(a.elapsedSeconds) + (a.elapsedSeconds % 2 == 0 ? " REC" : ""));
            }
            super.handleMessage(msg);
        }
    }

    // A daemon timer, so it never keeps the process alive; null while no recording is timed.
    private Timer recordTimer;

    // Stopping first resets the count and cancels any earlier timer, so two never tick together.
    // The first tick comes after one second. invalidateOptionsMenu lets the menu reflect the
    // recording state.
    protected void startRecordingTimer() {
        stopRecordingTimer();
        TextView tv = (TextView)findViewById(R.id.recordStatusText);
        tv.setText("00:00:00 REC");
        tv.setVisibility(View.VISIBLE);

        recordTimer = new Timer(true);
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 1;
                timerHandler.sendMessage(m);
            }
        }, 1000, 1000);
        invalidateOptionsMenu();
    }

    // Safe to call with no timer running; it still clears and hides the status text and resets the
    // count.
    protected void stopRecordingTimer() {
        if(recordTimer != null) {
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }
        elapsedSeconds = 0;
        TextView tv = (TextView)findViewById(R.id.recordStatusText);
        tv.setText("");
        tv.setVisibility(View.INVISIBLE);
        invalidateOptionsMenu();
    }

    // 3725 gives 1 hour, a remainder of 125, then 2 minutes and 5 seconds: "01:02:05". 59 gives
    // "00:00:59". Hours are not capped, and %02d is only a minimum width, so 360000 gives
    // "100:00:00".
    public static String formatElapsed(int s) {
        int hour, minute, second, tmp;
        if(s >= 3600) {
            hour = s / 3600; tmp = s % 3600;
            if(tmp != 0) {
                if(tmp < 60) { minute = 0; second = tmp; }
                else {
                    minute = tmp / 60;
                    second = tmp % 60;
                    if(second == 0) second = 0;
                }
            } else { minute = 0; second = 0; }
        }
        else {
            minute = s / 60; second = s % 60;
            if(second == 0) { hour = 0; second = 0; }
            else { hour = 0; }
        }
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    // Read and incremented by TimerHandler and reset to 0 by stopRecordingTimer.
    private int elapsedSeconds = 0;

    // The visibility of root_view serves as the fullscreen state. Hiding slides it up by twice the
    // action bar height over 200 ms and sets it GONE when the animation ends; at 56 dp on a
    // density-3 screen that is 168 px, so it moves to y = -336. Showing makes it visible first and
    // then slides it back to 0.
    protected void toggleFullscreen() {
        View root2 = findViewById(R.id.root_view2);

        final LinearLayout actionBarContainer = (LinearLayout) findViewById(R.id.root_view);
        if(actionBarContainer.getVisibility() == View.VISIBLE) {
            TypedValue typedValue = new TypedValue();
            this.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            actionBarContainer.animate()
                    .y(-actionBarHeight * 2)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { /* ignore */ }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            actionBarContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { /* ignore */ }

                        @Override
                        public void onAnimationRepeat(Animator animation) { /* ignore */ }
                    });
            if(root2 != null)
                root2.setVisibility(View.GONE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                int flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        }
        else {
            actionBarContainer.setVisibility(View.VISIBLE);
            actionBarContainer.animate().y(0).setDuration(200).setListener(null);
            if(root2 != null)
                root2.setVisibility(isHttpUrl() ? View.VISIBLE : View.GONE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                int flags = View.SYSTEM_UI_FLAG_VISIBLE;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    private final TimerHandler timerHandler = new TimerHandler(this);

    // Called from onOptionsItemSelected only once the write permission checks pass; does nothing
    // unless overridden.
    protected void saveMedia(MenuItem item) {}

    // Receives every touch that the volume view does not handle.
    protected abstract void dispatchTouch(MotionEvent event);

    protected void sendCameraCommand(final String command, final TextFetchTask.ResultCallback cb) {
        if(currentUrl == null || currentUrl.length() == 0) return;

        if(!currentUrl.toLowerCase().startsWith("http://") && !currentUrl.toLowerCase().startsWith("https://")) {
            Toast.makeText(getApplicationContext(), R.string.operation_not_supported, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            URL url = new URL(currentUrl);
            new TextFetchTask(cb).execute(url.getProtocol()+"://"+url.getHost()+":"+(url.getPort() != -1 ? url.getPort() : url.getDefaultPort())+command, username, password);
        } catch (Exception e1) {
            e1.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(cb != null) cb.onResult(null);
                }
            });
        }
    }

    // A non-empty answer is shown as text and null as failure. An empty answer shows nothing here
    // and, unlike the other command callbacks, does not call onEmptyResponse.
    protected void sendCommandWithToast(String command) {
        sendCameraCommand(command, new TextFetchTask.ResultCallback() {
            @Override
            public void onResult(String result) {
                if (result != null && result.length() > 0) {
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                } else if (result == null) {
                    Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
