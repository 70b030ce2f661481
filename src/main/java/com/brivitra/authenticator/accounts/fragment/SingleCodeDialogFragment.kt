/*
 * Shows a dialog that cannot be cancelled and displays one account, with a title and instructions
 * chosen by Type. The companion's show puts the account and the Type into the arguments. It then
 * adds the fragment under its class name as the tag, and dismiss uses that tag to find the
 * instance being shown. onCreate unpacks the arguments, and onCreateDialog inflates the layout and
 * fills it from the account.
 */
package com.brivitra.authenticator.accounts.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.brivitra.authenticator.R
import com.brivitra.authenticator.accounts.view.SingleAccountViewHolder
import com.brivitra.otpkit.OtpAccount

class SingleCodeDialogFragment : DialogFragment() {
    companion object {
        private const val ARGS_BUNDLE_ACCOUNT = "OtpAccount"
        private const val ARGS_BUNDLE_TYPE = "Type"

        private fun createArgsBundle(account: OtpAccount, type: Type): Bundle {
            val args = Bundle()
            args.putSerializable(ARGS_BUNDLE_ACCOUNT, account)
            args.putSerializable(ARGS_BUNDLE_TYPE, type)
            return args
        }

        private fun getAccount(bundle: Bundle): OtpAccount {
            return bundle.getSerializable(ARGS_BUNDLE_ACCOUNT) as OtpAccount
        }

        private fun getType(bundle: Bundle): Type {
            return bundle.getSerializable(ARGS_BUNDLE_TYPE) as Type
        }

        private fun getCurrentInstance(fm: FragmentManager): SingleCodeDialogFragment? {
            return fm.findFragmentByTag(SingleCodeDialogFragment::class.java.name) as? SingleCodeDialogFragment
        }

        /**
         * Returns null when no instance is found under the tag.
         */
        fun dismiss(fm: FragmentManager): Unit? {
            return getCurrentInstance(fm)?.dismiss()
        }

        /**
         * When dismissCurrent is set, any instance already shown under the tag is dismissed first,
         * so the new dialog does not stack on top of it.
         */
        fun show(fm: FragmentManager, account: OtpAccount, type: Type, dismissCurrent: Boolean = false) {
            if (dismissCurrent) {
                dismiss(fm)
            }

            val frag = SingleCodeDialogFragment()
            frag.arguments = createArgsBundle(account, type)
            frag.show(fm, SingleCodeDialogFragment::class.java.name)
        }
    }

    /**
     * Each constant pairs the string resource ids for the dialog title and its instruction text,
     * and the constant itself is stored in the bundle.
     */
    enum class Type(val title: Int, val message: Int) {
        BarcodeScanned(R.string.qr_code_scanned, R.string.account_added_next_steps),
        FailedAcknowledge(R.string.failed_acknowledge_title, R.string.failed_acknowledge_message)
    }

    private lateinit var _account: OtpAccount
    private lateinit var _type: Type

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The back button and touches outside the dialog cannot close it. Only the Done button
        // can, because an AlertDialog button closes the dialog even when its listener is null.
        isCancelable = false

        // Only null arguments reach the exception, because the let block yields Unit. A bundle
        // that lacks either key fails in the non-null casts instead.
        arguments?.let {
            _account = getAccount(it)
            _type = getType(it)
        } ?: throw IllegalArgumentException("Cannot have null arguments.")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = LayoutInflater.from(context!!).inflate(R.layout.single_code_dialog_fragment_layout, null, false)
        
        content.findViewById<TextView>(R.id.instructions).also {
            it.text = getString(_type.message)
        }
        
        // The account fields are filled by the view holder class used for account rows, bound here
        // to the inflated dialog content.
        SingleAccountViewHolder(content).also {
            it.populateFields(_account)
        }

        return AlertDialog.Builder(context!!)
            .setView(content)
            .setTitle(_type.title)
            .setPositiveButton(R.string.done, null)
            .create()
    }
}
