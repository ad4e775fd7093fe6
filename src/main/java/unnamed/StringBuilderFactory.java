/*
 * Puts prefix, number in decimal and suffix into a new builder; "item", 3, "s" give "item3s".
 */
package unnamed;

public final class StringBuilderFactory {
    public static StringBuilder buildStringBuilder(String prefix, int number, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(number);
        sb.append(suffix);
        return sb;
    }
}
