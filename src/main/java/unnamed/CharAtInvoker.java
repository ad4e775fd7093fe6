/*
 * Passes the char at index i, boxed as a Character, to fn and returns fn's result.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class CharAtInvoker {
    public static Object invokeWithChar(CharSequence cs, int i, Function1 fn) {
        return fn.invoke(cs.charAt(i));
    }
}
