/*
 * Hands out reusable slots from a lazily created array, under a lock on the holder, and doubles
 * the array once every slot is in use. acquireSlot scans in a circle from nextIndex until a slot
 * accepts allocation. releaseSlot frees a slot and then resumes the continuations that freeing
 * returned.
 */
package app.flow.shared

abstract class SharedSlotHolder {
    private var usedCount = 0
    private var nextIndex = 0
    private var slots: Array<SharedSlot?>? = null

    protected abstract fun newSlotArray(size: Int): Array<SharedSlot?>

    protected abstract fun createSlot(): SharedSlot

    protected fun acquireSlot(): SharedSlot = synchronized(this) {
        var array = slots
        if (array == null) {
            array = newSlotArray(2)
            slots = array
        } else if (usedCount >= array.size) {
            // Doubling keeps existing slots at their indices and leaves null entries after them,
            // which the scan below fills on demand (2 used slots grow to 4 entries).
            array = array.copyOf(array.size * 2).also { slots = it }
        }
        var idx = nextIndex
        var slot: SharedSlot
        do {
            slot = array[idx] ?: createSlot().also { array[idx] = it }
            idx = (idx + 1) % array.size
        } while (!slot.tryAllocate(this))
        nextIndex = idx
        usedCount++
        slot
    }

    protected fun releaseSlot(slot: SharedSlot) {
        val first = synchronized(this) {
            usedCount--
            if (usedCount == 0) nextIndex = 0
            slot.free(this)
        }
        // Resuming happens after the synchronized block, so resumed code never runs while this
        // holder's lock is held.
        for (cont in first) {
            cont?.resumeWith(Result.success(Unit))
        }
    }

    protected fun getSlots(): Array<SharedSlot?>? = slots
}
