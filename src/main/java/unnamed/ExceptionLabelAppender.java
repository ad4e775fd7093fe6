package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class ExceptionLabelAppender {
    /**
     * Mutates sb in place and returns its entire contents, not just the label.
     */
    public static String appendExceptionLabel(RecyclerView rv, StringBuilder sb) {
        sb.append(rv.exceptionLabel());
        return sb.toString();
    }
}
