/*
 * Appends s1 then s2 to sb in place and returns all of sb's text, earlier content included.
 */
package unnamed;

public final class StringBuilderStringAppender {
    public static String appendTwoStrings(StringBuilder sb, String s1, String s2) {
        sb.append(s1);
        sb.append(s2);
        return sb.toString();
    }
}
