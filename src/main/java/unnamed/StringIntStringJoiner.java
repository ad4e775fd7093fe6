/*
 * Puts value's decimal form between prefix and suffix, e.g. "[", 7, "]" give "[7]".
 */
package unnamed;

public final class StringIntStringJoiner {
    public static String joinStringIntString(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }
}
