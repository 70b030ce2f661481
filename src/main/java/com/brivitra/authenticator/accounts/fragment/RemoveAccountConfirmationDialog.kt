/*
 * Shows a confirmation dialog for deleting one OTP account, which is passed in through the
 * arguments bundle built by createArgsBundle. onCreate reads the account and requires the parent
 * fragment to implement Callback, so both must be in place before onCreateDialog runs. Confirming
 * removes the account from OtpAccountStore and then calls onAccountRemoved, while cancelling only
 * calls onRemoveAccountCanceled.
 */
package com.brivitra.authenticator.accounts.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.fragment.app.DialogFragment
import com.brivitra.authenticator.R
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.keystore.OtpAccountStore

class RemoveAccountConfirmationDialog : DialogFragment() {
    companion object {
        private const val ARGS_BUNDLE_ACCOUNT = "OtpAccount"

        /**
         * Callers set the returned bundle as this fragment's arguments, and onCreate reads it back
         * under the same key.
         */
        fun createArgsBundle(account: OtpAccount): Bundle {
            val args = Bundle()
            args.putSerializable(ARGS_BUNDLE_ACCOUNT, account)
            return args
        }
    }

    private lateinit var _callback: Callback
    private lateinit var _account: OtpAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a parent fragment, because parentFragment is null when the dialog is
        // shown from an activity's fragment manager, and that case throws here.
        if (parentFragment is Callback) {
            _callback = parentFragment as Callback
        } else {
            throw RuntimeException("Parent fragment must be an instance of ${Callback::class.java.name}.")
        }

        // The as? cast yields null for a missing key or for a value of another type, and either
        // case ends in the exception.
        _account = arguments?.getSerializable(ARGS_BUNDLE_ACCOUNT) as? OtpAccount ?: throw IllegalArgumentException("Cannot have a null OtpAccount.")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        builder.setIcon(R.drawable.ic_warning_white_24dp)
        builder.setTitle(R.string.remove_account_dialog_title)

        // The label is expected to end one character before the end of the prompt.
        val accountLabel = _account.getLabelDetails().getDisplayString(": ")
        val dialogMessageBuilder = SpannableStringBuilder()
        dialogMessageBuilder.append(requireContext().getString(R.string.remove_account_prompt, accountLabel))
        // For a prompt "Remove Foo?" with the label "Foo", the length is 11, so the bold span runs
        // from 7 to 10 and covers exactly "Foo". Both spans use the length measured before the
        // blank lines are appended below.
        dialogMessageBuilder.setSpan(StyleSpan(Typeface.BOLD), dialogMessageBuilder.length - accountLabel.length - 1, dialogMessageBuilder.length - 1, 0)
        // The label is coloured with the account's colour from the store, over the same range as
        // the bold style.
        dialogMessageBuilder.setSpan(ForegroundColorSpan(OtpAccountStore.getColor(requireContext(), _account)), dialogMessageBuilder.length - accountLabel.length - 1, dialogMessageBuilder.length - 1, 0)
        dialogMessageBuilder.append("\n\n")
        dialogMessageBuilder.append(requireContext().getString(R.string.remove_account_repercussions))
        builder.setMessage(dialogMessageBuilder)

        builder.setPositiveButton(R.string.action_remove_account) { _, _ -> onRemoveAccount() }

        builder.setNegativeButton(R.string.action_cancel) { _, _ -> _callback.onRemoveAccountCanceled() }

        return builder.create()
    }

    /**
     * The account is removed from the store first, and only then is the parent notified.
     */
    private fun onRemoveAccount() {
        OtpAccountStore.removeOtpAccount(context, _account)
        _callback.onAccountRemoved()
    }

    interface Callback {
        fun onAccountRemoved()
        fun onRemoveAccountCanceled()
    }
}
