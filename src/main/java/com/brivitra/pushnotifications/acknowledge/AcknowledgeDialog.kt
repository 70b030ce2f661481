package com.brivitra.pushnotifications.acknowledge

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.brivitra.otpkit.OtpAccount
import com.brivitra.pushnotifications.R
import com.brivitra.pushnotifications.command.Acknowledge

/**
 * Fragment which shows an Acknowledge dialog for the given [OtpAccount].
 */
class AcknowledgeDialog : DialogFragment() {

    private lateinit var _account: OtpAccount
    private lateinit var _callback: Callback

    interface Callback {
        fun onAcknowledge(type: Acknowledge.Type)
        fun onCancelAcknowledge()
    }

    companion object {

        private const val BUNDLE_EXTRA_OTP_ACCOUNT = "OtpAccount"

        /**
         * Creates a Bundle for the AcknowledgeDialog holding the [OtpAccount]
         * @param account source OtpAccount
         * @return bundle for this dialog that holds the OtpAccount
         */
        fun createArgsBundle(account: OtpAccount): Bundle {
            val b = Bundle()
            b.putSerializable(BUNDLE_EXTRA_OTP_ACCOUNT, account)
            return b
        }
    }

    // region Base Overrides
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement Callback, or this cast throws ClassCastException on
        // attach.
        _callback = activity as Callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must come from createArgsBundle. Without any arguments, requireArguments
        // throws.
        _account = requireArguments().getSerializable(BUNDLE_EXTRA_OTP_ACCOUNT) as OtpAccount
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.acknowledge_activity, null, false)

        // A blank issuer leaves the layout's default title text in place.
        if (_account.issuer.isNotBlank()) {
            val allowAccessTitle = view.findViewById<TextView>(R.id.allow_access_title)
            allowAccessTitle.text = getString(R.string.allow_access_to_org, _account.issuer)
        }

        val allowAccessText = view.findViewById<TextView>(R.id.allow_access_details)
        allowAccessText.text = buildMessage()

        return AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton(R.string.acknowledge_approve) { _, _ ->
                _callback.onAcknowledge(Acknowledge.Type.Accept)
            }
            .setNegativeButton(R.string.acknowledge_deny) { _, _ ->
                _callback.onAcknowledge(Acknowledge.Type.Decline)
            }
            .create()
    }

    /**
     * Runs when the user cancels the dialog, not when it is dismissed for a newer prompt or
     * destroyed with its activity.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        _callback.onCancelAcknowledge()
    }
    // endregion

    // region Private Functions
    private fun buildMessage(): CharSequence {
        // Splits a label like "jdoe (PROD)" into username "jdoe" and environment "PROD". If the
        // label has no " (", both parts are the whole label, because substringAfter and
        // substringBeforeLast return the input when the delimiter is missing.
        val username = _account.label.substringBefore(" (")
        val environment =
            _account.label.substringAfter(" (").substringBeforeLast(")")

        return getString(R.string.user_and_env_details, username, environment)
    }
    // endregion
}
