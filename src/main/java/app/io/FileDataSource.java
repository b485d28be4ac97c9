package app.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A saved file handed to a mail as an attachment: read-only, with its name and MIME type.
 */
public abstract class FileDataSource implements DataSource {
    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only");
    }
}
