package work.constraints

import asyncflow.Stream
import asyncflow.producerFlow
import channelflow.awaitClose2
import work.model.WorkSpec
import work.constraints.ConstraintListener
import work.state.ConstraintsState
import work.trackers.ConstraintTracker

abstract class ConstraintController<T>(private val tracker: ConstraintTracker<T>) {

    abstract fun isConstrained(workSpec: WorkSpec): Boolean

    abstract fun isConstraintSatisfied(state: T): Boolean
    
    abstract fun getConstraintCount(): Int

    /**
     * @return `true` if [isConstrained] holds for the work spec and the tracker's current state
     * passes [isConstraintSatisfied].
     */
    fun meetsConstraints(workSpec: WorkSpec): Boolean {
        // Short-circuits: when the spec is not constrained, the tracker state is never read and
        // the result is false.
        return isConstrained(workSpec) && isConstraintSatisfied(tracker.currentState())
    }

    /**
     * @return a stream of constraint states, sent whenever the tracker reports a change.
     */
    fun observeConstraints(): Stream<ConstraintsState> {
        return producerFlow {
            val listener = object : ConstraintListener<T> {
                override fun onConstraintChanged(value: T) {
                    // Every tracker change is mapped on the spot: Active carries the current
                    // constraint count, and an unsatisfied value sends Inactive.
                    sink().push(
                        if (isConstraintSatisfied(value)) {
                            ConstraintsState.Active(getConstraintCount())
                        } else {
                            ConstraintsState.Inactive
                        }
                    )
                }
            }
            // The listener is added only when the producer block runs, and it stays until the
            // stream closes.
            tracker.addListener(listener)
            // Unregisters the listener once the stream is closed
            awaitClose2 { tracker.removeListener(listener) }
        }
    }
}
