// Stand-in for the Encodings constants of the unserved lib.common.io.util helper library: the
// default text encoding name.
package lib.common.io.util;

public class Encodings {
    public static final String DEFAULT = "UTF-8";
}
