/*
 * Fetches the camera server's archive listing and turns its links into a two-level picker.
 * showArchiveDialog builds the server base from the given URL and asks TextFetchTask for
 * /getarchives with the credentials. The result callback parses the HTML and sorts links into
 * images, videos and motion-detection videos. A first dialog lists the three categories with
 * counts. ArchiveCategoryClickListener then opens the chosen list, and ArchiveItemClickListener
 * hands the tapped ArchiveItem to the caller's ItemSelectedCallback.
 */
package com.gallalio.android.WebCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class ArchiveBrowser {

    /**
     * Receives the one item tapped in the second dialog; if null is passed, taps on items do
     * nothing.
     */
    public interface ItemSelectedCallback {
        void onItemSelected(ArchiveItem item);
    }

    /**
     * One archive link: the display name from the link text, the absolute URL after rewriting, and
     * the credentials copied from the dialog call, all defaulting to empty strings rather than
     * null.
     */
    public static class ArchiveItem {
        public String name = "";
        public String url = "";
        public String user = "";
        public String password = "";

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The activity is held weakly so a pending fetch does not keep it alive; nothing is shown if
     * it is gone when the result arrives.
     */
    public static void showArchiveDialog(final WeakReference<Activity> activityRef, final String url,
                                         final String user, final String password, final ItemSelectedCallback callback) {

        TextFetchTask.ResultCallback cb = new TextFetchTask.ResultCallback() {
            @Override
            public void onResult(String html) {
                final Activity activity = activityRef.get();
                if (activity == null) return; // UI 可能已销毁

                if (html == null) {
                    Toast.makeText(activity, R.string.cannot_get_archives, Toast.LENGTH_LONG).show();
                    return;
                }
                ArrayList images = new ArrayList();
                ArrayList videos = new ArrayList();
                ArrayList motionVideos = new ArrayList();
                try {
                    URL u = new URL(url);
                    String baseFull = u.getProtocol() + "://" + u.getHost() + ":" + (u.getPort() != -1 ? u.getPort() : u.getDefaultPort());
                    // Each href is appended straight to the base, so links are expected to be
                    // paths starting with a slash.
                    for (Element link : Jsoup.parse(html).select("a[href]")) {
                        ArchiveItem archiveItem = new ArchiveItem();
                        String href = link.attr("href");
                        archiveItem.name = link.text();
                        archiveItem.url = href;
                        archiveItem.user = user;
                        archiveItem.password = password;
                        // The type is decided by the visible link text, not the href: clip.mp4 or
                        // clip.mkv is a video and clip.jpg is an image. Any other name, including
                        // an upper-case extension, is dropped.
                        if (archiveItem.name.endsWith(".mp4") || archiveItem.name.endsWith(".mkv")) {
                            archiveItem.url = baseFull + archiveItem.url.replace("/media/", "/get/");
                            // Lower-casing makes /MEDIA/MD/ count as motion too.
                            if (href.toLowerCase().startsWith("/media/md/"))
                                motionVideos.add(archiveItem);
                            else
                                videos.add(archiveItem);

                        } else if (archiveItem.name.endsWith(".jpg")) {
                            archiveItem.url = baseFull + archiveItem.url;
                            images.add(archiveItem);
                        }
                    }

                    // The order of these labels is the contract: ArchiveCategoryClickListener maps
                    // index 0 to images, 1 to videos and 2 to motion videos.
                    String[] labels = new String[]{
                            activity.getString(R.string.menu_md_images) + " (" + images.size() + ")",
                            activity.getString(R.string.menu_nvr_pos_recordings) + " (" + videos.size() + ")",
                            activity.getString(R.string.menu_nvr_pos_recordings2) + " (" + motionVideos.size() + ")"
                    };

                    // 展示选择对话框
                    AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(R.string.menu_nvr_pos_recordings_and_md_images)
                            .setPositiveButton(android.R.string.cancel, null);

                    b.setItems(labels, new ArchiveCategoryClickListener(images, activity, labels, callback, videos, motionVideos)).create().show();

                } catch (Exception ex) {
                    // A malformed url or a dialog failure here is only logged, with no toast.
                    ex.printStackTrace();
                }



            }
        };

        try {
            URL u = new URL(url);
            String baseFull = u.getProtocol() + "://" + u.getHost() + ":" + (u.getPort() != -1 ? u.getPort() : u.getDefaultPort());
            // The listing always comes from /getarchives on the same server, whatever path url
            // had.
            String getArchivesUrl = baseFull + "/getarchives";
            TextFetchTask task = new TextFetchTask(cb);
            task.execute(getArchivesUrl, user, password);
        } catch (Exception e) {
            // A malformed url goes through the same path as a failed fetch, so the user sees the
            // cannot-get-archives toast if the activity still exists.
            cb.onResult(null);
        }
    }
}
