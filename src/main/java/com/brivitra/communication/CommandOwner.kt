/*
 * Supplies the manager that queues this owner's commands, possibly none.
 */
package com.brivitra.communication

interface CommandOwner {
    val commandManager: CommandManager?
}
