// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.b;

import b.e.a.c.b_2;

/** ICallback stand-in: success or failure. */
public interface f_2<T> {
    void a(T result);

    void a(b_2 ex);
}
