/*
 * Calls fn with arr[i] read as unsigned, so -1 arrives as 4294967295.
 */
package unnamed

object UIntArrayElementInvoker {
    @JvmStatic
    fun invokeWithUInt(arr: IntArray, i: Int, fn: (Any?) -> Any?): Any? = fn(arr[i].toUInt())
}
