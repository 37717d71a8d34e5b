/*
 * Reusable callback that accepts any single argument and ignores it.
 */
package app.friends

object DoNothingCallback : (Any?) -> Unit {
    override fun invoke(p1: Any?) {}
}
