// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.h;

/** QueryOption stand-in. */
public class c_2 extends b_2 {
    public c_2(String name, String value) {
        super(name, value);
    }
}
