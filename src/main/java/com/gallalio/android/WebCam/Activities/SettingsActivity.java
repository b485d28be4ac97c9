/*
 * Provides the app's settings screen and static helpers that other code uses to read settings from
 * the default shared preferences, such as the storage folder, the RTMP address and the custom font
 * file. The activity only sets up the action bar and puts SettingsFragment into its content view.
 * The fragment loads the preference XML in onCreate, gets the activity and application in
 * onAttach, and wires summaries, validators and click handlers in onActivityCreated. Pickers and
 * scanners started from the fragment report back through onActivityResult, keyed by request code,
 * which writes the results to preferences. Three AsyncTasks do network work off the main thread:
 * an FTP check, a test mail and mailing files.
 */
package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import app.encoder.UriPathResolver;
import app.encoder.VideoEncoder;
import app.io.FileDataSource;

import b.e.a.d.b0;
import b.e.a.d.s;

import com.jaredrummler.android.colorpicker.ColorPreference;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.PicturePickerPreference;
import com.gallalio.android.WebCam.QrInputPreference;
import com.gallalio.android.WebCam.WebCamApplication;
import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.WebCam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Silences the lint warning for the commit() calls used throughout. commit() writes synchronously,
 * so a value is saved before the next line reads it back.
 */
@SuppressLint("ApplySharedPref")
public final class SettingsActivity extends AppCompatActivity {
	/**
	 * Computed once, when the class loads, from the external storage root. getStorageDocumentFile,
	 * getIpCameraDir and getSavePath all share this same fixed folder.
	 */
	public final static String ipCameraDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IPCamera";
	/**
	 * These are the families offered in the font dialog. The first entry doubles as the default,
	 * so reordering the array changes which family an unset "text_font" falls back to.
	 */
	final static String[] fontFamilies = {"sans-serif", "sans-serif-condensed", "sans-serif-smallcaps", "serif", "serif-monospace", "monospace", "casual", "cursive"};
	public static final String defaultFontFamily = fontFamilies[0];

	/**
	 * getExternalFilesDir returns null when shared storage is not available, so the internal files
	 * dir serves as the fallback. Custom fonts are both written and looked up under whichever of
	 * the two this returns.
	 */
	public static File getAppFilesDir(Context context) {
		final File dir = context.getExternalFilesDir(null);
		return (dir == null ? context.getFilesDir() : dir);
	}
	/**
	 * Writes the push URL and the stream key in one synchronous commit. These are the two keys
	 * that getRtmpUrl and the fragment's RTMP preferences read.
	 */
	public static void saveRtmpSettings(Context context, String pushUrl, String streamKey) {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("rtmp_push_url", pushUrl);
		editor.putString("stream_key_opt", streamKey);
		editor.commit();
	}
	/**
	 * Returns true only for a persisted grant whose URI string equals strUri exactly, holds both
	 * read and write, and whose tree still exists. The loop returns on the first entry that passes
	 * both checks, whether or not its tree exists.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean hasPersistedUriPermission(Context context, String strUri) {
		for (UriPermission persistedUri : context.getContentResolver().getPersistedUriPermissions()) {
			if (!persistedUri.getUri().toString().equals(strUri)) {
				continue;
			}
			if (!persistedUri.isReadPermission() || !persistedUri.isWritePermission()) {
				continue;
			}
			final DocumentFile persistedFile = DocumentFile.fromTreeUri(context, persistedUri.getUri());
			return persistedFile != null && persistedFile.exists();
		}
		return false;
	}
	/**
	 * Prefers the configured URL and key, joined by AppUtils.joinPath. It falls back to the first
	 * entry saved by RTMPListActivity only when that joined value fails AppUtils.isRtmpUrl. It
	 * returns an empty string when neither source gives a result.
	 */
	public static String getRtmpUrl(Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String configured = AppUtils.joinPath(pref.getString("rtmp_push_url", ""), pref.getString("stream_key_opt", ""));
		if (AppUtils.isRtmpUrl(configured)) {
			return configured;
		}
		final ArrayList<RTMPListActivity.ServerEntry> list = RTMPListActivity.loadEntries(context);
		if (!list.isEmpty()) {
			return AppUtils.joinPath(list.get(0).rtmpServer, list.get(0).streamKey);
		}
		return "";
	}
	/**
	 * Returns null when no name is stored or the file is gone. Callers must therefore handle null
	 * instead of getting a File that does not exist.
	 */
	public static File getCustomFontFile(Context context) {
		final String fontName = PreferenceManager.getDefaultSharedPreferences(context).getString("custom_font", "");
		if (TextUtils.isEmpty(fontName)) {
			return null;
		}
		final File fontFile = new File(SettingsActivity.getAppFilesDir(context), fontName);
		if (!fontFile.exists()) {
			return null;
		}
		return fontFile;
	}
	/**
	 * Resolves where recordings go, in order. First comes the chosen SD card tree, used only when
	 * the switch is on, the device runs Lollipop or later, the grant is still held and the tree
	 * exists. After that comes the fixed ipCameraDir folder. Null means neither is usable.
	 */
	public static DocumentFile getStorageDocumentFile(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		DocumentFile dstDir = null;
		if (settings.getBoolean("save_to_sdcard", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final String path = settings.getString("sdcard_path_uri", "");
			if (hasPersistedUriPermission(context, path)) {
				final DocumentFile treeDocFile = DocumentFile.fromTreeUri(context, Uri.parse(path));
				if (treeDocFile != null && treeDocFile.exists()) {
					dstDir = treeDocFile;
				}
			}
		}
		if (dstDir == null) {
			// The fixed folder is skipped when the app targets scoped storage or lacks the write
			// permission. In those cases the method returns null instead of a path it cannot
			// write.
			if (AppUtils.targetsScopedStorage(context)) {
				return null;
			}
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
			final File dirFile = new File(ipCameraDir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			// The folder is created here if needed and then wrapped as a file-backed DocumentFile.
			// Callers can then treat the SD card tree and the plain folder through the same type.
			dstDir = DocumentFile.fromFile(dirFile);
		}
		return dstDir;
	}
	/**
	 * Unlike getSavePath, this creates the folder as a side effect before returning the same path.
	 */
	public static String getIpCameraDir() {
		final File dir = new File(ipCameraDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return ipCameraDir;
	}
	/**
	 * The folder for files saved outside the document tree; callers create it when missing.
	 */
	public static String getSavePath() {
		return ipCameraDir;
	}
	/**
	 * The activity holds no settings logic of its own. It enables the up arrow and hands the whole
	 * content view to SettingsFragment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.setting);
		}
		// The framework fragment manager is used because SettingsFragment extends the framework
		// PreferenceFragment, not a support-library fragment. replace() puts a fresh fragment in
		// android.R.id.content each time the activity is created.
		this.getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow simply finishes this activity instead of navigating to a declared parent.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Expects execute to be called with three strings in this order: FTP URL, user and password.
	 * It shows a progress dialog as soon as it is constructed and reports the outcome in an alert
	 * when done.
	 */
	private static final class FtpVerifyTask extends AsyncTask<String,Void,Boolean> {
		/**
		 * The activity is held weakly, so a task still running does not keep a closed settings
		 * screen alive.
		 */
		private final WeakReference<SettingsActivity> activityRef;
		private final ProgressDialog progressDialog;
		/**
		 * Written in the background and shown after the failure text. It stays 0 when the failure
		 * comes before a login reply, for example with a malformed URL, a non-ftp scheme or a
		 * failed connect.
		 */
		private int ftpResultCode = 0;
		/**
		 * Returns an empty string once the activity has been collected, so dialog text degrades
		 * instead of throwing.
		 */
		private String getStringSafe(int resId) {
			final Activity activity = activityRef.get();
			if (activity != null) {
				return activity.getString(resId);
			} else {
				return "";
			}
		}
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			// The parameter positions must match the execute call in the "verify_ftp_server" click
			// listener.
			final String ftpUrl = params[0];
			String ftpUser = params[1];
			final String ftpPwd = params[2];
			final FTPClient ftp = new FTPClient();
			// An empty user name is replaced with "anonymous" before login.
			if (TextUtils.isEmpty(ftpUser)) {
				ftpUser = "anonymous";
			}
			try {
				final URL url = new URL(ftpUrl);
				// The scheme check ignores case. Any other scheme leaves result false and
				// ftpResultCode 0.
				if (url.getProtocol().equalsIgnoreCase("ftp")) {
					int ftpPort = url.getPort() == -1 ? 21 : url.getPort();
					ftp.connect(url.getHost(), ftpPort);
					ftp.login(ftpUser, ftpPwd);
					this.ftpResultCode = ftp.getReplyCode();
					// Positive completion means a 2xx reply to the login, which is the only
					// condition checked for success.
					if (FTPReply.isPositiveCompletion(ftpResultCode)) {
						String path = url.getPath();
						// With no path after the host, the work below happens in the server root.
						if (TextUtils.isEmpty(path)) {
							path = "/";
						}
						// The return values of the directory calls are not consulted. The check
						// therefore creates the target folder and an IPCamera subfolder on the
						// server as a side effect, and result depends only on the login reply.
						ftp.makeDirectory(path);
						ftp.changeWorkingDirectory(path);
						ftp.makeDirectory("IPCamera");
						result = true;
					}
				}
			} catch (Exception ignored) {
			} finally {
				// logout and disconnect each get their own try block, so a failing logout, or a
				// client that never connected, still leads to disconnect being attempted.
				try {
					ftp.logout();
				} catch (Exception ignored) {
				}
				try {
					ftp.disconnect();
				} catch (Exception ignored) {
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread. The progress dialog is dismissed first, and a result dialog
			// is shown only while the activity still exists.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (activityRef.get() != null) {
				final AlertDialog dlg =  new AlertDialog.Builder(activityRef.get())
						.setTitle(R.string.verify_ftp_server)
						.setMessage(result ? getStringSafe(R.string.ftp_verify_ok) : (getStringSafe(R.string.ftp_verify_failed) + " " + ftpResultCode))
						.setPositiveButton(android.R.string.ok, null).create();
				dlg.show();
			}
		}

		/**
		 * Must be called on the main thread because it shows a dialog. activityRef is assigned
		 * before the getStringSafe calls, which read it and would fail if the order were swapped.
		 */
		FtpVerifyTask(SettingsActivity activity) {
			activityRef = new WeakReference<>(activity);
			progressDialog = ProgressDialog.show(activity, getStringSafe(R.string.app_name), getStringSafe(R.string.connecting), true);
		}
	}
	/**
	 * Sends one test mail using the stored SMTP settings. A null result means the send succeeded,
	 * and a non-null result is the error text shown under the failure title.
	 */
	private static final class MailTestTask extends AsyncTask<Void, Integer,String> {
		private final WeakReference<SettingsActivity> activityRef;
		private final ProgressDialog progressDialog;
		private String getStringSafe(int resId) {
			final Activity activity = activityRef.get();
			if (activity != null) {
				return activity.getString(resId);
			} else {
				return "";
			}
		}
		@Override
		protected String doInBackground(Void... voids) {
			String result = null;
			// If the activity is gone the method returns null without sending anything.
			// onPostExecute then shows nothing, because it also checks the reference.
			if (!(activityRef == null || activityRef.get() == null)) {
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
				final String mailAddress = settings.getString("mail_address", "");
				final String smtpServer = settings.getString("mail_smtp_server", "");
				// The port is stored as a string and goes into the mail properties unchanged. 25
				// is the default when the setting is missing.
				final String smtpServerPort = settings.getString("mail_smtp_server_port", "25");
				final String smtpUser = settings.getString("mail_smtp_user", "");
				final String smtpPwd = settings.getString("mail_smtp_password", "");
				// All four fields, including the password, are required. If any is empty the user
				// gets the incomplete-settings message instead of a connection attempt.
				if (TextUtils.isEmpty(mailAddress) || TextUtils.isEmpty(smtpServer) || TextUtils.isEmpty(smtpUser) || TextUtils.isEmpty(smtpPwd)) {
					result = getStringSafe(R.string.mail_settings_incomplete);
				} else {
					final Properties properties = new Properties();
					properties.put("mail.smtp.auth", "true");
					properties.put("mail.transport.protocol", "smtp");
					// The "mail_smtp_enable_tls" switch sets STARTTLS. When the switch is on, the
					// block below also routes the socket through SSLSocketFactory on the same port
					// with no fallback to a plain socket.
					properties.put("mail.smtp.starttls.enable", settings.getBoolean("mail_smtp_enable_tls", false) ? "true" : "false");
					properties.put("mail.smtp.host", smtpServer);
					properties.put("mail.smtp.port", smtpServerPort);
					if (settings.getBoolean("mail_smtp_enable_tls", false)) {
						properties.put("mail.smtp.socketFactory.port", smtpServerPort);
						properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
						properties.put("mail.smtp.socketFactory.fallback", "false");
					}
					// getInstance builds a new session from these properties on every run, so
					// setting changes apply on the next test without restarting anything.
					final Session mailSession = Session.getInstance(properties);
					try {
						final String metaModel = Build.MODEL;
						final String pageTitle = settings.getString("PageTitle", "");
						// The subject suffix is the page title, or the raw device model when no
						// title is set.
						final String pageTitleDst = TextUtils.isEmpty(pageTitle) ? metaModel : pageTitle;
						final MimeMessage message = new MimeMessage(mailSession);
						// The SMTP user name is used as the sender, so it has to be in a form
						// InternetAddress accepts. Otherwise the exception becomes the reported
						// error.
						message.setFrom(new InternetAddress(smtpUser));
						message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailAddress));
						message.setSubject(getStringSafe(R.string.mail_subject_prefix) + " " + pageTitleDst);
						message.setText(getStringSafe(R.string.mail_test_body));

						// The transport comes from the session properties, where
						// mail.transport.protocol is smtp. close runs in finally, so the
						// connection is released even when sending throws.
						final Transport transport = mailSession.getTransport();
						transport.connect(smtpUser, smtpPwd);
						try {
							transport.sendMessage(message, new InternetAddress[]{new InternetAddress(mailAddress)});
						} finally {
							transport.close();
						}
					} catch (Exception e) {
						// The exception message becomes the task result and is shown after the
						// failure title.
						e.printStackTrace();
						result = e.getMessage();
					}
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String message) {
			// The progress dialog is always dismissed, but the result dialog needs the activity to
			// still exist.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (activityRef.get() != null) {
				final AlertDialog dlg =  new AlertDialog.Builder(activityRef.get())
						.setTitle(R.string.verify_smtp_settings)
						.setMessage(message == null ? getStringSafe(R.string.mail_test_ok) : (getStringSafe(R.string.mail_test_failed) + "\n" + message))
						.setPositiveButton(android.R.string.ok, null).create();
				dlg.show();
			}

		}
		/**
		 * Same contract as the FTP task: the reference is set before getStringSafe is used, and
		 * the caller must be on the main thread.
		 */
		MailTestTask(SettingsActivity activity) {
			activityRef = new WeakReference<>(activity);
			progressDialog = ProgressDialog.show(activity, getStringSafe(R.string.app_name), getStringSafe(R.string.verify_smtp_settings), true);
		}
	}
	/**
	 * Mails the given files as attachments using the same SMTP preferences as the test mail. It
	 * reports nothing back: incomplete settings or a collected context make it do nothing, and
	 * send errors are only printed.
	 */
	public static final class SendFilesTask extends AsyncTask<FileDataSource,Integer,Void> {
		private final WeakReference<Context> contextRef;

		@Override
		protected Void doInBackground(FileDataSource... files) {
			if (contextRef.get() != null) {
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
				final String mailAddress = sharedPreferences.getString("mail_address", "");
				final String smtpServer = sharedPreferences.getString("mail_smtp_server", "");
				final String smtpServerPort = sharedPreferences.getString("mail_smtp_server_port", "25");
				final String smtpUser = sharedPreferences.getString("mail_smtp_user", "");
				final String smtpPwd = sharedPreferences.getString("mail_smtp_password", "");
				// The same four fields as the test mail are required. If any is empty the task
				// returns without trying to connect.
				if (!(TextUtils.isEmpty(mailAddress) || TextUtils.isEmpty(smtpServer) || TextUtils.isEmpty(smtpUser) || TextUtils.isEmpty(smtpPwd))) {
					final Properties properties = new Properties();
					properties.put("mail.smtp.auth", "true");
					properties.put("mail.transport.protocol", "smtp");
					properties.put("mail.smtp.starttls.enable", sharedPreferences.getBoolean("mail_smtp_enable_tls", false) ? "true" : "false");
					properties.put("mail.smtp.host", smtpServer);
					properties.put("mail.smtp.port", smtpServerPort);
					if (sharedPreferences.getBoolean("mail_smtp_enable_tls", false)) {
						properties.put("mail.smtp.socketFactory.port", smtpServerPort);
						properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
						properties.put("mail.smtp.socketFactory.fallback", "false");
					}
					final Session mailSession = Session
							.getInstance(properties);
					try {
						final String metaModel = Build.MODEL;
						final String pageTitle = sharedPreferences.getString("PageTitle", "");
						final String pageTitleDst = TextUtils.isEmpty(pageTitle) ? metaModel : pageTitle;
						final MimeMessage message = new MimeMessage(mailSession);
						message.setFrom(new InternetAddress(smtpUser));
						message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailAddress));
						// The context is looked up again because it may have been collected during
						// the background work. In that case the subject prefix becomes an empty
						// string.
						message.setSubject((contextRef.get() == null ? "" : contextRef.get().getString(R.string.mail_subject_prefix)) + " " + pageTitleDst);

						// One attachment per file, followed by a text part listing the file names
						final MimeMultipart multipart = new MimeMultipart("mixed");
						final StringBuilder sb = new StringBuilder(512);
						// Each FileDataSource is wrapped in a DataHandler and becomes one
						// attachment named after the file. With files "a.mp4" and "b.jpg" the
						// closing text part reads "a.mp4\r\nb.jpg\r\n".
						for (FileDataSource file : files) {
							final MimeBodyPart body = new MimeBodyPart();
							body.setDataHandler(new DataHandler(file));
							body.setFileName(file.getName());
							multipart.addBodyPart(body);
							sb.append(file.getName());
							sb.append("\r\n");
						}
						final MimeBodyPart body = new MimeBodyPart();
						body.setText(sb.toString());
						multipart.addBodyPart(body);
						message.setContent(multipart);

						final Transport transport = mailSession.getTransport();
						transport.connect(smtpUser, smtpPwd);
						try {
							transport.sendMessage(message, new InternetAddress[]{new InternetAddress(mailAddress)});
						} finally {
							transport.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Always returns null. Success and failure look the same to the caller.
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
		}

		/**
		 * Holds the context weakly, so passing an activity does not keep it alive while mail is
		 * being sent.
		 */
		SendFilesTask(Context context) {
			this.contextRef = new WeakReference<>(context);
		}
	}
	/**
	 * Lifecycle order matters here: onAttach sets the activity and application, onCreate inflates
	 * the preference XML, and onActivityCreated then looks up preferences by key. Moving code
	 * between these methods can leave settingsActivity or a preference null.
	 */
	public static final class SettingsFragment extends PreferenceFragment {
		/**
		 * Set in onAttach and cleared in onDetach. The async callbacks check it for null so they
		 * do nothing after the fragment leaves its activity.
		 */
		SettingsActivity settingsActivity;
		/**
		 * The application object holds the drive client and auth config. The logged-in client
		 * therefore outlives this fragment.
		 */
		private WebCamApplication webCamApp;
		/**
		 * Assigned in onActivityCreated. The login, logout and quota callbacks all update it and
		 * assume it is already set.
		 */
		private Preference onedrivePreference;
		/**
		 * Both callbacks are created once per fragment and hold it weakly, so a login or quota
		 * request that finishes late cannot keep a destroyed fragment alive.
		 */
		private LoginCallback loginCallback = new LoginCallback(this);
		private QuotaCallback quotaCallback = new QuotaCallback(this);

		// OneDrive Logic
		private static final class QuotaCallback implements b.e.a.b.f_2<b.e.a.d.h> {
			private final WeakReference<SettingsFragment> fragmentRef;

			QuotaCallback(SettingsFragment fragment) {
				this.fragmentRef = new WeakReference<>(fragment);
			}

			@Override
			public void a(b.e.a.d.h quota) {
				// The two response values read here as total and used give an integer percentage.
				// For example, used 850 and total 1000 give 85, which shows the almost-full
				// warning because it is above 80.
				final long total = quota.d.d;
				final long used = quota.d.e;
				final long percent = 100 * used / total;
				final SettingsFragment fragment = fragmentRef.get();
				if (fragment == null || fragment.settingsActivity == null) {
					return;
				}
				// Shows the percentage and re-enables the preference, which loadOneDriveQuota
				// disabled when the request started.
				fragment.onedrivePreference.setSummary(fragment.getString(R.string.onedrive_used_percent, percent));
				fragment.onedrivePreference.setEnabled(true);
				if (percent > 80) {
					new AlertDialog.Builder(fragment.settingsActivity)
							.setTitle(R.string.onedrive_almost_full)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.onedrive_almost_full_message)
							.setPositiveButton(android.R.string.yes, null)
							.show();
				}
			}

			/**
			 * Failures are ignored here. The preference keeps the enabled state it had when the
			 * request completed.
			 */
			@Override
			public void a(b.e.a.c.b_2 oneDriveException) {
			}
		}

		/**
		 * Does nothing without a client. Otherwise it disables the preference and starts a quota
		 * request whose result arrives in quotaCallback.
		 */
		private void loadOneDriveQuota() {
			if (webCamApp.oneDriveClient == null) {
				return;
			}
			onedrivePreference.setEnabled(false);
			final b.e.a.f.c_2 driveRequestBuilder = ((b0) webCamApp.oneDriveClient).g();
			final List<b.e.a.h.b_2> options = driveRequestBuilder.b();
			final b.e.a.d.i driveRequest = new b.e.a.d.i(driveRequestBuilder.c(), driveRequestBuilder.a(), options);
			driveRequest.a(quotaCallback);
		}

		/**
		 * On failure it toasts the error, drops the client and clears "is_onedrive_login". On
		 * success it stores the client, sets the flag and starts a quota load. Both branches leave
		 * the preference enabled.
		 */
		private static final class LoginCallback implements b.e.a.b.f_2<s> {

			private final WeakReference<SettingsFragment> fragmentRef;

			LoginCallback(SettingsFragment fragment) {
				this.fragmentRef = new WeakReference<>(fragment);
			}

			@Override
			public void a(b.e.a.c.b_2 oneDriveException) {
				final SettingsFragment fragment = fragmentRef.get();
				if (fragment == null || fragment.settingsActivity == null) {
					return;
				}
				Toast.makeText(fragment.settingsActivity, oneDriveException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				fragment.webCamApp.oneDriveClient = null;
				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fragment.settingsActivity).edit();
				editor.putBoolean("is_onedrive_login", false);
				editor.commit();
				fragment.onedrivePreference.setEnabled(true);
				fragment.onedrivePreference.setSummary(R.string.onedrive_logged_out_summary);
				fragment.onedrivePreference.setTitle(R.string.login_onedrive);
			}

			@Override
			public void a(s result) {
				final SettingsFragment fragment = fragmentRef.get();
				if (fragment == null || fragment.settingsActivity == null) {
					return;
				}
				// Keeping the client on the application lets later screens use it, and the stored
				// flag makes the next opening of this screen log in again.
				fragment.webCamApp.oneDriveClient = result;
				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fragment.settingsActivity).edit();
				editor.putBoolean("is_onedrive_login", true);
				editor.commit();
				fragment.loadOneDriveQuota();
				// loadOneDriveQuota has just disabled the preference, so enabling it again here
				// leaves it clickable while the quota request is still running.
				fragment.onedrivePreference.setEnabled(true);
				fragment.onedrivePreference.setTitle(R.string.logout_onedrive);
			}
		}

		/**
		 * Adds the current push URL and stream key to the list kept by RTMPListActivity. It runs
		 * before the list manager opens and again in onDestroy, so the list includes the pair the
		 * user last typed.
		 */
		private void updateRtmpList() {
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(settingsActivity);
			final String rtmpPushUrl = sharedPreferences.getString("rtmp_push_url", "");
			final String streamKey = sharedPreferences.getString("stream_key_opt", "");
			RTMPListActivity.addEntry(settingsActivity, rtmpPushUrl, streamKey, null);
		}
		/**
		 * The preference stays disabled until a callback re-enables it. When a client already
		 * exists only the quota is refreshed. Otherwise a login flow is started with the app's
		 * auth config and the result goes to loginCallback.
		 */
		private void startOneDriveLogin() {
			onedrivePreference.setEnabled(false);
			if (webCamApp.oneDriveClient != null) {
				loadOneDriveQuota();
				return;
			}
			final b0.a_2 builder = new b0.a_2();
			builder.a(b.e.a.c.c_2.a(webCamApp.oauthConfig));
			builder.a(this.settingsActivity, loginCallback);
		}
		/**
		 * Returns true when the permission is already held or the platform is older than M.
		 * Otherwise it requests the permission with code 200 and returns false, leaving
		 * onRequestPermissionsResult to set the switch.
		 */
		private boolean requestLocationPermission() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean needPermission = false;
				if (ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					needPermission = true;
				}
				if (needPermission) {
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
		/**
		 * Runs after onAttach and onCreate, so settingsActivity, webCamApp and the inflated
		 * preferences are all available. Every summary is set here from stored values, because
		 * change listeners only fire on later edits.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settingsActivity);
			onedrivePreference = findPreference("login_onedrive");
			// The title reflects whether a client already exists, for example when one was kept on
			// the application from an earlier visit.
			onedrivePreference.setTitle(webCamApp.oneDriveClient == null ? R.string.login_onedrive : R.string.logout_onedrive);
			onedrivePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (webCamApp == null) {
						return true;
					}
					// When logged in, a click asks to confirm logout. Otherwise it starts a login.
					if (webCamApp.oneDriveClient != null) {
						new AlertDialog.Builder(settingsActivity)
								.setTitle(R.string.logout_onedrive)
								.setMessage(R.string.logout_onedrive_message)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onedrivePreference.setEnabled(false);
										// Logs out through the client's authenticator. Only the
										// success callback below resets state, so the preference
										// stays disabled if logout fails.
										final b.e.a.a.c_2 authenticator = ((b.e.a.c.a_2) webCamApp.oneDriveClient).a();
										final b.e.a.b.f_2<Void> logoutCallback = new b.e.a.b.f_2<Void>() {
											@Override
											public void a(b.e.a.c.b_2 oneDriveException) {
											}

											@Override
											public void a(Void result) {
												// Successful logout restores the logged-out title
												// and summary and clears both the in-memory client
												// and the stored flag.
												onedrivePreference.setSummary(R.string.onedrive_logged_out_summary);
												onedrivePreference.setTitle(R.string.login_onedrive);
												onedrivePreference.setEnabled(true);
												webCamApp.oneDriveClient = null;
												final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settingsActivity).edit();
												editor.putBoolean("is_onedrive_login", false);
												editor.commit();
											}
										};
										((b.e.a.a.h) authenticator).a(logoutCallback);
									}
								})
								.setNegativeButton(android.R.string.no, null)
								.create().show();
						return true;
					}
					startOneDriveLogin();
					return true;
				}
			});
			// The stored flag survives process death but the client does not, so a saved login is
			// re-established each time the screen opens.
			if (prefs.getBoolean("is_onedrive_login", false)) {
				startOneDriveLogin();
			}

			// List values are stored as string indexes into the entries. A new value of "2" shows
			// entries[2]. A non-numeric or out-of-range value throws, and returning false rejects
			// the change.
			final Preference.OnPreferenceChangeListener optionsChangeListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final ListPreference thisPref = (ListPreference) preference;
					final CharSequence[] entries = thisPref.getEntries();
					try {
						final int index = Integer.parseInt((String) newValue);
						thisPref.setSummary(entries[index]);
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			};
			// Accepts integers from 0 up to 65534. Despite the port naming, it guards the bitrates
			// and segment length, so 0 is allowed for them.
			final Preference.OnPreferenceChangeListener rangeValidationListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						final int newPort = Integer.parseInt((String) newValue);
						if (newPort >= 0 && newPort < 65535) {
							preference.setSummary(Integer.toString(newPort));
							return true;
						}
					} catch (NumberFormatException ignored) {
					}
					return false;
				}
			};
			// Accepts integers from 1 to 65534 and rejects anything else, including non-numeric
			// text, by returning false.
			final Preference.OnPreferenceChangeListener portValidationListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						final int newPort = Integer.parseInt((String) newValue);
						if (newPort > 0 && newPort < 65535) {
							preference.setSummary(Integer.toString(newPort));
							return true;
						}
					} catch (NumberFormatException ignored) {
					}
					return false;
				}
			};
			// Copies the new text to the summary with no validation.
			final Preference.OnPreferenceChangeListener onStringChangeListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary((CharSequence) newValue);
					return true;
				}
			};

			final ListPreference cameraApi = (ListPreference) findPreference("camera_api");
			cameraApi.setOnPreferenceChangeListener(optionsChangeListener);
			cameraApi.setSummary(cameraApi.getEntry());
			final ListPreference multiCamOverlay = (ListPreference) findPreference("multi_cam_overlay");
			multiCamOverlay.setOnPreferenceChangeListener(optionsChangeListener);
			multiCamOverlay.setSummary(multiCamOverlay.getEntry());
			final ListPreference hwEncoderProfile = (ListPreference) findPreference("hw_encoder_profile");
			hwEncoderProfile.setOnPreferenceChangeListener(optionsChangeListener);
			hwEncoderProfile.setSummary(hwEncoderProfile.getEntry());
			final EditTextPreference serverBitrate = (EditTextPreference) findPreference("server_bitrate");
			// The summary shows the stored string, or "2" when nothing is stored yet.
			serverBitrate.setSummary(prefs.getString("server_bitrate", "2"));
			serverBitrate.setOnPreferenceChangeListener(rangeValidationListener);
			final EditTextPreference serverHevcBitrate = (EditTextPreference) findPreference("server_hevc_bitrate");
			serverHevcBitrate.setSummary(prefs.getString("server_hevc_bitrate", "2"));
			serverHevcBitrate.setOnPreferenceChangeListener(rangeValidationListener);
			final ListPreference textPos = (ListPreference) findPreference("text_position");
			textPos.setOnPreferenceChangeListener(optionsChangeListener);
			textPos.setSummary(textPos.getEntry());
			final EditTextPreference textCustom = (EditTextPreference) findPreference("text_custom");
			textCustom.setOnPreferenceChangeListener(onStringChangeListener);
			textCustom.setSummary(textCustom.getText());
			// Multi-line input is allowed for the overlay text, and the hint shows what it may
			// contain.
			textCustom.getEditText().setSingleLine(false);
			textCustom.getEditText().setHint(R.string.text_custom_hint);
			final ColorPreference textColor = (ColorPreference) findPreference("text_color");
			// The color is shown as eight hex digits of ARGB. The default 0xffffffff appears as
			// "#FFFFFFFF".
			textColor.setSummary(String.format("#%08X", prefs.getInt("text_color", 0xffffffff)));
			textColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The color preference passes an Integer, which is unboxed for the same
					// eight-digit format.
					preference.setSummary(String.format("#%08X", (int) newValue));
					return true;
				}
			});
			final Preference textFont = findPreference("text_font");
			textFont.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Preferences are read again at click time, so the dialog reflects the latest
					// family and style rather than the values at screen creation.
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settingsActivity);
					String selFontFamily = prefs.getString("text_font", defaultFontFamily);
					// font_style is stored as a string. Here it is parsed to an int, with 0 passed
					// as the fallback.
					final int selFontStyle = AppUtils.parseIntOrDefault(prefs.getString("font_style", "0"), 0);
					final SettingsFontAdapter arrayAdapter = new SettingsFontAdapter(SettingsFragment.this, 
						settingsActivity, android.R.layout.select_dialog_singlechoice, fontFamilies, selFontStyle, selFontFamily);
					// The dialog's only button just closes it. Picking a row is handled by
					// SettingsFontClickListener.
					final AlertDialog dlg = new AlertDialog.Builder(settingsActivity)
						.setTitle(R.string.text_font_title)
						.setAdapter(arrayAdapter, new SettingsFontClickListener(SettingsFragment.this))
						.setPositiveButton(android.R.string.cancel, null)
						.create();
					dlg.show();
					return true;
				}
			});
			textFont.setSummary(prefs.getString("text_font", defaultFontFamily));
			final String customFont = prefs.getString("custom_font", "");
			final Preference customFontPref = findPreference("custom_font");
			// While a custom font is stored the family picker is disabled. Removing the custom
			// font re-enables it.
			if (!TextUtils.isEmpty(customFont)) {
				textFont.setEnabled(false);
				customFontPref.setSummary(customFont);
			} else {
				textFont.setEnabled(true);
			}
			customFontPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settingsActivity);
					final String customFont = prefs.getString("custom_font", "");
					// With no custom font, a click opens a TTF picker whose result arrives with
					// code 6. With one set, the click offers to remove it.
					if (TextUtils.isEmpty(customFont)) {
						final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("font/ttf");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						SettingsFragment.this.startActivityForResult(intent, 6);
					} else {
						final AlertDialog dlg = new AlertDialog.Builder(settingsActivity)
							.setTitle(R.string.custom_font_remove_title)
							.setMessage(R.string.custom_font_remove_message)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final File f = getCustomFontFile(settingsActivity);
									// The preference is cleared only when there is no file or the
									// delete succeeded. If the delete fails, the setting and the
									// disabled family picker stay as they were.
									if (f == null || f.delete()) {
										final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settingsActivity).edit();
										editor.putString("custom_font", "");
										editor.commit();
										textFont.setEnabled(true);
										customFontPref.setSummary(R.string.custom_font_summary);
									}
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.create();
						dlg.show();
					}
					return true;
				}
			});
			final ListPreference fontStyle = (ListPreference) findPreference("font_style");
			fontStyle.setOnPreferenceChangeListener(optionsChangeListener);
			fontStyle.setSummary(fontStyle.getEntry());
			final ListPreference watermarkPosition = (ListPreference) findPreference("watermark_position");
			watermarkPosition.setOnPreferenceChangeListener(optionsChangeListener);
			watermarkPosition.setSummary(watermarkPosition.getEntry());
			final PicturePickerPreference watermarkPicker = (PicturePickerPreference) findPreference("watermark_picker");
			watermarkPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// If promptDeleteLogo returns true, the click counts as handled and no picker
					// opens. Otherwise the gallery picker starts and its result arrives with code
					// 5.
					if (watermarkPicker.promptDeleteLogo()) {
						return true;
					}
					SettingsFragment.this.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 5);
					return true;
				}
			});

			final ListPreference speedUnit = (ListPreference) findPreference("speed_unit");
			speedUnit.setOnPreferenceChangeListener(optionsChangeListener);
			speedUnit.setSummary(speedUnit.getEntry());
			final EditTextPreference pageTitle = (EditTextPreference) findPreference("PageTitle");
			final String title = pageTitle.getText();
			// An empty or unset title shows the live_video text formatted with the device model.
			pageTitle.setSummary((title == null || title.length() <= 0 ? getString(R.string.live_video, Build.MODEL) : title));
			pageTitle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final CharSequence title = (CharSequence) newValue;
					preference.setSummary((title == null || title.length() <= 0 ? getString(R.string.live_video, Build.MODEL) : title));
					return true;
				}
			});
			final String strRtmPushUrl = prefs.getString("rtmp_push_url", "");
			final QrInputPreference rtmPushUrl = (QrInputPreference) findPreference("rtmp_push_url");
			rtmPushUrl.setSummary(TextUtils.isEmpty(strRtmPushUrl) ? getString(R.string.rtmp_push_url_empty) : strRtmPushUrl);
			rtmPushUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Accepts a valid RTMP URL or an empty string, which means no URL. Anything
					// else shows a toast, and returning false keeps the stored value unchanged.
					final String newValueString = (String) newValue;
					if (AppUtils.isRtmpUrl(newValueString)) {
						preference.setSummary(newValueString);
						return true;
					} else if ("".equals(newValueString)) {
						preference.setSummary(R.string.rtmp_push_url_empty);
						return true;
					} else {
						Toast.makeText(settingsActivity, R.string.rtmp_addr_error, Toast.LENGTH_LONG).show();
						return false;
					}
				}
			});
			final QrInputPreference streamKey = (QrInputPreference) findPreference("stream_key_opt");
			streamKey.setSummary(prefs.getString("stream_key_opt", ""));
			streamKey.setOnPreferenceChangeListener(onStringChangeListener);
			// A scan result comes back with code 1. If no activity handles the scanner action,
			// startActivityForResult throws and AppUtils.showRateDialog is shown instead.
			rtmPushUrl.setClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						final Intent intent = new Intent("BarMaker.Scanner");
						startActivityForResult(intent, 1);
					} catch (Exception e) {
						AppUtils.showRateDialog(settingsActivity);
					}
					return true;
				}
			});
			streamKey.setClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						final Intent intent = new Intent("BarMaker.Scanner");
						startActivityForResult(intent, 2);
					} catch (Exception e) {
						AppUtils.showRateDialog(settingsActivity);
					}
					return true;
				}
			});
			// The current pair is saved into the list first, so the manager shows it. A chosen
			// entry comes back with code 4.
			findPreference("rtmp_addr_mgr").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					updateRtmpList();
					final Intent intent = new Intent(settingsActivity, RTMPListActivity.class);
					startActivityForResult(intent, 4);
					return false;
				}
			});
			final EditTextPreference port = (EditTextPreference) findPreference("Port");
			// The summaries show stored ports or 8081 and 8554 when unset. Both preferences use
			// the 1 to 65534 validator.
			port.setSummary(prefs.getString("Port", Integer.toString(8081)));
			port.setOnPreferenceChangeListener(portValidationListener);
			final EditTextPreference portRtsp = (EditTextPreference) findPreference("RtspPort");
			portRtsp.setSummary(prefs.getString("RtspPort", "8554"));
			portRtsp.setOnPreferenceChangeListener(portValidationListener);

			// Shared by the MP4 and RTSP format lists. Values are entry indexes, as in
			// optionsChangeListener, and a bad index is rejected through the catch.
			final Preference.OnPreferenceChangeListener containerFormatChangeListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final ListPreference thisPref = (ListPreference) preference;
					final CharSequence[] entries = thisPref.getEntries();
					try {
						final int index = Integer.parseInt((String) newValue);
						// Format 1 needs Lollipop and encoder support
						if (index == 1) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								Toast.makeText(settingsActivity, R.string.hevc_needs_lollipop, Toast.LENGTH_LONG).show();
								return false;
							} else if (!VideoEncoder.isHevcSupported()) {
								Toast.makeText(settingsActivity, R.string.hevc_not_supported, Toast.LENGTH_LONG).show();
								return false;
							}
						}
						thisPref.setSummary(entries[index]);
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			};
			final ListPreference mp4ContainerFormat = (ListPreference) findPreference("mp4_format");
			mp4ContainerFormat.setOnPreferenceChangeListener(containerFormatChangeListener);
			mp4ContainerFormat.setSummary(mp4ContainerFormat.getEntry());
			final ListPreference rtspContainerFormat = (ListPreference) findPreference("rtsp_format");
			rtspContainerFormat.setOnPreferenceChangeListener(containerFormatChangeListener);
			rtspContainerFormat.setSummary(rtspContainerFormat.getEntry());
			// Uses the range listener, so a segment length of 0 is accepted.
			final EditTextPreference segmentLength = (EditTextPreference) findPreference("each_segment_length");
			segmentLength.setSummary(prefs.getString("each_segment_length", "10"));
			segmentLength.setOnPreferenceChangeListener(rangeValidationListener);

			final EditTextPreference user = (EditTextPreference) findPreference("User");
			user.setSummary(prefs.getString("User", "admin"));
			user.setOnPreferenceChangeListener(onStringChangeListener);			
			final QrInputPreference ftpUrl = (QrInputPreference) findPreference("ftp_url");
			ftpUrl.setSummary(prefs.getString("ftp_url", "ftp://"));
			ftpUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String urlStr = (String) newValue;
					if (urlStr.startsWith("ftp://")) {
						preference.setSummary((CharSequence) newValue);
						
						return true;
					} else {
						Toast.makeText(settingsActivity, R.string.ftp_verify_failed, Toast.LENGTH_LONG).show();
						return false;
					}
				}
			});
			ftpUrl.setClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						final Intent intent = new Intent("BarMaker.Scanner");
						startActivityForResult(intent, 3);
					} catch (Exception e) {
						AppUtils.showRateDialog(settingsActivity);
					}
					return true;
				}
			});
			final EditTextPreference ftpUser = (EditTextPreference) findPreference("ftp_user");
			ftpUser.setSummary(prefs.getString("ftp_user", ""));
			ftpUser.setOnPreferenceChangeListener(onStringChangeListener);
			// The password gets no summary or listener, so it is never displayed. It is only read
			// when the check runs.
			final EditTextPreference ftpPassword = (EditTextPreference) findPreference("ftp_password");
			// The URL, user and password are passed in the order FtpVerifyTask's doInBackground
			// indexes them.
			findPreference("verify_ftp_server").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					(new FtpVerifyTask(settingsActivity)).execute(ftpUrl.getValue(), ftpUser.getText(), ftpPassword.getText());
					return false;
				}
			});
			findPreference("app_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AboutActivity.show(settingsActivity, R.string.app_name, R.drawable.ic_launcher);
					return false;
				}
			});
			findPreference("get_usb_camera").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// Opens the store page first. If no app handles the market scheme,
						// startActivity throws and the catch opens a web page instead.
						final Uri uri = Uri.parse("market://details?id=com.example.android.usbcamera");
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						final Uri uri = Uri.parse("http://app.xiaomi.com/details?id=com.example.android.usbcamera");
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					return false;
				}
			});
			// Uses the same "25" default as the mail tasks, and the 1 to 65534 port validator.
			final EditTextPreference mailSmtpServerPort = (EditTextPreference) findPreference("mail_smtp_server_port");
			mailSmtpServerPort.setSummary(prefs.getString("mail_smtp_server_port", "25"));
			mailSmtpServerPort.setOnPreferenceChangeListener(portValidationListener);
			final EditTextPreference mailAddress = (EditTextPreference) findPreference("mail_address");
			mailAddress.setSummary(prefs.getString("mail_address", ""));
			mailAddress.setOnPreferenceChangeListener(onStringChangeListener);
			final EditTextPreference mailSmtpServer = (EditTextPreference) findPreference("mail_smtp_server");
			mailSmtpServer.setSummary(prefs.getString("mail_smtp_server", ""));
			mailSmtpServer.setOnPreferenceChangeListener(onStringChangeListener);
			final EditTextPreference mailSmtpUser = (EditTextPreference) findPreference("mail_smtp_user");
			mailSmtpUser.setSummary(prefs.getString("mail_smtp_user", ""));
			mailSmtpUser.setOnPreferenceChangeListener(onStringChangeListener);
			// Runs MailTestTask against the values already saved, not against edits still open in
			// a dialog.
			findPreference("verify_smtp_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					(new MailTestTask(settingsActivity)).execute();
					return false;
				}
			});

			final SwitchPreference saveToSdcard = (SwitchPreference) findPreference("save_to_sdcard");
			final Preference sdcardPath = findPreference("sdcard_path");
			// The folder picker uses ACTION_OPEN_DOCUMENT_TREE, which needs Lollipop. Below it
			// both preferences are disabled with an explanation.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				saveToSdcard.setSummary(R.string.sdcard_needs_lollipop);
				saveToSdcard.setEnabled(false);
				sdcardPath.setEnabled(false);
			} else {
				sdcardPath.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The picker result arrives with code 0. If no picker app exists, the
						// switch is turned off and a dialog explains why.
						try {
							final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							startActivityForResult(intent, 0);
						} catch (Exception e) {
							saveToSdcard.setChecked(false);
							final AlertDialog dlg = new AlertDialog.Builder(settingsActivity)
									.setCancelable(false)
									.setTitle(R.string.no_folder_picker)
									.setMessage(R.string.no_folder_picker_message)
									.setPositiveButton(android.R.string.ok, null)
									.create();
							dlg.show();
						}
						return false;
					}
				});
				// A resolved path is shown only while the stored tree grant is still held.
				// Otherwise the summary from the XML remains.
				final String path = prefs.getString("sdcard_path_uri", "");
				if (hasPersistedUriPermission(settingsActivity, path)) {
					sdcardPath.setSummary(UriPathResolver.getPathFromTreeUri(Uri.parse(path), settingsActivity));
				}
			}

			final SwitchPreference displayGpsLocation = (SwitchPreference) findPreference("display_gps_location");
			// If the location permission has been revoked since the switch was turned on, the
			// switch is cleared when the screen opens.
			if (ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				displayGpsLocation.setChecked(false);
			}
			displayGpsLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Turning the switch off always succeeds. Turning it on succeeds at once only
					// when permission is held. Otherwise the change is rejected and
					// onRequestPermissionsResult sets the switch later.
					final boolean checked = (boolean)newValue;
					if (!checked) {
						return true;
					}
					if (settingsActivity == null) {
						return false;
					}
					return requestLocationPermission();
				}
			});
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results are ignored after detach or when the user cancelled, so data is never null
			// in the branches below.
			if (settingsActivity == null || resultCode != Activity.RESULT_OK) {
				return;
			}
			// Request codes: 0 storage tree, 1-3 scanned text, 4 RTMP list, 5 watermark picture, 6 custom font
			if (requestCode == 0) {
				// Update document file tree
				final Uri treeUri = data.getData();
				final ContentResolver contentResolver = settingsActivity.getContentResolver();
				// The grant is persisted with both read and write because
				// hasPersistedUriPermission requires both. Without it, getStorageDocumentFile
				// would fall back to the fixed folder after a restart.
				if (contentResolver != null && treeUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settingsActivity);
					if (!hasPersistedUriPermission(settingsActivity, treeUri.toString())) {
						final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
						contentResolver.takePersistableUriPermission(treeUri, takeFlags);
					}
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("sdcard_path_uri", treeUri.toString());
					editor.commit();
					findPreference("sdcard_path").setSummary(UriPathResolver.getPathFromTreeUri(treeUri, settingsActivity));
				}
			} else if (requestCode == 1) {
				// The scanner returns its text in the standard EXTRA_TEXT extra. For code 1 only
				// text that passes AppUtils.isRtmpUrl is applied.
				final String result = data.getStringExtra("android.intent.extra.TEXT");
				if (AppUtils.isRtmpUrl(result)) {
					final QrInputPreference rtmPushUrl = (QrInputPreference) findPreference("rtmp_push_url");
					rtmPushUrl.setValue(result);
				}
			} else if (requestCode == 2) {
				final String result = data.getStringExtra("android.intent.extra.TEXT");
				// Any non-empty scan is applied as the stream key, and for code 3 as the FTP URL.
				if (!TextUtils.isEmpty(result)) {
					final QrInputPreference streamKey = (QrInputPreference) findPreference("stream_key_opt");
					streamKey.setValue(result);
				}
			} else if (requestCode == 3) {
				final String result = data.getStringExtra("android.intent.extra.TEXT");
				if (!TextUtils.isEmpty(result)) {
					final QrInputPreference ftpUrl = (QrInputPreference) findPreference("ftp_url");
					ftpUrl.setValue(result);
				}
			} else if (requestCode == 4) {
				// Extras from RTMPListActivity are applied to both preferences without checks.
				final String rtmpServer = data.getStringExtra("rtmp_server");
				QrInputPreference rtmPushUrl = (QrInputPreference) findPreference("rtmp_push_url");
				rtmPushUrl.setValue(rtmpServer);
				final String rtmpStreamKey = data.getStringExtra("rtmp_stream_key");
				final QrInputPreference streamKey = (QrInputPreference) findPreference("stream_key_opt");
				streamKey.setValue(rtmpStreamKey);
			} else if (requestCode == 5) {
				// Replaces the stored logo with the picked image and refreshes the preview. Any
				// failure, including a missing URI or stream, is swallowed and leaves the preview
				// unchanged.
				try {
					final Uri uri = data.getData();
					if (uri == null) {
						return;
					}
					final InputStream inputStream = settingsActivity.getContentResolver().openInputStream(uri);
					if (inputStream == null) {
						return;
					}
					final File logo = PicturePickerPreference.getLogoFile(settingsActivity);
					if (logo.exists()) {
						logo.delete();
					}
					// Both the already-open input and the output stream are closed when the block
					// ends, even if the copy throws.
					try (inputStream; FileOutputStream fos = new FileOutputStream(logo)) {
						IOUtils.copy(inputStream, fos);
					}
					((PicturePickerPreference) findPreference("watermark_picker")).loadPreview();
				} catch (Exception ignored) {
				}
			} else if (requestCode == 6) {
				try {
					final Uri uri = data.getData();
					if (uri == null) {
						return;
					}
					// The file name comes from the document's display name, then from the URI's
					// last path segment, and finally "custom.ttf". A found name goes through
					// AppUtils.sanitizeFileName before being used as a file name.
					String fontName = DocumentFile.fromSingleUri(settingsActivity, uri).getName();
					if (TextUtils.isEmpty(fontName)) {
						fontName = uri.getLastPathSegment();
					}
					if (TextUtils.isEmpty(fontName)) {
						fontName = "custom.ttf";
					} else {
						fontName = AppUtils.sanitizeFileName(fontName);
					}
					final InputStream inputStream = settingsActivity.getContentResolver().openInputStream(uri);
					if (inputStream == null) {
						return;
					}
					// The font is written under getAppFilesDir, the same place getCustomFontFile
					// looks, so the stored name is enough to find it again.
					final File customFont = new File(SettingsActivity.getAppFilesDir(settingsActivity), fontName);
					try (inputStream; FileOutputStream fos = new FileOutputStream(customFont)) {
						IOUtils.copy(inputStream, fos);
					} catch (Exception e) {
						// A partial copy is not left behind as a font file.
						customFont.delete();
						throw e;
					}
					// The name is saved only after the copy succeeds. A failed copy leaves the
					// previous setting in place.
					final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settingsActivity).edit();
					editor.putString("custom_font", fontName);
					editor.commit();
					findPreference("text_font").setEnabled(false);
					findPreference("custom_font").setSummary(fontName);
				} catch (Exception ignored) {
				}
			}
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The cast means this fragment can only be attached to SettingsActivity, and it must
			// run before onActivityCreated reads either field.
			this.settingsActivity = (SettingsActivity) activity;
			this.webCamApp = (WebCamApplication)settingsActivity.getApplication();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The XML has to be inflated here, before onActivityCreated looks up preferences by
			// key.
			this.addPreferencesFromResource(R.xml.settings_screen);
		}

		@Override
		public void onDestroy() {
			// onDestroy runs before onDetach, so settingsActivity is still set when the current
			// RTMP pair is saved to the list. The three QR input preferences are then notified.
			updateRtmpList();
			for (String key : new String[]{"rtmp_push_url", "stream_key_opt", "ftp_url"}) {
				((QrInputPreference) findPreference(key)).onActivityDestroy();
			}
			super.onDestroy();
		}

		@Override
		public void onDetach() {
			super.onDetach();
			// Clearing the reference makes late callbacks and results return early instead of
			// touching a detached screen.
			settingsActivity = null;
		}
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (requestCode == 200) {
				// Results are matched by permission name, up to the shorter of the two arrays. The
				// GPS switch ends up checked only when the location permission was granted.
				for (int i = 0; i <  Math.min(permissions.length, grantResults.length); i++) {
					if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
						((SwitchPreference) findPreference("display_gps_location")).setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
					}
				}
			}
		}
	}
}
