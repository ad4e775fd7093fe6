/*
 * Calls fn with arr[i] read as unsigned, so -1 arrives as 65535.
 */
package unnamed

object UShortArrayElementInvoker {
    @JvmStatic
    fun invokeWithUShort(arr: ShortArray, i: Int, fn: (Any?) -> Any?): Any? = fn(arr[i].toUShort())
}
