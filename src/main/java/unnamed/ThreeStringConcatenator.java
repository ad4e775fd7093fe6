/*
 * Concatenates a, b and c in order; a null argument appears as "null".
 */
package unnamed;

public final class ThreeStringConcatenator {
    public static String concatThreeStrings(String a, String b, String c) {
        return a + b + c;
    }
}
