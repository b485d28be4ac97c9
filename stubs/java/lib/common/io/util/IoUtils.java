// Stand-in for the IoUtils class of the unserved lib.common.io.util helper library: reads a whole
// stream into a String (through commons-io) and closes it.
package lib.common.io.util;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    public static String readString(InputStream in, String encoding) throws IOException {
        try {
            return IOUtils.toString(in, encoding);
        } finally {
            in.close();
        }
    }
}
