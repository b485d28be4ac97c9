// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.d;

/** ItemRequestBuilder stand-in. */
public abstract class z implements r {
    /** getItemWithPath */
    public abstract z b(String path);

    /** createSession */
    public abstract f_2 a(c_2 descriptor);
}
