/*
 * Shows a dialog describing a failed enrollment, which arrives through the arguments built by
 * createArgsBundle, and offers either a retry or a way to drop the stored record. onCreate
 * resolves the parent fragment as the Callback and reads the serialized details before
 * onCreateDialog uses them. The dialog must therefore be shown as a child of a fragment that
 * implements Callback. A retryable failure is handed back to that parent, while a non-retryable
 * one can be removed from the store by its unique ID.
 */
package com.brivitra.authenticator.accounts.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.brivitra.authenticator.R
import com.brivitra.otpkit.keystore.FailedEnrollmentDetails
import com.brivitra.otpkit.keystore.OtpAccountStore

class FailedEnrollmentDetailsDialog : DialogFragment() {
    companion object {

        private const val ARGS_BUNDLE_FAILED_ENROLLMENT_DETAILS = "FailedEnrollmentDetails"

        /**
         * The key written here is the one onCreate reads back, so the details travel as a
         * Serializable in the fragment arguments.
         */
        fun createArgsBundle(details: FailedEnrollmentDetails): Bundle {
            return Bundle().apply {
                putSerializable(ARGS_BUNDLE_FAILED_ENROLLMENT_DETAILS, details)
            }
        }
    }

    private lateinit var _callback: Callback

    private lateinit var _details: FailedEnrollmentDetails

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast at creation, because the retry button later calls _callback without any
        // check.
        val parentFragment : Fragment? = parentFragment
        if (parentFragment is Callback) {
            _callback = parentFragment
        } else {
            throw RuntimeException("Parent fragment must be an instance of ${Callback::class.java.name}.")
        }

        // Absent arguments and a value of another type both end in the same exception.
        _details = arguments?.getSerializable(ARGS_BUNDLE_FAILED_ENROLLMENT_DETAILS) as? FailedEnrollmentDetails ?: throw IllegalArgumentException("Cannot have a null FailedEnrollmentDetails.")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext()).apply {
            setTitle(_details.getTitle(requireContext()))
            setMessage(_details.getMessage(requireContext()))

            if (_details.canRetry) {
                setPositiveButton(R.string.retry) { _, _ ->
                    _callback.onRetryEnrollment(_details)
                }

                // Buttons given a null listener only close the dialog and have no other effect.
                setNegativeButton(R.string.action_cancel, null)
            } else {
                setPositiveButton(R.string.ok, null)

                // Only non-retryable failures offer removal, and the stored entry is matched by
                // the uniqueID of these details.
                setNegativeButton(R.string.dismiss) { _, _ ->
                    OtpAccountStore.removeFailedEnrollment(
                        context = this@FailedEnrollmentDetailsDialog.context,
                        uuid = _details.uniqueID
                    )
                }
            }
        }.create()
    }

    interface Callback {
        fun onRetryEnrollment(details: FailedEnrollmentDetails)
    }
}
