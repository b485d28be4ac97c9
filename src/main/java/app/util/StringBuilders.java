/*
 * StringBuilder helpers; joinPath appends both parts to the given builder, which keeps them
 * afterwards.
 */
package app.util;

public final class StringBuilders {
    public static String joinPath(StringBuilder sb, String first, String second) {
        return sb.append(first).append(second).toString();
    }

    public static StringBuilder fromString(String s) {
        return new StringBuilder(s);
    }
}
