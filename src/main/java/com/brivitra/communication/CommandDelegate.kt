/*
 * Callback that receives a finished command and its owner; the owner is null once its weak
 * reference has been cleared.
 */
package com.brivitra.communication

interface CommandDelegate<Owner, T: Any, R : Any> {
    fun commandDidFinish(owner: Owner?, command: Command<out T, out R>)
}
