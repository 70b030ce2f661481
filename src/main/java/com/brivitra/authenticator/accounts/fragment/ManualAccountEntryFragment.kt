/*
 * Collects an account name, a Base32 secret, a period, a digit count and an HMAC algorithm, then
 * builds a TOTP OtpAccount and hands it to a Callback. onViewCreated wires the views, spinners and
 * input filters, and the accept button runs onNewOtpAccountAccepted. That method clears old
 * errors, validates through validateInputs and only then builds the account. The callback is
 * obtained in onAttach and cleared in onDetach, so a result is delivered only while the fragment
 * is attached. The secret is normalized the same way for validation and for building: it is
 * uppercased with the default locale and its hyphens are removed.
 */
package com.brivitra.authenticator.accounts.fragment

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import com.brivitra.authenticator.R
import com.brivitra.core.authenticator.fragment.AuthenticatorFragment
import com.brivitra.core.authenticator.fragment.FragmentUtils
import com.brivitra.core.authenticator.model.IntRangeArrayAdapter
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.OtpAccountBuilder
import com.brivitra.otpkit.OtpType
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.brivitra.util.Base32
import com.google.android.material.textfield.TextInputLayout
import com.lochbridge.oath.otp.HmacShaAlgorithm

import java.util.Locale

class ManualAccountEntryFragment : AuthenticatorFragment() {


    private lateinit var _accountNameTextInputLayout: TextInputLayout
    private lateinit var _secretTextInputLayout: TextInputLayout
    private lateinit var _periodSpinner: Spinner
    private lateinit var _digitsSpinner: Spinner
    private lateinit var _encryptionSpinner: Spinner

    private var _callback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        _callback = FragmentUtils.getCallback(this, Callback::class.java, true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.manual_account_entry, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.create_account_accept_button).setOnClickListener { onNewOtpAccountAccepted() }

        _accountNameTextInputLayout = view.findViewById(R.id.account_name_text_input_layout)
        _secretTextInputLayout = view.findViewById(R.id.secret_text_input_layout)
        // Filters run in array order. Characters that are neither Base32 nor hyphens are dropped
        // first, and the rest are then shown in capitals.
        _secretTextInputLayout.editText?.filters = arrayOf(
            Base32InputFilter.WithHyphens(),
            InputFilter.AllCaps()
        )

        _periodSpinner = view.findViewById(R.id.period_spinner)
        // The items are 10, 15, 20, 25, 30 and so on up to 600, so index 4 preselects 30 seconds.
        _periodSpinner.adapter = IntRangeArrayAdapter(context!!, 10..600 step 5)
        _periodSpinner.setSelection(4)

        _digitsSpinner = view.findViewById(R.id.digits_spinner)
        _digitsSpinner.adapter = IntRangeArrayAdapter(context!!, 6..8)

        _encryptionSpinner = view.findViewById(R.id.encryption_spinner)
        _encryptionSpinner.adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1, UserDisplayableHmacShaAlgorithm.values())
    }


    private fun onNewOtpAccountAccepted() {
        _accountNameTextInputLayout.error = null
        _secretTextInputLayout.error = null

        // Returns with the field errors set by validateInputs still shown, and no account is
        // built.
        if (!validateInputs()) {
            return
        }

        val accountName = _accountNameTextInputLayout.editText?.text.toString()
        // Hyphens that the input filter let through are removed here, so "ABCD-EFGH" becomes
        // "ABCDEFGH" before it is passed to generateNewUUID and the builder.
        val secret = _secretTextInputLayout.editText?.text.toString().uppercase(Locale.getDefault()).stripHyphens()
        val uniqueID = OtpAccount.generateNewUUID(
            issuer = "",
            label = accountName,
            secret = secret
        )

        // The casts below depend on the adapters set in onViewCreated: integer ranges for period
        // and digits, and the enum for the algorithm.
        val otpAccount = OtpAccountBuilder(
            authority = OtpType.TOTP,
            label = accountName,
            secret = secret,
            issuer = "",
            uniqueID = uniqueID
        )
            .setPeriod(_periodSpinner.selectedItem as Int)
            .setDigits(_digitsSpinner.selectedItem as Int)
            .setAlgorithm((_encryptionSpinner.selectedItem as UserDisplayableHmacShaAlgorithm).algorithm)
            .build()

        _callback?.onOtpAccountCreated(otpAccount)
    }

    private fun validateInputs(): Boolean {
        var anyErrors = false

        // If the EditText or its text is null, the field is skipped rather than flagged.
        val accountName = _accountNameTextInputLayout.editText?.getNullableText()
        if (accountName != null) {
            val accountNameError = when {
                accountName.isEmpty() -> getString(R.string.field_cant_be_empty)
                else -> null
            }

            if (accountNameError != null) {
                anyErrors = true
                _accountNameTextInputLayout.error = accountNameError
            }
        }

        // There is no early return, so both fields are checked and both errors can appear at once.
        // For the secret, emptiness is reported before decodability is tested.
        val secret = _secretTextInputLayout.editText?.getNullableText()
        if (secret != null) {
            val secretError = when {
                secret.isEmpty() -> getString(R.string.field_cant_be_empty)
                // Decodability is tested on the same normalized form that onNewOtpAccountAccepted
                // stores.
                !Base32.canDecode(secret.uppercase(Locale.getDefault()).stripHyphens()) -> getString(R.string.invalid_secret_key)
                else -> null
            }

            if (secretError != null) {
                anyErrors = true
                _secretTextInputLayout.error = secretError
            }
        }

        return !anyErrors
    }

    private fun accountWithNameAlreadyExists(accountName: String): Boolean {
        return OtpAccountStore.getOtpAccounts(context).any {
            it.label == accountName
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detaching, the _callback?. call in onNewOtpAccountAccepted does nothing.
        _callback = null
    }

    /**
     * When an InputFilter returns a sequence, that sequence replaces the typed or pasted text, so
     * invalid characters are silently dropped. Returning "" for a null source inserts nothing.
     */
    private abstract class Base32InputFilter(private val _allowHyphens: Boolean) : InputFilter {

        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence {
            return source?.subSequence(start, end)?.filter { isValidCharacter(it) } ?: ""
        }

        private fun isValidCharacter(char: Char): Boolean {
            // Hyphens pass only when the subclass enables them, as WithHyphens does. Every other
            // character must satisfy Base32.isValidCharacter.
            return (_allowHyphens && char == HYPHEN) || Base32.isValidCharacter(char)
        }

        class WithHyphens : Base32InputFilter(true)
    }

    private enum class UserDisplayableHmacShaAlgorithm(val algorithm: HmacShaAlgorithm, val displayName: String) {
        HmacSha1(HmacShaAlgorithm.HMAC_SHA_1, "HMAC-SHA1"),
        HmacSha256(HmacShaAlgorithm.HMAC_SHA_256, "HMAC-SHA256"),
        HmacSha512(HmacShaAlgorithm.HMAC_SHA_512, "HMAC-SHA512");

        /**
         * ArrayAdapter labels each spinner row with toString, so the display name is what appears
         * in the list.
         */
        override fun toString(): String {
            return displayName
        }
    }

    interface Callback {
        fun onOtpAccountCreated(account: OtpAccount)
        fun onOtpAccountCreationCanceled()
    }

    companion object {
        private const val HYPHEN = '-'

        /**
         * Validation and account building share this helper, so both see the same hyphen-free
         * secret.
         */
        private fun String.stripHyphens(): String {
            return filter { it != HYPHEN }
        }

        /**
         * Returning null lets validateInputs skip a field whose text is absent instead of treating
         * it as empty.
         */
        private fun EditText.getNullableText(): String? {
            return text?.toString()
        }
    }
}
