/*
 * Appends prefix then suffix to sb in place and returns its whole text; a null prefix throws.
 */
package unnamed;

public final class StringBuilderJoiner {
    public static String joinWithBuilder(String prefix, StringBuilder sb, String suffix) {
        sb.append(prefix.toString());
        sb.append(suffix);
        return sb.toString();
    }
}
