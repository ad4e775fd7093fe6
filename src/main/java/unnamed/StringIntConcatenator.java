/*
 * Appends i's decimal form to str, e.g. "id" and 42 give "id42".
 */
package unnamed;

public final class StringIntConcatenator {
    public static String concatStringInt(String str, int i) {
        return str + i;
    }
}
