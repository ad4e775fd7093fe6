/*
 * Concatenates a and b; a null argument contributes the text "null".
 */
package unnamed;

public final class StringPairConcatenator {
    public static String concatStrings(String a, String b) {
        return a + b;
    }
}
