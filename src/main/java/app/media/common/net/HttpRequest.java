package app.media.common.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads one HTTP request head (request line and headers) from a socket stream. The body is left
 * in the stream for read(byte[]). A Flash policy request ("<policy-file-request/>" ended by a NUL)
 * only sets policyRequest.
 */
public class HttpRequest
{
    public boolean policyRequest = false;
    public String method;
    public String path;

    private final InputStream input;
    private final HashMap<String, String> headers = new HashMap<>();

    public HttpRequest(InputStream input)
    {
        this.input = new BufferedInputStream(input);
    }

    // Ends at LF or NUL; the CR before the LF is dropped. Null at the end of the stream.
    private String readLine() throws IOException
    {
        final ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        while ((c = input.read()) != -1 && c != '\n' && c != 0)
            line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        final String s = line.toString("ISO-8859-1");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    public void parse() throws IOException
    {
        final String requestLine = readLine();
        if (requestLine == null)
            throw new EOFException("no request");
        if (requestLine.startsWith("<policy-file-request/>"))
        {
            policyRequest = true;
            return;
        }
        final String[] parts = requestLine.split(" ");
        if (parts.length < 2)
            throw new IOException("bad request line: " + requestLine);
        method = parts[0];
        path = parts[1];
        final int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);

        String line;
        while ((line = readLine()) != null && line.length() > 0)
        {
            final int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
    }

    public String getHeader(String name)
    {
        return headers.get(name.toLowerCase(Locale.US));
    }

    public int read(byte[] buffer) throws IOException
    {
        return input.read(buffer);
    }
}
