package unnamed;

import kotlin.UShort;
import kotlin.UShortArray;
import kotlin.jvm.functions.Function1;

public final class UShortArrayElementInvoker {
    /**
     * The element is read as unsigned: a stored -1 reaches fn as 65535.
     */
    public static Object invokeWithUShort(short[] arr, int i, Function1 fn) {
        return fn.invoke(UShort.box_impl(UShortArray.get_Mh2AYeg(arr, i)));
    }
}
