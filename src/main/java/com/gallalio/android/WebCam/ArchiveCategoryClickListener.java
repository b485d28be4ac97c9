/*
 * Opens a second dialog listing the file names of the category tapped in the first one. The which
 * index follows the label order built in ArchiveBrowser: 0 is images, 1 is videos and 2 is motion
 * videos. The chosen list goes to ArchiveItemClickListener, so a tap there reaches the caller's
 * callback.
 */
package com.gallalio.android.WebCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

final class ArchiveCategoryClickListener implements DialogInterface.OnClickListener {
    /**
     * These are the lists built by ArchiveBrowser. They hold ArchiveItem objects but are raw
     * ArrayLists, so entries are cast when read.
     */
    final ArrayList images;
    final Activity activity;
    final String[] labels;
    final ArchiveBrowser.ItemSelectedCallback callback;
    final ArrayList videos;
    final ArrayList motionVideos;

    ArchiveCategoryClickListener(ArrayList images, Activity activity, String[] labels, ArchiveBrowser.ItemSelectedCallback callback, ArrayList videos, ArrayList motionVideos) {
        this.images = images;
        this.activity = activity;
        this.labels = labels;
        this.callback = callback;
        this.videos = videos;
        this.motionVideos = motionVideos;
    }

    public void onClick(DialogInterface dialog, int which) {
        ArrayList cur = null;
        String title = null;

        // Tapping an empty category, or any index other than 0 to 2, closes the dialog without
        // opening a list.
        if (which == 0 && images.size() > 0) {
            cur = images;
            // The sub-dialog reuses the category label, count included, as its title.
            title = labels[0];
        } else if (which == 1 && videos.size() > 0) {
            cur = videos;
            title = labels[1];
        } else if (which == 2 && motionVideos.size() > 0) {
            cur = motionVideos;
            title = labels[2];
        } else return;

        if (cur.size() == 0) return;

        // The names are copied in list order, so position i in the dialog is item i in cur, which
        // the item listener relies on.
        String[] sub = new String[cur.size()];
        for (int i = 0; i < cur.size(); i++)
            sub[i] = ((ArchiveBrowser.ArchiveItem) cur.get(i)).name;

        AlertDialog.Builder b2 = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.cancel, null);

        b2.setItems(sub, new ArchiveItemClickListener(cur, callback)).create().show();
    }
}
