// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.d;

import java.util.List;

import b.e.a.b.f_2;

/** DriveRequest stand-in: there is no drive to read. */
public class i {
    public i(String url, s client, List<b.e.a.h.b_2> options) {
    }

    /** get */
    public void a(f_2<h> callback) {
        callback.a(new b.e.a.c.b_2("OneDrive is not available"));
    }
}
