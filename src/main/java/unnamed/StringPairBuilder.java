/*
 * Returns a new StringBuilder holding prefix followed by suffix, still open for further appends.
 */
package unnamed;

public final class StringPairBuilder {
    public static StringBuilder buildConcatenated(String prefix, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(suffix);
        return sb;
    }
}
