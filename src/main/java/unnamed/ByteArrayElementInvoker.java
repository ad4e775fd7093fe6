package unnamed;

import kotlin.UByte;
import kotlin.UByteArray;
import kotlin.jvm.functions.Function1;

public final class ByteArrayElementInvoker {
    /**
     * The byte is read as unsigned, so a stored -1 reaches fn as 255.
     */
    public static Object invokeWithUByte(byte[] arr, int i, Function1 fn) {
        return fn.invoke(UByte.box_impl(UByteArray.get_w2LRezQ(arr, i)));
    }
}
