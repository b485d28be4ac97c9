/*
 * Static helpers for an app that streams and records camera media. They build a QR code dialog
 * from connection details, pick a working microphone setup, list the device's IPv4 or IPv6
 * addresses, create and list MediaStore images and videos, check signing certificates, and
 * classify URLs, file names and network state. The class holds no instance state. Its one static
 * field is the Wi-Fi interface name, read once by the static initializer and used by
 * listIpAddresses when filtering interfaces. getIpAddresses runs that listing first on Wi-Fi or
 * Ethernet-named interfaces only, and then on every interface if the first pass finds nothing.
 */
package com.gallalio.android.WebCam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.gallalio.android.WebCam.Activities.SettingsActivity;
import com.gallalio.android.common.about.AboutActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {

    /**
     * Packs title, url, user and password into a JSON object and shows it as a QR code in an alert
     * dialog titled with the url. If building the JSON throws, the QR code holds only the url.
     */
    public static void showQrCodeDialog(Context context, String title, String url, String user, String pass) {
        String content;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("url", url);
            jsonObject.put("user", user);
            jsonObject.put("password", pass);
            content = jsonObject.toString();
        } catch (JSONException e) {
            content = url;
        }

        // Wraps the caller's context in the light alert-dialog theme, so the inflated layout and
        // the dialog both use that style whatever theme the caller has.
        android.view.ContextThemeWrapper ctw = new android.view.ContextThemeWrapper( context, R.style.Theme_AppCompat_Light_Dialog_Alert );

        View dialogView = LayoutInflater.from(ctw).inflate(R.layout.qrcode_layout, null);
        // Stays null if encoding throws WriterException, so the dialog still opens but with an
        // empty image.
        Bitmap bmp = null;
        final ImageView imgCode = (ImageView) dialogView.findViewById(R.id.qr_code);
        try {
            // The encoder reads the text as ISO-8859-1, so pass the UTF-8 bytes through unchanged
            try {
                content = new String(content.getBytes("UTF-8"), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) { }
            // The pixel array is sized from the returned matrix's own width and height rather than
            // from the requested 400, so it always matches what the encoder produced.
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h];
            for (int yy = 0; yy < h; yy++) {
                // Row-major layout: module (xx, yy) goes to index yy*w+xx, which is the order
                // createBitmap reads with a stride of w.
                int offset = yy * w;
                for (int xx = 0; xx < w; xx++) {
                    pixels[offset + xx] = bitMatrix.get(xx, yy) ? Color.BLACK : Color.WHITE;
                }
            }
            // RGB_565 is enough here because the image has only black and white pixels and no
            // transparency.
            bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        imgCode.setImageBitmap(bmp);
        new android.app.AlertDialog.Builder(ctw)
                .setTitle(url)
                .setPositiveButton(android.R.string.ok, null)
                .setView(dialogView).create()
                .show();
    }

    /**
     * Returns the largest power of two that still leaves both halved sides at or above the
     * request. options must already hold outWidth and outHeight from a bounds-only decode.
     * Example: a 4000x3000 image with a 1000x750 request has halves of 2000x1500. The loop doubles
     * 1 to 2, then to 4 (1000>=1000 and 750>=750), then stops at 500<1000, so it returns 4 and
     * decodes at 1000x750. An image already within the request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A null string throws NullPointerException; an empty string gives 0.
     */
    public static int countChar(String stringToCheck, char charToCount) {
        int count = 0;
        for (int i = 0; i < stringToCheck.length(); ++i) {
            if (stringToCheck.charAt(i) == charToCount) {
                count++;
            }
        }
        return count;
    }

    /**
     * Null, empty, non-numeric or out-of-int-range text all give defaultValue. A leading + or - is
     * accepted.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    /**
     * Tries each sample rate in the listed order, and for each rate the preferred channel layout
     * before the other. It returns the first 16-bit PCM microphone recorder that reaches
     * STATE_INITIALIZED, and the caller must release it. Returns null when no combination works;
     * exceptions from any single attempt are ignored.
     */
    public static AudioRecord findAudioRecord(boolean isStereo) {
        int[] sampleRates =
                new int[] { 48000, 24000, 12000, 16000, 8000, 32000, 44100, 22050 };
        final int[] channelConfigs = (isStereo ?
                new int[] { AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO } :
                new int[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO });
        for (int rate : sampleRates) {
            for (final int channelConfig : channelConfigs) {
                try {
                    final int minBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig,
                            AudioFormat.ENCODING_PCM_16BIT);
                    // ERROR_BAD_VALUE means the platform rejects this rate and channel pair, so
                    // the loop skips it without constructing a recorder.
                    if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) continue;
                    // The buffer is never smaller than 8192 bytes, even when the reported minimum
                    // is lower.
                    final int bufferSize = Math.max(minBufferSize, 8192);
                    final AudioRecord audioRecord = new AudioRecord (
                            MediaRecorder.AudioSource.MIC, rate,
                            channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        return audioRecord;
                    }
                    // Releases each uninitialized recorder at once, so the native resources are
                    // not held while the next combination is tried.
                    audioRecord.release();
                } catch (final Exception e) { /* ignore */ }
            }
        }
        return null;
    }

    /**
     * Returns the stored SD card tree uri only when the save_to_sdcard preference is on, the API
     * level is 21 or higher, and SettingsActivity reports a persisted permission for it. It takes
     * the persistable read and write permission again before returning. When the switch is on but
     * that permission check fails, it shows a toast and returns null.
     */
    public static Uri getPersistedSdcardUri(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean("save_to_sdcard", false) || Build.VERSION.SDK_INT < 21) {
            return null;
        }
        String sdcardUri = sharedPreferences.getString("sdcard_path_uri", "");
        if (SettingsActivity.hasPersistedUriPermission(context, sdcardUri)) {
            Uri uri = Uri.parse(sdcardUri);

            ContentResolver resolver = context.getContentResolver();
            resolver.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return uri;
        }
        Toast.makeText(context, R.string.sdcard_path_needs_to_be_reselected, Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Creates an image row on primary external storage under relativePath with the given display
     * name and returns its uri; insert may return null. The caller writes the bytes through that
     * uri. RELATIVE_PATH and VOLUME_EXTERNAL_PRIMARY need API 29.
     */
    public static Uri insertImageToMediaStore(Context context, String displayName, String relativePath) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();

        Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        ContentValues contentValues = new ContentValues();
        // 文件保存的公共目录
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        return resolver.insert(imageCollection, contentValues);
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore and each control character 0x00 to
     * 0x1F with a space, then trims. Example: "a:b", a tab, "c " becomes "a_b c". A null name
     * throws.
     */
    public static String sanitizeFileName(String fileName) {
        String invalid = "[\\\\/:*?\"<>|]";
        String control = "[\\x00-\\x1f]";
        return fileName.replaceAll(invalid, "_").replaceAll(control, " ").trim();
    }

    /**
     * Joins the two parts with exactly one slash at the seam: ("/dcim", "/cam") and ("/dcim/",
     * "cam") both give "/dcim/cam". An empty or null child returns base unchanged. Only one
     * leading slash of child is removed.
     */
    public static String joinPath(String base, String child) {
        if (TextUtils.isEmpty(child)) return base;
        if (!base.endsWith("/")) base += "/";
        if (child.startsWith("/")) child = child.substring(1);
        return base + child;
    }

    /**
     * Looks only at interfaces that are up and not loopback, point-to-point or virtual. It first
     * returns any IPv4 address that is not link-local. Only if there is none does it return an
     * IPv6 address that is not link-local, IPv4-compatible, site-local or the wildcard. Any
     * exception ends the search with null.
     */
    public static InetAddress getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback() && !intf.isPointToPoint() && !intf.isVirtual()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && !inetAddress.isLinkLocalAddress()) {
                            return inetAddress;
                        }
                    }
                }
            }
            // This second enumeration runs only when the first pass found no suitable IPv4
            // address.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback() && !intf.isPointToPoint() && !intf.isVirtual()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                            Inet6Address ia = (Inet6Address) inetAddress;
                            if (ia.isLinkLocalAddress() || ia.isIPv4CompatibleAddress() || ia.isSiteLocalAddress() || ia.isAnyLocalAddress()) {
                                continue;
                            }
                            return inetAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Wi-Fi interface name taken from the wifi.interface system property, or "wlan" when the
     * property is absent or getprop cannot be run. It is read once, when the class loads.
     */
    private static final String wifiInterfaceName;
    static {
        String temp = "wlan";
        try {
            Process getprop = Runtime.getRuntime().exec("getprop");
            // Matches getprop lines of the form [name]: [value]; group 1 is the property name and
            // group 2 its value.
            final Pattern pattern = Pattern.compile("\\[(.+)\\]: \\[(.+)\\]");
            BufferedReader reader = new BufferedReader(new InputStreamReader(getprop.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    MatchResult result = matcher.toMatchResult();
                    String prop = result.group(1);
                    String value = result.group(2);
                    if (prop.equals("wifi.interface")) {
                        temp = value;
                        break;
                    }
                }
            }
            reader.close();
        } catch (final Exception e) { /* ignore */ }
        wifiInterfaceName = temp;
    }

    /**
     * Collects address strings for type 4 (IPv4, not link-local) or type 6 (global IPv6, with any
     * %scope suffix removed); any other type gives an empty list. With onlyWiFi, an interface is
     * skipped when its lowercase name contains neither the Wi-Fi interface name nor "wlan" and
     * does not start with "eth". An interface with an empty name is kept. An exception stops the
     * enumeration and returns what was gathered so far.
     */
    private static List<String> listIpAddresses(int type, boolean onlyWiFi) {
        List<String> list = new ArrayList<String>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback() && !intf.isPointToPoint() && !intf.isVirtual()) {
                    if (onlyWiFi) {
                        String intfName = intf.getName();
                        if (!TextUtils.isEmpty(intfName)) {
                            intfName = intfName.toLowerCase();
                            if (!intfName.contains(wifiInterfaceName.toLowerCase()) &&
                                    !intfName.contains("wlan") && !intfName.startsWith("eth")) {
                                continue;
                            }
                        }
                    }
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (type == 4 && inetAddress instanceof Inet4Address) {
                                if (!inetAddress.isLinkLocalAddress()) {
                                    list.add(inetAddress.getHostAddress());
                                }
                            } else if (type == 6 && inetAddress instanceof Inet6Address) {
                                Inet6Address ia = (Inet6Address) inetAddress;
                                String addr = inetAddress.getHostAddress();
                                if (ia.isLinkLocalAddress() || ia.isIPv4CompatibleAddress() || ia.isSiteLocalAddress() || ia.isAnyLocalAddress()) {
                                    continue;
                                } else {
                                    // getHostAddress can append a scope suffix; cutting at % keeps
                                    // only the address, e.g. "2001:db8::5%wlan0" becomes
                                    // "2001:db8::5".
                                    int postFix = addr.indexOf('%');
                                    if (postFix >= 0) {  addr = addr.substring(0, postFix); }
                                    list.add(addr);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    public static List<String> getIpAddresses(Context context, int type) {
        List<String> list = listIpAddresses(type, true);
        if (list.isEmpty()) {
            list = listIpAddresses(type, false);
            if (list.isEmpty() && type == 4) list.add("127.0.0.1");
        } else {
            if (type == 4) {
                list.add(IpCameraServer.getMdnsHostname(context));
            }
        }
        return list;
    }

    /**
     * Tries DocumentFile.delete and then deletes the same uri through the ContentResolver,
     * ignoring failures from either step, so the entry is removed by whichever route works.
     */
    public static void deleteDocumentFile(Context context, DocumentFile df) {
        try {
            df.delete();
        } catch (Exception e) { }
        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(df.getUri(), null, null);
        } catch (Exception e) { }
    }

    /**
     * Sets the private mShowing field declared on the dialog's direct superclass by reflection. A
     * missing field or denied access is printed and otherwise ignored. Only the flag changes; no
     * show or dismiss is run.
     */
    public static void setDialogShowing(DialogInterface di, boolean showing) {
        try {
            Class<?> superclass = di.getClass().getSuperclass();
            if (null != superclass) {
                Field field = superclass.getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(di, showing);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the uri is a tree the app may write into. A null or non-tree uri gives false.
     */
    public static boolean canWriteUri(Context context, Uri uri) {
        if (uri == null) return false;
        try {
            DocumentFile df = DocumentFile.fromTreeUri(context, uri);
            return df != null && df.canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only for a non-null uri whose single-document DocumentFile reports that it exists.
     * Exceptions from DocumentFile reach the caller.
     */
    public static boolean documentExists(Context context, Uri uri) {
        boolean result = false;

        if (uri != null) {
            DocumentFile df = DocumentFile.fromSingleUri(context, uri);
            if (df != null && df.exists()) result = true;
        }
        return result;
    }

    /**
     * True only when package pkg is installed, the SHA-1 digest of its first signing certificate,
     * Base64-encoded, equals one of the two accepted values, and its versionCode is above 162. A
     * missing package or any parsing error gives false.
     */
    public static boolean isTrustedPackage(Context context, String pkg) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            // Accepted signing certificate hashes
            String currentSign = "3l32rzM7QPeQJ/UFUbo+dyOUTrA=";
            String mainstreamSign = "hxqROAeoZvXH19hOOGHdzK7K/os=";
            // Only the first entry of the signatures array is checked.
            byte[] sign = packageInfo.signatures[0].toByteArray();

            ByteArrayInputStream bais =
                    new ByteArrayInputStream(sign);
            CertificateFactory cf = CertificateFactory
                    .getInstance("X.509");
            X509Certificate c =
                    (X509Certificate) cf.generateCertificate(bais);
            byte[] derEncoded = c.getEncoded();

            MessageDigest digest =
                    MessageDigest.getInstance("SHA1");
            byte[] digestedCert = digest.digest(derEncoded);
            // Base64 flag 0 is DEFAULT, which ends the output with a newline; trim removes it so
            // the equals comparison can match.
            String digestedCertStr =
                    Base64.encodeToString(digestedCert, 0).trim();
            if (digestedCertStr.equals(currentSign) || digestedCertStr.equals(mainstreamSign)) {
                if (packageInfo.versionCode > 162) {
                    result = true;
                }
            }
        } catch (Exception e) { }
        return result;
    }

    /**
     * Like insertImageToMediaStore, but for videos, and the row is inserted with IS_PENDING set to
     * 1. It stays hidden from other apps until the caller clears the flag after writing.
     */
    public static Uri insertVideoToMediaStore(Context context, String displayName, String relativePath) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();

        Uri videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        ContentValues contentValues = new ContentValues();
        // 文件保存的公共目录
        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
        return resolver.insert(videoCollection, contentValues);
    }

    /**
     * Builds fixed product text, then the app's version name (or the Android release when context
     * is null), then the device model.
     */
    public static String buildUserAgent(Context context) {
        return String.format("IP Camera for Android (camdev) %s %s", context == null ? Build.VERSION.RELEASE : AboutActivity.getVersionName(context), Build.MODEL);
    }

    /**
     * Broadcasts a media-scanner request for the document's uri so media apps index it; a null
     * document does nothing.
     */
    public static void notifyMediaScannerForDocument(Context context, DocumentFile documentFile) {
        if (documentFile == null) return;
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                documentFile.getUri()));
    }

    /**
     * Same media-scanner broadcast as the document version, for a plain uri; a null uri does
     * nothing.
     */
    public static void notifyMediaScannerForUri(Context context, Uri uri) {
        if (uri == null) return;
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                uri));
    }


    public static boolean isRtmpUrl(String url) {
        if (url == null) return false;
        if (url.length() < 10) return false;
        if (url.startsWith("rtmp://")) return true;
        if (url.startsWith("rtmpt://")) return true;
        if (url.startsWith("rtmps://")) return true;
        if (url.startsWith("rtmpe://")) return true;
        if (url.startsWith("rtmfp://")) return true;
        if (url.startsWith("rtmpte://")) return true;
        if (url.startsWith("rtmpts://")) return true;
        return false;
    }

    /**
     * Queries collection for rows whose RELATIVE_PATH contains DCIM/IPCamera, newest modification
     * first. The loop then keeps only paths that start with it, so the LIKE clause is a coarse
     * filter and the loop the exact one. A null cursor gives an empty list, and try-with-resources
     * closes the cursor. RELATIVE_PATH needs API 29.
     */
    public static List<MediaItem> listRecordings(Context context, Uri collection) {
        List<MediaItem> list = new ArrayList<MediaItem>();

        final String [] projection = new String [] {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.RELATIVE_PATH,
        };
        final String selection = MediaStore.Video.VideoColumns.RELATIVE_PATH + " like ? ";

        final String[] selectionArgs = new String[]{
                "%DCIM/IPCamera%",
        };

        final String sortOrder = MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC";

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        try (Cursor cursor = contentResolver.query(
                collection, projection, selection, selectionArgs, sortOrder)) {
            if (cursor == null) return list;
            // Cache column indices.
            final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
            final int displayNameColumn;
            displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME);
            final int relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.RELATIVE_PATH);
            final int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_MODIFIED);
            final int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE);

            while (cursor.moveToNext()) {
                final String relativePath = cursor.getString(relativePathColumn);
                // Drops rows where DCIM/IPCamera appears further inside the path, such as
                // Movies/DCIM/IPCamera.
                if (!relativePath.startsWith("DCIM/IPCamera")) continue;
                final String displayName = cursor.getString(displayNameColumn);
                // Get values of columns for a given media item.
                final long id = cursor.getLong(idColumn);
                final long dateModified = cursor.getLong(dateModifiedColumn);
                final int size = cursor.getInt(sizeColumn);

                // The item uri is the collection uri with the row id appended, e.g. ending in /42
                // for id 42.
                final Uri contentUri = ContentUris.withAppendedId(
                        collection, id);
                list.add(new MediaItem(contentUri, displayName, relativePath, dateModified, size));
            }
        }
        return list;
    }

    /**
     * Holds the uri, display name and relative path of one recording returned by listRecordings.
     */
    public static class MediaItem {

        public final Uri uri;
        public final String displayName;
        public final String relativePath;

        public MediaItem(Uri uri, String displayName, String relativePath, long dateModified, int size) {
            this.uri = uri;
            this.displayName = displayName;
            this.relativePath = relativePath;
        }
    }

    /**
     * True only when the device runs API 29 or higher and the app also targets 29 or higher.
     */
    public static boolean targetsScopedStorage(Context context) {
        return Build.VERSION.SDK_INT >= 29 && context.getApplicationInfo().targetSdkVersion >= 29;
    }

    /**
     * Takes the text after the last dot, lowercased, or the whole name when there is no dot. flv,
     * rmvb, h264 and m3u8 are accepted directly. Any other extension counts when its MIME type
     * mentions video, audio, realmedia or realaudio, so audio files also give true; "clip.MP4"
     * gives true. A null name is caught and gives false.
     */
    public static boolean isVideoFileName(String name) {
        try {
            String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
            switch (ext) {
                case "flv":
                case "rmvb":
                case "h264":
                case "m3u8":
                    return true;
                default:
                    final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    if (!mimeTypeMap.hasExtension(ext)) return false;
                    String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
                    if (mimeType == null) return false;
                    mimeType = mimeType.toLowerCase();
                    return (mimeType.contains("video") || mimeType.contains("audio") ||
                            mimeType.contains("realmedia") || mimeType.contains("realaudio"));
            }
        } catch (Exception e) { }
        return false;
    }

    /**
     * Reads the hotspot state through the non-public getWifiApState method and
     * WIFI_AP_STATE_ENABLED field by reflection. If either lookup or the call fails, the error is
     * printed and it returns false.
     */
    public static boolean isWifiApEnabled(Context context) {
        try {
            final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) return false;
            Method method = manager.getClass().getDeclaredMethod("getWifiApState");
            int apState = ((Integer)method.invoke(manager));
            int enabledState = ((Integer)manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED").get(manager)).intValue();
            return apState == enabledState;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks this app's own first signing certificate the same way as isTrustedPackage, but with
     * no version requirement; any failure gives false.
     */
    @SuppressLint("InlinedApi")
    public static boolean isOwnAppSignatureValid(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Accepted signing certificate hashes
            String currentSign = "3l32rzM7QPeQJ/UFUbo+dyOUTrA=";
            String mainstreamSign = "hxqROAeoZvXH19hOOGHdzK7K/os=";
            byte[] sign = packageInfo.signatures[0].toByteArray();

            ByteArrayInputStream bais =
                    new ByteArrayInputStream(sign);
            CertificateFactory cf = CertificateFactory
                    .getInstance("X.509");
            X509Certificate c =
                    (X509Certificate) cf.generateCertificate(bais);
            byte[] derEncoded = c.getEncoded();

            MessageDigest digest =
                    MessageDigest.getInstance("SHA1");
            byte[] digestedCert = digest.digest(derEncoded);
            String digestedCertStr =
                    Base64.encodeToString(digestedCert, 0).trim();
            if (digestedCertStr.equals(currentSign) || digestedCertStr.equals(mainstreamSign)) {
                result = true;
            }
        } catch (Exception e) { }
        return result;
    }

    /**
     * On API 23 and higher, the active network counts as mobile only when it has a cellular
     * transport and neither Wi-Fi nor Ethernet. Before API 23 it uses the legacy network type, and
     * types other than mobile give false. No active network, or missing capabilities, gives false.
     */
    public static boolean isOnMobileData(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) return false;
        if (Build.VERSION.SDK_INT >= 23) {
            NetworkCapabilities cap = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (cap == null) return false;
            return (!cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) &&
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        } else {
            int netType = networkInfo.getType();
            if (netType == ConnectivityManager.TYPE_MOBILE) {
                return true;
            } else if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_ETHERNET) {
                return false;
            }
        }
        return false;
    }

    /**
     * Shows a yes/no dialog. Yes opens the download link from resources, and if starting that
     * activity throws, opens a fixed store page instead. FLAG_ACTIVITY_NEW_TASK lets the activity
     * start from a context that is not an activity.
     */
    public static void showRateDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.notify_verify_signing_dialog_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Uri uri = Uri.parse(context.getString(R.string.direct_download_url));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            String url = "http://app.xiaomi.com/details?id=com.gallalio.android.barmaker";
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();

    }
}
