package com.brivitra.core.authenticator

import android.os.Handler
import android.os.Looper
import com.brivitra.communication.CommandCompletionStrategy

class AndroidPlatform {
    /**
     * The getter builds a new strategy on each access, and the looper is chosen on the posting
     * thread at post time.
     */
    companion object {
        /**
         * Posts completions to the current thread's looper, or to the main looper
         * when the current thread has none.
         */
        val androidCommandCompletionStrategy: CommandCompletionStrategy
            get() = CommandCompletionStrategy(
                complete = { action ->
                    Handler(Looper.myLooper() ?: Looper.getMainLooper()).post(action)
                }
            )
    }
}
