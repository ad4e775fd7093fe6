/*
 * Appends s1, ch and s2 to sb in place; callers read the result from sb.
 */
package unnamed;

public final class StringCharAppender {
    public static void appendStringCharString(StringBuilder sb, String s1, char ch, String s2) {
        sb.append(s1);
        sb.append(ch);
        sb.append(s2);
    }
}
