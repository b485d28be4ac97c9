// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.b;

import java.io.InputStream;
import java.util.List;

import b.e.a.d.s;

/** ChunkedUploadProvider stand-in: without a client no upload can run, so it reports failure. */
public class b_2<T> {
    public b_2(Object session, s client, InputStream stream, int length, Class<T> type) {
    }

    public void a(List<b.e.a.h.b_2> options, h<T> callback, int chunkSize, int maxRetries) {
        callback.a(new b.e.a.c.b_2("OneDrive is not available"));
    }
}
