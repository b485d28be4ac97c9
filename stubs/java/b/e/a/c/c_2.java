// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.c;

/** DefaultClientConfig stand-in. */
public final class c_2 implements a_2 {
    private final b.e.a.a.c_2 authenticator;

    private c_2(b.e.a.a.c_2 authenticator) {
        this.authenticator = authenticator;
    }

    public static a_2 a(b.e.a.a.h authenticator) {
        return new c_2(authenticator);
    }

    @Override
    public b.e.a.a.c_2 a() {
        return authenticator;
    }
}
