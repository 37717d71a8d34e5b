/*
 * Boolean callback that ignores its argument and does nothing.
 */
package com.selnevik.quiz.MGame

private object NoOpCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // do nothing
    }
}
