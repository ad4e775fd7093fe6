/*
 * Calls fn with arr[i] read as unsigned, so -1 arrives as 255.
 */
package unnamed

object ByteArrayElementInvoker {
    @JvmStatic
    fun invokeWithUByte(arr: ByteArray, i: Int, fn: (Any?) -> Any?): Any? = fn(arr[i].toUByte())
}
