// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.d;

/** CreateSessionRequestBuilder stand-in. */
public abstract class f_2 implements p {
    /** buildRequest */
    public abstract b.e.a.e.d_2 d();
}
