// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.f;

import java.util.List;

import b.e.a.d.s;

/** BaseRequestBuilder stand-in: URL, client and options of a request. */
public interface c_2 {
    String c();

    s a();

    List<b.e.a.h.b_2> b();
}
