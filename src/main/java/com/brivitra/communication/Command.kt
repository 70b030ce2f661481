/*
 * Holds one request/response exchange and routes its completion back to a caller. execute stores
 * the owner weakly, keeps the delegate and queues the command through the owner's manager. The
 * operation later calls finishWithError, which hands completeAndNotify to the completion strategy.
 * That step notifies the delegate, removes the command from the manager and drops both references,
 * so hasDelegate is false afterward.
 */
package com.brivitra.communication

import java.lang.ref.WeakReference

class Command<T : Any, R : Any>(
    val request: T,
    val responseClass: Class<R>,
    val connectionDetails: ConnectionDetails,
    private val _completionStrategy: CommandCompletionStrategy
) {
    private var _operation: CommandOperation<T, R>? = null

    private var _owner: WeakReference<CommandOwner>? = null

    private var _target: CommandDelegate<in CommandOwner, in T, in R>? =
        null

    private var _response: R? = null

    val requestClass: Class<out T>
        get() = request.javaClass
    val response: R?
        get() = _response
    var error: CommandError? = null
        private set

    fun setResponse(response: R) {
        _response = response
    }

    fun setCommandOwner(owner: CommandOwner) {
        _owner = WeakReference(owner)
    }

    fun execute(
        owner: CommandOwner,
        commandDelegate: CommandDelegate<in CommandOwner, in T, in R>
    ) {
        _owner = WeakReference(owner)
        _target = commandDelegate
        // If the owner has no manager, nothing is queued and the command never finishes.
        _operation = owner.commandManager?.queueCommand(this)
    }

    fun finishWithError(error: CommandError?) {
        this.error = error
        this._operation = null
        this._completionStrategy.complete { completeAndNotify() }
    }

    private fun completeAndNotify() {
        val owner: CommandOwner? = _owner?.get()
        _target?.commandDidFinish(owner, this)
        owner?.commandManager?.removeCommand(this)
        this._owner = null
        this._target = null
    }

    fun cancel() {
        _operation?.cancel()
        _operation = null
    }

    fun hasDelegate(): Boolean =
        _target != null

    fun hasError(): Boolean =
        error != null
}
