/*
 * Base fragment for screens hosted by an AuthenticatorActivity: it rejects any other host when
 * attached, then takes its command completion strategy from AndroidPlatform and its snackbar from
 * the host activity.
 */
package com.brivitra.core.authenticator.fragment

import android.app.Activity
import android.content.Context
import com.brivitra.communication.CommandCompletionStrategy
import com.brivitra.communication.CommandCompletionStrategyProvider
import com.brivitra.core.authenticator.AndroidPlatform
import com.brivitra.core.authenticator.activity.AuthenticatorActivity
import com.brivitra.core.authenticator.snackbar.SnackbarDelegate

abstract class AuthenticatorFragment : EpicFragment(), CommandCompletionStrategyProvider {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let { assertProperHostActivity(it) }
            ?: throw IllegalStateException("Host activity cannot be null.")
    }

    /**
     * Unchecked cast that holds only because onAttach has already rejected any host that is not an
     * AuthenticatorActivity.
     */
    private val authenticatorActivity: AuthenticatorActivity
        get() = activity as AuthenticatorActivity

    override val completionStrategy: CommandCompletionStrategy
        get() = AndroidPlatform.androidCommandCompletionStrategy

    /**
     * Open so subclasses can show snackbars in their own view instead of the activity's default
     * one.
     */
    open val snackbarDelegate: SnackbarDelegate
        get() = authenticatorActivity.getDefaultSnackbarDelegate()

    companion object {
        private fun assertProperHostActivity(a: Activity) {
            if (a !is AuthenticatorActivity)
                throw IllegalStateException("Parent activity of AuthenticatorFragment must be of type AuthenticatorActivity")
        }
    }
}
