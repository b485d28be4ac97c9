/*
 * Supplies a mail attachment from a content URI. The name and MIME type are fixed at construction.
 * Each getInputStream call opens a new stream through the context's content resolver, and the
 * caller must close it.
 */
package app.upload;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import app.io.FileDataSource;

/**
 * A saved file by its URI, read through the content resolver when the mail is sent.
 */
public class FileItem extends FileDataSource {
    private final Context context;
    private final Uri uri;
    private final String name;
    private final String mimeType;

    public FileItem(Context context, Uri uri, String name, String mimeType) {
        this.context = context;
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        final InputStream in = context.getContentResolver().openInputStream(uri);
        // The resolver may return null instead of throwing; that case becomes a
        // FileNotFoundException naming the URI.
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }

    @Override
    public String getContentType() {
        return mimeType;
    }

    @Override
    public String getName() {
        return name;
    }
}
