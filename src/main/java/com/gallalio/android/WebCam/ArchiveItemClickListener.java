/*
 * Maps a tap in the file list back to its ArchiveItem by position and passes it on, doing nothing
 * when no callback was given.
 */
package com.gallalio.android.WebCam;

import android.content.DialogInterface;

import java.util.ArrayList;

final class ArchiveItemClickListener implements DialogInterface.OnClickListener {

    final ArrayList items;
    final ArchiveBrowser.ItemSelectedCallback callback;

    ArchiveItemClickListener(final ArrayList items, final ArchiveBrowser.ItemSelectedCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    public void onClick(DialogInterface dialog, int which) {
        // which indexes the same list that built the dialog labels, so it stays in range.
        final ArchiveBrowser.ArchiveItem item = (ArchiveBrowser.ArchiveItem) items.get(which);
        if (callback != null) callback.onItemSelected(item);
    }
}
