package com.brivitra.pushnotifications.acknowledge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brivitra.communication.Command
import com.brivitra.communication.CommandDelegate
import com.brivitra.communication.CommandOwner
import com.brivitra.communication.ConnectionDetails
import com.brivitra.core.authenticator.service.AuthenticatorIntentService
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.exception.UnableToDecryptAuthTokenException
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.brivitra.pushnotifications.NotificationManagerUtils
import com.brivitra.pushnotifications.NotificationPayload
import com.brivitra.pushnotifications.PendingNotificationStore
import com.brivitra.pushnotifications.command.Acknowledge
import com.brivitra.pushnotifications.command.UpdatedAuthenticator
import com.brivitra.util.Base64
import java.net.URL

/**
 * Service that communicates with ECF to place an Acknowledge Service call.
 */
class AcknowledgeService :
    AuthenticatorIntentService(name = AcknowledgeService::class.java.name) {

    companion object {
        private const val INTENT_EXTRA_PAYLOAD = "Payload"
        private const val INTENT_EXTRA_ACKNOWLEDGE_TYPE = "AcknowledgeType"

        private const val UPDATE_ENDPOINT = "UpdateAuthenticator"
        private const val BUNDLE_ARG_FAILED_ACK_ACCOUNT = "FailedAcknowledgeAccount"

        /**
         * Creates an intent to start an [AcknowledgeService] with the given account
         * @param context the context that requested the service to be started
         * @param type the acknowledge type based on user's response choice
         * @param payload the push notification payload that has the acknowledge information
         */
        fun createIntent(context: Context, type: Acknowledge.Type, payload: NotificationPayload): Intent {
            val serviceIntent = Intent(context, AcknowledgeService::class.java)
            serviceIntent.putExtra(INTENT_EXTRA_PAYLOAD, payload)
            serviceIntent.putExtra(INTENT_EXTRA_ACKNOWLEDGE_TYPE, type)

            return serviceIntent
        }

        /**
         * Get the request code for the pending intent, different for different acknowledge types.
         * @param type the acknowledge type to get the request code off of
         * @return request code as an int based on type
         */
        fun getRequestCodeFromType(type: Acknowledge.Type): Int {
            // Request codes equal the type's ECFValue, so pending intents for types with different
            // values stay distinct instead of replacing each other.
            return type.ECFValue
        }

        /**
         * @return the [NotificationPayload] from the given intent
         * @throws NullPointerException in case no payload was received
         */
        private fun getPayload(intent: Intent): NotificationPayload {
            return intent.getSerializableExtra(INTENT_EXTRA_PAYLOAD) as NotificationPayload
        }

        /**
         * @return the requested [Acknowledge.Type] if set on the intent
         *
         * @throws NullPointerException in case no type was received
         */
        private fun getAcknowledgeType(intent: Intent): Acknowledge.Type {
            return intent.getSerializableExtra(INTENT_EXTRA_ACKNOWLEDGE_TYPE) as Acknowledge.Type
        }

        /**
         * Create a bundle to return to the app from failed acknowledge message
         * @param account The account that was attempted to acknowledge
         * @return bundle for the activity to know which account couldn't be used for ACK
         */
        fun createArgsBundleForFailedAcknowledge(account: OtpAccount): Bundle {
            val bundle = Bundle()
            bundle.putSerializable(BUNDLE_ARG_FAILED_ACK_ACCOUNT, account)
            return bundle
        }

        /**
         * @return a failed acknowledge account from the given intent, or null if no account
         */
        fun getFailedAcknowledgeAccount(intent: Intent?): OtpAccount? {
            // This is a safe cast: a null intent, a missing extra or a value of another type all
            // yield null.
            return intent?.extras?.getSerializable(BUNDLE_ARG_FAILED_ACK_ACCOUNT) as? OtpAccount
        }
    }

    // region IntentService Overrides
    /**
     * @param intent the intent that holds payload and ack type
     */
    override fun onHandleIntent(intent: Intent?) {
        val localIntent = intent ?: return

        val payload = getPayload(localIntent)
        // The notification is cancelled and the pending record cleared before the account lookup,
        // so both happen even when the lookup throws.
        NotificationManagerUtils.cancelNotification(application, payload)

        PendingNotificationStore.invalidate(applicationContext)

        // Get the account based on the notification source
        val account =
            OtpAccountStore.getOtpAccount(applicationContext, payload.notificationSource) ?: throw RuntimeException("Expected a non-null account but account is null.")

        val acknowledgeType = getAcknowledgeType(localIntent)
        val delegate = AcknowledgeDelegate(account)

        // Decrypt the authToken from the payload
        val conDetails = try {
            // Constructing a URL can throw a MalformedURLException
            val url = URL(payload.acknowledgeURL!!)

            // Now decrypt the auth token, this can throw an exception in case of failure
            val authToken = account.getDecryptedAuthTokenForAcknowledge(payload.encryptedAuthToken!!,
                payload.tokenIV)
            ConnectionDetails(url, authToken)
        } catch (ex: UnableToDecryptAuthTokenException) {
            // Only a decryption failure is handled here. A missing or malformed URL, or a missing
            // token, propagates out of onHandleIntent. handleError shows nothing for Decline.
            delegate.handleError(this, acknowledgeType)
            return
        }

        // Check if the client's version is supported for making ACK call.
        // A null IV, or one with any non-zero byte, counts as a supported client. An IV that
        // decodes to only zero bytes, or to no bytes at all, sends the flow through
        // UpdateAuthenticator first.
        val clientVersionSupported = payload.tokenIV == null || Base64.decode(payload.tokenIV).any { it.toInt() != 0 }

        if (!clientVersionSupported) {
            // Keeps the acknowledge URL up to the first case-insensitive "ACKNOWLEDGE" and appends
            // the update endpoint, so "base/Acknowledge" becomes "base/UpdateAuthenticator". The
            // URL must contain that word, because indexOf otherwise returns -1 and substring
            // throws.
            val updateUrl = "${payload.acknowledgeURL!!.substring(0, payload.acknowledgeURL!!.indexOf("ACKNOWLEDGE", 0, true))}$UPDATE_ENDPOINT"
            val updateUrlDetails = URL(updateUrl)
            // The update call reuses the auth token decrypted for the acknowledge call.
            val updateUrlConnDetails = ConnectionDetails(updateUrlDetails, conDetails.AuthToken)
            // Update Authenticator
            Command(request = UpdatedAuthenticator.Request(packageManager.getPackageInfo(packageName, 0).versionName),
                responseClass = UpdatedAuthenticator.Response::class.java,
                connectionDetails = updateUrlConnDetails,
                _completionStrategy = completionStrategy).also { command ->
                command.execute(this, UpdateDelegate(acknowledgeType, conDetails, delegate))
            }
        } else {
            // Supported clients go straight to Acknowledge without the update call.
            callAcknowledgeService(acknowledgeType, conDetails, delegate)
        }
    }
    // endregion

    // region Private Methods

    /**
     * Calls the Acknowledge endpoint of the service
     * @param acknowledgeType Type of acknowledge option
     * @param conDetails connection details for the http request
     * @param delegate acknowledge delegate
     */
    private fun callAcknowledgeService(acknowledgeType: Acknowledge.Type, conDetails: ConnectionDetails, delegate: AcknowledgeDelegate) {
        // The request carries the type's ECFValue. AcknowledgeDelegate maps it back with fromValue
        // to decide how to handle errors.
        Command(request = Acknowledge.Request(acknowledgeType.ECFValue),
            responseClass = Acknowledge.Response::class.java,
            connectionDetails = conDetails,
            _completionStrategy = completionStrategy).also { command ->
            command.execute(this, delegate)
        }
    }

    /**
     * Starts the app's launcher activity with the account that could not be acknowledged
     * as an extra arg.
     */
    private fun startAccountActivityForAckError(account: OtpAccount) {
        // The extras tell the launched activity which account failed, and
        // getFailedAcknowledgeAccount reads them back.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.putExtras(createArgsBundleForFailedAcknowledge(account))
        startActivity(intent)
    }
    // endregion

    // region Nested Types

    /**
     * Handle Error Scenarios for ACK in this delegate
     */
    class AcknowledgeDelegate(private val _account: OtpAccount) :
        CommandDelegate<CommandOwner?, Acknowledge.Request, Acknowledge.Response> {

        override fun commandDidFinish(commandOwner: CommandOwner?, command: Command<out Acknowledge.Request, out Acknowledge.Response>) {
            // The type is recovered from the request itself, so one delegate serves both Accept
            // and Decline.
            val requestedType = Acknowledge.Type.fromValue(command.request.AcknowledgeType)

            // Only errors with an AcknowledgeService owner are handled. Successes and other owners
            // are ignored.
            when (commandOwner) {
                is AcknowledgeService -> if (command.hasError()) {
                    handleError(commandOwner, requestedType)
                }
            }
        }

        fun handleError(service: AcknowledgeService, requestedType: Acknowledge.Type) {
            // Only a failed Accept opens the app. A failed Decline ends with nothing shown.
            if (requestedType == Acknowledge.Type.Accept) {
                service.startAccountActivityForAckError(_account)
            }
        }
    }

    /**
     * Places the Acknowledge call once the update authenticator call has finished
     */
    class UpdateDelegate(private val _acknowledgeType: Acknowledge.Type,
                         private val _acknowledgeConDetails: ConnectionDetails,
                         private val _delegate: AcknowledgeDelegate):
        CommandDelegate<CommandOwner?, UpdatedAuthenticator.Request, UpdatedAuthenticator.Response> {

        override fun commandDidFinish(
            commandOwner: CommandOwner?,
            command: Command<out UpdatedAuthenticator.Request, out UpdatedAuthenticator.Response>
        ) {
            // The Acknowledge call follows whatever the update outcome was. It uses the original
            // acknowledge connection details, not the update URL.
            when(commandOwner) {
                is AcknowledgeService -> commandOwner.callAcknowledgeService(_acknowledgeType, _acknowledgeConDetails, _delegate)
            }
        }
    }

    // endregion
}
