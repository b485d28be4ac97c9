// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.a;

import b.e.a.b.f_2;

/** MSA authenticator stand-in: the app supplies the client id and scopes. */
public abstract class h implements c_2 {
    public abstract String b();

    public abstract String[] c();

    /** Logout: there is never a session, so it completes at once. */
    public void a(f_2<Void> callback) {
        callback.a((Void) null);
    }
}
