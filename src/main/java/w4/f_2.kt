/*
 * Copies a collection into an array: a builds a new Object array, and b fills the caller's typed
 * array or a new one of the same type. Both use size only as the starting capacity: they grow if
 * the iterator yields more elements and trim or null-terminate if it yields fewer.
 */
@file:JvmName("f_2")

package w4

private val a = arrayOfNulls<Any>(0)

fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size

    if (size == 0) {
        return a
    }

    val iter = collection.iterator()

    if (!iter.hasNext())
        return a
    var result: Array<Any?> = arrayOfNulls(size)
    var i = 0
    while (true) {
        result[i++] = iter.next()
        if (i >= result.size) {
            // The collection may yield more elements than its size reported.
            if (!iter.hasNext()) return result
            // Grows by about half, (size * 3 + 1) ushr 1, so 4 becomes 6. A result no larger than
            // the current size, as with very large sizes, is capped at 2147483645, and an array
            // already that large throws OutOfMemoryError.
            var newSize = result.size * 3 + 1 ushr 1
            if (newSize <= result.size) {
                if (result.size >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else {
            if (!iter.hasNext()) return result.copyOf(i)
        }
    }
}

fun b(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    var result = array
    val size = collection.size
    if (size == 0) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }

    val iter = collection.iterator()

    if (!iter.hasNext()) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }
    if (size > result.size) {
        // An array that is too small is replaced by a new one with the same component type and the
        // reported size.
        result = java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i++] = iter.next()
        if (i >= result.size) {
            // The collection may yield more elements than its size reported.
            if (!iter.hasNext()) return result
            var newSize = result.size * 3 + 1 ushr 1
            if (newSize <= result.size) {
                if (result.size >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else {
            if (!iter.hasNext()) {
                // When the caller's array is larger than needed, the slot after the last element
                // is set to null. For example, two elements in a five-slot array leave index 2
                // null.
                if (result === array) {
                    result[i] = null
                    return result
                }
                return result.copyOf(i)
            }
        }
    }
}
