/*
 * Tracks queued commands, runs their HTTP operations on a cached thread pool and can hold back
 * completions. While paused, results reported by operations are stored instead of delivered, and
 * resumeCommands replays them with the given owner attached. The pause flag and the stored results
 * are guarded by the manager's monitor, which the callback also locks.
 */
package com.brivitra.communication

import java.util.concurrent.Executors

class CommandManager {
    private val _commands = mutableListOf<Command<*, *>>()
    private val _executorService = Executors.newCachedThreadPool()
    private val _finishedCommands = mutableMapOf<Command<*, *>, CommandError?>()

    private var _areCommandsPaused = false

    fun <T: Any, R : Any> queueCommand(command: Command<out T, R>): CommandOperation<T, R> {
        _commands.add(command)
        return CommandOperation(command, CommandOperationCallback()).apply {
            addToQueue(_executorService)
        }
    }

    fun removeCommand(command: Command<*, *>) {
        _commands.remove(command)
    }

    @Synchronized
    fun pauseCommands() {
        _areCommandsPaused = true
    }

    @Synchronized
    fun resumeCommands(owner: CommandOwner) {
        _areCommandsPaused = false
        // Each stored command gets the resuming owner, which replaces a weak reference that may
        // have been cleared.
        _finishedCommands.entries.forEach { (command, error) ->
            command.setCommandOwner(owner)
            command.finishWithError(error)
        }
        _finishedCommands.clear()
    }

    fun cancelAllCommands() {
        _commands.forEach { it.cancel() }
        _commands.clear()
    }

    inner class CommandOperationCallback<T: Any, R: Any> : CommandOperationFinishedCallback<T, R> {
        override fun onCommandFinished(command: Command<out T, R>, error: CommandError?) {
            // Commands without a delegate, or ones that have already completed, are dropped here.
            if (!command.hasDelegate()) {
                return
            }

            synchronized(this@CommandManager) {
                if (_areCommandsPaused) {
                    _finishedCommands[command] = error
                }
                else {
                    command.finishWithError(error)
                }
            }
        }
    }
}
