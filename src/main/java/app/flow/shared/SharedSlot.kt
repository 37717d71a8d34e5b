package app.flow.shared

import kotlin.coroutines.Continuation

// A slot that one collector of a SharedSlotHolder holds at a time.
abstract class SharedSlot {
    // Takes the slot for the holder; false when it is in use.
    abstract fun tryAllocate(owner: SharedSlotHolder): Boolean

    // Frees the slot and returns the continuations to resume once the holder's lock is released.
    abstract fun free(owner: SharedSlotHolder): Array<Continuation<Unit>?>
}
