/*
 * Base for intent services that act as command owners. Each instance gets its own CommandManager,
 * and the completion strategy always comes from AndroidPlatform.
 */
package com.brivitra.core.authenticator.service

import android.app.IntentService
import com.brivitra.communication.CommandCompletionStrategy
import com.brivitra.communication.CommandCompletionStrategyProvider
import com.brivitra.communication.CommandManager
import com.brivitra.communication.CommandOwner
import com.brivitra.core.authenticator.AndroidPlatform

abstract class AuthenticatorIntentService(
    name: String
) : IntentService(name), CommandOwner, CommandCompletionStrategyProvider {
    final override val commandManager: CommandManager = CommandManager()
    /**
     * Not stored: the getter re-reads AndroidPlatform on every access.
     */
    final override val completionStrategy: CommandCompletionStrategy
        get() = AndroidPlatform.androidCommandCompletionStrategy
}
