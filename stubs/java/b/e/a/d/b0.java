// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.d;

import android.app.Activity;

import b.e.a.b.f_2;

/** OneDriveClient stand-in. Its builder refuses every sign-in, so no instance is ever made. */
public final class b0 implements s, b.e.a.c.a_2 {
    private b0() {
    }

    /** getDrive */
    public j g() {
        throw new UnsupportedOperationException("OneDrive is not available");
    }

    /** getAuthenticator */
    @Override
    public b.e.a.a.c_2 a() {
        throw new UnsupportedOperationException("OneDrive is not available");
    }

    /** Builder stand-in. */
    public static final class a_2 {
        public a_2 a(b.e.a.c.a_2 config) {
            return this;
        }

        /** loginAndBuildClient: sign-in is refused. */
        public void a(Activity activity, f_2<s> callback) {
            callback.a(new b.e.a.c.b_2("OneDrive sign-in is not available"));
        }
    }
}
