/*
 * Appends t's message to sb and returns the full text; a null message appends "null".
 */
package unnamed;

public final class ThrowableMessageAppender {
    public static String appendThrowableMessage(Throwable t, StringBuilder sb) {
        sb.append(t.getMessage());
        return sb.toString();
    }
}
