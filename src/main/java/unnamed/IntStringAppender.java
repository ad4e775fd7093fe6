/*
 * Appends i in decimal then s to sb and returns all of sb's contents.
 */
package unnamed;

public final class IntStringAppender {
    public static String appendIntAndString(StringBuilder sb, int i, String s) {
        sb.append(i);
        sb.append(s);
        return sb.toString();
    }
}
