/*
 * Appends i's decimal digits then ch to sb and returns the builder's whole text, e.g. 12 and 'x'
 * add "12x".
 */
package unnamed;

public final class IntCharAppender {
    public static String appendIntAndChar(StringBuilder sb, int i, char ch) {
        sb.append(i);
        sb.append(ch);
        return sb.toString();
    }
}
