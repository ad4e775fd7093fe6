/*
 * Calls fn with arr[i] read as unsigned, so -1 arrives as 18446744073709551615.
 */
package unnamed

object ULongArrayElementInvoker {
    @JvmStatic
    fun invokeWithULong(arr: LongArray, i: Int, fn: (Any?) -> Any?): Any? = fn(arr[i].toULong())
}
