package com.brivitra.pushnotifications.acknowledge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brivitra.core.authenticator.activity.AuthenticatorActivity
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.brivitra.pushnotifications.NotificationPayload
import com.brivitra.pushnotifications.PendingNotificationStore
import com.brivitra.pushnotifications.command.Acknowledge

/**
 * Activity which shows an Acknowledge dialog for the given push notification payload. It also
 * handles cancelling the pending notification and starting the service to continue the
 * service.
 */
class AcknowledgeActivity : AuthenticatorActivity(), AcknowledgeDialog.Callback {

    /**
     * Set from the launching intent on every create or new intent, so the callbacks always act on
     * the latest payload.
     */
    private lateinit var _payload: NotificationPayload

    companion object {

        private const val BUNDLE_EXTRA_NOTIFICATION_PAYLOAD = "NotificationPayload"

        /**
         * Creates an Intent to start the AcknowledgeActivity with the given
         * NotificationPayload. This notification payload is later retrieved by calling
         * [getPayload]
         * @param context the context invoking the Acknowledge Activity
         * @param payload notification payload that has the information required to place an
         * ACKNOWLEDGE call
         * @return Intent to launch Acknowledge Activity.
         */
        fun createIntent(context: Context, payload: NotificationPayload): Intent {
            val intent = Intent(context, AcknowledgeActivity::class.java)
            // The payload travels as a Serializable extra, and getPayload reads it back under the
            // same key.
            intent.putExtra(BUNDLE_EXTRA_NOTIFICATION_PAYLOAD, payload)
            return intent
        }

        /**
         * Retrieves the NotificationPayload from the given intent.
         * @return the notification payload for an acknowledge call
         * @throws NullPointerException if there is no payload associated with the intent.
         */
        private fun getPayload(intent: Intent): NotificationPayload {
            return intent.getSerializableExtra(BUNDLE_EXTRA_NOTIFICATION_PAYLOAD) as NotificationPayload
        }
    }

    // region Base Overrides

    override fun onNewIntent(intent: Intent?) {
        // Runs when an existing instance receives another intent. The new payload replaces the old
        // one and the dialog is rebuilt.
        super.onNewIntent(intent)
        onCreateInternal(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasActionBar(false)
        title = null

        onCreateInternal(intent)
    }
    // endregion

    // region Private Methods
    private fun onCreateInternal(intent: Intent?) {
        // Runs before the payload is read, so the pending record is cleared even if reading the
        // payload then throws.
        PendingNotificationStore.invalidate(applicationContext)

        // A null intent, or an intent without the payload extra, ends in an exception rather than
        // an empty screen.
        val payload = if (intent != null) getPayload(intent) else null
        if (payload != null) {
            _payload = payload
        } else {
            // Should be impossible
            throw IllegalArgumentException("Cannot have a null payload.")
        }

        // If no account is stored for the notification source, no dialog is shown and the
        // activity finishes.
        val account = OtpAccountStore.getOtpAccount(this, _payload.notificationSource)
        if (account != null) {
            showAcknowledgeDialog(account)
        } else {
            finish()
        }
    }

    private fun showAcknowledgeDialog(account: OtpAccount) {
        // Dismisses any earlier dialog with the same tag, so at most one is shown.
        getAcknowledgeDialogInstance()?.dismiss()

        val fragment = AcknowledgeDialog()
        fragment.arguments = AcknowledgeDialog.createArgsBundle(account)
        fragment.show(supportFragmentManager, AcknowledgeDialog::class.java.name)
    }

    private fun getAcknowledgeDialogInstance(): AcknowledgeDialog? {
        return supportFragmentManager.findFragmentByTag(AcknowledgeDialog::class.java.name) as? AcknowledgeDialog
    }
    // endregion

    // region AcknowledgeDialog Callback Impl
    override fun onAcknowledge(type: Acknowledge.Type) {
        // The service gets the same payload, so it can cancel the notification and look up the
        // account itself.
        startService(AcknowledgeService.createIntent(this, type, _payload))
        finish()
    }

    override fun onCancelAcknowledge() {
        finish()
    }
    // endregion
}
