/*
 * Receives an operation's outcome; a null error means success.
 */
package com.brivitra.communication

interface CommandOperationFinishedCallback<T : Any, R : Any> {
    fun onCommandFinished(command: Command<out T, R>, error: CommandError?)
}
