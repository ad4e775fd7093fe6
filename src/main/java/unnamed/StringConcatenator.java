/*
 * Concatenates prefix with value's string form; a null value becomes the text "null".
 */
package unnamed;

public final class StringConcatenator {
    public static String concatToString(String prefix, Object value) {
        return prefix + value;
    }
}
