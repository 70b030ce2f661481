/*
 * Exposes the completion strategy that an implementer wants commands to use.
 */
package com.brivitra.communication

interface CommandCompletionStrategyProvider {
    val completionStrategy: CommandCompletionStrategy
}
