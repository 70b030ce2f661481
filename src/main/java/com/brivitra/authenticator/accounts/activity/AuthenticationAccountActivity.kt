/*
 * Main account screen that hosts AccountHostFragment. On a fresh launch and on each new intent, it
 * checks the intent for an account whose push acknowledgement failed and shows a single-code
 * dialog for that account. On every resume it clears all of the app's notifications and shows the
 * EULA when EULA.shouldShow says it is needed.
 */
package com.brivitra.authenticator.accounts.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brivitra.authenticator.R
import com.brivitra.authenticator.accounts.fragment.AccountHostFragment
import com.brivitra.authenticator.accounts.fragment.SingleCodeDialogFragment
import com.brivitra.core.authenticator.EULA
import com.brivitra.core.authenticator.activity.AuthenticatorActivity
import com.brivitra.pushnotifications.acknowledge.AcknowledgeService

class AuthenticationAccountActivity : AuthenticatorActivity() {

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        showAccountDialogIfNeeded(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentFragment(AccountHostFragment::class.java)
        setTitle(R.string.app_name)

        // Runs only on first creation. After a recreation, the restored fragment manager already
        // holds any dialog shown earlier, so showing it again would add a duplicate.
        if (savedInstanceState == null) {
            showAccountDialogIfNeeded(intent)
        }
    }

    private fun showAccountDialogIfNeeded(intent: Intent?) {
        // Nothing is shown when the intent carries no failed-acknowledgement account.
        AcknowledgeService.getFailedAcknowledgeAccount(intent)?.also {
            SingleCodeDialogFragment.show(
                supportFragmentManager,
                it,
                SingleCodeDialogFragment.Type.FailedAcknowledge,
                true
            )
        }
    }

    /**
     * Runs every time the activity returns to the foreground, so notifications posted meanwhile
     * are cleared and the EULA check is repeated on each return.
     */
    override fun onResume() {
        super.onResume()

        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()

        if (EULA.shouldShow(this)) {
            EULA.show(this)
        }
    }

}
