/*
 * Holds the application-wide cloud client and uploads captured photos. uploadPhoto reads its
 * settings from default preferences, sends the file to a configured FTP server if enabled, then
 * uploads it into an IPCamera folder through oneDriveClient when that field is set. The field
 * starts null and is only set by LoginCallback after restoreOneDriveLogin starts a login, so
 * photos taken before a successful login skip the cloud step. Deleting the local file after upload
 * is left to the cloud step whenever a client exists, so that step can still read the file.
 */
package com.gallalio.android.WebCam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.multidex.MultiDexApplication;

import b.e.a.d.b0;
import b.e.a.d.p;
import b.e.a.d.q;
import b.e.a.d.r;
import b.e.a.d.s;
import b.e.a.d.w;
import b.e.a.d.z;
import b.e.a.e.n;
import com.gallalio.android.UI.ToastHelper;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;

public class WebCamApplication extends MultiDexApplication {
    /**
     * Created once per application and reused for every login attempt started by
     * restoreOneDriveLogin.
     */
    private final LoginCallback loginCallback = new LoginCallback(this);
    /**
     * Null means not logged in: LoginCallback sets it on success and clears it on failure, and
     * uploadPhoto checks it to decide whether to run the cloud upload.
     */
    public s oneDriveClient;

    /**
     * Supplies the login settings: b returns the client id string and c the three permission
     * scopes requested at sign-in.
     */
    public final b.e.a.a.h oauthConfig = new b.e.a.a.h() {
        @Override
        public String b() {
            return "YOUR_ONEDRIVE_CLIENT_ID";
        }


        @Override
        public String[] c() {
            return new String[]{"onedrive.readwrite", "wl.offline_access", "wl.signin"};
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
    }


    public static void uploadPhoto(final Context context, final DocumentFile documentFile, final String fileName) {
        final boolean hasOneDrive;
        WebCamApplication webCamApplication = (WebCamApplication) context.getApplicationContext();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Default false keeps the local file unless the user opted in.
        final boolean deleteAfterUpload = defaultSharedPreferences.getBoolean("delete_after_upload", false);
        if (webCamApplication.oneDriveClient != null) {
            hasOneDrive = true;
        } else {
            hasOneDrive = false;
        }

        boolean uploadToFtp = defaultSharedPreferences.getBoolean("upload_to_ftp_server", false);
        String ftpUrl = defaultSharedPreferences.getString("ftp_url", "");
        String ftpUser = defaultSharedPreferences.getString("ftp_user", "");
        String ftpPassword = defaultSharedPreferences.getString("ftp_password", "");
        // An empty or missing user name falls back to anonymous login; the password may stay
        // empty.
        if (TextUtils.isEmpty(ftpUser)) {
            ftpUser = "anonymous";
        }
        // FTP upload into an "IPCamera" folder below the configured path
        if (uploadToFtp && !TextUtils.isEmpty(ftpUrl)) {
            // If the file cannot be opened here the whole method returns, so the cloud upload is
            // skipped as well.
            InputStream ftpStream;
            boolean ftpUploaded = false;
            try {
                ftpStream = context.getContentResolver().openInputStream(documentFile.getUri());
            } catch (Exception e) {
                return;
            }
            FTPClient ftpClient = new FTPClient();
            try {
                URL url = new URL(ftpUrl);
                if (!url.getProtocol().equalsIgnoreCase("ftp")) {
                    ftpUploaded = false;
                } else {
                    int port = url.getPort();
                    if (port == -1) {
                        port = 21;
                    }
                    ftpClient.connect(url.getHost(), port);
                    ftpClient.login(ftpUser, ftpPassword);
                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                        String path = url.getPath();
                        if (TextUtils.isEmpty(path)) {
                            path = "/";
                        }
                        // Each directory is created before changing into it; if it already exists
                        // the create just fails without an exception and the change still works.
                        ftpClient.makeDirectory(path);
                        ftpClient.changeWorkingDirectory(path);
                        ftpClient.makeDirectory("IPCamera");
                        ftpClient.changeWorkingDirectory("IPCamera");
                        ftpClient.setBufferSize(1024);
                        ftpClient.setControlEncoding("UTF-8");
                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setFileType(2);
                        // storeFile is false when the server refuses the transfer, and the local
                        // file then stays.
                        ftpUploaded = ftpClient.storeFile(fileName, ftpStream);
                        Log.d("FTP", "upload successed");
                    } else {
                        ftpUploaded = false;
                    }

                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Logout and disconnect run even when the connection was never made, and their
                // errors are swallowed so the stream still gets closed.
                try {
                    ftpClient.logout();
                }
                catch (Exception e2) {
                }
                try {
                    ftpClient.disconnect();
                }
                catch (Exception e3) {
                }
                if (ftpStream != null) {
                    try {
                        ftpStream.close();
                    }
                    catch (Exception e4) {
                    }
                }
            }

            // After FTP the file is deleted only when no cloud client exists; otherwise the cloud
            // step below still needs to read it and handles the deletion itself.
            if (ftpUploaded && deleteAfterUpload && !hasOneDrive) {
                AppUtils.deleteDocumentFile(context, documentFile);
            }
        }
        if (!hasOneDrive) {
            return;
        }
        try {
            InputStream oneDriveStream = context.getContentResolver().openInputStream(documentFile.getUri());
            final long length = documentFile.length();
            if (webCamApplication.oneDriveClient != null && oneDriveStream != null) {
                // Asks the service to fail instead of replacing a file of the same name already in
                // IPCamera.
                final b.e.a.h.c_2 conflictOption = new b.e.a.h.c_2("@name.conflictBehavior", "fail");
                try {
                    q driveBuilder = ((b0) webCamApplication.oneDriveClient).g();
                    r itemBuilder = ((z) ((b.e.a.d.j) driveBuilder).d()).b("IPCamera/" + fileName);
                    p sessionBuilder = ((z) itemBuilder).a(new b.e.a.d.c_2());
                    b.e.a.e.d_2 sessionRequest = (b.e.a.e.d_2) ((b.e.a.d.f_2) sessionBuilder).d();
                    new b.e.a.b.b_2<>(sessionRequest.e(), webCamApplication.oneDriveClient, oneDriveStream, (int) length, w.class).a(Collections.singletonList(conflictOption), new b.e.a.b.h() {
                        @Override
                        public void a(b.e.a.c.b_2 response) {
                            Log.w("OneDrive", response.getLocalizedMessage());
                        }


                        @Override
                        public void a(long current, long max) {
                        }


                        @Override
                        public void a(Object obj) {
                            // Runs only after the upload has succeeded, so the local file is never
                            // removed for a failed upload.
                            n item = (w) obj;
                            if (deleteAfterUpload) {
                                AppUtils.deleteDocumentFile(context, documentFile);
                            }
                            Log.w("OneDrive", new StringBuilder().append("uploaded:").append(item.i).toString());
                        }
                    }, 655360, 5);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    try {
                        oneDriveStream.close();
                    }
                    catch (Exception e2) {
                    }
                }
            }

        }
        catch (Exception e) {
            // The file could not be opened, so the OneDrive upload is skipped
        }
    }

    /**
     * Does nothing when a client already exists; otherwise it starts a login bound to the
     * activity, and the result arrives later in loginCallback.
     */
    public void restoreOneDriveLogin(Activity activity) {
        if (this.oneDriveClient == null) {
            b0.a_2 builder = new b0.a_2();

            builder.a(b.e.a.c.c_2.a(this.oauthConfig));
            builder.a(activity, this.loginCallback);
        }
    }


    @SuppressLint("ApplySharedPref")
    private static final class LoginCallback implements b.e.a.b.f_2<s> {

        /**
         * Held weakly so a pending login does not keep the application alive; each callback
         * returns early if it has been collected.
         */
        private final WeakReference<WebCamApplication> app;

        LoginCallback(WebCamApplication webCamApplication) {
            this.app = new WeakReference<>(webCamApplication);
        }


        /**
         * On a failed login the client is cleared and is_onedrive_login is stored as false, so
         * later uploads skip the cloud step.
         */
        @Override
        public void a(b.e.a.c.b_2 response) {
            WebCamApplication webCamApplication = this.app.get();
            if (webCamApplication == null) {
                return;
            }
            ToastHelper.showToast(webCamApplication, response.getLocalizedMessage(), 1);
            webCamApplication.oneDriveClient = null;
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(webCamApplication).edit();
            edit.putBoolean("is_onedrive_login", false);
            edit.commit();
        }


        /**
         * On success the client is stored for uploadPhoto and is_onedrive_login is stored as true.
         */
        @Override
        public void a(s client) {
            WebCamApplication webCamApplication = this.app.get();
            if (webCamApplication == null) {
                return;
            }
            webCamApplication.oneDriveClient = client;
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(webCamApplication).edit();
            edit.putBoolean("is_onedrive_login", true);
            edit.commit();
        }
    }
}
