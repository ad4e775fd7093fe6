package unnamed;

import kotlin.UInt;
import kotlin.UIntArray;
import kotlin.jvm.functions.Function1;

public final class UIntArrayElementInvoker {
    /**
     * The element is read as unsigned: a stored -1 reaches fn as 4294967295.
     */
    public static Object invokeWithUInt(int[] arr, int i, Function1 fn) {
        return fn.invoke(UInt.box_impl(UIntArray.get_pVg5ArA(arr, i)));
    }
}
