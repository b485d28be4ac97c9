// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.b;

/** IProgressCallback stand-in. */
public interface h<T> extends f_2<T> {
    void a(long current, long max);
}
