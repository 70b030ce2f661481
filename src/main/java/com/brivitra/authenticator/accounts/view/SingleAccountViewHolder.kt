/*
 * Holds one account card and fills its label, current code and countdown from an OtpAccount.
 * populateFields colors the label and code with the account's color, shows a newly generated code
 * right away, and gives the account to the CountDownTimerView with a 100 ms tick. The timer's
 * callback then rewrites the code text whenever a new code is produced.
 */
package com.brivitra.authenticator.accounts.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.authenticator.R
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.keystore.OtpAccountStore

open class SingleAccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val labelView = view.findViewById<TextView>(R.id.label_text)
    private val codeView = view.findViewById<TextView>(R.id.generated_code)
    private val countView = view.findViewById<CountDownTimerView>(R.id.code_counter)

    /**
     * The count view keeps a single callback, so registering it on each bind replaces the one left
     * by the holder's previous account.
     */
    fun populateFields(account: OtpAccount) {
        val color = OtpAccountStore.getColor(itemView.context, account)

        labelView.text = buildCellLabel(itemView.context, account)
        labelView.setTextColor(color)

        countView.setOtp(account)
        countView.setInterval(CODE_COUNTER_UPDATE_INTERVAL)
        countView.setOnCodeUpdated {
            setCodeText(codeView, it)
        }

        // Sets the code right away, so the card is not blank until the countdown's refresh tick.
        setCodeText(codeView, account.generateOTP())
        codeView.setTextColor(color)

        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            codeView,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )
    }

    private fun setCodeText(textView: TextView, code: String) {
        textView.text = code
        // Splitting on an empty string separates every character, so joining with spaces makes
        // screen readers read the code digit by digit, e.g. 123456 as separate digits 1 2 3 4 5 6.
        textView.contentDescription = code.split("").joinToString(" ")
    }

    companion object {
        private const val CODE_COUNTER_UPDATE_INTERVAL = 100L

        /**
         * Colors everything after the organization name in the secondary text color, keeping the
         * organization prefix in the label color. E.g. an organization of length 5 and a display
         * string of length 12 give a span over indices 5 to 12.
         */
        private fun buildCellLabel(
            context: Context,
            account: OtpAccount
        ): SpannableStringBuilder {
            val labelDetails = account.getLabelDetails()
            val color: ForegroundColorSpan =
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_color_secondary))

            val startIndex: Int = labelDetails.organization.length

            val endIndex: Int = labelDetails.getDisplayString().length

            val span: SpannableStringBuilder = SpannableStringBuilder(labelDetails.getDisplayString())
            span.setSpan(color, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            return span
        }
    }
}
