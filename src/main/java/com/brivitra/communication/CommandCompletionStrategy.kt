/*
 * Wraps a function that decides where and when completion Runnables run.
 */
package com.brivitra.communication

class CommandCompletionStrategy(
    val complete: (run: Runnable) -> Unit
) {

}
