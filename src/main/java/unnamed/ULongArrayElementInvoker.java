package unnamed;

import kotlin.ULong;
import kotlin.ULongArray;
import kotlin.jvm.functions.Function1;

public final class ULongArrayElementInvoker {
    /**
     * The element is read as unsigned: a stored -1 reaches fn as 2^64 - 1.
     */
    public static Object invokeWithULong(long[] arr, int i, Function1 fn) {
        return fn.invoke(ULong.box_impl(ULongArray.get_s_VKNKU(arr, i)));
    }
}
