/*
 * Selection callback that casts the chosen index to Int, looks up its item and selects that mode.
 */
package com.selnevik.quiz.MGame

private class ShowSelectedItem(
    private val items: Array<String>,
    private val logic: GameLogic
) : (Any?) -> Unit {
    override fun invoke(which: Any?) {
        // A non-Int argument throws ClassCastException, and an index outside items throws
        // ArrayIndexOutOfBoundsException.
        val index = which as Int
        val selectedCategory = items[index]
        GameLogic.runSelectMode(logic, selectedCategory)
    }
}
