// Stand-in for the OneDrive SDK (not served by any registry), under the obfuscated names the app uses.
// Sign-in is always refused, so no client is ever built and the drive members below are never reached.
package b.e.a.d;

/** Drive stand-in: only the quota is read. */
public class h {
    public Quota d;

    public static class Quota {
        /** total */
        public long d;
        /** used */
        public long e;
    }
}
