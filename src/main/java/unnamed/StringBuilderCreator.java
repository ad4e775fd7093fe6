/*
 * Returns a new StringBuilder already holding prefix; a null prefix becomes "null".
 */
package unnamed;

public final class StringBuilderCreator {
    public static StringBuilder startBuilder(String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        return sb;
    }
}
