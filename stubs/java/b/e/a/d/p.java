// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.d;

/** ICreateSessionRequestBuilder stand-in. */
public interface p {
}
